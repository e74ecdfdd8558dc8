package mivelia.ui.smartcard;

import mivelia.Constants.LocalStatus;
import mivelia.ui.ProgressPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * <p>
 * Modal dialog for smart card activities.
 * </p>
 */
public class SmartCardDialog extends JDialog
{
	
	// <editor-fold desc="  •••••••••• Fields ••••••••••  "  defaultstate="collapsed" >

	/** Result of the last Select/Cancel button event. */
	private LocalStatus result = LocalStatus.UNKNOWN;
	
	/** The panel this dialog is for. */
	private SmartCardPanel scPanel;
	
	/** The progress panel. */
	private ProgressPanel progPanel;
	
	// </editor-fold>
	// <editor-fold desc="  •••••••••• Main Methods ••••••••••  " defaultstate="collapsed" >

	/**
	 * CTOR Creates a new instance of SmartCardDialog
	 * 
	 * @param owner
	 *        Frame owning this dialog
	 * @param aLabel
	 *        String for button event label
	 * @param aKeyDesc
	 *        String key description for panel note
	 */
	public SmartCardDialog(final Frame owner, final String aLabel, final String aKeyDesc)
	{
		// Modal, so showDialog blocks in setVisible(true) until one of the actions hides the
		// dialog.
		super(owner, true);

		// Shared Quit action
		final Action quitAction = new AbstractAction("Cancel")
		{
			@Override
			public void actionPerformed(final ActionEvent event)
			{
				// Set before hiding so showDialog returns CANCEL; cancelAccess only acts while a
				// card check is still scheduled.
				result = LocalStatus.CANCEL;
				scPanel.cancelAccess();
				setVisible(false);
			}
		};

		quitAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Q);
		// Get root pane
		final JComponent rPane = getRootPane();
		// Bound to the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so 'q' and Escape quit
		// from whichever child has focus.
		rPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke('q'), "quitAction");
		rPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"quitAction");
		rPane.getActionMap().put("quitAction", quitAction);

		setLayout(new BorderLayout());
		setTitle("Select a CAC/PIV Certificate");
		setMinimumSize(new Dimension(550, 300));
		setLocationRelativeTo(owner);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(final WindowEvent e)
			{
				// Starts a short card check (2 seconds, so about three polls) as soon as the
				// dialog appears, so an inserted card is found without a click.
				scPanel.accessSmartCard(2);
			}

			/** @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent) */
			@Override
			public void windowClosing(final WindowEvent e)
			{
				// Closing the window goes through the same path as Cancel, so the result is CANCEL
				// rather than left UNKNOWN.
				quitAction.actionPerformed(null);
			}
		});

		// The key description is passed as the panel note and the label as the OK action name.
		scPanel = SmartCardPanel.getSmartCardPanel(aKeyDesc, new AbstractAction(aLabel)
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// Runs only after the panel's own OK handling found state OKAY, so this normally
				// records OKAY.
				result = scPanel.getStatus();
				setVisible(false);
			}
		});
		scPanel.addButton(quitAction);

		// Move progress panel into this dialog
		progPanel = ProgressPanel.getActivityPanel();
		// Cancel on the progress overlay stops the card check but leaves the dialog open and the
		// result unchanged.
		progPanel.addCancelListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				scPanel.cancelAccess();
			}
		});
		progPanel.setVisible(false);
		// As the glass pane, the progress panel overlays the whole dialog when made visible; it
		// starts hidden.
		setGlassPane(progPanel);

		// Do layout
		add(scPanel);

		validate();
		pack();

	}

	/**
	 * <p>
	 * Show the dialog and return the result of the request.
	 * </p>
	 * <p>
	 * This call blocks until the dialog is closed.
	 * </p>
	 * 
	 * @return The panel's status if the OK action fired, <code>LocalStatus.CANCEL</code> if cancelled
	 */
	public LocalStatus showDialog()
	{
		// Show it
		setVisible(true);

		// The action leaves us some data
		return getResult();

	}

	/**
	 * @return Result of last button event, or LocalStatus.UNKNOWN
	 */
	public LocalStatus getResult()
	{
		return result;
	}

	/**
	 * @return Panel associated with this dialog
	 */
	public SmartCardPanel panel()
	{
		return scPanel;
	}

	// </editor-fold>
}
