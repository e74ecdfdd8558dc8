package mivelia.ui.genpassword;

import mivelia.util.PassGenSettings;
import mivelia.util.PasswordGenerator;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Chooses which special characters may appear in generated passphrases, and whether a passphrase
 * may start with one.
 */
class SpecialsDialog extends GenPasswordPanel.SecondaryConfigDialog
	{
	/** Exclusions as they were when the dialog opened; characters other than specials are kept. */
	private final Collection<Character> initialExclusions;
	/**
	 * A linked map keeps the order of ALL_SPECIALS for the grid and for iteration.
	 */
	private final Map<Character, JCheckBox> boxes = new LinkedHashMap<>();
	private final JCheckBox leadingBox = new JCheckBox("Passphrases may start with a special character");

	//--------------------------------------------------
	SpecialsDialog(final Window parent, final Collection<Character> excluded, final boolean leadingSpecial)
		{
		super(parent, "Special Characters");
		// Copied, so later changes to the caller's collection do not affect getExclusionChoices or
		// userMadeChanges.
		initialExclusions = new HashSet<>(excluded);

		// Eight columns, with as many rows as the specials need.
		final JPanel boxPanel = new JPanel(new GridLayout(0, 8, 10, 2));
		for(final Character c: PasswordGenerator.ALL_SPECIALS)
			{
			// A space gets a word, because a blank label would not be visible.
			final JCheckBox box = new JCheckBox(c == ' ' ? "space" : c.toString());
			box.setFont(new Font(Font.MONOSPACED, Font.BOLD, box.getFont().getSize()));
			// Ticked means allowed, so a box is unticked exactly when its character is excluded.
			box.setSelected(!initialExclusions.contains(c));
			boxes.put(c, box);
			boxPanel.add(box);
			}
		leadingBox.setSelected(leadingSpecial);

		constraints.gridx = 0;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(10, 10, 0, 0);
		grid.setConstraints(boxPanel, constraints);
		mainPanel.add(boxPanel);
		// A wider gap above the leading-character box. The constraints are copied, so changing
		// them here does not affect the grid above.
		constraints.insets = new Insets(15, 10, 0, 0);
		grid.setConstraints(leadingBox, constraints);
		mainPanel.add(leadingBox);
		}

	//--------------------------------------------------
	@Override
	protected void restoreDefaults()
		{
		final Collection<Character> defaults = PassGenSettings.getDefaultExclusionList();
		for(final Map.Entry<Character, JCheckBox> e: boxes.entrySet())
			{
			// Only the specials' boxes change here. Non-special exclusions still come from
			// initialExclusions in getExclusionChoices.
			e.getValue().setSelected(!defaults.contains(e.getKey()));
			}
		// Built-in settings allow a leading special character.
		leadingBox.setSelected(true);
		}

	//--------------------------------------------------
	boolean mayStartWithSpecial()
		{
		return leadingBox.isSelected();
		}

	//--------------------------------------------------
	/**
	 * @return The full exclusion set to use: the unchecked specials plus every non-special
	 *         character that was excluded when the dialog opened. A new, modifiable set.
	 */
	Collection<Character> getExclusionChoices()
		{
		// Starting from the exclusions the dialog opened with keeps their non-special entries.
		final Collection<Character> result = new HashSet<>(initialExclusions);
		for(final Map.Entry<Character, JCheckBox> e: boxes.entrySet())
			{
			if(e.getValue().isSelected())
				{
				result.remove(e.getKey());
				}
			else
				{
				result.add(e.getKey());
				}
			}
		return result;
		}

	//--------------------------------------------------
	boolean userMadeChanges()
		{
		// Only the exclusion sets are compared, so changing the leading-character box alone does
		// not count as a change.
		return !getExclusionChoices().equals(initialExclusions);
		}
	}
