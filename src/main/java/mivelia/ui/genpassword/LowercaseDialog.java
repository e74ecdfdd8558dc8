/*
 * Dialog with two checkboxes, one for lowercase o and one for lowercase l, each starting with the
 * state passed to the constructor; the two getters report whether each box is ticked at the moment
 * they are called.
 */
package mivelia.ui.genpassword;

import java.awt.Window;

import javax.swing.JCheckBox;

/**
 * Chooses whether the look-alike lowercase letters 'o' and 'l' may appear in generated passphrases.
 */
class LowercaseDialog extends LookAlikeDialog
	{
	private final JCheckBox oBox, lBox;

	//--------------------------------------------------
	LowercaseDialog(final Window parent, final boolean oUsed, final boolean lUsed)
		{
		super(parent, "Lowercase Letters");
		oBox = addBox("<html><tt><b>o</b></tt>&nbsp; (lowercase o, like the numeral 0)</html>", oUsed);
		lBox = addBox("<html><tt><b>l</b></tt>&nbsp; (lowercase L, like the numeral 1 or uppercase i)</html>", lUsed);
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
