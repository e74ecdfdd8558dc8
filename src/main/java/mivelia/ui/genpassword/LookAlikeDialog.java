package mivelia.ui.genpassword;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

/**
 * Base of the dialogs that choose whether look-alike letters or numerals may appear in generated
 * passphrases: one checkbox a character, ticked when it may appear.
 */
abstract class LookAlikeDialog extends GenPasswordPanel.SecondaryConfigDialog
	{
	/**
	 * Every box added, kept so restoreDefaults can tick them all.
	 */
	private final List<JCheckBox> boxes = new ArrayList<>();

	//--------------------------------------------------
	LookAlikeDialog(final Window parent, final String title)
		{
		super(parent, title);
		}

	//--------------------------------------------------
	protected JCheckBox addBox(final String label, final boolean used)
		{
		final JCheckBox box = new JCheckBox(label, used);
		// Each box goes in column 0 on the next row. setConstraints stores a copy, so the shared
		// constraints can be changed for later components.
		constraints.gridx = 0;
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(5, 20, 0, 0);
		grid.setConstraints(box, constraints);
		mainPanel.add(box);
		// Boxes appear on screen in the order addBox is called.
		boxes.add(box);
		return box;
		}

	//--------------------------------------------------
	@Override
	protected void restoreDefaults()
		{
		// The built-in exclusion list holds no letters or numerals, so all are allowed by default.
		for (final JCheckBox box : boxes)
			box.setSelected(true);
		}
	}
