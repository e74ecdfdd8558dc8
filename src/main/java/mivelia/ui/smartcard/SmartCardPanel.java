package mivelia.ui.smartcard;

import mivelia.Constants.LocalStatus;
import mivelia.Log;
import mivelia.bean.SmartCardAlias;
import mivelia.ui.DecoratedPanel;
import mivelia.ui.filelist.FastList;
import mivelia.ui.smartcard.config.SCConfigDialog;
import mivelia.util.AudibleValues;
import mivelia.util.Pkcs11EWProvider;
import mivelia.util.SmartCard;
import mivelia.util.SmartCardImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

/**
 * Presents the user with a list of available certificates from a smart card, and lets them access
 * certificate data for signing or decryption.
 */

public class SmartCardPanel extends JPanel implements CallbackHandler
{
	// <editor-fold desc=" *** Class Data ***" defaultstate="collapsed">
	/** Class logger */
	private static final Logger LOGGER = Log.getFor(SmartCardPanel.class);
	
	/**
	 * A certificate whose alias contains any of these is preselected; when several match, the last
	 * one in the list wins.
	 */
	private static final String [] DEFAULT_CHOICE_ALIASES = { "Encryption", "Key Management"};

	private static final String ACCESS_BUTTON_LABEL = "Access Card";
	
	/** Default timeout (seconds) during which to test for card insertion */
	private static final int ACCESS_TIMEOUT = 10;
	
	// </editor-fold>
	// <editor-fold desc=" *** Instance Data ***" defaultstate="collapsed">

	private final DecoratedPanel deco;
	
	private final String decoNote;
	
	/** OK, Save, whatever... The action performed when the user hits the OK button. */
	private final Action okAction;
	
	/** For adding/clearing entries in the list of certificates */
	private final DefaultListModel<SmartCardAlias> listModel;

	/** The list showing available certificates from the smart card, if any */
	private final FastList<SmartCardAlias> list;
	
	/** Collects all buttons in the bottom this panel */
	private final JPanel buttonGrid;
		
	/** "Access Card" button */
	private final JButton accessButton;

	/** Handles periodic card-check state */
	private final AudibleValues<Boolean> flags = new AudibleValues<Boolean>(this);

	/** Action listeners */
	private final ArrayList<ActionListener> listeners = new ArrayList<>();

	/** Handles access */
	private SmartCard sc;
	
	/** Return state for this panel */
	private LocalStatus state = LocalStatus.UNKNOWN;

	/**
	 * Non-null only while a card check is scheduled; cancelAccess, reset and a PIN request cancel
	 * it and set it to null.
	 */
	private TimerTask checkTask;

	private Certificate certificate;

	private KeyPair keyPair;

	private Pkcs11EWProvider provider;

	private String certAlias;

	// </editor-fold>
	// <editor-fold desc=" *** Factory Methods ***" defaultstate="collapsed">

	/**
	 * Create a new SmartCardPanel.
	 *
	 * @param okLabel String default label for the ok button
	 * @param decoNote String white-space note to apply when no certs are present
	 * @return New SmartCardPanel set up to read certs using defaults
	 */
	public static SmartCardPanel getSmartCardPanel(final String okLabel, final String decoNote)
	{
		return SmartCardPanel.getSmartCardPanel(decoNote, new AbstractAction(okLabel)
		{
			@Override
			public void actionPerformed(final ActionEvent aEvent) {}

		});

	}

	/**
	 * Create a new SmartCardPanel.
	 *
	 * @param decoNote String white-space note to apply when no certs are present
	 * @param okAction Action to perform when OK button is hit
	 * @return New SmartCardPanel set up to read certs using defaults
	 */
	public static SmartCardPanel getSmartCardPanel(final String decoNote, final Action okAction)
	{
		final SmartCardPanel panel = new SmartCardPanel(decoNote, okAction);
		panel.setVisible(true);
		return panel;

	}

	// </editor-fold>
	// <editor-fold desc=" *** Main Methods ***" defaultstate="collapsed">

	protected SmartCardPanel(final String decoNote, final Action okAct)
	{
		super();

		setLayout(new BorderLayout());

		deco = new DecoratedPanel();

		deco.setLayout(new BorderLayout());
		add(deco, BorderLayout.CENTER);
		deco.setForeground(Color.GRAY);

		this.decoNote = decoNote;

		// A panel with a watermarked message in the center if there's nothing in the list, otherwise a panel with scrolling buttons and a list
		listModel = new DefaultListModel<SmartCardAlias>();
		list = new FastList<SmartCardAlias>(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setOpaque(false);
		list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		final JScrollPane pane = new JScrollPane(list);
		pane.setOpaque(false);
		pane.getViewport().setOpaque(false);
		pane.setBorder(BorderFactory.createEmptyBorder());

		deco.add(pane);

		// Build the button grid that runs the bottom of this panel
		buttonGrid = new JPanel(new GridLayout(1, 0, 8, 0));
		buttonGrid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		accessButton = new JButton(ACCESS_BUTTON_LABEL);
		accessButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent aEvent)
			{
				accessSmartCard(ACCESS_TIMEOUT);
			}
		});

		buttonGrid.add(accessButton);

		final JButton configButton = new JButton("Configure Libraries");
		configButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// Opened without an owner window
				new SCConfigDialog(null, SmartCardPanel.this).setVisible(true);
			}
		});

		buttonGrid.add(configButton);

		final String okActName = (String) okAct.getValue(Action.NAME);

		// Wraps the caller's action: the caller's action runs only after readCert returns OKAY,
		// and the listeners are told first.
		okAction = new AbstractAction(okActName)
		{
			@Override
			public void actionPerformed(final ActionEvent aEvent)
			{
				LOGGER.debug("smart card button '{}' fired, reading...", okActName);
				state = readCert();
				LOGGER.debug("...read returned {}", state);
				if (state == LocalStatus.OKAY)
				{
					final ActionEvent accessEvent = fireAction("certificate selected");
					okAct.actionPerformed(accessEvent);
				}
			}

		};

		// Stays disabled until a list entry is selected.
		okAction.setEnabled(false);

		list.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(final ListSelectionEvent aEvent)
			{
				// Selection mode is single, so this is true exactly when one entry is selected.
				okAction.setEnabled(list.getSelectedIndices().length > 0);
			}

		});

		list.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(final MouseEvent aEvent)
			{
				if (aEvent.getClickCount() == 2)
				{
					// Only when the double-click hit a list entry
					if (list.locationToIndex(aEvent.getPoint()) != -1)
					{
						// Double-clicking an entry acts like the OK button.
						okAction.actionPerformed(new ActionEvent(aEvent.getSource(), aEvent
								.getID(), aEvent.paramString()));
					}
				}
			}
		});

		listModel.addListDataListener(new ListDataListener()
		{
			@Override
			public void intervalAdded(final ListDataEvent aEvent)
			{}

			@Override
			public void intervalRemoved(final ListDataEvent aEvent)
			{
				// When the list becomes empty the note comes back in place of it.
				if (listModel.getSize() == 0)
				{
					note(SmartCardPanel.this.decoNote).repaint();
				}
			}

			@Override
			public void contentsChanged(final ListDataEvent aEvent)
			{}

		});

		// Build the ok button
		buttonGrid.add(new JButton(okAction));

		final JPanel btnPanel = new JPanel(new FlowLayout());
		btnPanel.add(buttonGrid);

		final Box southBox = Box.createVerticalBox();
		southBox.add(new JSeparator());
		southBox.add(btnPanel);

		add(southBox, BorderLayout.SOUTH);

		// Add listener for changes in the access check state
		flags.setValue("smartcard_available", false);
		flags.setValue("access_check_active", false);

		flags.addListener("access_check_active", new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent aE)
			{
				// A check mostly ends on the timer thread; its outcome is handled on the event thread.
				if (!SwingUtilities.isEventDispatchThread())
				{
					SwingUtilities.invokeLater(() -> propertyChange(aE));
					return;
				}
				LOGGER.trace("access check state change");

				// Only the change to false (a finished check, success, timeout or error) restores
				// the button and handles the outcome.
				if (aE.getNewValue().equals(false)) // I.e., just finished a check
				{
					accessButton.setText(ACCESS_BUTTON_LABEL);
					accessButton.setEnabled(true);
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

					if (!flags.getValue("smartcard_available"))
					{
						LOGGER.trace("smart card was unavailable");
						handleUnavailableCard();
					} else
					{
						LOGGER.trace("smart card was available");
						handleAvailableCard();
					}

					deco.validate();
					deco.repaint();
					fireAction("access check finished");
				}
			}

		}); // end new PropertyListener listener
		
		note(this.decoNote);
		
		validate();

	}

	/**
	 * Utility to add the note given with the CTOR
	 * 
	 * @param note String the text for the note (with HTML tags) to set
	 * @return Reference to the decorated panel this manages
	 */
	private DecoratedPanel note(String note)
	{
		if (note != null)
		{
			// A null note stays null instead of becoming the text "null" inside HTML.
			note = "<html><center>" + note + "</center></html>";
		}
		deco.setNoteVisible(true);
		deco.setNote(note);

		return deco;

	}

	/**
	 * <p>
	 * Reset to initial conditions.
	 * </p>
	 */
	private void reset()
	{
		if (checkTask != null)
		{
			checkTask.cancel();
			checkTask = null;
		}
		sc = null;
		
		state = LocalStatus.UNKNOWN;

		listModel.clear();
		
		accessButton.setText(ACCESS_BUTTON_LABEL);
		accessButton.setEnabled(true);
		buttonGrid.validate();
		
		note(this.decoNote).repaint();

	}

	void cancelAccess()
	{
		if (checkTask != null)
		{
			LOGGER.debug("Access task cancelled");
			// State changes only if a check was running; once the check has finished this leaves
			// state alone.
			state = LocalStatus.CANCEL;
			checkTask.cancel();
			checkTask = null;
			// Ends the check, which gives back the Access button.
			flags.setValue("access_check_active", false);
		}
	}

	// </editor-fold>
	// <editor-fold desc=" *** Extra Button Support ***" defaultstate="collapsed">

	/**
	 * Add a button, which may be part of an Action
	 *
	 * @param button Either a JButton, or an Action that is used to construct a JButton;
	 *        anything else causes an <code>IllegalArgumentException</code>.
	 */
	public void addButton(final Object button)
	{
		JButton aButton;

		if (button instanceof JButton)
		{
			aButton = (JButton) button;
		} else if (button instanceof Action)
		{
			aButton = new JButton((Action) button);
		} else
		{
			throw new IllegalArgumentException("addButton requires a JButton or an Action");
		}

		buttonGrid.add(aButton);

	}

	// </editor-fold>
	// <editor-fold desc=" *** Smart Card Access ***" defaultstate="collapsed">

	/**
	 * Start a timer task to access the card
	 *
	 * @param secondsToWait Number of seconds during which we try to access the card
	 */
	void accessSmartCard(final int secondsToWait)
	{
		// Set before the task exists so that a setup failure can set it back to false and fire the
		// finished handling.
		flags.setValue("access_check_active", true);

		// The task passed to the timer that checks whether a smart card is available or not
		try
		{
			checkTask = new TimerTask()
			{
				// With 10 seconds the task polls at 10, 9, ... 0 and times out on the eleventh
				// poll, about 11 runs one second apart.
				private int count = secondsToWait;

				@Override
				public void run()
				{
					// If we're not active, don't do anything
					if (!isVisible())
					{
						return;
					}
					
					// Show the wait cursor while checking
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					
					final String text = String.format("Checking (%d)...", count);
					LOGGER.debug(text);
					accessButton.setText(text);

					try
					{

						if (sc == null)
						{
							sc = SmartCard.getSmartCard();
							sc.setCallbackHandler(SmartCardPanel.this);
						}

						if (sc.isCardAvailable())
						{
							// Will cause handleAvailableCard to run
							flags.setValue("smartcard_available", true);
							// smartcard_available must be set before access_check_active turns
							// false, because the listener reads it on that change.
							flags.setValue("access_check_active", false);
							cancel();
						} else if (--count < 0 || checkTask != this)
						{
							// A PIN request stopped this check (checkTask != this), so a refused
							// PIN ends it here rather than leaving it unfinished.
							LOGGER.debug("Timeout after {}", secondsToWait);
							flags.setValue("access_check_active", false);
							cancel();
						}

					} catch (final Exception exc)
					{
						LOGGER.warn("Exception while checking for smart card", exc);
						// A failed poll ends the check.
						flags.setValue("access_check_active", false);
						cancel();
					}

				}
				
				/** @see java.util.TimerTask#cancel() */
				@Override
				public boolean cancel()
				{
					// Restores the cursor however the task ends, including cancellation from
					// outside.
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					return super.cancel();
				}
				
			};

			accessButton.setEnabled(false);
			note("Attempting to access smart card...").repaint();

			// A new daemon Timer per check; the first poll is immediate, then one every second.
			new Timer(true).schedule(checkTask, 0, 1000);

		} catch (final Exception exc)
		{
			LOGGER.warn("Exception while setting up check for smart card", exc);
			flags.setValue("access_check_active", false);
		}

	}

	/**
	 * Executed when the timer confirms we've got a card; looks for a usable cert
	 */
	private void handleAvailableCard()
	{
		try
		{
			this.note(withAccessLabel("Reading certificates...")).repaint();
			LOGGER.debug("Reading certificates...");

			final SmartCardImpl sci = (SmartCardImpl) sc;
			List<SmartCardAlias> aliases = sci.listCertAliases();
			// CANCEL until the user reads a certificate through the OK action.
			state = LocalStatus.CANCEL;
			LOGGER.debug("Read {} certificates", aliases.size());
			
			if (aliases.size() == 0)
			{
				// No certificates leaves the panel as if no check had run, showing the original
				// note.
				reset();
				return;
			}

			SmartCardAlias defaultAlias = null;
			
			listModel.clear();
			for (final SmartCardAlias entry : aliases)
			{
				final String itemAlias = entry.getAlias();
				LOGGER.debug("Adding certificate '{}'", itemAlias);
				for ( String choiceAlias : DEFAULT_CHOICE_ALIASES)
				{
					LOGGER.trace("Testing default selection of '{}' on {}", choiceAlias, itemAlias);
					if (itemAlias.contains(choiceAlias))
					{
						defaultAlias = entry;
					}
				}
				listModel.addElement(entry);
				LOGGER.debug("...added '{}' to list", itemAlias);
			}
			
			// With no match defaultAlias is null and nothing is selected, so OK stays disabled.
			list.setSelectedValue(defaultAlias, true);
			LOGGER.debug("Added certs to list, default is {}", defaultAlias);
			
			// The list has entries now, so hide the note
			deco.setNoteVisible(false);

		} catch (final Exception e)
		{
			LOGGER.warn("Error in SmartCardPanel.handleAvailableCard: caught", e);
			accessButton.setEnabled(true);
			note(withAccessLabel("A problem occurred; please retry by clicking <b>%s</b>, or<br>"
							+ "check the log for details.")).repaint();
			state = LocalStatus.ERROR;
			return;
		} finally
		{
			buttonGrid.validate();
			deco.invalidate();
		}

	}

	private String withAccessLabel(final String format)
	{
		// Fills %s with the current access button text, which the listener has already set back to
		// its label.
		return String.format(format, accessButton.getText());
	}

	private void handleUnavailableCard()
	{
		LOGGER.warn("CAC/PIV card not inserted");
		accessButton.setEnabled(true);
		note(withAccessLabel("Insert your CAC/PIV and click the <b>%s</b> button.")).repaint();
	}

	/**
	 * Get the items the user has selected in the list, and read the certificate, key pair,
	 * alias and provider of the first one
	 *
	 * @return {@code LocalStatus.CANCEL} if nothing was selected, {@code OKAY} if the
	 *         certificate was read, {@code ERROR} otherwise
	 */
	protected LocalStatus readCert()
	{
		try
		{
			
			final List<SmartCardAlias> certs = list.getSelectedValuesList();
			if (certs.size() == 0)
			{
				return LocalStatus.CANCEL;
			}
			
			// Uses the card kept from the last check; this is only reached after a check found a
			// card.
			SmartCardImpl sc = ((SmartCardImpl)this.sc);
			SmartCardAlias alias = certs.get(0);
			
			provider = alias.getProvider();
			certAlias = alias.getAlias();
			certificate = sc.getCertificate(certAlias, provider.getBuilder());
			final PrivateKey key = sc.getPrivateKey(alias);
			LOGGER.trace("read private key, class {}", key.getClass().getName());
			
			// The public key comes from the certificate and the private key from the card.
			keyPair = new KeyPair(certificate.getPublicKey(), key);

			return LocalStatus.OKAY;

		} catch (final Exception exc)
		{
			LOGGER.error("Failed to read smartcard certificate!", exc);
			return LocalStatus.ERROR;
		}
	}

	// </editor-fold>
	// <editor-fold desc=" *** Getters/Setters ***" defaultstate="collapsed">

	/** @see javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback.Callback[]) */
	@Override
	public void handle(final Callback[] aCallbacks)
	{
		for (final Callback cb : aCallbacks)
		{
			if (cb instanceof PasswordCallback)
			{
				LOGGER.info("Requesting PIN");
				
				// The check is stopped before the modal PIN dialog opens so polling does not run
				// behind it.
				if (checkTask != null)
				{
					checkTask.cancel();
					checkTask = null;
				}
				
				final Window comp = (Window) getTopLevelAncestor();
				final PinDialog dlg = new PinDialog(comp);
				// If the PIN dialog is not confirmed the callback gets no password.
				if (dlg.showPinDialog())
				{
					((PasswordCallback) cb).setPassword(dlg.getPassword());
				}
			} else
			{
				LOGGER.info("Callback requested something we can't provide: {}", cb.getClass().getName());
			}
		}

	}

	public LocalStatus getStatus()
	{
		return state;
	}

	/**
	 * Register an interest in results
	 *
	 * @param listener Listener to notify of panel events
	 */
	public void addActionListener(final ActionListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Clear the action listeners list -- needed when this panel is showing in more
	 * than one place, to avoid cumulative interest
	 */
	public void clearActionListeners()
	{
		// Empties the list; removing every element of the list from itself.
		listeners.removeAll(listeners);
	}

	/**
	 * Send a message to all listeners
	 *
	 * @param reason Action command of the event
	 * @return The event sent to the listeners
	 */
	private ActionEvent fireAction(final String reason)
	{
		// Listeners run in the order added, on the caller's thread.
		final ActionEvent result = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, reason);

		for (final ActionListener listener : listeners)
		{
			listener.actionPerformed(result);
		}

		return result;
	}

	public KeyPair getKeyPair()
	{
		return keyPair;
	}

	public Certificate getCertificate()
	{
		return certificate;
	}

	public String getCertAlias()
	{
		return certAlias;
	}

	public Pkcs11EWProvider getProvider()
	{
		return provider;
	}

	// </editor-fold>
}
