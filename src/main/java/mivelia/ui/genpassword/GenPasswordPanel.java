/*
 * Builds a Swing panel that lets the user set passphrase length and per-class minimums, generate a
 * passphrase, copy it, and optionally hand it on to registered listeners. Every panel instance
 * shares one static PasswordGenerator, created the first time a panel is built. The spinners, the
 * label-triggered dialogs and the strength note all work through the settings obtained from that
 * generator's getCurrentSettings. Spinner edits flow through stateChanged into those settings and
 * then refresh the entropy note. Clicking an underlined label opens a modal SecondaryConfigDialog
 * subclass, and when the user presses OK its choices toggle excluded characters. The Add button
 * exists only for a main dialog, and its click is forwarded as an ActionEvent to listeners added
 * with addActionListener.
 */
package mivelia.ui.genpassword;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.SecureRandomSource;
import mivelia.io.WzdException;
import mivelia.ui.wizards.PasswordPanel;
import mivelia.util.Pass;
import mivelia.util.PassGenSettings;
import mivelia.util.PasswordGenerator;
import mivelia.util.StringUtils;
import mivelia.util.desktop.ClipboardUtil;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.EncryptionWizard;

import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

/**
 * Provides all the components for a 'Password Generation' panel, whether for display inside of another dialog, or to
 * stand alone.
 */
public class GenPasswordPanel extends JPanel implements ActionListener, ChangeListener, MouseListener
	{
	//--------------------------------------------------
	private static final Logger LOGGER = Log.getFor(Log.Cat.PASSGEN, GenPasswordPanel.class);
	//--------------------------------------------------
	final static String CONFIG_DIRECTIONS_LABEL = "Checked characters will be allowed in passphrases:";

	/**
	 * These strings serve both as button text and as action commands in SecondaryConfigDialog, so
	 * its actionPerformed matches clicks by comparing against these same strings.
	 */
	final static String CONFIG_RESTORE_LABEL = "Restore Built-In Defaults";
	final static String CONFIG_OK_LABEL = "OK";
	final static String SAVE_DEFAULT_LABEL = "Save Settings";

	/**
	 * Shared by all panels. It is created once in init from the stored settings and the first
	 * SecureRandomSource passed in; later panels reuse it and ignore their own source.
	 */
	private static PasswordGenerator PASSGEN = null;

	/**
	 * Receivers of the Add event, filled by addActionListener and notified in insertion order by
	 * throwAction.
	 */
	private final ArrayList<ActionListener> listeners = new ArrayList<>();

	/**
	 * Owner passed to the modal character dialogs opened from mouseClicked.
	 */
	private Window parentWindow = null;
	private JPanel configPanel = null;

	/**
	 * Created in createConfigPanel; the matching labels are clickable and open per-class character
	 * dialogs.
	 */
	private JSpinner numChars;
	private JLabel numUpperLabel;
	private JLabel numLowerLabel;
	private JLabel numSpecialLabel;
	private JLabel numNumeralsLabel;

	private JSpinner numUpper;
	private JSpinner numLower;
	private JSpinner numSpecial;
	private JSpinner numNumerals;

	private JTextField passwordField;
	private JButton copyButton;
	private JButton addButton;
	private JLabel strengthNote;

	/**
	 * Gate for stateChanged. It is false while init fills the spinners from saved settings and
	 * true afterwards, so only user edits are written back into the settings.
	 */
	private boolean spinnerStateChangeUseful = false;

	//--------------------------------------------------
	public GenPasswordPanel(final Window parent, final boolean isMainDialog, final SecureRandomSource src)
		{
		try
			{
			// Any WzdException from building the generator or the layout is reported below instead
			// of escaping the constructor.
			init(parent, isMainDialog, src);
			}
		catch(final WzdException e)
			{
			JOptionPane.showMessageDialog(parent, //
					EncryptionWizard.logFailure("Cannot show password generation dialog", e), //
					"Cannot show password generation dialog", //
					JOptionPane.ERROR_MESSAGE);
			// On failure the panel is hidden, and when it sits inside a GenPasswordDialog that
			// window is hidden too, so no half-built form stays on screen.
			setVisible(false);
			if(parent instanceof GenPasswordDialog)
				{
				parent.setVisible(false);
				}
			}
		}

	//--------------------------------------------------
	private void init(final Window parent, final boolean isMainDialog, final SecureRandomSource src)
			throws WzdException
		{
		final PassGenSettings settings;
		// The first panel loads persisted settings and builds the generator. Any later panel
		// starts from the generator's current settings instead of reloading them.
		if(GenPasswordPanel.PASSGEN == null)
			{
			settings = PassGenSettings.getSettings();
			GenPasswordPanel.PASSGEN = new PasswordGenerator(settings, src);
			}
		else
			{
			settings = GenPasswordPanel.PASSGEN.getCurrentSettings();
			}

		parentWindow = parent;
		// The outer grid has four rows: config panel, separator, the generate/field/copy/add row,
		// and the strength note. One constraints object is reused throughout, so each row resets
		// the fields it needs (gridwidth, insets, anchor).
		final GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints gbc = new GridBagConstraints();
		setLayout(gridbag);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		// Must run before the spinner values are set below, since it creates the spinners.
		createConfigPanel();
		gridbag.setConstraints(configPanel, gbc);
		add(configPanel);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(20, 0, 0, 0);
		final JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
		sep.setPreferredSize(new Dimension(400, 2));
		gridbag.setConstraints(sep, gbc);
		add(sep);

		gbc.gridx = 0;
		gbc.gridy = 2;
		// Row 2 holds one component per column: generate in 0, the field in 1, copy in 2, and add
		// in 3 when present.
		gbc.gridwidth = 1;
		gbc.insets = new Insets(20, 0, 0, 0);
		final JButton generate = new JButton("Generate Passphrase");
		generate.setActionCommand("generate");
		generate.addActionListener(this);
		gridbag.setConstraints(generate, gbc);
		add(generate);

		gbc.gridx = 1;
		gbc.insets = new Insets(20, 10, 0, 0);
		passwordField = new JTextField(20);
		// Read-only. Its text comes only from a successful generate, and it is what getPassword
		// and the copy button use.
		passwordField.setEditable(false);
		gridbag.setConstraints(passwordField, gbc);
		add(passwordField);

		gbc.gridx = 2;
		gbc.insets = new Insets(20, 10, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		copyButton = new JButton("Copy");
		copyButton.setEnabled(false);
		copyButton.setActionCommand("copy");
		copyButton.addActionListener(this);
		gridbag.setConstraints(copyButton, gbc);
		add(copyButton);

		// Without a main dialog addButton stays null, which onClickGenerate checks before touching
		// it.
		if(isMainDialog)
			{
			gbc.gridx = 3;
			gbc.insets = new Insets(20, 10, 0, 0);
			addButton = new JButton("Add");
			addButton.setEnabled(false);
			addButton.setActionCommand("add");
			addButton.addActionListener(this);
			gridbag.setConstraints(addButton, gbc);
			add(addButton);
			}

		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.insets = new Insets(15, 0, 0, 0);
		strengthNote = new JLabel("");
		gridbag.setConstraints(strengthNote, gbc);
		add(strengthNote);

		// prepopulate some config values, starting with ways to turn the listener on and off
		spinnerStateChangeUseful = false;
		// Each setValue may fire stateChanged. With the gate off those events return at once, so
		// values are not echoed into the settings and the note is computed only once, below.
		numChars.setValue(settings.getNumberOfChars());
		numUpper.setValue(settings.getMinimumUpper());
		numLower.setValue(settings.getMinimumLower());
		numSpecial.setValue(settings.getMinimumSpecial());
		numNumerals.setValue(settings.getMinimumNumerals());
		spinnerStateChangeUseful = true;

		updateStrengthNote();
		}

	//--------------------------------------------------
	private void createConfigPanel()
		{
		// These starting values double as spinner minimums: length may not go below 1, and each
		// class minimum not below 0. All five spinners cap at 100 in steps of 1.
		final int inumChars = 1;
		final int inumUpper = 0;
		final int inumLower = 0;
		final int inumSpecial = 0;
		final int inumNumerals = 0;

		configPanel = new JPanel();
		final GridBagLayout gridbag = new GridBagLayout();
		final GridBagConstraints gbc = new GridBagConstraints();
		// Three rows by four columns: length and numerals, then lowercase and special, then
		// uppercase and the save button, which spans columns 2 and 3.
		configPanel.setLayout(gridbag);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.anchor = GridBagConstraints.EAST;
		final JLabel numCharsLabel = new JLabel("<html><b>Number of Characters</b></html>");
		gridbag.setConstraints(numCharsLabel, gbc);
		configPanel.add(numCharsLabel);

		gbc.gridx = 1;
		gbc.insets = new Insets(0, 10, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		numChars = new JSpinner(new SpinnerNumberModel(inumChars, inumChars, 100, 1));
		numChars.addChangeListener(this);
		gridbag.setConstraints(numChars, gbc);
		configPanel.add(numChars);

		gbc.gridx = 2;
		gbc.insets = new Insets(0, 30, 0, 0);
		gbc.anchor = GridBagConstraints.EAST;
		// The empty link only styles the word as a hyperlink. The click itself is caught by this
		// panel's mouseClicked, which compares the event source against these label fields.
		numNumeralsLabel = new JLabel("<html><b>Min <a href = \"\">Numerals</a></b></html>");
		numNumeralsLabel.addMouseListener(this);
		gridbag.setConstraints(numNumeralsLabel, gbc);
		configPanel.add(numNumeralsLabel);

		gbc.gridx = 3;
		gbc.insets = new Insets(0, 10, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		numNumerals = new JSpinner(new SpinnerNumberModel(inumNumerals, inumNumerals, 100, 1));
		numNumerals.addChangeListener(this);
		gridbag.setConstraints(numNumerals, gbc);
		configPanel.add(numNumerals);

		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(15, 0, 0, 0);
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.EAST;
		numLowerLabel = new JLabel("<html><b>Min <a href = \"\">Lowercase</a> Letters</b></html>");
		numLowerLabel.addMouseListener(this);
		gridbag.setConstraints(numLowerLabel, gbc);
		configPanel.add(numLowerLabel);

		gbc.gridx = 1;
		gbc.insets = new Insets(15, 10, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		numLower = new JSpinner(new SpinnerNumberModel(inumLower, inumLower, 100, 1));
		numLower.addChangeListener(this);
		gridbag.setConstraints(numLower, gbc);
		configPanel.add(numLower);

		gbc.gridx = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(15, 30, 0, 0);
		numSpecialLabel = new JLabel("<html><b>Min <a href = \"\">Special</a> Characters</b></html>");
		numSpecialLabel.addMouseListener(this);
		gridbag.setConstraints(numSpecialLabel, gbc);
		configPanel.add(numSpecialLabel);

		gbc.gridx = 3;
		gbc.insets = new Insets(15, 10, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		numSpecial = new JSpinner(new SpinnerNumberModel(inumSpecial, inumSpecial, 100, 1));
		numSpecial.addChangeListener(this);
		gridbag.setConstraints(numSpecial, gbc);
		configPanel.add(numSpecial);

		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.insets = new Insets(15, 0, 0, 0);
		gbc.anchor = GridBagConstraints.EAST;
		numUpperLabel = new JLabel("<html><b>Min <a href = \"\">Uppercase</a> Letters</b></html>");
		numUpperLabel.addMouseListener(this);
		gridbag.setConstraints(numUpperLabel, gbc);
		configPanel.add(numUpperLabel);

		gbc.gridx = 1;
		gbc.insets = new Insets(15, 10, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		numUpper = new JSpinner(new SpinnerNumberModel(inumUpper, inumUpper, 100, 1));
		numUpper.addChangeListener(this);
		gridbag.setConstraints(numUpper, gbc);
		configPanel.add(numUpper);

		gbc.gridx = 2;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(15, 30, 0, 0);
		final JButton saveDefault = new JButton(GenPasswordPanel.SAVE_DEFAULT_LABEL);
		saveDefault.setActionCommand("save");
		saveDefault.addActionListener(this);
		gridbag.setConstraints(saveDefault, gbc);
		configPanel.add(saveDefault);
		}

	//--------------------------------------------------
	private void updateStrengthNote()
		{
		// Only whether each minimum is above zero counts toward entropy, not its size; the
		// exclusions and the leading-special flag are passed as well.
		final PassGenSettings settings = GenPasswordPanel.PASSGEN.getCurrentSettings();
		final int entropy = PasswordGenerator.bitsOfEntropy(settings.getNumberOfChars(), //
				settings.getMinimumLower() > 0, //
				settings.getMinimumUpper() > 0, //
				settings.getMinimumSpecial() > 0, //
				settings.getMinimumNumerals() > 0, //
				settings.getExcludedChars(), //
				settings.getLeadingSpecial());
		final StringBuilder msg = new StringBuilder("<html>Password generated would have ");
		msg.append(entropy > 0 ? entropy : 0);
		msg.append(" bits of entropy, which is");
		msg.append("&nbsp;<b><font color=");
		// Bands: 49 bits or more is STRONG, 32 to 48 is MEDIUM, and anything lower is WEAK; for
		// example, 40 bits gives MEDIUM. A negative result is shown as 0 but still rated WEAK.
		if(entropy >= 49)
			{
			msg.append("\"green\">STRONG");
			}
		else if(entropy >= 32)
			{
			msg.append("\"AF7817\">MEDIUM");
			}
		else
			{
			msg.append("\"red\">WEAK");
			}
		msg.append("</font></b></html>");

		strengthNote.setText(msg.toString());
		}

	//--------------------------------------------------
	//--- Listener stuff
	//--------------------------------------------------
	public void addActionListener(final ActionListener a)
		{
		listeners.add(a);
		}

	//--------------------------------------------------
	/**
	 * Remove all action listeners from this panel, throwing away any
	 * {@link ActionListener}s that registered themselves.
	 */
	public void clearActionListeners()
		{
		// Empties the list, so later Add clicks notify nobody until a listener is added again.
		listeners.removeAll(listeners);
		}

	//--------------------------------------------------
	/**
	 * Throw the requested action to this panel's listeners.
	 *
	 * @param src
	 *        The action that just occurred here, which we're passing along to anyone who has
	 *        registered with us.
	 */
	private void throwAction(final ActionEvent src)
		{
		// Listeners run synchronously on the calling thread, in the order they were added.
		for(final ActionListener a: listeners)
			{
			a.actionPerformed(src);
			}
		}

	//--------------------------------------------------
	//--- Listener methods
	//--------------------------------------------------
	@Override
	public void actionPerformed(final ActionEvent e)
		{
		final String cmd = e.getActionCommand();

		// The commands are the strings set with setActionCommand in init and createConfigPanel;
		// anything else is only logged.
		switch(cmd)
			{
			case "generate":
				onClickGenerate();
				return;

			case "copy":
				onClickCopy();
				return;

			case "save":
				onClickSave();
				return;

			case "add":
				onClickAdd();
				return;

			default:
				GenPasswordPanel.LOGGER.error("Unknown button click:  {}", cmd);
			}
		}

	//--------------------------------------------------
	private void onClickGenerate()
		{
		// Settings are read fresh here, so the checks reflect the latest spinner and dialog edits.
		final PassGenSettings settings = GenPasswordPanel.PASSGEN.getCurrentSettings();
		final int numChars = settings.getNumberOfChars();
		final int numLower = settings.getMinimumLower();
		final int numUpper = settings.getMinimumUpper();
		final int numSpecial = settings.getMinimumSpecial();
		final int numNumerals = settings.getMinimumNumerals();

		// The checks run in order and each stops at its first failure. First come all-zero
		// minimums, then the case where no class is allowed for the first character (only specials
		// required and a leading special disallowed), then minimums that overflow the length.
		if(numLower == 0 && numUpper == 0 && numSpecial == 0 && numNumerals == 0)
			{
			JOptionPane.showMessageDialog( //
					this, //
					"You cannot specify 0 for all character sets.");
			return;
			}

		if(numLower == 0 && numUpper == 0 && numNumerals == 0 && !settings.getLeadingSpecial())
			{
			JOptionPane.showMessageDialog(this, //
					"There are no choices possible for the first character.");
			return;
			}

		// Example: length 8 with minimums of 2 lower, 2 upper, 2 special and 3 numerals sums to 9,
		// so the message reports 8 against 9 and nothing is generated.
		if(numLower + numUpper + numSpecial + numNumerals > numChars)
			{
			JOptionPane.showMessageDialog(this, //
					"Your chosen passphrase length (" + numChars + ") is insufficient for the total minimum (" //
							+ (numLower + numUpper + numSpecial + numNumerals) + ") characters selected.");
			return;
			}

		Pass p = null;
		try
			{
			// The wait cursor is restored in finally, so an exception from generate cannot leave
			// the panel stuck showing it.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			p = GenPasswordPanel.PASSGEN.generate();
			}
		finally
			{
			setCursor(Cursor.getDefaultCursor());
			}

		// A null result means the generator gave up; the field and buttons keep their previous
		// state.
		if(p == null)
			{
			JOptionPane.showMessageDialog(this, //
					"A password satisfying these criteria could not be found within a reasonable time.");
			return;
			}

		passwordField.setText(p.asString());
		copyButton.setEnabled(true);

		if(addButton == null)
			{
			return;
			}

		// The new passphrase is tested against PasswordPanel's requirements. Add is enabled only
		// if it passes; otherwise the tooltip lists each missing item on its own line.
		final PasswordPanel.PasswordRequirementsTest isOKAndWhy = PasswordPanel.testPasswordRequirements(p.asCharArray());
		if(isOKAndWhy.result)
			{
			addButton.setEnabled(true);
			addButton.setToolTipText(null);
			}
		else
			{
			addButton.setEnabled(false);
			addButton.setToolTipText("<html>Missing<br/>" + StringUtils.join(isOKAndWhy.texts, "<br/>"));
			}
		}

	//--------------------------------------------------
	private void onClickCopy()
		{
		// Copies whatever the field currently shows; the button is enabled only after the first
		// successful generate.
		ClipboardUtil.copySensitive(null, passwordField.getText());
		}

	//--------------------------------------------------
	private void onClickSave()
		{
		// Saves the current settings and reports the returned path; clicking the notice label
		// opens that location.
		final Path whereto = GenPasswordPanel.PASSGEN.getCurrentSettings().saveConfiguration();
		final JLabel notification = new JLabel(String.format( //
		"<html>Current parameters have been saved to<br><font color=blue><u>%1$s</u></font><br>and will be automatically reused for future passwords generated<br>by <b>%2$s</b>.<br><br>To discard these parameters and return to the original values, either delete<br>that file or click 'Restore Built-In Defaults' in each options dialog.", //
		whereto.toString(), //
		Constants.EWFULL));
		notification.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(final MouseEvent e)
					{
					DesktopProvider.getInstance().openLocation(whereto);
					}
			});
		JOptionPane.showMessageDialog(this, notification);
		}

	//--------------------------------------------------
	private void onClickAdd()
		{
		// Forwards a new event, with this panel as source and command "generate passphrase", to
		// the registered listeners.
		throwAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "generate passphrase"));
		}

	//--------------------------------------------------
	@Override
	public void stateChanged(final ChangeEvent e)
		{
		// Ignores the change events fired while init seeds the spinners.
		if(!spinnerStateChangeUseful)
			{
			return;
			}

		final JSpinner eventSpinner = (JSpinner)e.getSource();
		// Every spinner uses a SpinnerNumberModel built from int values, so its value is an
		// Integer.
		final int state = (Integer)eventSpinner.getValue();
		final PassGenSettings settings = GenPasswordPanel.PASSGEN.getCurrentSettings();

		// Identity comparison picks which setting the spinner feeds. After any change the strength
		// note is recalculated.
		if(eventSpinner.equals(numChars))
			{
			settings.setNumberOfChars(state);
			}
		else if(eventSpinner.equals(numUpper))
			{
			settings.setMinimumUpper(state);
			}
		else if(eventSpinner.equals(numLower))
			{
			settings.setMinimumLower(state);
			}
		else if(eventSpinner.equals(numSpecial))
			{
			settings.setMinimumSpecial(state);
			}
		else if(eventSpinner.equals(numNumerals))
			{
			settings.setMinimumNumerals(state);
			}
		updateStrengthNote();
		}

	//--------------------------------------------------
	@Override
	public void mouseClicked(final MouseEvent e)
		{
		final Object o = e.getSource();
		SecondaryConfigDialog dialog = null;
		// Each label opens its own modal dialog, seeded with whether a character is currently
		// allowed (not excluded). display blocks until the dialog is hidden, and choices are
		// applied only when wasUserClosed shows that OK was pressed.
		final PassGenSettings settings = GenPasswordPanel.PASSGEN.getCurrentSettings();

		if(o.equals(numLowerLabel))
			{
			dialog = new LowercaseDialog(parentWindow, //
					!settings.isCharExcluded('o'), //
					!settings.isCharExcluded('l')).display();
			if(dialog.wasUserClosed())
				{
				final LowercaseDialog cDialog = (LowercaseDialog)dialog;
				// Each checkbox maps to one character, here and in the uppercase and numerals
				// branches. Checked removes the character from the exclusion set and unchecked
				// adds it, so for these characters the set mirrors the dialog.
				if(cDialog.isOUsed())
					{
					settings.removeExcluded('o');
					}
				else
					{
					settings.addExcluded('o');
					}

				if(cDialog.isLUsed())
					{
					settings.removeExcluded('l');
					}
				else
					{
					settings.addExcluded('l');
					}
				}
			}
		else if(o.equals(numUpperLabel))
			{
			dialog = new UppercaseDialog(parentWindow, //
					!settings.isCharExcluded('I'), //
					!settings.isCharExcluded('O'), //
					!settings.isCharExcluded('Q')).display();
			if(dialog.wasUserClosed())
				{
				final UppercaseDialog cDialog = (UppercaseDialog)dialog;
				if(cDialog.isIUsed())
					{
					settings.removeExcluded('I');
					}
				else
					{
					settings.addExcluded('I');
					}

				if(cDialog.isOUsed())
					{
					settings.removeExcluded('O');
					}
				else
					{
					settings.addExcluded('O');
					}

				if(cDialog.isQUsed())
					{
					settings.removeExcluded('Q');
					}
				else
					{
					settings.addExcluded('Q');
					}
				}
			}
		else if(o.equals(numSpecialLabel))
			{
			dialog = new SpecialsDialog(parentWindow, //
					settings.getExcludedChars(), //
					settings.getLeadingSpecial()).display();
			if(dialog.wasUserClosed())
				{
				final SpecialsDialog cDialog = (SpecialsDialog)dialog;
				// The leading-special flag is always taken from the dialog, but the exclusion list
				// is replaced only when the dialog reports changes.
				settings.setLeadingSpecial(cDialog.mayStartWithSpecial());
				if(cDialog.userMadeChanges())
					{
					settings.setExcludedChars(cDialog.getExclusionChoices());
					}
				}
			}
		else if(o.equals(numNumeralsLabel))
			{
			dialog = new NumberDialog(parentWindow, //
					!settings.isCharExcluded('0'), //
					!settings.isCharExcluded('1'), //
					!settings.isCharExcluded('6')).display();
			if(dialog.wasUserClosed())
				{
				final NumberDialog cDialog = (NumberDialog)dialog;
				if(cDialog.is0Used())
					{
					settings.removeExcluded('0');
					}
				else
					{
					settings.addExcluded('0');
					}

				if(cDialog.is1Used())
					{
					settings.removeExcluded('1');
					}
				else
					{
					settings.addExcluded('1');
					}

				if(cDialog.is6Used())
					{
					settings.removeExcluded('6');
					}
				else
					{
					settings.addExcluded('6');
					}
				}
			}

		// The dialog's choices have been read, so its window is released.
		if(dialog != null)
			{
			dialog.dispose();
			}

		// Runs even after a cancelled dialog, keeping the note in step with the settings.
		updateStrengthNote();
		}

	@Override
	public void mousePressed(final MouseEvent e)
		{
		// No action
		}

	@Override
	public void mouseReleased(final MouseEvent e)
		{
		// No action
		}

	@Override
	public void mouseEntered(final MouseEvent e)
		{
		// No action
		}

	@Override
	public void mouseExited(final MouseEvent e)
		{
		// No action
		}

	/**
	 * Return the current contents of the password field.
	 *
	 * @return A character array containing the last-generated password, or null if the field has no text.
	 */
	public char[] getPassword()
		{
		// The field starts empty, so before any generate this returns an empty array.
		if(passwordField.getText() != null)
			{
			return passwordField.getText().toCharArray();
			}
		else
			{
			return null;
			}
		}

	/**
	 * Store all the shared behavior of this application's various random string config dialogs.
	 */
	abstract static class SecondaryConfigDialog extends JDialog implements ActionListener
		{
		/**
		 * Set only by the OK button. Closing the window any other way leaves it false, which
		 * callers read through wasUserClosed.
		 */
		protected boolean userChanged = false;
		protected GridBagLayout grid = new GridBagLayout();
		protected GridBagConstraints constraints = new GridBagConstraints();
		/**
		 * Subclasses add their checkboxes to mainPanel using grid and constraints, after this
		 * constructor has placed the directions row.
		 */
		protected JPanel mainPanel = new JPanel(grid);

		protected SecondaryConfigDialog(final Window parent, final String title)
			{
			// Application-modal, so setVisible(true) in display blocks the caller until the dialog
			// is hidden.
			super(parent, title, Dialog.ModalityType.APPLICATION_MODAL);

			mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			// directions for the user
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			final JLabel directions = new JLabel(GenPasswordPanel.CONFIG_DIRECTIONS_LABEL);
			grid.setConstraints(directions, constraints);
			mainPanel.add(directions);
			}

		/**
		 * Complete this dialog's (non-checkbox) assembly, appending the 'OK' and 'Restore Defaults' buttons to the
		 * dialog at the visual end of things.
		 */
		protected void finishButtons()
			{
			// Glue on both ends centres the restore and OK buttons, with a 10-pixel strut between
			// them.
			final Box buttonRow = Box.createHorizontalBox();
			final JButton defaultButton = new JButton(GenPasswordPanel.CONFIG_RESTORE_LABEL);
			defaultButton.setActionCommand(GenPasswordPanel.CONFIG_RESTORE_LABEL);
			defaultButton.addActionListener(this);
			buttonRow.add(Box.createHorizontalGlue());
			buttonRow.add(defaultButton);
			buttonRow.add(Box.createHorizontalStrut(10));

			final JButton okButton = new JButton(GenPasswordPanel.CONFIG_OK_LABEL);
			okButton.setActionCommand(GenPasswordPanel.CONFIG_OK_LABEL);
			okButton.addActionListener(this);
			buttonRow.add(okButton);
			buttonRow.add(Box.createHorizontalGlue());

			// place row into the dialog
			constraints.gridx = 0;
			// RELATIVE places this row below whatever the subclass has already added, so it must
			// run after the checkboxes are in place.
			constraints.gridy = GridBagConstraints.RELATIVE;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.anchor = GridBagConstraints.CENTER;
			constraints.insets = new Insets(10, 0, 0, 0);
			grid.setConstraints(buttonRow, constraints);
			mainPanel.add(buttonRow);
			// mainPanel is added to the dialog only here, which is why display calls finishButtons
			// before pack.
			add(mainPanel);

			// focus on OK button
			this.addWindowFocusListener(new WindowAdapter()
				{
					@Override
					public void windowGainedFocus(final WindowEvent e)
						{
						// Moves focus to OK each time the dialog window gains focus.
						okButton.requestFocusInWindow();
						}
				});
			}

		@Override
		public void actionPerformed(final ActionEvent e)
			{
			final String cmd = e.getActionCommand();

			if(cmd.equals(GenPasswordPanel.CONFIG_RESTORE_LABEL))
				{
				// Restore only resets the checkboxes through the subclass. The dialog stays open,
				// and nothing is marked changed until OK is pressed.
				restoreDefaults();
				repaint();
				}
			else if(cmd.equals(GenPasswordPanel.CONFIG_OK_LABEL))
				{
				userChanged = true;
				// Hiding ends the modal block in display and returns control to mouseClicked.
				setVisible(false);
				}
			}

		/**
		 * Force this dialog to display and make itself visible to the user.
		 *
		 * @return This modal dialog.
		 */
		public SecondaryConfigDialog display()
			{
			// Builds the button row, packs and centres the dialog, then blocks while it is shown;
			// by the time the caller gets the returned dialog, it is already hidden.
			finishButtons();
			pack();
			// Centred once packed, so its size is known.
			setLocationRelativeTo(getParent());
			setVisible(true);

			return this;
			}

		/**
		 * Subclasses must define how this dialog restores its defaults.
		 */
		abstract protected void restoreDefaults();

		/**
		 * Indicate whether or not the user clicked the OK button instead of just canceling.
		 *
		 * @return <code>true</code> if the user chose to alter these parameters.
		 */
		public boolean wasUserClosed()
			{
			return userChanged;
			}
		}
	}
