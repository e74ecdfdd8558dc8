package mivelia.ui.genpassword;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JCheckBox;

/**
 * Chooses whether the look-alike uppercase letters 'I', 'O' and 'Q' may appear in generated
 * passphrases.
 */
class UppercaseDialog extends GenPasswordPanel.SecondaryConfigDialog
	{
	private final JCheckBox iBox = new JCheckBox("<html><tt><b>I</b></tt>&nbsp; (uppercase i, like lowercase L or the numeral 1)</html>");
	private final JCheckBox oBox = new JCheckBox("<html><tt><b>O</b></tt>&nbsp; (uppercase o, like the numeral 0)</html>");
	private final JCheckBox qBox = new JCheckBox("<html><tt><b>Q</b></tt>&nbsp; (uppercase q, like O or the numeral 0)</html>");

	//--------------------------------------------------
	UppercaseDialog(final Window parent, final boolean iUsed, final boolean oUsed, final boolean qUsed)
		{
		super(parent, "Uppercase Letters");
		iBox.setSelected(iUsed);
		oBox.setSelected(oUsed);
		qBox.setSelected(qUsed);
		addBox(iBox);
		addBox(oBox);
		addBox(qBox);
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
		// The built-in exclusion list holds no letters, so all three are allowed by default.
		iBox.setSelected(true);
		oBox.setSelected(true);
		qBox.setSelected(true);
		}

	//--------------------------------------------------
	boolean isIUsed()
		{
		return iBox.isSelected();
		}

	//--------------------------------------------------
	boolean isOUsed()
		{
		return oBox.isSelected();
		}

	//--------------------------------------------------
	boolean isQUsed()
		{
		return qBox.isSelected();
		}
	}
