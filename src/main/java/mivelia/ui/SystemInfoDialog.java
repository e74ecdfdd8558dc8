/*
 * Builds the system information report into a byte buffer and shows it read-only in a monospaced,
 * scrollable text area, modal over the parent frame, with a close button that disposes the dialog.
 */
package mivelia.ui;

import mivelia.util.GuiUtils;
import mivelia.util.SysUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the same system information that '--sys-info' prints.
 */
public class SystemInfoDialog extends JDialog {

    public SystemInfoDialog(final Frame parent) {
        super(parent, "System Info", true);
        setLayout(new BorderLayout());

        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Closing the PrintStream before the buffer is read ensures everything written has reached
        // it.
        try (PrintStream ps = new PrintStream(buf, true, StandardCharsets.UTF_8)) {
            SysUtils.gatherSystemInfo(false).dump(ps, "\n== ", " ==", "", "");
        }
        // Decoded with the charset the PrintStream encoded with; trimming drops surrounding blank
        // lines.
        final String text = buf.toString(StandardCharsets.UTF_8).trim();

        final JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, area.getFont().getSize()));
        // Caret at the start, so the scroll pane opens at the top of the report.
        area.setCaretPosition(0);
        final JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(700, 450));
        add(scroll, BorderLayout.CENTER);

        GuiUtils.addCloseButton(this, JDialog.DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }
}
