package mivelia.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Glass pane panel that asks the user something: a message, the subclass's own components, an
 * optional help text and a row of buttons, centred over the window. showPanel makes it visible
 * and blocks until hidePanel, then returns the result code set by the button pressed: 2 for
 * OK/Next (or a chosen option), 4 for Cancel, 0 if no button set one.
 */
@SuppressWarnings("serial")
public class OptionPanel extends GlassPanel {

    /** Flag for createButtons, and the result of its OK button. */
    private static final int OK = 2;
    /** Flag for createButtons, and the result of its Cancel button. */
    private static final int CANCEL = 4;
    private static final int TEXT_WIDTH = 400;

    /**
     * 0 means no button set a result; reset at each showPanel.
     */
    private int result = 0;
    private String selectedOption = null;
    /**
     * Option text to button, so showPanel can focus an option by name. Duplicate option texts keep
     * only the last button here, though all are shown.
     */
    private final Map<String, JButton> optionButtons = new HashMap<String, JButton>();
    private JLabel helpLabel = null;

    /** For subclasses, which build their components and then call initialize. */
    public OptionPanel() {
        super();
    }

    /**
     * Offers each option as a button that ends the panel with result 2 and makes that option the
     * selected one, next to the buttons given by the createButtons flags.
     */
    public OptionPanel(List<String> options, String message, int buttons, String note) {
        super();
        // Standard buttons come before the option buttons.
        List<JButton> list = createButtons(buttons);
        for (final String option : options) {
            JButton b = new JButton(option);
            b.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Set before hidePanel, so the blocked showPanel reads it once it returns.
                    selectedOption = option;
                    setResult(OK);
                    hidePanel();
                }
            });
            optionButtons.put(option, b);
            list.add(b);
        }
        initialize(null, message, list, note);
    }

    /**
     * Makes the standard buttons named by the flags, Cancel (4) before OK (2). Each sets its flag
     * as the result and hides the panel.
     */
    protected List<JButton> createButtons(int flags) {
        List<JButton> buttons = new LinkedList<JButton>();
        // Flags combine, e.g. 6 gives Cancel and OK; other bits are ignored.
        if ((flags & CANCEL) != 0) {
            buttons.add(resultButton("Cancel", CANCEL));
        }
        if ((flags & OK) != 0) {
            buttons.add(resultButton("OK", OK));
        }
        return buttons;
    }

    private JButton resultButton(String text, final int code) {
        JButton b = new JButton(text);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setResult(code);
                hidePanel();
            }
        });
        return b;
    }

    /**
     * Lays the panel out: the message (HTML allowed, may be null) on top, then the content (may be
     * null), the help note (may be null) and the buttons, all centred.
     */
    protected void initialize(JComponent content, String message, List<JButton> buttons, String note) {
        JPanel box = new JPanel(new BorderLayout(0, 16));
        box.setOpaque(false);
        box.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        if (message != null) {
            // The prefix makes the label render HTML, which ConstrainedLabel wraps at 400 pixels.
            JLabel msg = new ConstrainedLabel("<html><center>" + message, TEXT_WIDTH);
            msg.setHorizontalAlignment(JLabel.CENTER);
            box.add(msg, BorderLayout.NORTH);
        }
        if (content != null) {
            box.add(content, BorderLayout.CENTER);
        }

        JPanel bottom = new JPanel(new BorderLayout(0, 16));
        bottom.setOpaque(false);
        // Created even without a note, so setHelpText can show one later.
        helpLabel = new ConstrainedLabel(null, TEXT_WIDTH);
        helpLabel.setHorizontalAlignment(JLabel.CENTER);
        bottom.add(helpLabel, BorderLayout.NORTH);
        setHelpText(note);

        // One row of equal cells 8 pixels apart, so every button is as wide as the widest.
        JPanel grid = new JPanel(new GridLayout(1, 0, 8, 0));
        grid.setOpaque(false);
        for (JButton b : buttons) {
            grid.add(b);
        }
        // FlowLayout keeps the button grid at its preferred width instead of stretching it across
        // the box.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        row.setOpaque(false);
        row.add(grid);
        bottom.add(row, BorderLayout.SOUTH);
        box.add(bottom, BorderLayout.SOUTH);

        // A GridBagLayout with a single child keeps it at its preferred size in the middle.
        setLayout(new GridBagLayout());
        add(box);
    }

    /** Sets the note shown above the buttons (HTML allowed); null removes it. */
    public void setHelpText(String text) {
        // Callable only after initialize has created the label; before that helpLabel is null.
        helpLabel.setText(text == null ? null : "<html><center>" + text);
        helpLabel.setVisible(text != null);
    }

    public void setResult(int result) {
        this.result = result;
    }

    /** The option chosen by the last showing, or null if it ended another way. */
    public String getSelectedOption() {
        return selectedOption;
    }

    public int showPanel() {
        return showPanel(null);
    }

    /**
     * Shows the panel and blocks until it is hidden, then returns the result code. The argument
     * names what gets keyboard focus first: a component of the panel or the name of an option.
     */
    public int showPanel(Object focus) {
        // Reset so a result or option from an earlier showing is never returned again.
        result = 0;
        selectedOption = null;
        // A string is looked up as an option name; null or an unknown name gives no focus request.
        final Component first = focus instanceof Component ? (Component) focus : optionButtons.get(focus);
        setVisible(true);
        if (first != null) {
            // Asked for later, once the panel has been laid out and is showing.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    first.requestFocusInWindow();
                }
            });
        }
        // Blocks here, with events still dispatched, until hidePanel.
        startModal();
        return result;
    }

    /** Ends the wait in showPanel and hides the panel. */
    public void hidePanel() {
        // A second call finds no loop and only hides the panel again.
        stopModal();
        setVisible(false);
    }
}
