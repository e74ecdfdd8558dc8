package mivelia.ui.genpassword;

import mivelia.crypto.Hut8;
import mivelia.util.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;

/**
 * The stand-alone 'Generate Passphrase' window: a {@link GenPasswordPanel} without the Add button,
 * plus a Close button. Closing only hides it, so the owner can show the same dialog again.
 */
public class GenPasswordDialog extends JDialog
	{
	//--------------------------------------------------
	public GenPasswordDialog(final Frame parent)
		{
		// Modeless, so the main window stays usable while it is open.
		super(parent, "Generate Passphrase", false);
		setLayout(new BorderLayout());

		final GenPasswordPanel panel = new GenPasswordPanel(this, false, Hut8.getActive());
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
		add(panel, BorderLayout.CENTER);

		// Hiding rather than disposing keeps the panel and its settings for the next showing.
		GuiUtils.addCloseButton(this, JDialog.HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
		}
	}
