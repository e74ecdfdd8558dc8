package mivelia.util;

import mivelia.Log;

import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import org.slf4j.Logger;

/*
	In-memory preferences node.  The tree is written out as a whole by
	PreferencesFactoryEW when the program exits.
*/

class PreferencesEW extends AbstractPreferences {
	private static final Logger	LOGGER = Log.getFor(Log.Cat.PREFS, PreferenceManager.class);
	private static final String[]	EMPTY_STRING_ARRAY = new String[0];

	private Map<String, String>		_content;
	private Map<String, PreferencesEW>	_children;
	private boolean				_isRemoved;

	protected PreferencesEW(AbstractPreferences parent, String name) {
		super(parent, name);
		LOGGER.trace("new PEW node of <{}>, named <{}>", parent, name);
		_content = new TreeMap<>();
		_children = new TreeMap<>();
		_isRemoved = false;
	}

	/**
	 * Root constructor; the flag is not read, and only the parameter list tells it apart from the
	 * child constructor.
	 */
	PreferencesEW(boolean isRoot) {
		super(null, "");
		LOGGER.trace("new PEW root");
		_content = new TreeMap<>();
		_children = new TreeMap<>();
		_isRemoved = false;
	}

	/**
	 * All mutating SPI calls route through here, so a per-change save can be added in one place.
	 */
	private void markForSave() {
		/* Nothing to do here for now; the whole tree is saved at exit. */
	}

	@Override
	protected void putSpi(String key, String value) {
		_content.put(key, value);
		markForSave();
	}

	@Override
	protected String getSpi(String key) {
		return _content.get(key);
	}

	@Override
	protected void removeSpi(String key) {
		_content.remove(key);
		markForSave();
	}

	@Override
	protected void removeNodeSpi() throws BackingStoreException {
		// A new map rather than clear(), so any holder of the old map keeps its contents.
		_content = new TreeMap<>();
		_isRemoved = true;
		// Children are only dropped from the map here; they are not marked removed themselves.
		_children.clear();
		// The parent no longer lists this node, so it is not re-created empty.
		if (parent() != null)
			((PreferencesEW) parent())._children.remove(name(), this);
		markForSave();
	}

	@Override
	protected String[] keysSpi() throws BackingStoreException {
		return _content.keySet().toArray(EMPTY_STRING_ARRAY);
	}

	@Override
	protected String[] childrenNamesSpi() throws BackingStoreException {
		return _children.keySet().toArray(EMPTY_STRING_ARRAY);
	}

	@Override
	protected PreferencesEW childSpi(String name) {
		// reuse the child unless it has been removed
		PreferencesEW chi = _children.get(name);
		if (chi == null || chi._isRemoved || chi.isRemoved()) {
			chi = new PreferencesEW(this, name);
			_children.put(name, chi);
		}
		return chi;
	}

	@Override
	protected void syncSpi() throws BackingStoreException {
		// nothing to sync; everything is in memory
	}

	@Override
	protected void flushSpi() throws BackingStoreException {
		// nothing to flush; saved at exit
	}
}
