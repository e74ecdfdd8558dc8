package mivelia.ui;

import mivelia.util.FileUtils;
import mivelia.util.desktop.FileType;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser with ready-made filters for the kinds of files the program reads and writes, and
 * selection helpers that cope with names that are relative, empty, or in folders that do not exist.
 */
public class SafeFileChooser extends JFileChooser
{
    /** Extensions of this chooser's own filter, the first being the one added to new names. */
    private String[] extensions = null;
    private FileNameExtensionFilter filter = null;

    public SafeFileChooser()
    {
        super();
    }

    private SafeFileChooser(String description, String... exts)
    {
        super();
        // The array is kept as given.
        extensions = exts;
        filter = new FileNameExtensionFilter(description, exts);
        addChoosableFileFilter(filter);
        // Selected as well as added, so the chooser opens filtered.
        setFileFilter(filter);
    }

    public static SafeFileChooser x509()
    {
        return new SafeFileChooser("X.509 certificates", "cer", "crt", "pem", "der");
    }

    public static SafeFileChooser pkcs12()
    {
        return new SafeFileChooser("PKCS #12 key stores", "p12", "pfx");
    }

    public static SafeFileChooser xml()
    {
        return new SafeFileChooser("XML files", "xml");
    }

    public static SafeFileChooser logs()
    {
        return new SafeFileChooser("Log files", "log", "txt");
    }

    public static SafeFileChooser keychains()
    {
        return new SafeFileChooser(FileType.KEYCHAIN.getDescription(), FileType.KEYCHAIN.getExtension());
    }

    /**
     * Preselects a file. A relative name is taken from the working directory, and a file in a folder
     * that does not exist is placed in its nearest existing ancestor. A folder opens that folder. A
     * null or empty name changes nothing.
     */
    public void setSafeSelectedFile(File f)
    {
        if (f == null || f.getPath().isEmpty()) return;
        // Made absolute against the working directory and normalized, so "a/../b" resolves. The
        // parent walk below needs this, because a bare name has no parent.
        f = f.toPath().toAbsolutePath().normalize().toFile();
        if (f.isDirectory())
        {
            setCurrentDirectory(f);
            return;
        }
        File dir = f.getParentFile();
        // Walks up to the nearest existing folder. For example, /home/x/gone/sub/f.xml opens
        // /home/x with f.xml selected.
        while (dir != null && !dir.isDirectory())
        {
            dir = dir.getParentFile();
        }
        setCurrentDirectory(dir);
        // When no ancestor exists, dir is null: setCurrentDirectory(null) shows the user's default
        // folder, and the absolute file is selected as it is.
        setSelectedFile(dir == null ? f : new File(dir, f.getName()));
    }

    /**
     * @return the selected file; while this chooser's own filter is chosen, a name that does not yet
     *         exist gets the filter's first extension unless it already has one of them
     */
    public File getSafeSelectedFile()
    {
        File f = getSelectedFile();
        // Existing files and files picked under any other filter are returned unchanged.
        if (f == null || filter == null || getFileFilter() != filter || f.exists()) return f;
        return FileUtils.ensureExtension(f, extensions);
    }
}
