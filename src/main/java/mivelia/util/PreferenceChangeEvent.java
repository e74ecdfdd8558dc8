package mivelia.util;

/**
 * Wraps a {@link java.util.prefs.PreferenceChangeEvent}, supplying a fallback
 * value when the wrapped event carries no new value.
 */
public class PreferenceChangeEvent {

  private String safeNewValue;
  public java.util.prefs.PreferenceChangeEvent realevent;

  public PreferenceChangeEvent(
      final String defaultValue, java.util.prefs.PreferenceChangeEvent realevent) {
    this.realevent = realevent;
    // When the wrapped event has no new value, as when a preference is removed, getNewValue
    // returns the default value in its place.
    this.safeNewValue = this.realevent.getNewValue();
    if (this.safeNewValue == null)
      this.safeNewValue = defaultValue;
  }

  public String getNewValue() {
    return this.safeNewValue;
  }
}
