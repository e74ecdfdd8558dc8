package mivelia.ui.genpassword;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JCheckBox;

/**
 * Chooses whether the look-alike lowercase letters 'o' and 'l' may appear in generated passphrases.
 */
class LowercaseDialog extends GenPasswordPanel.SecondaryConfigDialog
	{
	private final JCheckBox oBox = new JCheckBox("<html><tt><b>o</b></tt>&nbsp; (lowercase o, like the numeral 0)</html>");
	private final JCheckBox lBox = new JCheckBox("<html><tt><b>l</b></tt>&nbsp; (lowercase L, like the numeral 1 or uppercase i)</html>");

	//--------------------------------------------------
	LowercaseDialog(final Window parent, final boolean oUsed, final boolean lUsed)
		{
		super(parent, "Lowercase Letters");
		oBox.setSelected(oUsed);
		lBox.setSelected(lUsed);
		addBox(oBox);
		addBox(lBox);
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
		// The built-in exclusion list holds no letters, so both are allowed by default.
		oBox.setSelected(true);
		lBox.setSelected(true);
		}

	//--------------------------------------------------
	boolean isOUsed()
		{
		return oBox.isSelected();
		}

	//--------------------------------------------------
	boolean isLUsed()
		{
		return lBox.isSelected();
		}
	}
