package mivelia.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * <p>
 * Generic map-like structure which audibly lets anyone else know, via the java.beans event API, when objects within it
 * have been added or modified.  This would be good for general use, except, to be meaningful, it really needs to
 * register a specific set of properties based on the events it intends to generate, and enforce their validity for that
 * reason.
 * </p>
 *
 * <p>
 * The other weirdness is that because of the key-value nature of this, listeners will be registered first against a
 * concept [property name], then when the actual property is created, the property name is used.
 * </p>
 */
public class AudibleValues<V> {

  private final Object _source;
  private final Map<String, V> _values;
  private final PropertyChangeSupport _support;

  public AudibleValues(Object source) {
    _source = Objects.requireNonNull(source, "Source of audible values cannot be null!");
    _values = new HashMap<>();
    // Events report the given source object, not this map, as their source.
    _support = new PropertyChangeSupport(_source);
  }


  /**
   * Set values as in a standard map, but firing an event to accompany a change if old and new differ.
   * @param key property name
   * @param val new value
   * @return What was there before, if anything
   */
  public V setValue(String key, V val) {
    V retval = _values.put(key, val);
    // No event fires when both are null or when the values are equal; a null key is passed on as
    // the property name.
    if ((retval == null && val != null) || (retval != null && !retval.equals(val))) {
      _support.firePropertyChange(key, retval, val);
    }
    return retval;
  }


  public V getValue(String key) {
    // A null key is rejected here, unlike setValue, so a value stored under null cannot be read
    // back.
    return _values.get(Objects.requireNonNull(key, "Property name cannot be null"));
  }

  public V getValue(String key, V alt) {
    V retval = getValue(key);
    // A key mapped to null and a missing key both give alt.
    return (retval != null) ? retval : alt;
  }


  /**
   * Listen for specific or any ("*" or null) property changes.
   *
   * @param target property name, "*" or null
   * @param l listener
   */
  public void addListener(String target, PropertyChangeListener l) {
    // "*" and null both mean every property; any other text, including the empty string, is a
    // specific property name.
    if ((target != null) && !target.equals("*")) {
      _support.addPropertyChangeListener(target, l);
    } else {
      _support.addPropertyChangeListener(l);
    }
  }

  /**
   * Removes a listener registered with {@link #addListener(String, PropertyChangeListener)}.
   *
   * @param target property name, "*" or null
   * @param l listener
   */
  public void removeListener(String target, PropertyChangeListener l) {
    // Must use the same target as addListener, or the listener stays registered.
    if ((target != null) && !target.equals("*")) {
      _support.removePropertyChangeListener(target, l);
    } else {
      _support.removePropertyChangeListener(l);
    }
  }

}
