/*
 * Collects a passphrase, optionally with a second field that must match it and a label that rates
 * its strength. When OK is accepted, a "passphrase entered" ActionEvent, with the panel as source,
 * goes to the registered listeners. Document listeners drive the states: the verify field and OK
 * start disabled, typing a passphrase enables the verify field, and OK is enabled once both fields
 * match, or at once when there is no verify field. While the panel is visible, a Toolkit-wide key
 * listener refreshes a caps-lock warning. One encrypt instance and one decrypt instance are cached
 * in ComponentManager.
 */
package mivelia.ui.wizards;

import mivelia.ui.ComponentManager;
import mivelia.ui.GlassButton;
import mivelia.ui.OptionPanel;
import mivelia.util.CString;
import mivelia.util.Dictionary;
import mivelia.util.Pass;

import java.awt.AWTEvent;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PasswordPanel
extends OptionPanel
{
    private JPasswordField passField = null;
    private JPasswordField verifyField = null;
    private JButton okButton = null;
    private JLabel capsLockLabel;
    /**
     * Registered with the Toolkit while the panel is shown and removed when it is hidden; it
     * receives key events from every window of the application.
     */
    private AWTEventListener listener;
    private Box strengthBox;
    /**
     * Last known caps-lock state. When the toolkit cannot report it, the state is inferred from
     * typed letters and kept until a later letter changes it.
     */
    private boolean capsStatus;
    /**
     * Set once in the constructor by probing the toolkit; when false, isCapsLockOn falls back to
     * reading key characters.
     */
    private boolean capsDetectionSupported;
    private final ArrayList<ActionListener> listeners =
            new ArrayList<ActionListener>();
    /**
     * Word list shared by all instances and loaded by the first panel built with the strength
     * check. The binarySearch in getPasswordStrength needs it sorted by CString's ordering.
     */
    private static List<CString> dictionary = null;
    private static final String CAPS_TEXT =
      "<html><center><strong>" +
	  "<font color=\"ff0000\">Caps lock is on</font>" +
	  "</strong></center></html>";
	
	// TODO Localize: dictionary
	// TODO Localize: weak/medium/strong/dictionary word: probably just externalize...
    /** Creates the passphrase field, optionally with a verify field and a strength indicator. */
    private PasswordPanel(boolean verify, boolean strengthCheck, String okButtonText)
    {
        try
        {
            // The result is ignored; the call only tests whether the platform can report caps
            // lock, which it signals by throwing UnsupportedOperationException.
            getToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
            capsDetectionSupported = true;
        }
        catch(UnsupportedOperationException uoe)
        {
            capsDetectionSupported = false;
        }
        capsStatus = false;
        
        // Define a Box to contain the components

        Box centeringBox = Box.createHorizontalBox();
        centeringBox.add(Box.createHorizontalGlue());

        Box mainBox = Box.createVerticalBox();
        centeringBox.add(mainBox);
        centeringBox.add(Box.createHorizontalGlue());

        Box passBox = Box.createHorizontalBox();
        mainBox.add(passBox);

        passBox.add(new JLabel("Enter a passphrase:", JLabel.LEFT));

        // The password fields fill their clip area with the background colour before painting.

        passField = new JPasswordField(20)
            {
                public void paintComponent(java.awt.Graphics g)
                {
                    g.setColor(this.getBackground());
                    Rectangle r = g.getClipBounds();
                    g.fillRect(r.x, r.y, r.width, r.height);

                    super.paintComponent(g);
                }
            };
        // Pinning the maximum and minimum size to the preferred size stops the vertical Box from
        // stretching the field across the panel.
        passField.setMaximumSize(passField.getPreferredSize());
        passField.setMinimumSize(passField.getPreferredSize());
        passField.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Enter submits directly when there is nothing to verify; otherwise it moves focus
                // to the verify field.
                if (verifyField == null)
                {
                    okButton.doClick();
                }
                else
                {
                    verifyField.requestFocus();
                }
            } } );
        passField.getDocument().addDocumentListener(
            new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {

                    // Each insertion enables the verify field and rechecks the match, so OK
                    // follows whether both fields agree. Without a verify field, any text enables
                    // OK.
                    if (verifyField != null)
                    {
                        if( verifyField.isEnabled() == false)
                        {
                            verifyField.setEnabled(true);
                        }
                        comparePassVerify();
                    }
                    else
                    {
                        okButton.setEnabled(true);
                    }
                }

                public void removeUpdate(DocumentEvent e) {
                    // Only a removal that empties the field changes state here, disabling the
                    // verify field and OK. A partial deletion leaves OK as it was; the OK handler
                    // compares the fields again before firing.
                    if( e.getDocument().getLength() == 0 ) {
                        if( ( verifyField != null ) && ( verifyField.isEnabled()) )
                        {
                            verifyField.setEnabled(false);
                        }
                        okButton.setEnabled(false);
                    }
                }

                public void changedUpdate(DocumentEvent e) {

                }
            });
        mainBox.add(passField);

        if (verify == true)
        {
            verifyField = new JPasswordField(20)
                {
                    public void paintComponent(java.awt.Graphics g)
                    {
                        g.setColor(this.getBackground());
                        Rectangle r = g.getClipBounds();
                        g.fillRect(r.x, r.y, r.width, r.height);

                        super.paintComponent(g);
                    }
                };
            // Sized from passField's preferred size so both fields line up at the same width.
            verifyField.setMaximumSize(passField.getPreferredSize());
            verifyField.setMinimumSize(passField.getPreferredSize());
    
            // Stays disabled until the passphrase field gets text.
            verifyField.setEnabled(false);
            verifyField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    okButton.doClick();
                }
            } );

            verifyField.getDocument().addDocumentListener(
                new DocumentListener() {
                    public void insertUpdate(DocumentEvent e)
                    {
                        comparePassVerify();
                    }

                    public void removeUpdate(DocumentEvent e)
                    {
                        // An empty verify field disables OK. Any other edit reruns the comparison;
                        // for example, deleting an extra trailing character can make the fields
                        // equal and enable OK.
                        if(e.getDocument().getLength() == 0)
                        {
                            okButton.setEnabled(false);
                        }
                        else
                        {
                            comparePassVerify();
                        }
                    }

                    public void changedUpdate(DocumentEvent e) {
                    }
                });

            mainBox.add(Box.createRigidArea(new java.awt.Dimension(0,8)));
            Box verifyBox = Box.createHorizontalBox();
            mainBox.add(verifyBox);
            verifyBox.add(new JLabel("Re-enter passphrase:", JLabel.LEFT));
            mainBox.add(verifyField);
        }

        Box infoBox = Box.createVerticalBox();
        infoBox.setBorder(BorderFactory.createEmptyBorder(16, 0, 0, 0));
        mainBox.add(infoBox);
        
        if( strengthCheck == true )
        {
            // Loaded once into the static field, so later panels with the strength check reuse the
            // same list.
            if (dictionary == null)
            {
                dictionary = Dictionary.getDictionary().getDictWords();
            }

            strengthBox = Box.createHorizontalBox();
            strengthBox.add(Box.createHorizontalGlue());
            JLabel strengthKey = new JLabel("Passphrase strength is ");
            strengthBox.add(strengthKey);
            final JLabel strengthValue = new JLabel();
            strengthBox.add(strengthValue);
            // Keeps the value label no wider than its preferred size when its text changes, so the
            // glue on both sides centres the key and value pair.
            strengthValue.addPropertyChangeListener("text", new PropertyChangeListener()
                    {
                        public void propertyChange(PropertyChangeEvent e)
                        {
                            strengthValue.setMaximumSize(strengthValue.getPreferredSize());
                        }
                    });

            passField.getDocument().addDocumentListener(
                new DocumentListener()
                {
                    private void updateStrengthLabel(char[] plaintext)
                    {
                        // The char array is handed to Pass.zap right after it is wrapped, and the
                        // CString is erased once the rating string has been computed.
                        CString text = new CString(plaintext);
                        Pass.zap(plaintext);
                        plaintext = null;
                        String strength = getPasswordStrength(text);
                        text.erase();

                        strengthValue.setText(strength);
                        strengthValue.setMaximumSize(strengthValue.getPreferredSize());
                    }

                    public void insertUpdate(DocumentEvent e)
                    {
                        // Each edit rates the whole current passphrase again, not only the change.
                        updateStrengthLabel(passField.getPassword());
                    }

                    public void removeUpdate(DocumentEvent e)
                    {
                        updateStrengthLabel(passField.getPassword());
                    }

                    public void changedUpdate(DocumentEvent e) {
                    }
                });
            // The empty field starts out rated weak, before any edit.
            strengthValue.setText(getStrengthString("weak"));
            strengthBox.add(Box.createHorizontalGlue());
            infoBox.add(strengthBox);
        }

        JPanel capsPanel = new JPanel(new FlowLayout());
        capsPanel.setOpaque(false);
        capsLockLabel = new JLabel(" ");
        // No event is passed, so the label shows the toolkit's answer where supported, or else the
        // stored state, which is false at this point.
        capsLockLabel.setText(isCapsLockOn(null)?CAPS_TEXT:" ");
        capsPanel.add(capsLockLabel);
        infoBox.add(capsPanel);

        okButton = new GlassButton(okButtonText);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {

// TODO Localize? Remember to use HTML when using JOptionPane
                if( ( verifyField != null ) && ( Arrays.equals(passField.getPassword(), verifyField.getPassword()) == false ) )
                {
                    verifyField.setText(null);
                    JOptionPane.showMessageDialog(getTopLevelAncestor(), "Passwords do not match", "Error", JOptionPane.ERROR_MESSAGE);
                }
                else
                {
                    ActionEvent event = new ActionEvent(PasswordPanel.this,ActionEvent.ACTION_PERFORMED,"passphrase entered");
                    throwAction(event);
                }
            }
            });

        okButton.setEnabled(false);

        List<JButton> buttonList = new LinkedList<JButton>();
        buttonList.add(okButton);

        listener = new AWTEventListener() {

            public void eventDispatched(java.awt.AWTEvent e) {

                if( !(e instanceof KeyEvent) ) return;

                KeyEvent ke = (KeyEvent)e;
                // Only key presses update the label; releases and typed events are ignored.
                if(ke.getID() != KeyEvent.KEY_PRESSED) return;

                capsLockLabel.setText(isCapsLockOn(ke)?CAPS_TEXT:" ");
            }
        };

        initialize( centeringBox, null, buttonList, null );
    }

    /**
     * Gets the shared encryption password panel, creating it if needed.
     *
     * @return the encryption password panel
     */
    static public PasswordPanel getEncryptPasswordPanel()
    {
        // Looked up by a fixed key and built on the first call, so every caller shares one
        // instance and its typed text until reset. This panel has the verify field, the strength
        // label and an Add button.
        PasswordPanel panel = (PasswordPanel)ComponentManager.getManager().get("encrypt password panel");
        if (panel == null)
        {
            panel = new PasswordPanel(true, true, "Add");
            ComponentManager.getManager().put("encrypt password panel", panel);
        }
        return panel;
    }

    static public PasswordPanel getDecryptPasswordPanel()
    {
        PasswordPanel panel = (PasswordPanel)ComponentManager.getManager().get("decrypt password panel");
        if (panel == null)
        {
            // The decrypt panel has no verify field or strength label, and its button reads OK.
            panel = new PasswordPanel(false, false, "OK");
            ComponentManager.getManager().put("decrypt password panel", panel);
        }
        // Made visible on every call, which also registers the caps-lock key listener.
        panel.setVisible(true);
        return panel;
    }

    /**
    * Compares the contents of the passField and verifyField components
    * and enables the ok button only if they are non-empty and equal.
    */
    private void comparePassVerify()
    {
        if( verifyField == null ) return;

        // Both copies go to Pass.zap after the comparison. An empty passphrase keeps OK disabled
        // even when both fields are empty.
        char[] pass = passField.getPassword();
        char[] ver = verifyField.getPassword();

        okButton.setEnabled(  ( pass.length > 0 ) && Arrays.equals(pass, ver) );

        Pass.zap(pass);
        Pass.zap(ver);
    }
    
    /** Overridden so that this class can test for caps lock while shown.
    *   @param show Make visible if true; otherwise, hide.
    */
    public void setVisible(boolean show)
    {
        // The key listener is global to the Toolkit, so it is removed on hide and no longer
        // updates a panel that is not shown.
        super.setVisible(show);
        
        if(show == false)
        {
            Toolkit tk = getToolkit();
            tk.removeAWTEventListener(listener);
        }
        else
        {
            Toolkit tk = getToolkit();
            tk.addAWTEventListener(listener, AWTEvent.KEY_EVENT_MASK);
        }
    }
    
    public JComponent getFirstFocus()
    {
        // The verify field becomes enabled only after the passphrase field receives text, so a
        // panel that already has a passphrase typed focuses the verify field.
        if( verifyField != null && verifyField.isEnabled() == true)
        {
            return verifyField;
        }
        else
        {
            return passField;
        }
    }
    
    /** Reset the fields.
    */
    public void reset()
    {
        // Clearing a non-empty passphrase fires removeUpdate, which disables OK and the verify
        // field; the caps warning is then refreshed.
        passField.setText(null);
        if( verifyField != null ) verifyField.setText(null);
        capsLockLabel.setText(isCapsLockOn(null)?CAPS_TEXT:" ");
    }
    
    /** Gets the user's password and erases the temporary copy.
    *   @return The password.
    */
    public Pass getPassword()
    {
        char[] temp = passField.getPassword();
        // An empty field gives null rather than an empty Pass. temp goes to Pass.zap after mkpass
        // has used it.
        Pass pass = ( ( temp == null || temp.length == 0 ) ? null : Pass.mkpass(temp) );

        Pass.zap(temp);

        return pass;
    }
    
    /** Returns HTML representing strength */
    protected String getStrengthString(String strength, String info) {
// TODO Drop HTML? Then localization is possible
        String s = null;

        // Only weak, medium and strong are accepted; any other name throws
        // IllegalArgumentException. For example, ("weak", "dictionary word") gives a red bold
        // "weak" followed by " (dictionary word)", wrapped in html tags.
        if(strength.equals("weak")) {
            s = "<html><b style=\"color: #ff0000;\">weak</b>";
        } else if(strength.equals("medium")) {
            s = "<html><b style=\"color: #ccaa00;\">medium</b>";
        } else if(strength.equals("strong")) {
            s = "<html><b style=\"color: #00aa00;\">strong</b>";
        } else {
            throw new IllegalArgumentException();
        }

        if(info != null) {
            s += " (" + info + ")";
        }

        s += "</html>";

        return s;
    }

    /**
     * The same rating, without the note in parentheses.
     */
    protected String getStrengthString(String strength)
    {
        return getStrengthString(strength, null);
    }
    
    /** Returns true if supported and caps lock is on.
    *   @param event    The key event that triggered the check
    *   @return         Status of caps lock
    */
    protected boolean isCapsLockOn(KeyEvent event)
    {
        if(capsDetectionSupported)
        {
            // When supported, the toolkit's answer is used and the key event is ignored.
            capsStatus = getToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK);
        }
        else
        {
            boolean upper, lower;
            
            if(null != event)
            {
                char keyChar = event.getKeyChar();
                upper = Character.isUpperCase(keyChar);
                lower = Character.isLowerCase(keyChar);
            }
            else
            {
                upper = lower = false;
            }

            // A letter reveals the state: 'A' without Shift means on, while 'a', or 'A' with
            // Shift, means off. Digits, symbols and a null event leave capsStatus unchanged. The
            // event is only read here after a letter was seen, so a null event never reaches
            // getModifiersEx.
            if(upper || lower)
            {
                boolean shiftDown = (event.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) != 0;
                capsStatus = upper && ! shiftDown;
            }
        }

        return capsStatus;
    }
    
    /** Provide an HTML formatted string indicating the strength of the
    *   password.
    *   @param text The plaintext password
    *   @return The strength string in html format
    */
    protected String getPasswordStrength(CString text)
    {
        if(dictionary != null)
        {
            // The lookup uses the lower-cased text, so only lower-case dictionary words can match.
            // The temporary copy is erased right after the search.
            CString lowerText = text.toLowerCase();
            int index = Collections.binarySearch(dictionary, lowerText);
            lowerText.erase();

            // A dictionary hit is rated weak, whatever its length or mix of characters.
            if(index >= 0)
            {
                return getStrengthString("weak", "dictionary word");
            }
        }

        boolean doComposition = doCompositionCheck(text);
        int bits = estimateBitsOfEntropy(text, doComposition);

        // Below 24 bits is weak, 24 to 29 is medium, and 30 or more is strong. For example,
        // "abcdefgh" scores 4 + 7*2 = 18 plus LENGTH_BONUS[8] = 6, giving 24 (medium). "abcdef"
        // scores 4 + 5*2 + 6 = 20 (weak).
        if(bits < 24)
        {
            return getStrengthString("weak");
        }
        else if(bits < 30)
        {
            return getStrengthString("medium");
        }
        else
        {
            return getStrengthString("strong");
        }
    }

    /**
     * True only when the text has at least one upper-case letter, one lower-case letter, one digit
     * and one other character. Spaces, punctuation and letters without case count as other, so
     * "Ab1!" passes and "Ab12" does not.
     */
    private boolean doCompositionCheck(CString text)
    {
        int upperCount = 0;
        int lowerCount = 0;
        int digitCount = 0;
        int specialCount = 0;

        for(char c : text)
        {
            if(Character.isUpperCase(c)) ++upperCount;
            else if(Character.isLowerCase(c)) ++lowerCount;
            else if(Character.isDigit(c)) ++digitCount;
            else ++specialCount;
        }

        return ((upperCount >= 1) && (lowerCount >= 1) && (digitCount >= 1) && (specialCount >= 1));
    }

    /** Estimate bits of entropy in a password:
      * 4 bits for the first character
      * 2 bits per character for the next 7 characters
      * 1.5 bits per character for the next 12 characters
      * 1 bit per character for anything beyond 20 characters
      * Add 6 if upper, lower, digits and special are present
      * Add the bonus from the table below, by length,
      * assuming the length is below the table size
    */

    private static final int[] LENGTH_BONUS =
    {
        0, 0, 0, 0, 4, 5, 6, 6, 6, 5, 4, 3, 2, 1, 0
    };

    /**
     * Example: 10 characters give 4 + 7*2 + 2*1.5 = 21 bits. Then 6 is added if all four character
     * classes are present, and LENGTH_BONUS[10] = 4 is added, for 25 or 31. Lengths of 15 or
     * more get no bonus. An empty text gives 0.
     */
    protected int estimateBitsOfEntropy(CString text, boolean doComposition)
    {
        float tempEntropy = 0.0f;

        int index = 0;
        int count = text.length();

        if( count > 0 )
        {
            tempEntropy += 4.0f;
            count--;
        }

        // The bands are used up in order, and each loop stops when count reaches zero, so a short
        // text never reaches the later bands.
        while( index < 7 )
        {
            if( count == 0 ) break;
            tempEntropy += 2.0f;
            count--;
            index++;
        }

        index = 0;

        while( index < 12 )
        {
            if( count == 0 ) break;
            tempEntropy += 1.5f;
            count--;
            index++;
        }

        // Each character past the twentieth adds one bit.
        while( count > 0 )
        {
            tempEntropy += 1.0f;
            count--;
        }

        // Rounds up: 9 characters give 4 + 14 + 1.5 = 19.5, stored as 20, then LENGTH_BONUS[9] = 5
        // makes 25.
        int entropy = (int) Math.ceil( tempEntropy );

        if( doComposition )
        {
            entropy += 6;
        }

        // The guard keeps the index inside the 15-entry table; lengths 0 to 3 and 14 get nothing
        // from it.
        if( text.length() < LENGTH_BONUS.length )
        {
            entropy += LENGTH_BONUS[text.length()];
        }

        return entropy;
    }
    
    /**
     * Every call returns a passing result, whatever the password holds.
     */
    public static PasswordRequirementsTest testPasswordRequirements(char[] password) {
// TODO There are no longer requirements! Reduce and simplify
        return PasswordRequirementsTest.PASS();
    }

    public String getPasswordReqs(CString text)
    {
	// Both branches change verifyField, so this expects a panel built with the verify field. With
	// the current test it always takes the passing branch and enables that field.
	PasswordRequirementsTest tr = testPasswordRequirements(text.directArray());

	String reqm = null;
	String s;

	if (tr.result)
	{
	    s = "Password meets all requirements";
	    verifyField.setEnabled(true);
	}
	else
	{
	    StringBuilder reqs = new StringBuilder();
	    // The failing branch builds an HTML list headed "Requirements remaining", with one
	    // requirement per line.
	    reqs.append("<html><body>");
	    reqs.append("Requirements remaining");
	    reqs.append("<br/>");
	    for(String r : tr.texts)
	    {
		reqs.append(r);
		reqs.append("<br/>");
	    }
	    reqs.append("</body></html>");
	    reqm = reqs.toString();
	    s = reqm;
	    verifyField.setEnabled(false);
	}

	return s;
    }



    /**
     * Result of a requirement check: a pass or fail flag plus the messages collected with add.
     */
    public static class PasswordRequirementsTest
    {
        public boolean result;
        public List<String> texts = new LinkedList<String>();

        public void add(String text, Object... params)
        {
            // The text is a String.format pattern; for example, add("at least %d characters", 8)
            // stores "at least 8 characters".
            text = java.lang.String.format(text, params);
            texts.add(text);
        }

        public static PasswordRequirementsTest PASS()
        {
            return new PasswordRequirementsTest(true);
        }

        public static PasswordRequirementsTest FAIL()
        {
            return new PasswordRequirementsTest(false);
        }

        private PasswordRequirementsTest(boolean result)
        {
            this.result = result;
        }
    }
    
    // Add action listener for button/key presses
    public void addActionListener(ActionListener listener)
    {
        listeners.add(listener);
    }

    // Remove all action listeners.
    public void clearActionListeners()
    {
        listeners.removeAll(listeners);
    }

    // Send notification to action listeners.
    private void throwAction(ActionEvent event)
    {
        // Listeners run in the order they were added, on the same thread as the OK button's
        // action.
        for(ActionListener listener : listeners)
        {
            listener.actionPerformed(event);
        }
    }
}
