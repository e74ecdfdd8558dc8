package mivelia.ui.smartcard.config;

import mivelia.io.jaxb.SmartCardLibrary;
import mivelia.util.SmartCard;
import mivelia.util.SmartCardImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * A modal dialog window listing the configured PKCS#11 libraries, where entries are added
 * (through {@link SCNewConfigDialog}), edited in place, removed, and saved.  Added and removed
 * entries take effect at once; Save keeps the list for the next session.
 */
public class SCConfigDialog extends JDialog implements ActionListener {

	/**
	 * Serialized form is not expected to be read back; the value is fixed at 1.
	 */
	private static final long serialVersionUID = 1L;

	/** The smart card access whose configuration is shown. */
	private final SmartCardImpl sci;

	/** Live list of the configured libraries, empty if the configuration failed to load. */
	private final List<SmartCardLibrary> libs;

	private final LibraryTableModel model = new LibraryTableModel();

	private final JTable table = new JTable(model);

	/**
	 * Builds the dialog; the caller shows it.
	 *
	 * @param owner
	 *            the owning frame, or {@code null}
	 * @param parent
	 *            the component to place the dialog over
	 */
	public SCConfigDialog(Frame owner, Component parent) {
		super(owner, "Smart Card Libraries", true);
		// The cast assumes the singleton is always a SmartCardImpl. getSmartCard throws
		// ProviderException when smart card access cannot be created, and that exception passes
		// out of this constructor.
		sci = (SmartCardImpl) SmartCard.getSmartCard();
		// The table model reads this list directly. Rows reflect addSmartCardLib and
		// removeSmartCardLib only if sci changes this same list.
		libs = (sci.getSmartCardLibs() != null) ? sci.getSmartCardLibs().getLibrary()
				: new ArrayList<SmartCardLibrary>();

		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Paths are the long column
		table.getColumnModel().getColumn(1).setPreferredWidth(360);
		final JScrollPane pane = new JScrollPane(table);
		pane.setPreferredSize(new Dimension(640, 220));

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(button("Add...", "add"));
		buttons.add(button("Remove", "remove"));
		buttons.add(button("Save", "save"));
		buttons.add(button("Close", "close"));

		final JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(pane, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		getContentPane().add(content);
		pack();
		setLocationRelativeTo(parent);
	}

	private JButton button(String label, String command) {
		final JButton b = new JButton(label);
		b.setActionCommand(command);
		b.addActionListener(this);
		// Without a loaded configuration there is nothing to change.
		b.setEnabled(command.equals("close") || sci.getSmartCardLibs() != null);
		return b;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		final String cmd = event.getActionCommand();
		if (cmd.equals("add")) {
			// Shows itself and returns once closed
			final SCNewConfigDialog nd = new SCNewConfigDialog(this);
			// Only OK adds an entry; cancel or closing the window leaves the list as it was.
			if (nd.getResult() == JOptionPane.OK_OPTION) {
				sci.addSmartCardLib(nd.getProviderName(), nd.getLibraryPath(), nd.getOsName());
				model.fireTableDataChanged();
			}
		} else if (cmd.equals("remove")) {
			final int row = table.getSelectedRow();
			if (row >= 0) {
				// Discard any pending edit, so it is not written to a row index whose entry is
				// about to go.
				if (table.isEditing()) {
					table.getCellEditor().cancelCellEditing();
				}
				// Removal goes by the selected entry's name, not by its row.
				sci.removeSmartCardLib(libs.get(row).getName());
				model.fireTableDataChanged();
			}
		} else if (cmd.equals("save")) {
			if (table.isEditing()) {
				// Commit an open edit so it is saved. If the editor rejects the value,
				// stopCellEditing returns false, editing goes on, and that edit is not saved.
				table.getCellEditor().stopCellEditing();
			}
			if (sci.saveConfig()) {
				JOptionPane.showMessageDialog(this, "The smart card library configuration was saved.",
						"Saved", JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(this, "The smart card library configuration could not be saved;"
						+ " see the log for details.", "Save failed", JOptionPane.ERROR_MESSAGE);
			}
		} else if (cmd.equals("close")) {
			if (table.isEditing()) {
				// Keep a pending edit in the list instead of losing it with the window.
				table.getCellEditor().stopCellEditing();
			}
			setVisible(false);
			dispose();
		}
	}

	/** One row per library entry, one column per {@link SmartCardLibrary} field. */
	private class LibraryTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return libs.size();
		}

		@Override
		public int getColumnCount() {
			return SmartCardLibrary.getNumFields();
		}

		@Override
		public String getColumnName(int column) {
			return SmartCardLibrary.getColumnName(column);
		}

		@Override
		public Object getValueAt(int row, int column) {
			return libs.get(row).getValue(column);
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Every field of every row is editable.
			return true;
		}

		/** Edits change the configuration only; the providers follow after a restart. */
		@Override
		public void setValueAt(Object value, int row, int column) {
			// Columns keep AbstractTableModel's Object class, so JTable's default editor hands
			// back the text as a String and the cast holds.
			libs.get(row).setValue(column, (String) value);
			fireTableCellUpdated(row, column);
		}
	}
}
