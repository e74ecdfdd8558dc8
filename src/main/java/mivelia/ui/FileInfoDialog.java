/*
 * Builds a two-column table describing one file and shows it in a non-modal dialog. Each call to
 * row() adds one label and value at the next grid row, so rows appear in call order, all sharing
 * one constraints object. For a regular file, a placeholder field is made for each chosen
 * algorithm, a SwingWorker hashes the file off the event thread, and done() writes the i-th digest
 * into the i-th field. Date and header rows are shown only when the data can be read.
 */
package mivelia.ui;

import mivelia.Log;
import mivelia.io.EWFile;
import mivelia.io.WzdInputFact;
import mivelia.io.WzdMeta;
import mivelia.util.GuiUtils;
import mivelia.util.MessageDigesters;
import mivelia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import org.slf4j.Logger;

/**
 * Non-modal window describing one file: its size and dates, the chosen checksums, and for an
 * encrypted file what its header says. Checksums are computed in the background and filled in
 * when done.
 */
public class FileInfoDialog extends JDialog {

    private static final Logger LOGGER = Log.getFor(FileInfoDialog.class);
    /**
     * Formatting an Instant needs a zone, so withZone is required; without it format would throw.
     */
    private static final DateTimeFormatter DATES =
            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withZone(ZoneId.systemDefault());

    private final JPanel table = new JPanel(new GridBagLayout());
    /**
     * row() sets every constraint it uses on each call except gridy, which it advances, so no call
     * inherits stale settings.
     */
    private final GridBagConstraints gbc = new GridBagConstraints();

    public FileInfoDialog(final Frame parent, final List<MessageDigesters.Algorithm> algs, final EWFile file) {
        super(parent, "File Info:  " + file.getFile().getName(), false);
        setLayout(new BorderLayout());
        table.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 10));
        gbc.gridy = 0;

        row("Name", file.getFullPath().toString());
        if (file.isDir()) {
            row("Type", "Directory");
        } else {
            row("Type", file.isEncrypted() ? "Encrypted file" : "File");
            row("Size", String.format("%,d bytes (%s)", file.getFileSize(),
                    StringUtils.getByteSizeString(file.getFileSize())));
        }
        try {
            final BasicFileAttributes attrs = Files.readAttributes(file.getFullPath(), BasicFileAttributes.class);
            row("Created", date(attrs.creationTime()));
            row("Modified", date(attrs.lastModifiedTime()));
            row("Accessed", date(attrs.lastAccessTime()));
        } catch (final IOException x) {
            LOGGER.warn("Could not read the dates of {}:  {}", file, Log.d(x));
            // If the attributes cannot be read, this single row takes the place of all three date
            // rows.
            row("Dates", "could not be read");
        }

        // peekdata() may give null, and then the header rows are left out even for an encrypted
        // file.
        final WzdInputFact facts = file.peekdata();
        if (file.isEncrypted() && facts != null) {
            row("Format version", String.valueOf(facts.fver));
            row("Key size", "AES-" + file.getAESKeySize());
            row("Passphrases", String.valueOf(facts.kcount_pass));
            final WzdMeta meta = file.metadata();
            row("Metadata", meta != null ? meta.toString() : "none");
        }

        // Directories get no checksum rows and start no background work.
        if (file.isFile()) {
            final List<JTextField> fields = new ArrayList<>(algs.size());
            for (final MessageDigesters.Algorithm alg : algs) {
                final JTextField f = row(alg.algorithm, "computing...");
                // Same size as the default font, but monospaced so hex digests line up.
                f.setFont(new Font(Font.MONOSPACED, Font.PLAIN, f.getFont().getSize()));
                fields.add(f);
            }
            new SwingWorker<List<byte[]>, Void>() {
                @Override
                protected List<byte[]> doInBackground() throws Exception {
                    return MessageDigesters.hashmulti(algs, file.getFile());
                }

                @Override
                protected void done() {
                    // If get() throws, through hashing failure or cancellation, digs stays null
                    // and every field says "could not be computed". A null entry fails only its
                    // own algorithm: with three algorithms and the second null, fields 0 and 2
                    // show hex and field 1 the failure text.
                    List<byte[]> digs = null;
                    try {
                        digs = get();
                    } catch (final Exception x) {
                        LOGGER.warn("Checksums of {} failed:  {}", file, Log.d(x));
                    }
                    for (int i = 0; i < fields.size(); ++i) {
                        final byte[] d = digs != null ? digs.get(i) : null;
                        fields.get(i).setText(d != null ? StringUtils.toHexString(d) : "could not be computed");
                        // Shows the start of a long digest rather than its end.
                        fields.get(i).setCaretPosition(0);
                    }
                    // The user may have closed and disposed the dialog before hashing ends; pack()
                    // would make a disposed window displayable again.
                    if (isDisplayable()) {
                        pack();
                    }
                }
            }.execute();
        }
        add(table, BorderLayout.CENTER);

        GuiUtils.addCloseButton(this, JDialog.DISPOSE_ON_CLOSE);
        // Sized for the placeholder text; done() packs again once the wider digests are in.
        pack();
    }

    private static String date(final FileTime t) {
        return DATES.format(t.toInstant());
    }

    /** Adds a label and a selectable, read-only value on the next row. */
    private JTextField row(final String label, final String value) {
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets = new Insets(3, 0, 3, 8);
        table.add(new JLabel(label + ":"), gbc);

        final JTextField f = new JTextField(value);
        f.setEditable(false);
        f.setBorder(BorderFactory.createEmptyBorder());
        f.setOpaque(false);
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets = new Insets(3, 0, 3, 0);
        table.add(f, gbc);
        gbc.gridy++;
        return f;
    }
}
