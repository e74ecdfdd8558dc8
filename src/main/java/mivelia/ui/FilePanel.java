package mivelia.ui;

import mivelia.util.FileUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Glass panel asking where output goes: a file or folder name, typed in or picked with a chooser.
 * {@link #showPanel()} returns 2 for Next and 4 for Cancel.
 */
public class FilePanel extends OptionPanel
{
    private final JTextField fileName = new JTextField(20);
    private final int selectionMode;
    private final File startDir;
    private final String extension;
    private final boolean confirmOverwrite;
    private SafeFileChooser chooser = null;

    /**
     * @param title the panel's title (HTML)
     * @param selectionMode a {@link JFileChooser} file selection mode
     * @param startDir the chooser's first folder, also the base of relative names; may be null
     * @param ext extension, with or without a dot, that the chooser filters on and adds to a
     *        chosen file name lacking it; or null
     * @param confirmOverwrite whether Next asks before an existing file is replaced
     */
    public FilePanel(String title, int selectionMode, Path startDir, String ext, boolean confirmOverwrite)
    {
        this.selectionMode = selectionMode;
        // Stored absolute, so the chooser and getFile both start from the same folder.
        this.startDir = startDir == null ? null : startDir.toAbsolutePath().toFile();
        this.extension = ext == null ? null : FileUtils.normalizeExtension(ext);
        this.confirmOverwrite = confirmOverwrite;

        final JButton next = new JButton("Next >>");
        // Disabled until the field holds text; setFilename enables it through the document
        // listener.
        next.setEnabled(false);
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                // With confirmOverwrite, answering No keeps the panel open and sets no result.
                if (FilePanel.this.confirmOverwrite && !mayWrite()) return;
                setResult(2); // next
                hidePanel();
            }
        });

        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                setResult(4); // cancel
                hidePanel();
            }
        });

        // Cancel first and Next last, in the same order OptionPanel uses for Cancel and OK.
        LinkedList<JButton> buttons = new LinkedList<JButton>();
        buttons.add(cancel);
        buttons.add(next);

        // Next is enabled while the field holds any text.
        fileName.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e)
            {
                next.setEnabled(true);
            }

            public void removeUpdate(DocumentEvent e)
            {
                // Only an empty field disables Next. Whitespace alone keeps it enabled, though
                // getFile trims it to an empty string.
                next.setEnabled(e.getDocument().getLength() > 0);
            }

            public void changedUpdate(DocumentEvent e)
            {
            }
        });
        fileName.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Enter acts like Next, and does nothing while Next is disabled.
                next.doClick();
            }
        });

        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.add(fileName, BorderLayout.CENTER);
        JButton choose = new JButton("Location...");
        choose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                choose(next);
            }
        });
        row.add(choose, BorderLayout.EAST);

        initialize(row, title, buttons, null);
    }

    public FilePanel(String title, int selectionMode, Path startDir, String ext)
    {
        this(title, selectionMode, startDir, ext, false);
    }

    public FilePanel(String title, int selectionMode, String startDir, String ext)
    {
        this(title, selectionMode, startDir == null ? null : new File(startDir).toPath(), ext, false);
    }

    public int showPanel()
    {
        // The name field takes focus first.
        return super.showPanel(fileName);
    }

    public void setFilename(String name)
    {
        fileName.setText(name);
    }

    /**
     * @return the absolute path of the name given, a relative name being taken from the start
     *         folder; or an empty string if no name was given
     */
    public String getFile()
    {
        String text = fileName.getText().trim();
        if (text.isEmpty()) return text;
        File f = new File(text);
        // With no start folder, File with a null parent takes the name alone, so it resolves
        // against the working directory.
        if (!f.isAbsolute()) f = new File(startDir, text);
        return f.getAbsolutePath();
    }

    private void choose(JButton next)
    {
        // Built on first use and kept, so later clicks reopen it in the folder it last showed.
        if (chooser == null)
        {
            chooser = new SafeFileChooser();
            chooser.setFileSelectionMode(selectionMode);
            if (extension != null)
            {
                chooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
            }
            if (startDir != null) chooser.setCurrentDirectory(startDir);
        }
        // Opens the chooser on the name already typed, resolved the same way as getFile.
        if (!fileName.getText().trim().isEmpty()) chooser.setSafeSelectedFile(new File(getFile()));
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = chooser.getSelectedFile();
        if (f == null) return;
        // The extension is added only to files: not to a chosen directory, and not in
        // directories-only mode.
        if (extension != null && !f.isDirectory() && selectionMode != JFileChooser.DIRECTORIES_ONLY)
        {
            f = FileUtils.ensureExtension(f, extension);
        }
        // Setting the text fires the document listener, which enables Next.
        fileName.setText(f.getPath());
        next.requestFocus();
    }

    /** Asks before an existing file is replaced; true to go ahead. */
    private boolean mayWrite()
    {
        File f = new File(getFile());
        // Only an existing regular file is asked about; a folder or a missing path goes ahead.
        if (!f.isFile()) return true;
        int answer = JOptionPane.showConfirmDialog(this,
                "<html><b>" + f.getName() + "</b> already exists.  Replace it?</html>",
                "Replace file?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        return answer == JOptionPane.YES_OPTION;
    }
}
