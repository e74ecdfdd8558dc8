/*
 * Dialog with three checkboxes, for uppercase I, O and Q, each starting with the state passed in;
 * the getters report each box's ticked state when called, and restoring defaults ticks all three.
 */
package mivelia.ui.genpassword;

import java.awt.Window;

import javax.swing.JCheckBox;

/**
 * Chooses whether the look-alike uppercase letters 'I', 'O' and 'Q' may appear in generated
 * passphrases.
 */
class UppercaseDialog extends LookAlikeDialog
	{
	private final JCheckBox iBox, oBox, qBox;

	//--------------------------------------------------
	UppercaseDialog(final Window parent, final boolean iUsed, final boolean oUsed, final boolean qUsed)
		{
		super(parent, "Uppercase Letters");
		// addBox places each box on the next grid row, so I, O and Q appear top to bottom in that
		// order.
		iBox = addBox("<html><tt><b>I</b></tt>&nbsp; (uppercase i, like lowercase L or the numeral 1)</html>", iUsed);
		oBox = addBox("<html><tt><b>O</b></tt>&nbsp; (uppercase o, like the numeral 0)</html>", oUsed);
		qBox = addBox("<html><tt><b>Q</b></tt>&nbsp; (uppercase q, like O or the numeral 0)</html>", qUsed);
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
