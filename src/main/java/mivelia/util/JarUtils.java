package mivelia.util;

import mivelia.wizard.EncryptionWizard;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Utility methods pertaining to JAR files.
 */
public final class JarUtils {
	
	/**
	 * Holds the last successful result of getEWJarInfo, so the source is found and the JAR opened
	 * only once.
	 */
	private static GetSourceResults _successful = null;
	
	/**
	 * Fetch a list of all entries in a JAR file, optionally filtering them
	 * based on their path.
	 * 
	 * @param jarFile A JAR file
	 * @param pathMustStartWith if non-null, only include items that resolve to
	 * 		paths starting with this string
	 * @return a list of all files in a JAR file of the right type
	 */
	static public List<JarEntry> filterEntries(JarFile jarFile, String pathMustStartWith) {
		Enumeration<JarEntry> entries = jarFile.entries();
		// A null prefix keeps every entry; the list keeps the JAR's entry order.
		List<JarEntry> matching = new LinkedList<JarEntry>();
		while (entries.hasMoreElements()) {
			// TODO convert this to a lambda or filter()
			JarEntry entry = entries.nextElement();
			if (pathMustStartWith != null) {
				if (entry.getName().startsWith(pathMustStartWith)) {
					matching.add(entry);
				}
			} else {
				matching.add(entry);
			}
		}
		return matching;
	}
	
	private static java.lang.RuntimeException errf(String str, Object... args) {
		@SuppressWarnings("null")
		RuntimeException ERR_CODE = new IllegalArgumentException(String
				.format(str, args));
		// The stack trace records where errf was called; callers throw the returned exception
		// themselves.
		ERR_CODE.fillInStackTrace();
		return ERR_CODE;
	}
	
	/**
	 * Results bundle containing information on identified, loaded sources.
	 * <p>
	 * If status is {@code 1} then the source <i>might</i> be valid, but it is
	 * unconfirmed.
	 * </p>
	 */
	public static class GetSourceResults {
		
		/** The load status. */
		public int status = 0;
		
		/** A URL */
		public URL url = null;
		
		/** A file path */
		public Path path = null;
		
		/** A JAR file */
		public JarFile jar = null;
	}
	
	private static GetSourceResults getSourceUrl(Class<?> clazz) {
		GetSourceResults retval = new GetSourceResults();
		Objects.requireNonNull(clazz, "JarU gSU null class token!");
		// make sure that we are actually looking at EW's own code
		if (!clazz.getPackage().getName().split("\\.")[0].equals("mivelia")) {
			throw errf("JarU gSU not an class from EW tree?  "
					+ clazz.getPackage().getName());
		}
		try {
			CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();

			if (codeSource == null) {
				throw errf("JarU gSU gCS returned null, also returning null");
			}
			retval.url = codeSource.getLocation();
			retval.status = 1;
			return retval;

		} catch (SecurityException se) {
			throw errf("JarU gSU sec " + se.getClass().getName() + ": " + se.getMessage());
		}
	}
	
	/**
	 * Locate the code source of a class and classify it: status {@code 3} for
	 * a JAR file, {@code 2} for a class directory, otherwise left at
	 * {@code 1}. Non-JAR URLs are rewritten as {@code jar:} URLs.
	 * 
	 * @param clazz supposed to be an EW class
	 * @return the results bundle
	 */
	private static GetSourceResults getSourceUrlAsJar(Class<?> clazz) {
		GetSourceResults res = getSourceUrl(clazz);
		if (res.status != 1) {
			return res;
		}
		URI uri;
		try {
			uri = res.url.toURI();
		} catch (URISyntaxException e) {
			throw errf("JarU gSUAJ syntax %s: %s", e.getClass().getName(), e.getMessage());
		}
		try {
			String auth = uri.getAuthority();
			String info = uri.getUserInfo();
			// Sources whose URI has an authority or user info are rejected outright.
			if (!(auth == null && info == null)) {
				throw errf("JAR for class '%s' contains auth/userinfo data (%s/%s).",
						clazz.getName(), auth, info);
			}
		} catch (Exception e) {
			throw errf("JarU gSUAJ authority failure %s: %s", e.getClass().getName(), e.getMessage());
		}
		String scheme = uri.getScheme();
		if (scheme == null) {
			throw errf("JarU gSUAJ null scheme");
		} else if (scheme.equals("file")) {
			boolean isDir = false;
			try {
				// Status 3 needs a regular file at the path; a path that is neither file nor
				// directory leaves status 1.
				Path p = Paths.get(uri);
				res.path = p;
				if (Files.isRegularFile(p)) {
					res.status = 3;
				} else if (Files.isDirectory(p)) {
					isDir = true;
				}
			} catch (IllegalArgumentException | FileSystemNotFoundException e) {
				throw errf("JarU gSUAJ file scheme ('%s') can't do Path tests!",
						uri.toString());
			} finally {
				// running from a class directory rather than a JAR
				if (isDir) {
					// The message is suppressed when the mivelia.freestanding system property is
					// true.
					if (!Boolean.getBoolean("mivelia.freestanding")) {
						System.err
								.format("JarU gSUAJ file scheme ('%s') points to a directory; looks like running from class files.\n",
										res.path.toString());
					}
					res.status = 2;
					return res;
				}
			}
		}
		if (!scheme.equals("jar")) {
			// wrap as a jar: URL
			try {
				// Turns a file URL into a JAR root, e.g. file:/a/ew.jar becomes
				// jar:file:/a/ew.jar!/, so it can be opened as a JarURLConnection.
				res.url = new URL("jar:" + res.url.toString() + "!/");
			} catch (MalformedURLException e) {
				throw errf("JarU gSUAJ malformed URL %s: %s", e.getClass().getName(), e.getMessage());
			}
		}
		
		return res;
	}
	
	/**
	 * Return information on the EW code source: for a JAR, the opened
	 * {@link JarFile}; for a class directory, its path after checking that a
	 * sibling {@code config} directory exists. Successful results are cached.
	 * 
	 * @return the EW source information
	 */
	public static GetSourceResults getEWJarInfo() {
		if (_successful != null) {
			// A cached result with status 1 or lower is never reused; only JAR or directory
			// results are.
			if (_successful.status > 1) {
				return _successful;
			}
		}
		GetSourceResults res = getSourceUrlAsJar(EncryptionWizard.class);
		switch (res.status) {
		// JAR file: open it without caching
		case 3:
			GetSourceResults jarGsr = new GetSourceResults();
			try {
				URLConnection conn = res.url.openConnection();
				((JarURLConnection) conn).setUseCaches(false);
				jarGsr.jar = ((JarURLConnection) conn).getJarFile();
				jarGsr.path = res.path;
				jarGsr.status = res.status;
				jarGsr.url = res.url;
				res = jarGsr;
			} catch (IOException e) {
				throw errf("JarU gEWJI had a starting JAR ('%s') but I/O failed when accessing it:  %s",
						String.valueOf(res.url), e.getClass().getName() + ": "
								+ e.getMessage());
			}
			break;
		// class directory: the parent must contain a config directory
		case 2:
			try {
				// The check below needs a parent directory holding a config directory; a missing
				// one ends in an exception.
				Path dir = Objects.requireNonNull(res.path.getParent(),
						"EW class file path parent is null");
				if (!Files.isDirectory(dir.resolve("config"))) {
					throw errf("JarU gEWJI path ('%s') does not include proper resources!", String.valueOf(dir));
				}
			} catch (Exception e2) {
				throw errf("JarU gEWJI had a starting path ('%s') but I/O failed when accessing it:  %s",
						res.url, e2.getClass().getName() + ": "
								+ e2.getMessage());
			}
			break;
		case 0:
			throw errf("gSUAJ bundle never set status code!");
		case 1:
			throw errf("gSUAJ indeterminate results, source unreliable");
		default:
			throw errf("Unknown gSUAJ status code %d", res.status);
		}
		_successful = res;
		return _successful;
	}
	
}
