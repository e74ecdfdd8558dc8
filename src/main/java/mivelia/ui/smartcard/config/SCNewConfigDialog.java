package mivelia.ui.smartcard.config;

import mivelia.util.GuiUtils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A dialog window for creating a PKCS#11 configuration entry
 */

public class SCNewConfigDialog extends JDialog implements ActionListener,
		DocumentListener {

	// properties for this dialog
	private String providerName = null;
	private String libraryPath = null;
	private String osName = null;

	// UI components
	private JTextField provider = null;
	private JTextField libraryLocation = null;
	private JComboBox supportedOS = null;

	// dialog's buttons
	private JButton okButton = null;

	// indicator as to whether *OK* or *Cancel* has been clicked.
	// values are as in the *JOptionPane* return codes
	private int result = JOptionPane.CLOSED_OPTION;

	private static final long serialVersionUID = -1300336030073786835L;

	/**
	 * Builds a new, modal dialog window for creating a PKCS#11
	 * configuration entry.
	 * 
	 * @param parent
	 *            the invoking dialog window
	 */

	public SCNewConfigDialog(Dialog parent) {
		// The constructor blocks here until the dialog is hidden, because init ends with
		// setVisible(true) on a modal dialog; callers read the results after it returns.
		super(parent, true);
		init(parent);
	}

	public SCNewConfigDialog(Frame parent) {
		super(parent, true);
		init(parent);
	}

	/**
	 * Builds the three input rows and the button row, then packs and shows the dialog. Showing
	 * must stay last: on a modal dialog it does not return until OK or Cancel hides it, so any
	 * step after it would run only once the user has finished.
	 */
	private void init(Component parent) {
		
		this.setTitle("New PKCS#11 Library Configuration");

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// provider name line
		JPanel providerLine = new JPanel();
		providerLine.setLayout(new BoxLayout(providerLine, BoxLayout.X_AXIS));
		// provider name label
		providerLine.add(new JLabel("Provider Name"));
		providerLine.add(Box.createRigidArea(new Dimension(20, 0)));
		// provider name textfield
		provider = new JTextField(20);
		// Every edit to this field re-runs validateDialog, which keeps OK enabled only while both
		// text fields are non-empty.
		provider.getDocument().addDocumentListener(this);
		provider.setMaximumSize(new Dimension(20, 10));
		GuiUtils
				.constrainSizeToPreferred(provider, 2);
		providerLine.add(provider);
		providerLine.add(Box.createRigidArea(new Dimension(50, 0)));
		providerLine.add(Box.createHorizontalGlue());
		content.add(providerLine);
		
		// space between lines
		content.add(Box.createRigidArea(new Dimension(0, 10)));

		// library path line
		JPanel pathLine = new JPanel();
		pathLine.setLayout(new BoxLayout(pathLine, BoxLayout.X_AXIS));
		// library path label
		pathLine.add(new JLabel("Library Path"));
		pathLine.add(Box.createRigidArea(new Dimension(32, 0)));
		// library path textfield
		libraryLocation = new JTextField(40);
		libraryLocation.getDocument().addDocumentListener(this);
		libraryLocation.setMaximumSize(new Dimension(100, 10));
		GuiUtils.constrainMaxHeight(libraryLocation);
		pathLine.add(libraryLocation);
		pathLine.add(Box.createRigidArea(new Dimension(5, 0)));
		// browse button
		JButton browseButton = new JButton("Browse...");
		browseButton.setActionCommand("browse");
		browseButton.addActionListener(this);
		pathLine.add(browseButton);
		content.add(pathLine);
 
		content.add(Box.createRigidArea(new Dimension(0, 10)));

		// operating system line
		JPanel OSchooser = new JPanel();
		OSchooser.setLayout(new BoxLayout(OSchooser, BoxLayout.X_AXIS));
		// operating system label
		OSchooser.add(new JLabel("Operating System"));
		OSchooser.add(Box.createRigidArea(new Dimension(5, 0)));
		// operating system drop-down-list
		supportedOS = new JComboBox();
		supportedOS.addItem("Windows");
		supportedOS.addItem("Linux");
		supportedOS.addItem("Mac");
		supportedOS.setSelectedIndex(0);
		supportedOS.setMaximumSize(new Dimension(40, 10));
		GuiUtils.constrainSizeToPreferred(supportedOS, 2);
		OSchooser.add(supportedOS);
		OSchooser.add(Box.createHorizontalGlue());
		content.add(OSchooser);
		
		content.add(Box.createRigidArea(new Dimension(0, 15)));

		// line with OK and Cancel buttons
		JPanel buttons = new JPanel();
		buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
		// center the row of buttons
		buttons.add(Box.createHorizontalGlue());
		// OK and cancel buttons
		okButton = new JButton("OK");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		// OK starts disabled because both text fields start empty; validateDialog enables it once
		// both hold text.
		okButton.setEnabled(false);
		buttons.add(okButton);
		buttons.add(Box.createRigidArea(new Dimension(5, 0)));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		buttons.add(cancelButton);
		// center the row of buttons
		buttons.add(Box.createHorizontalGlue());
		content.add(buttons);

		// load the contents and display the dialog
		this.getContentPane().add(content);
		this.pack();
		// Centred once packed, so the centring is worked out for the dialog's real size.
		this.setLocationRelativeTo(parent);
		this.setVisible(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 * An event handler for the user selecting one of three buttons: Browse or OK
	 * or Cancel.
	 * If *Browse* was clicked, provide a convenient file chooser.
	 * If *OK* was clicked, assign the provider name, library path and OS,
	 * which get returned to the caller
	 * If *Cancel* was clicked, set them to null.
	 */

	public void actionPerformed(ActionEvent event) {

		if (event.getActionCommand().equals("browse")) {
			// The chooser opens in the working directory, not the current library path.
			JFileChooser fileChooser = new JFileChooser(new File("."));
			fileChooser.setMultiSelectionEnabled(false);

			int choice;
			try {
				choice = fileChooser.showOpenDialog(this.getParent());
			} catch (Exception e) {
				// Any exception from the chooser leaves the path field as it was.
				return; // the chooser failed; leave the path unchanged
			}
			if (JFileChooser.APPROVE_OPTION == choice) {
				// set the path string
				String newPath = fileChooser.getSelectedFile()
						.getAbsolutePath();
				// Only on platforms whose separator is a backslash is each backslash doubled, e.g.
				// a chosen path with 2 backslashes is shown with 4. Text typed by hand is returned
				// as typed and is not doubled.
				if (File.separatorChar == '\\') {
					// running in Windows, the pathname separator character is a
					// backslash; escape each one by doubling it.
					newPath = newPath.replace("\\", "\\\\");
				}
				libraryLocation.setText(newPath);
			}
		}

		// user clicked OK

		else if (event.getActionCommand().equals("ok")) {
			// ok was clicked.
			// update the values returned to the caller
			providerName = provider.getText();
			libraryPath = libraryLocation.getText();
			osName = (String) supportedOS.getSelectedItem();
			result = JOptionPane.OK_OPTION;
			setVisible(false);
		}

		// user clicked Cancel

		else if (event.getActionCommand().equals("cancel")) {
			// cancel was clicked.
			// set the values returned to the caller to "null",
			// so that the caller will know the dialog was cancelled.
			providerName = null;
			libraryPath = null;
			osName = null;
			result = JOptionPane.CANCEL_OPTION;
			setVisible(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent
	 * )
	 */
	public void insertUpdate(DocumentEvent e) {
		validateDialog();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent
	 * )
	 */
	public void removeUpdate(DocumentEvent e) {
		validateDialog();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent
	 * )
	 */
	public void changedUpdate(DocumentEvent e) {
		validateDialog();
	}

	/**
	 * A field that holds only spaces still counts as filled, because only the length is checked.
	 */
	private void validateDialog() {
		// enable the OK button if the text fields are non-blank
		if (provider.getText() != null && provider.getText().length() > 0
				&& libraryLocation.getText() != null
				&& libraryLocation.getText().length() > 0) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getLibraryPath() {
		return libraryPath;
	}

	public void setLibraryPath(String libraryPath) {
		this.libraryPath = libraryPath;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	/**
	 * Stays CLOSED_OPTION if the window is closed without OK or Cancel; the three values then stay
	 * as they were before the dialog was shown.
	 */
	public int getResult() {
		return result;
	}

}
