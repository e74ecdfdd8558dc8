package mivelia;

import mivelia.util.JarUtils;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class Constants {

	/**
	 * Implementation version of this package, or (UNKNOWN_VERSION).
	 */
	public static final String VERSION;

	/**
	 * Implementation title of this package, or (UNKNOWN_IMPLEMENTATION).
	 */
	public static final String IMPLEMENTATION;

	/**
	 * Application name.
	 */
	public static final String EW = "Encryption Wizard";

	/**
	 * "Encryption Wizard - " + <a href="#IMPLEMENTATION">IMPLEMENTATION</a>
	 */
	public static final String EWFULL;

	/**
	 * Lower-cased Short-Name attribute from the running jar's manifest,
	 * or "standard" if it can't be found.
	 */
	public static final String CONFIG_TAG;

	/**
	 * Minor revision number parsed from the build origin string, or 0.
	 */
	public static final short ORIGIN;

	/**
	 * Path of the jar file which is currently running, or null if, for some
	 * reason, we can't figure it out.
	 */
	public static final Path JAR_FILE_PATH;

	/**
	 * The name of the jar file which is currently running (UNKNOWN_LOCATION)
	 * if, for some reason, we can't figure it out.
	 */
	public static final String JAR_FILE_NAME;

	/**
	 * Suffix for encrypted file names.
	 */
	public static final String EXTENSION_SINGLE = ".wzd";

	/**
	 * Suffix for archive encrypted file names.
	 */
	public static final String EXTENSION_ARCHIVE = ".wza";

	/**
	 * Suffix for keychain file names.
	 */
	public static final String EXTENSION_KEYCHAIN = ".wzk";

	/**
	 * Base name of the application's resources.
	 */
	public static final String RESOURCE_NAME = "EncryptionWizard";

	/**
	 * _isDebug is true whenever AFRL_EW_DEBUG is non-empty, even if none of its entries parse.
	 */
	private static final boolean _isDebug;
	private static final Map<String, String> _isDebugValues = new HashMap<>();
	static {
		final PrintStream ps = System.err;
		boolean launchDebug = false;
		String envDebug = System.getenv("AFRL_EW_DEBUG");
		if (envDebug == null)
			envDebug = "";
		_isDebug = !envDebug.isEmpty();
		if (_isDebug){
			// The value is split on commas with optional following spaces. Each entry is "flag" or
			// "flag:value", and the value keeps any later colons. For example "launch, io:a:b"
			// maps launch to "" and io to "a:b". A repeated flag keeps its last value.
			try (Scanner sc = (new Scanner(envDebug)).useDelimiter(",\\s*")){
				while (sc.hasNext()){
					final String[] prop = sc.next().split(":", 2);
					_isDebugValues.put(prop[0], (prop.length > 1) ? prop[1] : "");
				}
			}
			catch (NoSuchElementException e){
				// parsing exception; just keep what we have
			}
			catch (IndexOutOfBoundsException | IllegalStateException e){
				ps.format("failed AFRL_EW_DEBUG:  %s::%s\n", e.getClass().getName(), e.getMessage());
			}
			// any uncaught exceptions are caught up by our initializer and wrapped
			//  inside of a nice ExceptionInInitializerError, which is expected out
			//  of the class loader mechanism and thus safe for general use.
			if ((launchDebug = isDebug("launch"))){
				ps.println("++launch>> debug map as follows:");
				for (Map.Entry<String, String> e : _isDebugValues.entrySet())
					ps.format("++launch>>   %s:%s\n", e.getKey(), e.getValue());
				ps.println("++launch>> debug map ends");
			}
		}
		String ORIGIN_STRING = BuildConfig.source;
		// The second colon field must look like "m<digits>". "m33" gives ORIGIN 33. Anything else,
		// or a number above Short.MAX_VALUE, leaves 0.
		final String[] originSplit = ORIGIN_STRING.split("\\:");
		short mrev = 0;
		try {
			String s = originSplit[1];
			// An empty second field would make charAt throw StringIndexOutOfBoundsException, which
			// this catch does not handle.
			if (s.charAt(0) == 'm'){
				int p = Integer.parseInt(s.substring(1), 10);
				if (p >= 0 && p <= Short.MAX_VALUE)
					mrev = (short)p;
			}
		}
		catch (NumberFormatException e){
			// no big deal, just take the standard zero
		}
		ORIGIN = mrev;
		final Package thispkg = Constants.class.getPackage();
		// from the jar manifest
		final String version = (thispkg != null) ? thispkg.getImplementationVersion() : null;
		VERSION = (version != null) ? version : "(UNKNOWN_VERSION)";
		final String implem = (thispkg != null) ? thispkg.getImplementationTitle() : null;
		IMPLEMENTATION = (implem != null) ? implem : "(UNKNOWN_IMPLEMENTATION)";
		EWFULL = EW+" - "+IMPLEMENTATION;
		int configStatus = 0;
		String configTag = null;
		String jarFileName = null;
		Path jarFilePath = null;
		try {
			final JarUtils.GetSourceResults jarInfo = JarUtils.getEWJarInfo();
			if (jarInfo.jar != null){
				jarFileName = jarInfo.jar.getName();
				jarFilePath = Paths.get(jarFileName);
				Manifest man = jarInfo.jar.getManifest();
				if (man != null){
					Attributes attr = man.getMainAttributes();
					if (attr != null){
						String shortName = attr.getValue("Short-Name");
						if (shortName != null && !shortName.isEmpty()){
							configTag = shortName.toLowerCase();
							configStatus = 1;
						}
					}
				}
			}
		}
		catch (Exception e){
			// Outside debug mode a jar lookup failure aborts class initialisation. In debug mode
			// it is printed and the defaults below are used.
			if (!_isDebug)
				throw new ExceptionInInitializerError(e);
			ps.println("++launch>> JAR error "+e.getClass().getName()+": "+e.getMessage());
			e.printStackTrace();
		}
		finally {
			// The finally block ensures each final field is assigned exactly once on every path
			// that does not throw. configStatus is 0 whenever no non-empty Short-Name was read,
			// even if the jar itself was found, so the name then becomes "(UNKNOWN_LOCATION)"
			// while JAR_FILE_PATH may still be set.
			if (configStatus == 0){
				configTag = "standard";
				jarFileName = "(UNKNOWN_LOCATION)";
			}
			CONFIG_TAG = configTag;
			JAR_FILE_NAME = jarFileName;
			JAR_FILE_PATH = jarFilePath;
		}
		if (launchDebug){
			ps.print("++launch>>>> ");
			ps.println(EWFULL);
			ps.print("++launch>>>> ");
			ps.print(VERSION);
			ps.print("::");
			ps.println(ORIGIN_STRING);
			ps.print("++launch>> final JAR path is ");
			ps.println(JAR_FILE_NAME);
		}
	}

	public static final boolean isDebug(){
		return _isDebug;
	}

	public static final boolean isDebug(String flag){
		// A flag given without a value maps to "", so it still counts as set.
		return (isDebugVal(flag) != null);
	}

	/**
	 * This returns null when debugging is off, when flag is null or empty, or when the flag is
	 * absent.
	 */
	public static final String isDebugVal(String flag){
		if (_isDebug && flag != null && !flag.isEmpty())
			return _isDebugValues.get(flag);
		return null;
	}

	public static enum UserChoice {
		UNKNOWN
		, NEVER
		, NO
		, YES
		, ALWAYS
		;
		public final boolean positive(){
			return (this == ALWAYS || this == YES);
		}
		public final boolean negative(){
			return (this == NEVER || this == NO);
		}
		/**
		 * The lookup depends on declaration order: 0 is UNKNOWN through 4 is ALWAYS. Reordering
		 * the constants changes how stored integers map back, and any out-of-range value gives
		 * UNKNOWN.
		 */
		public final static UserChoice fromint(int i){
			for (UserChoice p : UserChoice.values()){
				if (p.ordinal() == i)
					return p;
			}
			return UserChoice.UNKNOWN;
		}
	}

	public static enum LocalStatus {
		/**
		 * ERROR's value is -1 as an int.
		 */
		UNKNOWN (0x0)
		, OKAY (0x1)
		, CANCEL (0x2)
		, ERROR (0xffffffff)
		;
		public final int value;
		private LocalStatus(final int in){
			this.value = in;
		}
	}
}
