package mivelia.ui.genpassword;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JCheckBox;

/**
 * Chooses whether the look-alike numerals '0', '1' and '6' may appear in generated passphrases.
 */
class NumberDialog extends GenPasswordPanel.SecondaryConfigDialog
	{
	private final JCheckBox zeroBox = new JCheckBox("<html><tt><b>0</b></tt>&nbsp; (zero, like the letter O)</html>");
	private final JCheckBox oneBox = new JCheckBox("<html><tt><b>1</b></tt>&nbsp; (one, like lowercase L or uppercase i)</html>");
	private final JCheckBox sixBox = new JCheckBox("<html><tt><b>6</b></tt>&nbsp; (six, like the letters b and G)</html>");

	//--------------------------------------------------
	NumberDialog(final Window parent, final boolean zeroUsed, final boolean oneUsed, final boolean sixUsed)
		{
		super(parent, "Numerals");
		zeroBox.setSelected(zeroUsed);
		oneBox.setSelected(oneUsed);
		sixBox.setSelected(sixUsed);
		addBox(zeroBox);
		addBox(oneBox);
		addBox(sixBox);
		}

	//--------------------------------------------------
	private void addBox(final JCheckBox box)
		{
		constraints.gridx = 0;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(5, 20, 0, 0);
		grid.setConstraints(box, constraints);
		mainPanel.add(box);
		}

	//--------------------------------------------------
	@Override
	protected void restoreDefaults()
		{
		// The built-in exclusion list holds no numerals, so all three are allowed by default.
		zeroBox.setSelected(true);
		oneBox.setSelected(true);
		sixBox.setSelected(true);
		}

	//--------------------------------------------------
	boolean is0Used()
		{
		return zeroBox.isSelected();
		}

	//--------------------------------------------------
	boolean is1Used()
		{
		return oneBox.isSelected();
		}

	//--------------------------------------------------
	boolean is6Used()
		{
		return sixBox.isSelected();
		}
	}
