/*
 * Shows a modal dialog listing the application's recorded log events and can write them to a text
 * file. The constructor asks Log.fetchLogRecorderInfo for an array holding an event list model, a
 * source for the on-screen layout and a file PatternLayout. When the model is present, a JList
 * backed by it renders each event through LogRecordLayout; otherwise a placeholder label fills the
 * centre. Close just hides the dialog. Save to File is enabled only when the model was obtained,
 * and it writes every event with the file layout, putting a "--" line between events.
 */
package mivelia.ui.log;

import mivelia.Log;
import mivelia.ui.SafeFileChooser;
import mivelia.wizard.EncryptionWizard;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

/**
 * Class that creates a message log dialog window for the current
 * run of the EncryptionWizard.
 *
 */
public class LogDialog extends JDialog {

    /**
     * Null until setFieldsIfPossible succeeds; the save action reads it without a null check, so
     * the Save button is disabled while this is null.
     */
    private ListModel<ILoggingEvent> _logListModel;
    /**
     * Formats the events shown in the list; built by wrapping the second slot of the recorder
     * info.
     */
    private Layout<ILoggingEvent> _guiFormatter;
    /**
     * Formats the events written by the save action; taken from the third slot of the recorder
     * info by a direct cast.
     */
    private Layout<ILoggingEvent> _fileFormatter;

    /**
     * The model arrives as a plain Object in the recorder info array, so its element type cannot
     * be checked; an object that is not a DefaultListModel fails here with ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private ListModel<ILoggingEvent> extractModel(Object model) {
        return (DefaultListModel<ILoggingEvent>) model;
    }

    /**
     * On a null info array or empty model slot, returns false, adds nothing and leaves all three
     * fields null. Otherwise it fills the fields and adds the scrolling list at
     * BorderLayout.CENTER, so the dialog's BorderLayout must already be set.
     */
    private boolean setFieldsIfPossible() {
        Object[] info = Log.fetchLogRecorderInfo();
        if (info == null || info[0] == null) {
            return false;
        }
        _logListModel = extractModel(info[0]);
        _guiFormatter = new LogRecordLayout(info[1]);
        _fileFormatter = ((PatternLayout) info[2]);
        JList<ILoggingEvent> log = new JList<ILoggingEvent>(_logListModel);
        // The renderer gets the same layout as the list, so list entries are formatted
        // consistently.
        log.setCellRenderer(new LogRecordCellRenderer(_guiFormatter));
        log.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        add(new JScrollPane(log), BorderLayout.CENTER);
        return true;
    }

    /**
     * Creates a complete log dialog given a parent frame.
     *
     * @param frame
     */
    public LogDialog(JFrame frame) {
        // The true flag makes the dialog modal, so setVisible(true) blocks its caller until Close
        // hides it.
        super(frame, true);
        // Must run before setFieldsIfPossible, which adds its list with a BorderLayout constraint.
        setLayout(new BorderLayout());

        if (!setFieldsIfPossible()) {
            add(new JLabel("Log window disabled."), BorderLayout.CENTER);
        }

        JPanel southPanel = new JPanel(new FlowLayout());
        // A one-row grid with an 8-pixel gap keeps both buttons the same size, and the FlowLayout
        // wrapper keeps the grid at its preferred width, centred.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 8, 0));
        southPanel.add(buttonPanel);

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                LogDialog.this.setVisible(false);
            }

        });
        buttonPanel.add(closeButton);

        JButton saveButton = new JButton("Save to File");
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The pattern ends in a numeric zone offset, and its time part has colons; the
                // replace below turns a time such as hh:mm:ss into hh.mm.ss so the suggested name
                // is usable as a file name.
                SimpleDateFormat sdf =
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                String now = sdf.format(new Date());
                String defaultName =
                    String.format("./%s_%s",
                        "EncryptionWizard", now).replace(':', '.');
                SafeFileChooser chooser = SafeFileChooser.logs();
                chooser.setSafeSelectedFile(new File(defaultName));
                // Cancel or any other non-approve result returns without touching the disk.
                int choice = chooser.showSaveDialog(LogDialog.this);
                if (choice != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File saveName = chooser.getSafeSelectedFile();
                // try-with-resources closes the writer on both success and failure; FileWriter
                // replaces an existing file's contents.
                try (BufferedWriter out = new BufferedWriter(
                    new FileWriter(saveName))) {
                    int size = _logListModel.getSize();
                    for (int i = 0; i < size; i++) {
                        ILoggingEvent event = _logListModel.getElementAt(i);
                        out.write(_fileFormatter.doLayout(event));
                        // Writes separators only between events: with three events, "--" and a
                        // line break follow events 0 and 1 but not event 2.
                        if (i < size - 1) {
                            out.write("--"); out.newLine();
                        }
                    }
                } catch (IOException ex) {
                    // The failure goes both to the running log and to the user, whose message
                    // points there for details.
                    EncryptionWizard.logFailure("Error while saving log to disk", ex);
                    JOptionPane.showMessageDialog(LogDialog.this,
                        "There was an error saving the log.  Check the "
                        + "running log for more details.", "Error",
                        JOptionPane.ERROR_MESSAGE);
                }
            }

        });
        saveButton.setEnabled(_logListModel != null);
        buttonPanel.add(saveButton);

        add(southPanel, BorderLayout.SOUTH);

        setLocationRelativeTo(this);
        setTitle("Message Log");
    }

}
