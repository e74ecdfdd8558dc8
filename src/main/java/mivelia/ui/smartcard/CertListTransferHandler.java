/*
 * Accepts drops of files or URI lists onto a component and loads X.509 certificates from them into
 * a caller-supplied DefaultListModel. importData checks the offered flavours through canImport and
 * hasFlavor, turns the transfer into a list of files (a Java file list is preferred over
 * text/uri-list), expands directories recursively, then parses each file with a CertificateFactory
 * and adds certificates not already in the model. A file that fails to parse is logged and
 * skipped. The handler offers no drag-source actions, so it only receives drops.
 */
package mivelia.ui.smartcard;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Class that handles dropping certificate files onto a certificate list.
 *
 */
public class CertListTransferHandler extends TransferHandler {

    /**
     * Creating the URI flavour from a MIME string can throw a checked ClassNotFoundException, so
     * both flavours are set in the static block; a failure becomes ExceptionInInitializerError and
     * the class fails to load.
     */
    public static final DataFlavor URI_FLAVOR;
    public static final DataFlavor FILE_FLAVOR;
    static {
        try {
            URI_FLAVOR = new DataFlavor(
                "text/uri-list;class=java.lang.String");
            FILE_FLAVOR = DataFlavor.javaFileListFlavor;
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex.getMessage());
        }
    }
    /**
     * The model is shared with whoever displays it; certificates are added straight into it.
     */
    private DefaultListModel _list = null;
    public static final Logger LOG =
        Logger.getLogger("mivelia.ui.CertListTransferHandler");

    /**
     * Rejecting null here lets importData use the model without checks.
     */
    public CertListTransferHandler(DefaultListModel list) {
        if (null == list) {
            throw new NullPointerException("List must be non-null");
        }
        _list = list;
    }

    @Override
    public boolean importData(JComponent component, Transferable transferable) {
        // Repeats the flavour check because importData can be called without a prior canImport.
        if (!canImport(component, transferable.getTransferDataFlavors())) {
            return false;
        }
        List<File> fileList = null;
        // Work out which DataFlavor is being used and perform the appropriate
        // action
        try {
            // The Java file-list flavour is tested first, so a transfer offering both uses it.
            if (hasFlavor(FILE_FLAVOR,
                    transferable.getTransferDataFlavors())) {
                @SuppressWarnings("unchecked")
                List<File> files = (List<File>) transferable
                    .getTransferData(FILE_FLAVOR);
                fileList = new LinkedList<>();
                for (File file : files) fileList.add(file);
            } else if (hasFlavor(URI_FLAVOR,
                    transferable.getTransferDataFlavors())) {
                fileList = uriListToFileList(
                    (String) transferable.getTransferData(URI_FLAVOR));
            }
        } catch (Exception ex) {
            // Any failure while fetching the transfer data rejects the whole drop.
            return false;
        }
        // Covers the case where neither flavour branch ran.
        if (fileList == null) {
            return false;
        }

        try {
            // The wait cursor is restored in the finally block, whatever happens in the loop.
            component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Iterate through all files, recursing through directories, and
            // attempt to load a certificate from each into the list
            for (File file : expandFileList(fileList)) {
                FileInputStream certIs = null;
                try {
                    certIs = new FileInputStream(file);
                    CertificateFactory certFactory =
                        CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) certFactory
                        .generateCertificate(certIs);
                    LOG.info("Loaded certificate from " + file);
                    // Certificate equality compares encoded forms, so dropping the same
                    // certificate twice adds it once.
                    if (!_list.contains(cert)) {
                        _list.addElement(cert);
                    }
                } catch (Exception e) {
                    // A non-certificate file, such as a text file inside a dropped folder, is
                    // logged and the loop moves on.
                    LOG.warning("Error loading certificate: " + e);
                } finally {
                    // If opening the stream failed, certIs is still null; the resulting exception
                    // is swallowed here along with any close error.
                    try {
                        certIs.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception ex) {
            LOG.warning("Error during drag-and-drop: " + ex);
            // Even an unexpected failure in the loop reports the drop as accepted, keeping any
            // certificates already added.
            return true;
        } finally {
            component.setCursor(Cursor.getDefaultCursor());
        }
        return true;
    }

    /**
     * Return the contents of a list of Files, recursing through directories
     *
     * @param files
     * @return
     */
    protected List<File> expandFileList(List<File> files) {
        // Keeps input order, with each directory's contents expanded in place at the position of
        // that directory.
        List<File> newList = new LinkedList<File>();
        for (File file : files) {
            if (file.isDirectory()) {
                // listFiles returns null for an unreadable directory, which the array overload
                // takes as empty.
                newList.addAll(expandFileList(file.listFiles()));
            } else {
                newList.add(file);
            }
        }
        return newList;
    }

    /**
     * Return the contents of an array of Files, recursing through directories
     *
     * @param files
     * @return
     */
    protected List<File> expandFileList(File[] files) {
        List<File> newList = new LinkedList<File>();
        if (files == null)
            return newList;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                newList.addAll(expandFileList(file.listFiles()));
            } else {
                newList.add(file);
            }
        }
        return newList;
    }

    @Override
    public int getSourceActions(JComponent component) {
        // NONE means components using this handler cannot start a drag.
        return NONE;
    }

    @Override
    public boolean canImport(JComponent component, DataFlavor[] flavors) {
        if (hasFlavor(FILE_FLAVOR, flavors)) {
            return true;
        }
        if (hasFlavor(URI_FLAVOR, flavors)) {
            return true;
        }
        return false;
    }

    public boolean hasFlavor(DataFlavor flavor, DataFlavor[] flavors) {
        // Linear scan using DataFlavor.equals; an empty array gives false.
        for (int i = 0; i < flavors.length; i++) {
            if (flavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }

    protected List<File> uriListToFileList(String uriList) {
        // text/uri-list separates entries with CRLF and uses "#" lines as comments. For
        // "#note\r\nfile:/tmp/a.pem" only the second line becomes a File; a malformed line throws
        // URISyntaxException and a non-absolute or non-file URI makes File throw
        // IllegalArgumentException, and both are dropped.
        String[] lines = uriList.split("\r\n");
        List<File> fileList = new LinkedList<File>();
        for (String line : lines) {
            if (!line.startsWith("#")) {
                try {
                    fileList.add(new File(new URI(line)));
                } catch (URISyntaxException ignore) {
                } catch (IllegalArgumentException ignore) {
                }
            }
        }
        return fileList;
    }

}
