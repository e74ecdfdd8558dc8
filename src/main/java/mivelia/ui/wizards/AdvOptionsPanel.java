/*
 * Builds a three-tab panel of advanced settings (AES key size, restoring archive attributes,
 * clipboard clear delay) and keeps the user's edits in instance fields until saveAllPrefs writes
 * them out. Instances come only from getPanel, which reads the stored key size and attribute flag
 * from the PreferenceManager and the delay from a static field; the private constructor then
 * builds one tab per setting. Each tab's listeners update their field directly, so dropping the
 * panel without calling saveAllPrefs keeps none of the edits. Key sizes are in bits outside the
 * panel and are indices 0 to 2 inside it, converted by k2i and i2k.
 */
package mivelia.ui.wizards;

import mivelia.crypto.Hut8;
import mivelia.util.PreferenceManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel for setting advanced options: the AES key size, whether to restore
 * file attributes when expanding archives, and the clipboard auto-clear delay.
 * 
 * Users select options, and these values are saved by the application
 * through {@link #saveAllPrefs()}.
 * 
 */

public class AdvOptionsPanel extends JPanel {
	/**
	 * Indexed by the same 0 to 2 key index used by k2i and i2k, so the order must stay 128, 192,
	 * 256.
	 */
	private static final String[] keylabels = { "128-bit keys", "192-bit keys", "256-bit keys" };

	/**
	 * Entry 0 heads the key tab, and entry 1 or 2 appears under the buttons depending on whether
	 * Hut8.unlimitedKeys() returned true.
	 */
	private static final String[] keyInstructions = {
		"This setting controls the cryptographic key strength of the AES algorithm.  This choice is used only for encryption and archiving operations.",
		"<font color=green>Unlimited strength policy files are installed for your Java Runtime Environment.</font><br>"+
		"Be aware that using keys longer than 128 bits will create files which cannot be decrypted by users who are restricted to 128-bit keys, even if they have the correct passphrases or certificates.",
		"The policy files for your Java Runtime Environment specify &quot;<font color=red>strong but limited</font>&quot; cryptography.  Keys are restricted to 128 bits in length."
	};
	
	private static final String restoreAttribLabel = "Restore file attributes when expanding archives";
	private static final String[] restoreAttribInstructions =  {
		"This setting controls whether files inside archives are restored to their original attribute values.  This choice is used only for expansion operations.",
		"File attributes include timestamps and permissions.  For example, the last time the file was modified, and whether the file was originally marked hidden or read-only.  Whether this information <b>can</b> be restored depends on the operating system's POSIX support.  Setting this to off will leave files alone after expansion."
	};
	
	private static final String clearClipboardLabel = "Delay after copying a password before overwriting";
	private static final String[] clearClipboardInstructions =  {
		"When a password is copied to the system clipboard, it will be automatically overwritten after a delay.",
		"Delay is in seconds.  Set to zero to disable overwriting.  This only affects passwords copied from Keychains or from the <i>Generate Passwords</i> tool, not unrelated password programs elsewhere on your computer."
	};

	
	/**
	 * Shared by all instances: getPanel seeds each new panel's delay from it and saveAllPrefs
	 * writes back to it, and nothing here stores it in PreferenceManager. It must stay within 0 to
	 * 60, the spinner's range, or building the spinner model fails.
	 */
	private static int savedClipboardClearDelay = 30;
	
	/**
	 * Converts a key length in bits to its index, for example 192 gives 1; any other length, such
	 * as 512 read from preferences, throws a RuntimeException and so stops getPanel.
	 */
	private static int k2i(int keysize) {
		int i;
		switch (keysize) {
		case 128:
			i = 0;
			break;
		case 192:
			i = 1;
			break;
		case 256:
			i = 2;
			break;
		default:
			throw new RuntimeException("gibberish key length "+keysize);
		}
		return i;
	}
	
	/**
	 * Inverse of k2i, for example index 2 gives 256; an index outside 0 to 2 throws.
	 */
	private static int i2k(int keyIndex) {
		int i;
		switch (keyIndex) {
		case 0:
			i = 128;
			break;
		case 1:
			i = 192;
			break;
		case 2:
			i = 256;
			break;
		default:
			throw new RuntimeException("gibberish key index "+keyIndex);
		}
		return i;
	}

	private final PreferenceManager _prefs;
	private int _keyIndex;
	private boolean _attrRestore;
	private int _clipboardClearDelay;
	
	/**
	 * The fields are assigned before the tabs are built because each make method reads them to set
	 * its control's initial state.
	 */
	private AdvOptionsPanel(PreferenceManager prefs, int keyIndex, boolean attrRestore, int clearDelay) {
		super(new BorderLayout(0,5));
		_prefs = prefs;
		_keyIndex = keyIndex;
		_attrRestore = attrRestore;
		_clipboardClearDelay = clearDelay;
		
		JTabbedPane panel = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		panel.setPreferredSize(new Dimension(420, 230));
		panel.addTab("Key Strength",  null,  makeKeyStrength(), "Controls the crypto key size");
		panel.addTab("Archive Attributes",  null,  makeAttrRestore(), "Whether to restore file attributes");
		panel.addTab("Clipboard Auto-Clear",  null,  makeClearDelay(), "Automatically clearing the clipboard");
		add(panel);
	}
	
	private Component makeKeyStrength() {
		// 3 columns, one blank, 1 for items, and 1 with fill capability
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		
		// the new container for the tab
		JPanel jp = new JPanel(layout);

		// 1st line, label spanning 3 columns.
		// The span is to leave enough width for the labels.

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(3, 5, 10, 5);

		JLabel heading = new JLabel("<html>"+keyInstructions[0]);
		heading.setFont(heading.getFont().deriveFont(heading.getFont().getSize()+2.0f));
		jp.add(heading, c);

		GridBagConstraints c2 = (GridBagConstraints) c.clone();

		// middle column: radio buttons

		ButtonGroup bg = new ButtonGroup();

		// Read once per build; it decides whether the 256-bit button is enabled and which
		// explanatory paragraph is shown.
		boolean unlimitedKeys = Hut8.unlimitedKeys();
		
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The action command holds the button's index as text, set in the loop below, so
				// it parses straight back to a key index.
				int index = Integer.parseInt(ae.getActionCommand());
				if (index != _keyIndex) {
					setKeyIndex(index);
				}

			}
		};

		c2.gridx = 1;
		c2.insets = new Insets(0, 0, 0, 0);
		c2.gridwidth = 1;
		c2.fill = GridBagConstraints.NONE;

		// c2.gridy starts at the heading's row 0 and is bumped before each add, so the two shown
		// buttons land on rows 1 and 2. If _keyIndex is 1, no button starts selected.
		for (int i = 0; i < keylabels.length; i++) {
			// 192-bit keys are not offered
			if (i != 1) {
				JRadioButton jrb = new JRadioButton(keylabels[i]);
				jrb.setActionCommand(Integer.toString(i));
				jrb.addActionListener(l);
				if (i == 0) {
					jrb.setEnabled(true);
				} else {
					// Only the 128-bit button is always enabled; the 256-bit one follows the
					// unlimitedKeys result.
					jrb.setEnabled(unlimitedKeys);
				}
				jrb.setSelected(i == _keyIndex);
				bg.add(jrb);

				c2.gridy++;
				jp.add(jrb, c2);
			}
		}
		
		//  instruction lines about key strength
		c.gridy = c2.gridy+1;
		c.insets = new Insets(15, 5, 3, 5);
		// Placed on row 3, below the last button, spanning all three columns like the heading.
		jp.add(new JLabel("<html>"+keyInstructions[unlimitedKeys ? 1 : 2]), c);


		return jp;
	}

	/**
	 * Calling i2k first throws for an index outside 0 to 2 before the field is touched, so a bad
	 * value leaves the previous choice intact.
	 */
	private void setKeyIndex(int x) {
		// validate the value
		i2k(x);
		_keyIndex = x;
	}
	
	/**
	 * Reports the currently selected size in bits, not the saved preference.
	 */
	public int getAESKeySize() {
		return i2k(_keyIndex);
	}
	
	public boolean getRestoreArchiveAttributes() {
		return _attrRestore;
	}
	
	/**
	 * Static, so it reports the last value saved by any panel, not this panel's unsaved spinner
	 * value.
	 */
	public static int getClipboardClearDelay() {
		return savedClipboardClearDelay;
	}
	
	private Component makeAttrRestore() {
		// 3 columns, one blank, 1 for items, and 1 with fill capability
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		
		// the new container for the tab
		JPanel jp = new JPanel(layout);

		// 1st line, label spanning 3 columns.
		// The span is to leave enough width for the labels.

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(3, 5, 10, 5);

		// paragraph introducing the setting
		JLabel heading = new JLabel("<html>"+restoreAttribInstructions[0]);
		heading.setFont(heading.getFont().deriveFont(heading.getFont().getSize()+2.0f));
		jp.add(heading, c);

		GridBagConstraints c2 = (GridBagConstraints) c.clone();
		
		// middle column: checkbox

		c2.gridx = 1;
		c2.gridy++;
		c2.insets = new Insets(0, 0, 0, 0);
		c2.gridwidth = 1;
		c2.fill = GridBagConstraints.NONE;

		JCheckBox jcb = new JCheckBox(restoreAttribLabel);
		// Starts from the value getPanel read; the listener below keeps _attrRestore in step with
		// every toggle.
		jcb.setSelected(_attrRestore);
		jcb.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				_attrRestore = ie.getStateChange() == ItemEvent.SELECTED;
			}
		});

		jcb.setEnabled(true);

		jp.add(jcb, c2);


		//  paragraph telling about this setting
		c.gridy = c2.gridy+1;
		c.insets = new Insets(15, 5, 3, 5);
		jp.add(new JLabel("<html>"+restoreAttribInstructions[1]), c);


		return jp;
	}
	
	private Component makeClearDelay() {
		// 3 columns, one blank, 1 for items, and 1 with fill capability
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		
		// the new container for the tab
		JPanel jp = new JPanel(layout);

		// 1st line, label spanning 3 columns.
		// The span is to leave enough width for the labels.

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.gridwidth = 3;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(3, 5, 10, 5);

		// paragraph introducing the setting
		JLabel heading = new JLabel("<html>"+clearClipboardInstructions[0]);
		heading.setFont(heading.getFont().deriveFont(heading.getFont().getSize()+2.0f));
		jp.add(heading, c);

		// first column is left blank
		GridBagConstraints c2 = (GridBagConstraints) c.clone();
		c2.gridx = 1;
		c2.gridy++;
		c2.insets = new Insets(0, 0, 0, 0);
		c2.gridwidth = 1;
		c2.fill = GridBagConstraints.NONE;

		// Allows 0 to 60 seconds in steps of 1; the SpinnerNumberModel constructor throws
		// IllegalArgumentException if the starting delay falls outside that range.
		JSpinner durationChooser = new JSpinner(new SpinnerNumberModel(_clipboardClearDelay, 0, 60, 1));
		durationChooser.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				JSpinner jspn = (JSpinner)e.getSource();
				_clipboardClearDelay = ((Integer)jspn.getValue()).intValue();
			}
		});
		jp.add(durationChooser, c2);

		
		// The label sits in column 2 and takes the rest of the row, beside the spinner in column
		// 1.
		c2.gridx++;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		c2.fill = GridBagConstraints.BOTH;
		JLabel l = new JLabel("<html>"+clearClipboardLabel);
		jp.add(l, c2);
	
		
		//  paragraph telling about this setting
		c.gridy = c2.gridy+1;
		c.insets = new Insets(15, 5, 3, 5);
		jp.add(new JLabel("<html>"+clearClipboardInstructions[1]), c);


		return jp;
	}
	
	

	/**
	 * Save the settings in this panel to preferences.
	 */
	public void saveAllPrefs() {
		// The key size is stored in bits, the form getPanel expects when it passes it to k2i.
		_prefs.put("aes", getAESKeySize());
		_prefs.put("restore_archive_attributes", _attrRestore);
		// The delay goes only into the static field, so later panels in this run see it, but it is
		// not put into _prefs.
		savedClipboardClearDelay = _clipboardClearDelay;
	}

	/**
	 * Reading "aes" through k2i means a stored size other than 128, 192 or 256 throws here instead
	 * of building a panel.
	 */
	public static AdvOptionsPanel getPanel(PreferenceManager prefs) {
		return new AdvOptionsPanel(prefs, k2i(prefs.getAsInteger("aes")), prefs.getAsBoolean("restore_archive_attributes"), savedClipboardClearDelay);
	}
}
