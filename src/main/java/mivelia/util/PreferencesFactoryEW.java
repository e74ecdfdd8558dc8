/*
 * Chooses where preferences are stored, once, when the class loads. If the preferences file exists
 * in the config directory, the class names itself as the JVM's PreferencesFactory, and userRoot
 * lazily builds one in-memory PreferencesEW root filled from that file. Otherwise native
 * preferences stay in use. saveAtExit adds a shutdown hook that writes the node's subtree to the
 * file, or deletes the file once the node has been removed. The unreadable flag, set by userRoot,
 * stops that hook from writing at all.
 */
package mivelia.util;

import mivelia.Constants;
import mivelia.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import org.slf4j.Logger;

public class PreferencesFactoryEW implements PreferencesFactory {
	private static final Logger		LOGGER = Log.getFor(Log.Cat.PREFS, PreferenceManager.class);
	private static final String		PREFFILENAME;
	private static final Path		PREFPATH;
	private static boolean			ours;
	/**
	 * Set when the file exists but could not be read; it is then left as it is at exit.
	 */
	private static boolean			unreadable;
	private static PreferencesEW		root;
	private static Integer			rootCalls;

	static {
		LOGGER.trace("PFEW.s loading; checking the world...");
		rootCalls = 0;
		String dval = Constants.isDebugVal("prefs.filename");
		if (dval == null)
			dval = "prefs.xml";
		// Keeps only word characters and dots, so a debug name such as "../my prefs.xml" becomes
		// "..myprefs.xml" and holds no path separators.
		PREFFILENAME = dval.replaceAll("[^\\w\\.]", "");
		LOGGER.trace("PFEW.s filename is {}", PREFFILENAME);
		PREFPATH = FileUtils.getConfigFile(PREFFILENAME);
		LOGGER.trace("PFEW.s looking for {}", PREFPATH);
		// Tested only at class load; a native-prefs session writes this file at exit, so the next
		// session uses this factory.
		if (Files.exists(PREFPATH)) {
			LOGGER.trace("PFEW.s found something!");
			ours = true;
			System.setProperty("java.util.prefs.PreferencesFactory", PreferencesFactoryEW.class.getCanonicalName());
		} else {
			LOGGER.trace("PFEW.s finds no file, falling back to native prefs.");
			LOGGER.info("Prefpath not found, will convert when this session exits.");
			ours = false;
		}
	}

	static Path getPrefPath() {
		return PREFPATH;
	}

	static boolean isOurImplementation() {
		return ours;
	}

	static void saveAtExit(final Preferences ewprefs, boolean scorchedEarth) {
		LOGGER.trace("PFEW saveAtExit hook registering {}", scorchedEarth);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				synchronized(ewprefs) {
					LOGGER.trace("PFEW saveAtExit running.");
					// This session's tree started empty, so writing it would lose the saved settings.
					if (unreadable)
						return;
					try {
						// nodeExists("") is false only once this node itself has been removed.
						if (ewprefs.nodeExists("")) {
							try (OutputStream stream = FileUtils.writingConfigFile(PREFFILENAME).restream()) {
								ewprefs.exportSubtree(stream);
							} catch (IOException ex) {
								throw new BackingStoreException(ex);
							}
						} else {
							// node is gone, so drop the saved file
							try {
								Files.deleteIfExists(PREFPATH);
							} catch (Exception ex) {
								throw new BackingStoreException(ex);
							}
						}
						// Runs after the export, so the native settings already sit in the file
						// before the native node is dropped.
						if (scorchedEarth) {
							Preferences afrnode = ewprefs.node("/AFRL");
							LOGGER.trace("PFEW saveAtExit nuking [{}].", afrnode);
							afrnode.removeNode();
						}
					} catch (BackingStoreException ex) {
						LOGGER.error("PFEW tried to save preferences, but failed!", ex);
					}
					LOGGER.trace("PFEW saveAtExit finishing.");
				}
			}
		});
		LOGGER.trace("PFEW done with saveAtExit hook registration.");
	}

	@Override
	public Preferences systemRoot() {
		LOGGER.trace("PFEW.systemRoot??  Odd, but not fatal.");
		return userRoot();
	}

	@Override
	public Preferences userRoot() {
		// The counter only numbers trace messages for nested calls.
		synchronized(rootCalls) {LOGGER.trace("PFEW.userRoot request {}", ++rootCalls); }
		// balance with below

		if (root == null) {
			LOGGER.trace("PFEW.userRoot {} creating new root.", rootCalls);
			// Root must be set before the import: importPreferences asks the factory for userRoot
			// again, and that nested call must get this root back rather than build another.
			root = new PreferencesEW(true);
			try (InputStream in = Files.newInputStream(PREFPATH)) {
				Preferences.importPreferences(in);
				LOGGER.trace("PFEW.userRoot {} done loading from disk.", rootCalls);
			} catch (NoSuchFileException ex) {
				LOGGER.trace("PFEW.userRoot found no file at config location.");
			} catch (Exception ex) {
				// A missing file is normal on first use; any other failure blocks the exit save,
				// so the existing file is not overwritten.
				unreadable = true;
				LOGGER.error("Cannot read the preferences file " + PREFPATH + "; it is left as it is, and this session's changes to preferences are not saved.", ex);
			}
		}

		synchronized(rootCalls) { LOGGER.trace("PFEW.userRoot {} finished", rootCalls--); }
		return root;
	}
}
