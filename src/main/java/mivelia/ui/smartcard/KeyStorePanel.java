/*
 * Lets the user pick a PKCS#12 file, open it with a passphrase, choose one of its aliases and turn
 * that entry into a KeyPair. Typing into the path field, or choosing a file with the Location
 * button, enables Access. Access loads the keystore and fills the list with aliases, and selecting
 * an alias enables OK. OK reads the key with the same passphrase, stores keyPair and keyAlias, and
 * fires a "file chosen" ActionEvent to every registered listener, which can then call getKeyPair
 * and getKeyAlias. One instance is cached in ComponentManager under "key store panel" and handed
 * out by getKeyStorePanel.
 */
package mivelia.ui.smartcard;

import mivelia.Log;
import mivelia.ui.ComponentManager;
import mivelia.ui.DecoratedPanel;
import mivelia.ui.GlassButton;
import mivelia.ui.SafeFileChooser;
import mivelia.ui.filelist.FastList;
import mivelia.util.GuiUtils;
import mivelia.util.KeyStoreUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.slf4j.Logger;

public class KeyStorePanel extends JPanel {

    /**
     * Null until OK has succeeded; it then holds the chosen certificate's public key and the
     * matching private key.
     */
    private KeyPair keyPair = null;
    private FastList<Object> list = null;
    private JButton okButton = null;
    private JButton accessButton = null;
    private JTextField fileNameField = null;
    /**
     * Assigned by accessKeyFile and read by OK with an alias from the list, so OK relies on the
     * list having been filled from this same keystore.
     */
    private KeyStore keyStore = null;
    private String keyAlias = null;
    /**
     * Kept after loading because OK reuses it as the key password for getKey.
     */
    private char[] passphrase = null;
    private ArrayList<ActionListener> listeners =
        new ArrayList<ActionListener>();
    private static final Logger LOG = Log.getFor(KeyStorePanel.class);

    /**
     * The buttons and field are created before the create* methods run, because those methods
     * attach listeners to them.
     */
    private KeyStorePanel() {
        setLayout(new BorderLayout());
        okButton = new JButton("OK");
        accessButton = new JButton("Access");
        fileNameField = new JTextField(20);
        add(createListPanel(), BorderLayout.CENTER);
        add(createButtonBox(), BorderLayout.SOUTH);
        add(createFileBox(), BorderLayout.NORTH);
    }

    public static KeyStorePanel getKeyStorePanel() {
        KeyStorePanel keyStorePanel = null;
        // The first call builds the panel and stores it; later calls return that same object after
        // revalidating it, so its loaded keystore, chosen key and listeners carry over between
        // uses.
        if (!ComponentManager.getManager().containsKey("key store panel")) {
            keyStorePanel = new KeyStorePanel();
            keyStorePanel.setVisible(true);
            ComponentManager.getManager().put("key store panel",
                keyStorePanel);
        } else {
            keyStorePanel = (KeyStorePanel) ComponentManager.getManager().get(
                "key store panel");
            keyStorePanel.validate();
        }
        return keyStorePanel;
    }

    private DecoratedPanel createListPanel() {
        DecoratedPanel listPanel = new DecoratedPanel();
        listPanel.setLayout(new BorderLayout());
        listPanel
            .setNote("<html><center>Select file above and click Access<br>"
                + "to search for X.509 private key pairs within file."
                + "</center></html>");
        listPanel.setForeground(Color.GRAY);
        DefaultListModel<Object> certsModel = new DefaultListModel<>();
        // Starts empty; accessKeyFile replaces its contents with the keystore's aliases.
        list = new FastList<Object>(certsModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setOpaque(false);
        list.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        list.addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Once selection has been made, enable the "OK" button
                if (list.getSelectedIndices().length > 0) {
                    okButton.setEnabled(true);
                } else {
                    okButton.setEnabled(false);
                }
            }

        });
        JScrollPane certListScrollPane =
            new JScrollPane(list);
        certListScrollPane.setOpaque(false);
        certListScrollPane.getViewport().setOpaque(false);
        certListScrollPane.setBorder(BorderFactory.createEmptyBorder());
        listPanel.add(certListScrollPane, BorderLayout.CENTER);
        return listPanel;
    }

    private Box createButtonBox() {
        Box buttonBox = Box.createVerticalBox();
        buttonBox.add(new JSeparator());
        JPanel buttonPanel = new JPanel(new FlowLayout());
        JPanel buttonGrid = new JPanel(new GridLayout(1, 0, 8, 0));
        buttonGrid.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        accessButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                accessKeyFile();
            }

        });
        // Starts disabled; the path field's document listener enables it.
        accessButton.setEnabled(false);
        buttonGrid.add(accessButton);
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // OK is enabled only with a selection, so index 0 exists; the list entries are the
                // alias strings loaded by accessKeyFile.
                String rsaEntry = (String) list.getSelectedValues()[0];
                Key key;
                try {
                    // The keystore passphrase is also used as the key password.
                    key = keyStore.getKey(rsaEntry, passphrase);
                    if (key == null) {
                        LOG.warn("Key was null");
                        JOptionPane.showMessageDialog(KeyStorePanel.this,
                            "The private key could not be loaded.", "Error",
                            JOptionPane.ERROR_MESSAGE);
                    } else if (key instanceof PrivateKey) {
                        // The public half comes from the certificate stored under the same alias
                        // as the private key.
                        keyPair = new KeyPair(keyStore.getCertificate(rsaEntry)
                            .getPublicKey(), (PrivateKey) key);
                        keyAlias = rsaEntry;
                        ActionEvent newAe = new ActionEvent(KeyStorePanel.this,
                            ActionEvent.ACTION_PERFORMED, "file chosen");
                        // Listeners run synchronously, in registration order, on the thread
                        // handling the click.
                        throwAction(newAe);
                    } else {
                        LOG.warn("Key wasn't a PrivateKey");
                        JOptionPane.showMessageDialog(KeyStorePanel.this,
                            "The key loaded from the file was not a private key.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (UnrecoverableKeyException ex) {
                    // getKey throws this when the key cannot be recovered, most often because of a
                    // wrong password.
                    String error =
                        "The key could not be extracted; it is likely\n"
                            + "that the passphrase was incorrect.";
                    LOG.warn(error);
                    JOptionPane.showMessageDialog(KeyStorePanel.this, error,
                        "Error", JOptionPane.ERROR_MESSAGE);
                } catch (KeyStoreException ex) {
                    LOG.warn("Unable to obtain selected certificate from keystore.");
                    JOptionPane.showMessageDialog(KeyStorePanel.this,
                        "Unable to obtain selected certificate from keystore.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                } catch (NoSuchAlgorithmException ex) {
                    LOG.warn("The algorithm to extract the key could not be found.");
                    JOptionPane.showMessageDialog(KeyStorePanel.this,
                        "The algorithm to extract the key could not be found.",
                        "Error", JOptionPane.ERROR_MESSAGE);
                }
            }

        });
        okButton.setEnabled(false);
        buttonGrid.add(okButton);
        buttonPanel.add(buttonGrid);
        buttonBox.add(buttonPanel);
        return buttonBox;
    }

    private Box createFileBox() {
        Box fileBox = Box.createVerticalBox();
        JPanel fileSelectPanel =
            new JPanel(new BorderLayout(8, 0));
        fileSelectPanel.setBorder(BorderFactory.createEmptyBorder(10, 5, 10, 5));
        fileSelectPanel.setOpaque(false);
        // Any insertion enables Access; removal disables it only once the text is empty. Typing
        // "a" enables it, and deleting that "a" leaves length 0 and disables it. Attribute changes
        // are ignored.
        fileNameField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                accessButton.setEnabled(true);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                if (e.getDocument().getLength() == 0) {
                    accessButton.setEnabled(false);
                }
            }

        });
        fileSelectPanel.add(fileNameField, BorderLayout.CENTER);
        JButton browseButton = new GlassButton("Location...");
        browseButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser is obtained from SafeFileChooser.pkcs12 and opened in open mode; any
                // result but approve returns after logging the cancellation.
                SafeFileChooser chooser = SafeFileChooser.pkcs12();
                int choice = chooser.showOpenDialog(KeyStorePanel.this);
                if (choice != JFileChooser.APPROVE_OPTION) {
                    LOG.info("User cancelled");
                    return;
                }
                // A null selected file throws NullPointerException, which is caught so the field
                // stays unchanged.
                try {
                    String file = chooser.getSelectedFile().getPath();
                    fileNameField.setText(file);
                    // Moves focus to Access, the next step after choosing a file.
                    accessButton.requestFocus();
                } catch (NullPointerException ne) {
                    return;
                }
            }

        });
        fileSelectPanel.add(browseButton, BorderLayout.EAST);
        GuiUtils.constrainMaxHeight(fileSelectPanel);
        fileBox.add(fileSelectPanel);
        return fileBox;
    }

    /**
     * Runs in order: create the PKCS12 instance, open the file, prompt for the passphrase, load,
     * list the aliases, then preselect a default. Each failure shows an error and stops before the
     * later steps.
     */
    private void accessKeyFile() {
        FileInputStream storeIS = null;
        // First load in the KeyStore
        try {
            keyStore = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            LOG.warn("PKCS12 Keystore instantiation failed", e);
            JOptionPane.showMessageDialog(this,
                "The PKCS12 keystore library could not be loaded.\n"
                    + "Please ensure that you have a recent version "
                    + "of Java with Sun's JSSE", "Error",
                JOptionPane.ERROR_MESSAGE);
            return;
        }
        try {
            // The file is opened before the passphrase prompt, so a missing or unreadable file is
            // reported without asking for a passphrase.
            storeIS = new FileInputStream(fileNameField.getText());
        } catch (FileNotFoundException e) {
            LOG.warn("File Not Found error", e);
            JOptionPane
                .showMessageDialog(
                    this,
                    "The file could not be found or read. Please\n make sure"
                        + " that the file exists and is readable.",
                    "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        passphrase = GuiUtils.showPasswordDialog(this);
        try {
            keyStore.load(storeIS, passphrase);
            LOG.debug("Reading keys...");
            List<String> entries = KeyStoreUtils.getAliases(keyStore);
            LOG.debug("Read {} certificates", entries.size());
            list.setListData(entries.toArray(new Object[0]));
            String def = null;
            // Picks the last alias containing "Encryption" or "Key Management": for aliases
            // "Signature", "Encryption", "Key Management 2" the default is "Key Management 2".
            // When none matches, def stays null.
            for (String e : entries) {
                if (e.contains("Encryption") || e.contains("Key Management")) {
                    def = e;
                }
            }
            list.setSelectedValue(def, true);
            // Access stays enabled so the same or an edited path can be loaded again.
            accessButton.setEnabled(true);
        } catch (Exception ex) {
            // The catch-all covers wrong passphrases, damaged files and anything thrown by listing
            // the aliases.
            LOG.warn("KeyStore instantiation failed", ex);
            JOptionPane.showMessageDialog(this,
                "The keystore could not be loaded, probably due to "
                    + "an incorrect passphrase.  Please try again.",
                "Error", JOptionPane.ERROR_MESSAGE);
            return;
        } finally {
            // storeIS is non-null here, because a failed open returned before this try.
            try {
                storeIS.close();
            } catch (IOException ignore) {
            }
        }
    }

    public void addActionListener(ActionListener listener) {
        listeners.add(listener);
    }

    public void clearActionListeners() {
        // Removing the list's own elements from itself empties it; later events reach no listener
        // until new ones are added.
        listeners.removeAll(listeners);
    }

    private void throwAction(ActionEvent e) {
        for (ActionListener a : listeners) {
            a.actionPerformed(e);
        }
    }

    /**
     * Null until OK has succeeded at least once on this instance.
     */
    public KeyPair getKeyPair() {
        return keyPair;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

}
