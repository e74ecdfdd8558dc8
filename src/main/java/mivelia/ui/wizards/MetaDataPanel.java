/*
 * Shows one labelled text field per requested metadata key and returns the trimmed, non-empty
 * entries as a map. A document listener on each field updates a shared count of fields that hold
 * text. The OK button reads "Skip" while that count is zero and "Ok" once any field holds text.
 */
package mivelia.ui.wizards;

import mivelia.io.WzdMeta;
import mivelia.ui.OptionPanel;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MetaDataPanel extends OptionPanel
{
    /**
     * Asks for title, author, subject, keywords and comments, in that order.
     */
    static public MetaDataPanel getPanel()
    {
        return new MetaDataPanel(
            WzdMeta.UserMeta.TITLE,
            WzdMeta.UserMeta.AUTHOR,
            WzdMeta.UserMeta.SUBJECT,
            WzdMeta.UserMeta.KEYWORDS,
            WzdMeta.UserMeta.COMMENTS
            );
    }

    public MetaDataPanel(WzdMeta.UserMeta... metaPrompts)
    {
        JPanel panel = new JPanel(new BorderLayout(8,0));

        JPanel labelPanel = new JPanel(new GridLayout(0, 1, 0, 8));
        JPanel inputPanel = new JPanel(new GridLayout(0, 1, 0, 8));
        panel.add(labelPanel, BorderLayout.WEST);
        panel.add(inputPanel, BorderLayout.CENTER);

        panel.setOpaque(false);
        labelPanel.setOpaque(false);
        inputPanel.setOpaque(false);

        // EnumMap returns keys in enum declaration order, so getInputs walks keys in that order,
        // not in prompt order. A key given twice replaces its earlier field in the map, but both
        // fields still appear on screen.
        _entries = new EnumMap<WzdMeta.UserMeta,JTextField>(WzdMeta.UserMeta.class);
        for (WzdMeta.UserMeta meta : metaPrompts)
        {
            JTextField textField = new JTextField(30);
            textField.getDocument().addDocumentListener(
                new DocumentListener()
                {
                    public void insertUpdate(DocumentEvent e) {
                        // The inserted length equals the whole document length only when the field
                        // was empty before. For example, typing "a" into an empty field gives 1 ==
                        // 1 and is counted; a second character gives 2 != 1 and is not.
                        if (e.getDocument().getLength() == e.getLength()) {
                            _fieldsWithText++;
                            _okButton.setText("Ok");
                        }
                    }

                    public void removeUpdate(DocumentEvent e) {
                        // Only a removal that empties the field lowers the count, so the caption
                        // goes back to Skip when the last filled field is cleared.
                        if( e.getDocument().getLength() == 0 ) {
                            _fieldsWithText -= 1;
                            if (_fieldsWithText == 0) _okButton.setText("Skip");
                        }
                    }

                    public void changedUpdate(DocumentEvent e) {
                    }
                });
            _entries.put(meta, textField);

            labelPanel.add( new JLabel(meta.label) );
            inputPanel.add( textField );
        }

        List<JButton> buttonList = createButtons(6);

        // The OK button is the first button if its caption reads "ok" in any case, otherwise the
        // second.
        if (buttonList.get(0).getText().toLowerCase().equals("ok"))
        {
            _okButton = buttonList.get(0);
        }
        else
        {
            // buttons[1] is the ok button
            _okButton = buttonList.get(1);
        }

        initialize(panel,
            "Enter metadata<br>This data will <b>not</b> be encrypted",
            buttonList, null);

        // Every field starts empty, so the caption starts at Skip to match a count of zero.
        _okButton.setText("Skip");
    }

    public void setVisible(boolean b)
    {
        if (b == true)
        {
            // The focus request is queued on the event thread, so it runs after super.setVisible
            // has shown the panel.
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    _okButton.requestFocusInWindow();
                }
            });
        }

        super.setVisible(b);
    }

    public Map<WzdMeta.UserMeta,String> getInputs()
    {
        Map<WzdMeta.UserMeta,String> userData = new EnumMap<WzdMeta.UserMeta,String>(WzdMeta.UserMeta.class);
        for (WzdMeta.UserMeta key : _entries.keySet())
        {
            JTextField field = _entries.get(key);

            String value = field.getText();
            // Whitespace-only entries are dropped, so a key is in the result only if its field
            // holds visible text.
            if (value == null) continue;
            value = value.trim();
            if (value.length() == 0) continue;

            userData.put(key, value);
        }

        return userData;
    }

    private final Map<WzdMeta.UserMeta,JTextField> _entries;

    private final JButton _okButton;

    /**
     * Number of fields currently holding text, kept by the document listeners; it decides the OK
     * button's caption.
     */
    private int _fieldsWithText = 0;
}
