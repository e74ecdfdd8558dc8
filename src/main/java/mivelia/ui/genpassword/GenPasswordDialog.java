package mivelia.ui.genpassword;

import mivelia.crypto.Hut8;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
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
		super(parent, "Generate Passphrase", false);
		setLayout(new BorderLayout());

		final GenPasswordPanel panel = new GenPasswordPanel(this, false, Hut8.getActive());
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
		add(panel, BorderLayout.CENTER);

		final JButton close = new JButton("Close");
		close.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(final ActionEvent e)
					{
					setVisible(false);
					}
			});
		final Box buttonRow = Box.createHorizontalBox();
		buttonRow.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		buttonRow.add(Box.createHorizontalGlue());
		buttonRow.add(close);
		add(buttonRow, BorderLayout.SOUTH);

		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
		}
	}
