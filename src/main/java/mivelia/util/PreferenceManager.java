package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.wizard.EncryptionWizard;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;

/**
 * Interface to properties and preferences.
 */
public class PreferenceManager {
	private static final Logger LOGGER = Log.getFor(Log.Cat.PREFS, PreferenceManager.class);

	private static final String[] CONFIG_PATHS = {
			"config/basepref.properties",
	};
	private static final String PREFERENCES_PATH = "/AFRL/EncryptionWizard";
	private static final Path PREFPATH = PreferencesFactoryEW.getPrefPath();

	private static PreferenceManager SINGLETON = null;

	private Preferences _jprefs;
	private Properties _defprop;
	private Map<String, ArrayList<PreferenceChangeListener>> _listeners;

	/**
	 * Retrieve the preference manager singleton.
	 *
	 * @return The current staticly-held preference manager object.
	 */
	public static PreferenceManager getPreferences() {
		if (SINGLETON == null)
			SINGLETON = new PreferenceManager();
		return SINGLETON;
	}

	private PreferenceManager() {
		LOGGER.trace("start PreferenceManager construction");
		_defprop = null;

		// Each config path is layered over the previous result, so later files override earlier
		// ones while the earlier ones stay as defaults. A load error returns null, which drops
		// every layer loaded before it.
		for (String path: CONFIG_PATHS)
			_defprop = loadProp(path, "default", _defprop);

		// Every lookup through defaultval() dereferences _defprop, so a null here fails on the
		// first get() or put().
		assert (_defprop != null) : "defprop is null after load cycle!";

		String prefsPath;
		boolean ourImplementation = PreferencesFactoryEW.isOurImplementation();
		// The file-backed store keeps everything under one path; the platform store gets a
		// per-config subnode so configurations do not share settings.
		if (ourImplementation) {
			prefsPath = PREFERENCES_PATH;
		} else {
			prefsPath = PREFERENCES_PATH + '/' + Constants.CONFIG_TAG;
			if (System.getProperty("os.name").startsWith("Windows"))
				LOGGER.warn("If you have not used this version previously on this computer, the MS-Windows preferences system may emit some harmless warnings during this transition.");
		}
		// With our factory active, userRoot() returns the in-memory tree that was filled from the
		// saved file.
		_jprefs = Preferences.userRoot().node(prefsPath);

		if (LOGGER.isTraceEnabled())
			try {
				_jprefs.exportSubtree(System.err);
			} catch (Exception ex) {ex.printStackTrace(); }

		// check data version
		int serial = _jprefs.getInt("_pmgr_ser", 1);
		// Migrations run in order from the stored serial up to the current one; a missing serial
		// counts as 1, so a store without the marker is migrated.
		for (; serial < 2; ++serial) {
			LOGGER.info("Migrating stored preferences from s{}", serial);
			switch (serial) {
				case 1:
					migrate1to2(Constants.CONFIG_TAG);
					break;
				default: break;
			}
		}
		// Written after migration so that later runs skip it; a change to the layout needs a new
		// case above and a bump here.
		_jprefs.putInt("_pmgr_ser", 2);
		// When the platform store was used, the hook converts to the file and then removes the
		// platform copy.
		PreferencesFactoryEW.saveAtExit(_jprefs, !ourImplementation);
		LOGGER.trace("finished PreferenceManager construction");
	}

	/**
	 * Load a Properties file and wrap it in a defaulting chain.
	 *
	 * Note that this method returns null on resource load error.
	 *
	 * @param path The resource to load (required)
	 * @param section A description tag used in the log
	 * @param defaults Properties to use to pre-fill the new property set, or null
	 * @return The newly loaded Properties or null on error
	 */
	private Properties loadProp(String path, String section, Properties defaults) {
		Properties prop;
		LOGGER.debug("Loading {} preferences from {}", section, path);
		if (defaults != null)
			prop = new Properties(defaults);
		else
			prop = new Properties();

		InputStream in = SysUtils.getEWStream(path);
		if (in != null)
			try (in) {
				prop.load(in);
			} catch (IOException ex) {
				EncryptionWizard.logFailure("preferences resource failed to load", ex);
				return null;
			}
		else
			LOGGER.debug("Preferences file {} not found, using defaults", path);
		return prop;
	}

	/**
	 * Only the three known delete_files values are carried over, in upper case; anything else is
	 * dropped. put() throws if either key has no default.
	 */
	private void migrate337(Preferences oldprefs) {
		String deltok = oldprefs.get("delete_files", null);
		if (deltok != null) {
			deltok = deltok.toUpperCase();
			if (deltok.equals("ALWAYS") || deltok.equals("NEVER") || deltok.equals("ASK"))
				put("delete_files", deltok);
		}
		if (oldprefs.get("show_metadata", null) != null)
			put("show_metadata", oldprefs.getBoolean("show_metadata", false));
	}

	private void migrate1to2(String configTag) {
		LOGGER.info("Checking stored preferences serial 1, config {}", configTag);
		try {
			// Absolute paths, so these are checked against the root of the tree and not under this
			// node.
			if (_jprefs.nodeExists("/atspi"))
				_jprefs.node("/atspi").removeNode();
			// carry over and remove the 3.3.x preferences
			if (_jprefs.nodeExists("/ATSPI")) {
				Preferences oldprefs = _jprefs.node("/ATSPI/EncryptionWizard");
				LOGGER.info("Migrating stored preferences from 3.3.[67]");
				migrate337(oldprefs);
				LOGGER.info("Removing 3.3.[67] preferences");
				// Removes the whole parent node, not only the EncryptionWizard child.
				oldprefs.parent().removeNode();
			}

			/* Copy this node's key/value pairs up to the base preferences
				node, then drop the old node. */
			LinkedList<String> kvs = new LinkedList<>();
			// The pairs are collected before removeNode(), because a removed node can no longer be
			// read.
			for (String key: _jprefs.keys()) {
				String value = _jprefs.get(key, null);
				if (value != null) {
					kvs.add(key);
					kvs.add(value);
				}
			}
			assert (kvs.size() % 2 == 0) : "odd-length swap list?!";
			_jprefs.removeNode();
			// Rebinds to the path without the config tag, so the values move up one level.
			_jprefs = Preferences.userRoot().node(PREFERENCES_PATH);
			for (int i = 0; i < kvs.size(); i += 2)
				_jprefs.put(kvs.get(i), kvs.get(i+1));

		} catch (BackingStoreException ex) {
			LOGGER.warn("Could not test for older prefs due to backing store failure: ", Log.d(ex));
		}
		LOGGER.info("Finished stored preferences serial 1");
	}

	/**
	 * An unknown key is a programming error: it is logged and thrown instead of returning null.
	 */
	private String defaultval(String key) {
		String est = _defprop.getProperty(key);
		if (est != null)
			return est;
		String out = "Request for unknown preference '" + key + "'";
		LOGGER.error(out);
		throw new RuntimeException(out);
	}

	/**
	 * Get a preference, with final fallback to the default value.
	 *
	 * @param key The preference key to look for
	 * @return The user's setting, or the compiled default
	 */
	public String get(String key) {
		// A stored value overrides the default; a stored key with no default is still returned.
		String out = _jprefs.get(key, null);
		if (out != null)
			return out;
		return defaultval(key);
	}

	/**
	 * Get a preference as a boolean value according to
	 * {@link Boolean#valueOf(String)}.
	 *
	 * @param key The preference key to look for
	 * @return The user's boolean value, or the compiled default
	 */
	public boolean getAsBoolean(String key) {
		return Boolean.valueOf(get(key));
	}

	/**
	 * Wrap {@code Integer.parseInt()} to get a preference as a signed integer.
	 *
	 * @param key The preference key to look for
	 * @return The user's value, or the compiled default
	 */
	public int getAsInteger(String key) {
		// Throws NumberFormatException when the stored or default text is not an integer.
		return Integer.parseInt(get(key));
	}

	/**
	 * Wrap enum lookup to get an enumerated value preference.
	 *
	 * @param <E> The enum type to look in
	 * @param key The preference key to look for
	 * @param etype An enum wrapper, probably just {@code YourValueType.class}
	 * @return The enum value of this preference
	 */
	public <E extends Enum<E>> E getAsEnum(String key, Class<E> etype) {
		// The stored text must match the constant name exactly, including case, or
		// IllegalArgumentException is thrown.
		return Enum.valueOf(etype, get(key));
	}

	/**
	 * Set a new value for a pref.  A value equal to the default removes
	 * the stored setting.
	 *
	 * @param key The request to act on
	 * @param value The stuff to add
	 */
	public void put(String key, Object value) {
		// Called before the store is touched, so an unknown key throws and nothing is written.
		String dflt = defaultval(key);
		String sval = value.toString();
		// Values equal to the default are removed rather than stored. A default change therefore
		// also reaches users who never changed the setting.
		if (sval.equals(dflt))
			_jprefs.remove(key);
		else
			_jprefs.put(key, sval);
	}

	/**
	 * Add a change listener.
	 *
	 * Prefer {@code addEnumListener()} for enum-valued preferences.
	 *
	 * @see #addEnumListener
	 * @param key Preference to act on
	 * @param listener New listener to call on changes
	 */
	public void addListener(String key, PreferenceChangeListener listener) {
		// One platform listener is registered lazily, on the first addListener, and dispatches to
		// every key.
		if (_listeners == null) {
			_listeners = new HashMap<>();
			_jprefs.addPreferenceChangeListener(new EWPCL());
		}
		ArrayList<PreferenceChangeListener> list = _listeners.get(key);
		if (list == null) {
			list = new ArrayList<>();
			_listeners.put(key, list);
			// No removal method exists, so listeners stay registered for the life of the manager.
			assert(list == _listeners.get(key)) : "list mismatch while registering listener";
		}
		list.add(listener);
	}

	/**
	 * Add a preference change listener which reports the target as an enum.
	 *
	 * @see #addListener
	 * @param <E> Type of enum we're trying to use
	 * @param key Preference to act on
	 * @param etype An enum wrapper, probably just {@code YourValueType.class}
	 * @param listener New listener to call on changes
	 */
	public <E extends Enum<E>> void
	addEnumListener(String key, final Class<E> etype,
	                final PreferenceChangeEListener<E> listener) {
		addListener(key, new PreferenceChangeListener() {
			// A removed key reports the default as its new value, so it maps to the default
			// constant.
			@Override public void preferenceChange(PreferenceChangeEvent esend) {
				try {
					E etv = Enum.valueOf(etype, esend.getNewValue());
					if (LOGGER.isTraceEnabled())
						LOGGER.trace("EPref change on {} for enum type {} mapped from {} to {}/{}",
									key, etype.getName(), esend.getNewValue(),
									etv.name(), etv.ordinal());
					listener.preferenceChange(etv);
				} catch (IllegalArgumentException ex) {

					// A bad value skips only this listener; other listeners for the key still run.
					LOGGER.error("Preferences listener value '{}' not found in {}, callback halted.",
								esend.getNewValue(), etype.getName());
				}
			}
		});
	}

	/**
	 * Adapter from platform events to the per-key listeners, with the default filled in.
	 */
	private class EWPCL implements java.util.prefs.PreferenceChangeListener {
		@Override
		public void preferenceChange(java.util.prefs.PreferenceChangeEvent evt) {
			String key = evt.getKey();
			if (LOGGER.isTraceEnabled())
				LOGGER.trace("preference '{}' now {} (default {})", key,
							evt.getNewValue(), defaultval(key));

			ArrayList<PreferenceChangeListener> list = _listeners.get(key);
			if (list == null)
				return;

			// bring in the defaulting magic
			String defval = defaultval(key);
			PreferenceChangeEvent event = new PreferenceChangeEvent(defval, evt);

			for (PreferenceChangeListener pcl: list)
				pcl.preferenceChange(event);
		}
	}
}
