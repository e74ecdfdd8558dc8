/*
 * Lets the user type or browse for a certificate file path. When the user accepts, a "file chosen"
 * ActionEvent, with the panel as source, goes to the listeners registered on the panel. A document
 * listener keeps OK enabled only while the trimmed path is non-empty, and Enter in the field
 * clicks OK when it is enabled. Clear empties the field, which disables OK through the same
 * listener. The file chooser is created on the first Location click and reused after that.
 */
package mivelia.ui.wizards;

import mivelia.ui.GlassButton;
import mivelia.ui.OptionPanel;
import mivelia.ui.SafeFileChooser;
import mivelia.util.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PKIFilePanel extends OptionPanel
{
	private final String note = "Select a PKI or X.509 Certificate file";

	public PKIFilePanel()
	{
	    JButton clearButton = new GlassButton("Clear");
	    clearButton.addActionListener(new java.awt.event.ActionListener()
	        {
	            public void actionPerformed(java.awt.event.ActionEvent e)
	            {
	                // Setting null empties the document, so removeUpdate runs and disables OK.
	                fileNameField.setText(null);
	            }
	        });

	    final JButton okButton = new GlassButton("OK");
	    // The field starts empty, so OK stays disabled until a path is entered.
	    okButton.setEnabled(false);
	    okButton.addActionListener(new java.awt.event.ActionListener()
	        {
	            public void actionPerformed(java.awt.event.ActionEvent e)
	            {
	                ActionEvent event = new ActionEvent(PKIFilePanel.this, ActionEvent.ACTION_PERFORMED, "file chosen");
	                throwAction(event);
	            }
	        });

	    List<JButton> buttonList = new LinkedList<JButton>();
	    buttonList.add(clearButton);
	    buttonList.add(okButton);

	    Box mainbox = Box.createVerticalBox();

	    JPanel fileNameBox = new JPanel(new java.awt.BorderLayout(8, 0));
	    fileNameBox.setOpaque(false);

	    fileNameField = new JTextField(20);
	    fileNameField.getDocument().addDocumentListener(
	        new javax.swing.event.DocumentListener()
	        {
	            public void insertUpdate(javax.swing.event.DocumentEvent e)
	            {
	                // Checks the trimmed text, so a path made only of spaces leaves OK disabled.
	                okButton.setEnabled(!getFileName().isEmpty());
	            }

	            public void removeUpdate(javax.swing.event.DocumentEvent e)
	            {
	                // OK is enabled only while the trimmed path is not empty.
	                okButton.setEnabled(!getFileName().isEmpty());
	            }

	            public void changedUpdate(javax.swing.event.DocumentEvent e) {}
	        });
	    fileNameField.addActionListener(new ActionListener()
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	                // Enter does nothing while OK is disabled, so an empty path is never reported.
	                if(okButton.isEnabled())
	                {
	                    okButton.doClick();
	                }
	            }
	        });

	    fileNameBox.add(fileNameField, java.awt.BorderLayout.CENTER);
	    JButton locationButton = new GlassButton("Location...");
	    locationButton.addActionListener(new ActionListener()
	        {
	            public void actionPerformed(ActionEvent e)
	            {
	                if(chooser == null)
	                {
	                    chooser = SafeFileChooser.x509();
	                }

	                // Cancelling or closing the dialog leaves the current path unchanged.
	                if(chooser.showOpenDialog(PKIFilePanel.this) != JFileChooser.APPROVE_OPTION)
	                {
	                    return;
	                }

	                try
	                {
	                    // If getSelectedFile returns null, the exception is thrown before setText
	                    // and caught below, so the field keeps its old text.
	                    String path = chooser.getSelectedFile().getPath();

	                    fileNameField.setText(path);
	                    // Setting the text has already enabled OK through the document listener,
	                    // so focus moves to an enabled button.
	                    okButton.requestFocus();
	                }
	                catch (NullPointerException npe)
	                {
	                }
	            }
	        });

	    fileNameBox.add(locationButton, java.awt.BorderLayout.EAST);

	    GuiUtils.constrainMaxHeight(fileNameBox);
	    mainbox.add(fileNameBox);

	    initialize(mainbox, note, buttonList, null);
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
        // Listeners are called in the order they were added, on the thread that ran the OK
        // button's action.
        for(ActionListener listener : listeners)
        {
            listener.actionPerformed(event);
        }
    }
    
    public String getFileName()
    {
        // The event carries no path, so listeners read it here, with leading and trailing spaces
        // removed.
        return fileNameField.getText().trim();
    }
	
	private final ArrayList<ActionListener> listeners =
            new ArrayList<ActionListener>();
	
	private JTextField fileNameField = null;
    /**
     * Created by the first Location click and reused for later ones.
     */
    private SafeFileChooser chooser = null;

}
