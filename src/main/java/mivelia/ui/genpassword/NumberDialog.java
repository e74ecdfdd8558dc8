/*
 * Dialog with three checkboxes, for the numerals 0, 1 and 6, each starting with the state passed
 * in; the getters report each box's ticked state when called, and restoring defaults ticks all
 * three.
 */
package mivelia.ui.genpassword;

import java.awt.Window;

import javax.swing.JCheckBox;

/**
 * Chooses whether the look-alike numerals '0', '1' and '6' may appear in generated passphrases.
 */
class NumberDialog extends LookAlikeDialog
	{
	private final JCheckBox zeroBox, oneBox, sixBox;

	//--------------------------------------------------
	NumberDialog(final Window parent, final boolean zeroUsed, final boolean oneUsed, final boolean sixUsed)
		{
		super(parent, "Numerals");
		// addBox places each box on the next grid row, so they appear top to bottom in this order.
		zeroBox = addBox("<html><tt><b>0</b></tt>&nbsp; (zero, like the letter O)</html>", zeroUsed);
		oneBox = addBox("<html><tt><b>1</b></tt>&nbsp; (one, like lowercase L or uppercase i)</html>", oneUsed);
		sixBox = addBox("<html><tt><b>6</b></tt>&nbsp; (six, like the letters b and G)</html>", sixUsed);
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
