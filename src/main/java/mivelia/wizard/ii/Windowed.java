package mivelia.wizard.ii;

import mivelia.util.GuiUtils;
import mivelia.util.StringUtils;
import mivelia.wizard.GuiMode;
import mivelia.wizard.GuiMode.CursorWait;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

class Windowed extends InformInquire {
	private Component _defaultParent = null;

	@Override
	protected void setupState(final Object[] values) {
		// values[0] must be a Component or null. It is the fallback parent when a call gives none.
		_defaultParent = (Component) values[0];
	}

	@Override
	protected void doInform(int messageType, Object parent, String title, Object body) {
		Component dest = null;
		if (parent instanceof Component) {
			dest = (Component) parent;
		}
		if (dest == null) {
			dest = _defaultParent;
		}

		// Null labels make show display only and return null.
		show(dest, title, body, messageType, null, 0);
	}

	@Override
	protected Integer doInquiry(Object parent, String title, Object body, Object[] labels,
	        int defaultChoice) {
		if (body instanceof String) {
			// In a GUI inquiry, String bodies are always HTML-wrapped, whatever wrap the caller
			// intended.
			body = new JLabel("<html>" + StringUtils.wrapHTML(body.toString()));
		}
		Component dest = null;
		if (parent instanceof Component) {
			dest = (Component) parent;
		}
		if (dest == null) {
			dest = _defaultParent;
		}
		if (title == null) {
			title = "Encryption Wizard";
		}
		return show(dest, title, body, MSG_QUESTION, labels, defaultChoice);
	}

	/**
	 * Builds and shows a modal JOptionPane dialog.
	 * 
	 * @param parent
	 *            parent component of the dialog
	 * @param title
	 *            string appearing in the dialog's title bar
	 * @param body
	 *            either a String or the Component to display within the JOptionPane
	 * @param optionType
	 *            JOptionPane message type
	 * @param labels
	 *            if not null, the options to choose from; AbstractButtons set the pane's value
	 *            when pressed
	 * @param defaultChoice
	 *            index of the initially selected option, or -1 for none
	 * @return index of the chosen option, or null if none was chosen or labels is null
	 */
	private Integer show(final Component parent, final String title, final Object body,
	        final int optionType, final Object[] labels, final int defaultChoice) {
		final boolean displayMode = (labels == null);

		final JOptionPane optpane = new JOptionPane(body, optionType);
		if (! displayMode) {
			// GUI elements for inquiry responses get attached
			for (final Object lab : labels) {
				// Button options do not close the pane themselves. Setting the pane's value closes
				// it and lets the search below find the button.
				if (lab instanceof AbstractButton) {
					((AbstractButton) lab).addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							optpane.setValue(lab);
						}
					});
				}
			}
			optpane.setOptions(labels);
			if (defaultChoice >= 0) {
				// defaultChoice is a position in labels, not a key.
				optpane.setInitialValue(labels[defaultChoice]);
			}
		}

		final JDialog pane = optpane.createDialog(parent, title);
		pane.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pane.setAlwaysOnTop(true);
		GuiUtils.setEWIcons(pane);

		pane.pack();

		if (GuiMode.get() != null) {
			// The pushed cursor is restored when cw closes, after the modal dialog returns.
			try (CursorWait cw = GuiMode.get().pushCursor(Cursor.DEFAULT_CURSOR)) {
				pane.setVisible(true);
			}
		} else {
			pane.setVisible(true);
		}
		Object selected = optpane.getValue();
		pane.dispose();
		if (! displayMode) {
			// Find which of the options is the pane's value by reference, scanning from the
			// last option backwards.

			int i = labels.length - 1;
			// Matching is by reference. A window closed without a choice matches no label, so i
			// ends at -1 and the result is null (cancel). labels must be non-empty here.
			while ((selected != labels[i]) && (--i >= 0)) {
				// nothing
			}
			return (i >= 0) ? Integer.valueOf(i) : null;
		} // else always return null for displayed dialogues
		return null;
	}
}
