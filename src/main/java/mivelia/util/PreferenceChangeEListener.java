package mivelia.util;

import java.util.EventListener;

/**
 * Implementors of this interface can enlist to be notified about preference
 * changes in a particular {@link Enum} preference set.  This is intended as a
 * counterpart to the JDK's {@link java.util.prefs.PreferenceChangeListener},
 * keyed by {@link Enum} constants.
 *
 * @see PreferenceChangeEvent
 */
public interface PreferenceChangeEListener<E extends Enum<?>>
    extends EventListener {


  /**
   * Capture a changed preference whose key is an enumerated type.  Like
   * {@link java.util.prefs.PreferenceChangeListener#preferenceChange(java.util.prefs.PreferenceChangeEvent)},
   * we do not specify here what thread a message is delivered on.  Unlike
   * that method, only the key of the changed preference is passed.
   *
   * @param key
   *          Key to the preference that changed.
   */
  void preferenceChange(E key);
}
