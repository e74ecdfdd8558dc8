package mivelia.util;

import java.util.EventListener;

/**
 * Counterpart of {@link java.util.prefs.PreferenceChangeListener} that takes
 * this package's {@link PreferenceChangeEvent} instead of the JDK's.
 */
public interface PreferenceChangeListener extends EventListener {


  /**
   * This method is called whenever a preference is changed.
   *
   * @param evt
   *          the <code>PreferenceChangeEvent</code> encapsulating the
   *          change.
   */
  void preferenceChange(PreferenceChangeEvent evt);
}
