package mivelia.util;

import mivelia.wizard.GuiMode;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * <b>STATICS:</b>  {@link #getManager()}<br/>
 * Singleton class to manage any &quot;Actions&quot; which will be enabled/disabled in the EW GUI, and any
 * associated enable/disable conditions.
 */
public final class ActionManager {

  /**
   * Condition for an action which can be enabled in any of the GuiMode user interface modes, with no other condition
   * necessary for that enablement.
   */
  public enum ActiveOn {
    /**
     * Each value indexes a row of the action table built by finish() by its ordinal, so adding,
     * removing or reordering constants changes which actions a setNeedsState call touches.
     */
    FILES, SELECTED, ENCRYPTED, ENCRYPTED_SELECTED;
  }

  /**
   * Condition for an action that depends upon conditions more complex than the {@link mivelia.util.ActionManager.ActiveOn} enablement can support.  Work here is actually done when the action manager's
   * {@link ActionManager#runNeedsCustom(int, int, int, int)} method is called.
   */
  public interface ActiveOnCustom {
    /**
     * A null result leaves the action's enabled state as it is; only TRUE or FALSE is applied by
     * runNeedsCustom.
     */
    Boolean enableMe(Action action, int allItems, int encItems, int selItems, int encSelItems);
  }

  /** Static instance **/
  private static final ActionManager INSTANCE = new ActionManager(GuiMode.class.getSimpleName());

  private final String _myName;
  private final Map<String, ManagedAction> _actionsByCode;
  private final Map<String, ManagedAction> _actionsByName;
  /**
   * Built by finish(): one row per ActiveOn ordinal, each holding the actions registered with that
   * enabler. It stays null until then, so setNeedsState before finish() throws
   * NullPointerException.
   */
  private Action[][] _needs;
  /**
   * Used only during registration to reject a second action claiming the same accelerator;
   * finish() drops it, so register after finish() throws NullPointerException.
   */
  private Map<KeyStroke, String> _shortcuts;
  /**
   * Holds each registered action's first enabler until finish() turns it into the action table;
   * also dropped by finish().
   */
  private Map<Action, ActiveOn> _scratch;
  private Map<Action, ActiveOnCustom> _custom;

  public static final ActionManager getManager() { return INSTANCE; }

  private ActionManager(String name) {
    _myName = name;
    _actionsByCode = new HashMap<>();
    _actionsByName = new HashMap<>();
    _shortcuts = new HashMap<>();
    _scratch = new HashMap<>();
    _custom = new HashMap<>();
  }

  /**
   * Retrieve the ManagedAction associated with either a UI component identification code, or a UI component name.
   * Throws appropriate sanity-check exceptions if the result of the lookup is invalid.  If an identifier is given, the
   * name is optional and, when present, is checked against the found action's name.
   *
   * @param identifier Unique identifier code, or null
   * @param name Action name, or null
   * @return A reference to the unique Action for the call's input parameter(s)
   */
  private ManagedAction ensureActionIsManaged(String identifier, String name) {
    // The identifier takes precedence: with both given, the lookup is by code and the name only
    // has to match.
    ManagedAction retval = null;
    final String source = _myName + "::";
    String label = null;
    boolean needchk = false;

    if (identifier != null) {
      retval = _actionsByCode.get(identifier);
      label = source + "[" + identifier + "]";
      needchk = name != null;
    } else if (identifier == null && name != null) {
      retval = _actionsByName.get(name);
      label = source + name;
    } else {
      throw new NullPointerException("double nulls given to action manager retrieval");
    }

    if (retval == null) {
      throw new IllegalArgumentException("Action <" + label + "> was never registered as a managed action!");
    }

    // Only reached when both identifier and name were given; a name-only lookup cannot mismatch.
    if (needchk) {
      String fetchedName = (String)retval.getAction().getValue(Action.NAME);
      if (!name.equals(fetchedName)) {
        throw new IllegalStateException("Action <" + label + "> exists but is named <" + fetchedName
                + "> rather than requested <" + name + ">!");
      }
    }

    return retval;
  }

  /**
   * Registers a {@link javax.swing.Action} to be managed as part of the enabled/disabled actions in EW.  The incoming
   * Action must have a Name value not used by any previously registered action.  A nonzero mnemonic and a non-null
   * accelerator are installed on the action; an accelerator may only be registered by one action.
   *
   * @param actionID Unique String ID assigned to the UI component into which this Action will be installed
   * @param action may not be null
   * @param mnemonic Mnemonic key code, or 0 for none
   * @param accelerator KeyStroke description for the shortcut, or null for none
   * @param enablers If given, the first ActiveOn value decides which {@link #setNeedsState(ActiveOn, boolean)} calls
   * enable or disable this action.  Otherwise, use {@link #setEnabled(String, boolean)}.
   * @return The registered action
   */
  @SuppressWarnings("serial")
  public final Action register(String actionID, Action action, int mnemonic, String accelerator, ActiveOn...enablers) {
    // A null name is allowed once, since HashMap accepts a null key; a second null-named action is
    // then rejected.
    String aname = (String)action.getValue(Action.NAME);
    if (_actionsByName.containsKey(aname)) {
      throw new IllegalArgumentException("An action named <" + _myName + "::" + aname + "> has already been registered!");
    }
    // Zero means no mnemonic, so a key code of 0 cannot be installed through this method.
    if (mnemonic != 0) {
      action.putValue(Action.MNEMONIC_KEY, mnemonic);
    }
    if (accelerator != null) {
      // KeyStroke.getKeyStroke returns null rather than throwing on an unparseable string, e.g.
      // "ctrl Q" parses, "ctrl+Q" does not.
      KeyStroke sht = KeyStroke.getKeyStroke(accelerator);
      if (sht == null) {
        throw new IllegalArgumentException("Action <" + _myName + "::" + aname + "> given an invalid shortcut "
                + "accelerator string:  " + accelerator);
      } else {
        String conflictsWith;
        if ((conflictsWith = _shortcuts.get(sht)) != null) {
          throw new IllegalArgumentException("Action <" + _myName + "::" + aname + "> request a shortcut already "
                  + "registered by <" + conflictsWith + ">");
        } else {
          // The shortcut is claimed before the action is stored, so a later failure here would
          // still leave it reserved.
          _shortcuts.put(sht, aname);
          action.putValue(Action.ACCELERATOR_KEY, sht);
        }
      }
    }
    ManagedAction managed = new ManagedAction(action);
    // An actionID already in use is silently replaced in the code map, while its old entry stays
    // in the name map.
    _actionsByCode.put(actionID, managed);
    _actionsByName.put(aname, managed);
    // Only the first enabler counts; later ones are ignored. With none, the action is left to
    // setEnabled or a custom enabler.
    if (enablers.length > 0) {
      _scratch.put(action, enablers[0]);
    }
    return action;
  }


  /**
   * Adapter method for {@link ActionManager#register(String, Action, int, String, mivelia.util.ActionManager.ActiveOn...)}
   * which does not create, but requires a TracedPrefToggle argument.  For implementation details, see
   * {@link #register(String, Action, int, String, mivelia.util.ActionManager.ActiveOn...)}
   */
  public final GuiMode.TracedPrefToggle register(String actionID, GuiMode.TracedPrefToggle action, int mnemonic, String accelerator, ActiveOn...enablers) {
    // The cast back is valid because register returns the same object it was given.
    return (GuiMode.TracedPrefToggle)register(actionID, (Action)action, mnemonic, accelerator, enablers);
  }

  /**
   * Registers an ActiveOnCustom instance for an already-registered action, and adds the action to a set of actions
   * which will be checked for self-enabling later when {@link #runNeedsCustom(int, int, int, int)} is called.  If the
   * given Action hasn't already been registered, an exception will be thrown.  The
   * ActionManager assumes there will be only a single instance of each enabler for enabling of an existing
   * Action.
   */
  public void needsCustom(String identifier, ActiveOnCustom custom) {
    Action haveme = ensureActionIsManaged(identifier, null).getAction();
    // Keyed by Action, so registering a second custom enabler for the same action replaces the
    // first.
    _custom.put(haveme, custom);
  }


  /**
   * Prologue method for work to be done after all Actions and their enablers have been registered; the &quot;work&quot;
   * being done being ordering Actions into internal simple sets, on an enum basis only, thus optimizing any later
   * enabling or disabling actions.
   */
  @SuppressWarnings("unchecked")
  public void finish() {
    // Two passes over the scratch map: the first counts actions per enabler so each row can be
    // sized exactly, the second fills it.
    ActiveOn[] enablers = ActiveOn.values();
    int[] counts = new int[enablers.length];
    for (Map.Entry<Action, ActiveOn> entry : _scratch.entrySet()) {
      ActiveOn enabler = entry.getValue();
      counts[enabler.ordinal()] += 1;
    }
    _needs = new Action[enablers.length][];
    for (int ii=0; ii<counts.length; ii++) {
      _needs[ii] = new Action[counts[ii]];
    }
    for (Map.Entry<Action, ActiveOn> entry : _scratch.entrySet()) {
      int index = entry.getValue().ordinal();
      // Rows fill from the end down, so order within a row follows neither registration nor map
      // order. With counts {2,0,1,0}, FILES fills index 1 then 0.
      _needs[index][--counts[index]] = entry.getKey();
    }
    // Dropping these ends registration: a later register call fails on the null shortcut map.
    _scratch = null;
    _shortcuts = null;
  }


  /**
   * Used to update the enabled state of specific actions based on their {@link ActiveOn} values.
   *
   * @param enabler ActiveOn value
   * @param isEnabled whether those actions are to be enabled or disabled
   */
  public void setNeedsState(ActiveOn enabler, boolean isEnabled) {
    // Every action in the row is set, even ones also driven by a custom enabler, so call order
    // decides which wins.
    Action[] toset = _needs[enabler.ordinal()];
    for (Action action : toset) {
      action.setEnabled(isEnabled);
    }
  }

  /**
   * <p>
   * Updates any custom-enabling actions based on the counts passed in.  As that implies, this is NOT the light-weight
   * way to keep these actions in sync with application state.
   * </p>
   *
   * @param allItems - convenience "snapshot" counts of the identically-named items as reported by the model
   * @param encItems - for the file list, however many EncryptedFile items are in the list
   * @param selItems - for the file list, however many are currently selected
   * @param encSelItems - and, however many of the selected ones are EncryptedFiles
   */
  public void runNeedsCustom(int allItems, int encItems, int selItems, int encSelItems) {
    // Visits every custom action on every call; iteration order is HashMap order, not registration
    // order.
    for (Map.Entry<Action, ActiveOnCustom> entry : _custom.entrySet()) {
      Action action = entry.getKey();
      ActiveOnCustom enabler = entry.getValue();
      Boolean state = enabler.enableMe(action,  allItems, encItems, selItems, encSelItems);
      if (state != null) {
        action.setEnabled(state);
      }
    }
  }

  /**
   * Set a ManagedAction enabled/disabled state
   *
   * @param name Name of action to enable/disable
   * @param state enabled state
   * @return the now-enabled/disabled action
   */
  public ManagedAction setEnabled(String name, boolean state) {
    ManagedAction retval = ensureActionIsManaged(null, name);
    retval.getAction().setEnabled(state);
    return retval;
  }


  /**
   * Wrapper for the javax.swing.Action which remembers its enabled state across a suspend/resume.
   */
  public class ManagedAction {
    private final Action _action;
    /**
     * Holds the state restored by resume(); set at construction so resume() without suspend()
     * restores the initial state.
     */
    private boolean _previousEnabledState = false;

    public ManagedAction(Action action) {
      _action = Objects.requireNonNull(action, "ManagedAction ctor given a null action");
      _previousEnabledState = _action.isEnabled();
    }

    public Action getAction() { return _action; }

    /**
     * A second suspend() in a row records the already-disabled state, so the following resume()
     * leaves the action disabled.
     */
    public void suspend() {
      _previousEnabledState = _action.isEnabled();
      _action.setEnabled(false);
    }

    public void resume() {
      _action.setEnabled(_previousEnabledState);
    }

    /**
     * This overloads rather than overrides Object.equals, so hash collections still compare by
     * identity.
     */
    public boolean equals(ManagedAction other) {
      return _action.equals(other._action);
    }
  } // end class ManagedAction

} // end ActionManager
