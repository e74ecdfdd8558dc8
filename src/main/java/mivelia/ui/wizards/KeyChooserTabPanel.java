/*
 * Builds a tabbed key chooser that runs in two modes: collecting several encryption keys, or
 * picking one decryption credential. Every tab (passphrase, smart card, certificate file or
 * keystore, generated password in encrypt mode, and one tab per keychain) reports to this panel
 * through actionPerformed. That method dispatches on the mode and on the event's action command.
 * In encrypt mode, chosen keys pile up in a list model and are split into passwords and
 * certificates only when Next is pressed. In decrypt mode, the first usable credential is stored
 * and the modal wait ends at once. getKeyChooserTabPanel caches instances per mode and flags and
 * clears the collected state before each reuse; callers read results through the accessors after
 * showTabPanel returns.
 */
package mivelia.ui.wizards;

import mivelia.bean.ListedPassword;
import mivelia.bean.ListedPublicKey;
import mivelia.crypto.Hut8;
import mivelia.ui.ComponentManager;
import mivelia.ui.DecoratedPanel;
import mivelia.ui.GlassPanel;
import mivelia.ui.filelist.FastList;
import mivelia.ui.genpassword.GenPasswordPanel;
import mivelia.ui.keychain.KeychainCert;
import mivelia.ui.keychain.KeychainManager;
import mivelia.ui.keychain.KeychainNodeObject;
import mivelia.ui.keychain.KeychainPassphrase;
import mivelia.ui.keychain.KeychainSelectionPanel;
import mivelia.ui.smartcard.KeyStorePanel;
import mivelia.ui.smartcard.SmartCardPanel;
import mivelia.util.CertUtils;
import mivelia.util.GuiUtils;
import mivelia.util.Pass;
import mivelia.util.Pkcs11EWProvider;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.ii.InformInquire;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Common panel for getting keys -- passwords, etc.<br>
 *
 */
public class KeyChooserTabPanel extends GlassPanel implements ActionListener {

    /**
     * Result codes returned by showTabPanel; result stays 0 until Cancel, Next or a decrypt action
     * sets one of them.
     */
    public static final int OK = 1;
    public static final int CANCEL = 2;
    /**
     * Hints shown in the key list's decorated panel: the first while the list is empty, the second
     * while it holds exactly one key.
     */
    private static final String ADD_KEYS_NOTE_EMPTY = "Encryption keys will appear here once added.";
    private static final String ADD_KEYS_NOTE_ONEKEY = "Consider adding additional keys, in case one is lost or forgotten.";

    /**
     * Selects the mode; its component name also starts the cache key built in
     * getKeyChooserTabPanel, so the two modes never share an instance.
     */
    public enum SelectionCriteria {

        SINGLE_FOR_DECRYPT("decrypt_keychooser_panel"),
        MULTI_FOR_ENCRYPT("encrypt_keychooser_panel");

        private final String _componentName;

        private SelectionCriteria(String name) {
            _componentName = name;
        }

        public String componentName() {
            return _componentName;
        }

    }

    private final SelectionCriteria _criteria;
    private final boolean _forKeychain;
    private final boolean _forcePassphrases;
    /**
     * Supplies the stretch bundle for passphrases; it is set only in encrypt mode and is null
     * otherwise, so bgPassphraseStretching is reached only from encrypt paths.
     */
    private Callbacks _cb;
    /**
     * Written by the button handlers and by decryptActionPerformed before stopModal, and read by
     * showTabPanel once the modal wait returns.
     */
    private int result = 0;
    /**
     * In decrypt mode passphrases are appended as they arrive; in encrypt mode both lists are
     * filled from the key list only when Next is pressed.
     */
    private List<Pass> _passwords = new LinkedList<>();
    private List<Certificate> _certificates = new LinkedList<>();
    private JTabbedPane _tabbedPane;
    private JButton _cancelButton;
    /**
     * Set by createTabs to the passphrase panel's first focus component, and focused by
     * showTabPanel.
     */
    private JComponent _firstFocus = null;
    /**
     * Created only in encrypt mode by addMultiPanel and null in decrypt mode, which is why the
     * reuse path clears it only for MULTI_FOR_ENCRYPT.
     */
    private DefaultListModel<Object> _keyListModel = null;
    /**
     * Next and Remove exist only in encrypt mode; the key list's data listener enables and
     * disables them.
     */
    private JButton _nextButton = null;
    private JButton _removeButton = null;
    /**
     * Decrypt-mode results: the smart-card key pair with its provider, or a key pair from a
     * keystore file; each stays null until its tab reports.
     */
    private KeyPair _cacKeyPair = null;
    private Pkcs11EWProvider _provider = null;
    private KeyPair _fileKeyPair = null;

    /**
     * Panels are cached per criteria and flag combination, so a second request gets the same
     * instance back, with its tabs rebuilt and its collected keys, passwords, certificates, CAC
     * and file key pairs and provider cleared.
     */
    public static KeyChooserTabPanel getKeyChooserTabPanel(final SelectionCriteria criteria,
            final boolean forKeychain, final boolean forcePassphrases, Callbacks cb) {
        // The cache key joins the component name and both flags; for example, decrypt mode without
        // keychain but with forced passphrases gives decrypt_keychooser_panelfalsetrue.
        String key = criteria.componentName() + Boolean.toString(forKeychain) + Boolean.toString(forcePassphrases);
        if (ComponentManager.getManager().containsKey(key)) {
            KeyChooserTabPanel panel = (KeyChooserTabPanel) ComponentManager.getManager().get(key);
            // Tabs are rebuilt so the keychain tabs follow the current keychain names and the
            // shared tab panels are wired again to this listener.
            panel.resetTabs();
            if (criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
                panel._keyListModel.clear();
            }
            panel._passwords.clear();
            panel._cacKeyPair = null;
            panel._provider = null;
            panel._fileKeyPair = null;
            panel._certificates.clear();
            // Callbacks may differ between uses, so they are replaced on every reuse under the
            // same rule as in the constructor.
            panel._cb = criteria == SelectionCriteria.MULTI_FOR_ENCRYPT
                    ? Objects.requireNonNull(cb) : null;
            return panel;
        } else {
            KeyChooserTabPanel panel = new KeyChooserTabPanel(criteria, forKeychain, forcePassphrases, cb);
            ComponentManager.getManager().put(key, panel);
            return panel;
        }
    }

    private KeyChooserTabPanel(final SelectionCriteria criteria, final boolean forKeychain,
            final boolean forcePassphrases, Callbacks cb) {
        super();
        _criteria = criteria;
        _forKeychain = forKeychain;
        _forcePassphrases = forcePassphrases;
        // Encrypt mode needs callbacks for passphrase stretching and fails fast with a
        // NullPointerException when none are given; decrypt mode ignores them.
        _cb = criteria == SelectionCriteria.MULTI_FOR_ENCRYPT
                ? Objects.requireNonNull(cb) : null;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        // A scrolling tab layout keeps the tabs in a single row even when many keychains add tabs
        // of their own.
        _tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        add(_tabbedPane);
        createTabs();

        // panel for other stuff
        add(Box.createRigidArea(new Dimension(0, 10)));
        // The key list sits between the tabs and the Cancel/Next row, and only encrypt mode has
        // one.
        if (_criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
            addMultiPanel();
        }
        add(Box.createRigidArea(new Dimension(0, 3)));
        // button panel
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 8, 0));
        buttonPanel.setOpaque(false);
        final Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(buttonPanel);
        buttonBox.add(Box.createHorizontalGlue());
        add(buttonBox);

        _cancelButton = new JButton("Cancel");
        _cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Cancel leaves the collected lists as they are; callers tell the outcome apart by
                // the CANCEL result.
                result = CANCEL;
                stopModal();
                setVisible(false);
            }
        });
        buttonPanel.add(_cancelButton);
        // these only apply in encrypt mode
        if (_criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
            _nextButton = new JButton("Next >>");
            _nextButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    result = OK;
                    // Elements are converted in list order, so passwords and certificates keep the
                    // order in which the user added them.
                    Object[] keysArray = _keyListModel.toArray();
                    for (Object o : keysArray) {
                        // Only elements whose runtime class is exactly ListedPassword become
                        // passphrases; every other element is cast to ListedPublicKey to get its
                        // certificate.
                        if (o.getClass().getName().equals("mivelia.bean.ListedPassword")) {
                            _passwords.add(((ListedPassword) o).getPassphrase());
                        } else {
                            _certificates.add(((ListedPublicKey) o).getCertificate());
                        }
                    }
                    stopModal();
                    setVisible(false);
                }
            });
            // Starts disabled and is enabled by the list listener once the first key is added, so
            // Next can't finish with an empty key set.
            _nextButton.setEnabled(false);
            buttonPanel.add(_nextButton);
        }
        // Constrain the size of the button panel
        GuiUtils.constrainSizeToPreferred(buttonPanel, 2);
        // Constrain the size of the buttonBox
        GuiUtils.constrainMaxHeight(buttonBox);
    }

    /**
     * Builds the encrypt-mode key list inside a decorated panel that shows a hint note, with a
     * Remove button row and a separator below it.
     */
    private void addMultiPanel() {
        DecoratedPanel deco = new DecoratedPanel();
        deco.setLayout(new BorderLayout());
        deco.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        deco.setNote(ADD_KEYS_NOTE_EMPTY);
        deco.setNoteVisible(true);
        add(deco);
        _keyListModel = new DefaultListModel<>();
        // The listener uses _nextButton and _removeButton, which are assigned later; it only fires
        // once elements are added, which happens after construction has finished.
        _keyListModel.addListDataListener(new ListDataListener() {
            // shows a hint while fewer than two keys have been added
            private void doNote(int ct) {
                // With 0 keys the empty note shows, with 1 key the add-another note shows, and
                // from 2 keys on the note is hidden.
                if (ct < 2) {
                    deco.setNoteVisible(true);
                    deco.setNote(ct == 0 ? ADD_KEYS_NOTE_EMPTY : ADD_KEYS_NOTE_ONEKEY);
                } else {
                    deco.setNoteVisible(false);
                }
            }

            @Override
            public void intervalAdded(ListDataEvent e) {
                // Any addition leaves at least one key, so both Next and Remove become usable.
                _nextButton.setEnabled(true);
                _removeButton.setEnabled(true);
                doNote(_keyListModel.getSize());
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                // The next [>>] button should be inactive when
                // there's nothing to encrypt with...
                if (_keyListModel.getSize() == 0) {
                    // Remove is disabled together with Next, since nothing is left to select.
                    _nextButton.setEnabled(false);
                    _removeButton.setEnabled(false);
                }
                doNote(_keyListModel.getSize());
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                // A contents change does not alter the count, so neither the buttons nor the note
                // need updating.
                ;
            }
        });
        final FastList list = new FastList(_keyListModel);
        // Multiple selection lets Remove drop several keys at once.
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list.setOpaque(false);
        list.setBorder(BorderFactory.createEtchedBorder());
        JScrollPane pane = new JScrollPane(list);
        pane.setOpaque(false);
        pane.getViewport().setOpaque(false);
        pane.setBorder(BorderFactory.createEmptyBorder());
        pane.setMinimumSize(new Dimension(100, 70));
        deco.add(pane, BorderLayout.CENTER);

        // button panel
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 8, 0));
        buttonPanel.setOpaque(false);
        final Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(buttonPanel);
        buttonBox.add(Box.createHorizontalGlue());
        add(Box.createRigidArea(new Dimension(0, 10)));
        add(buttonBox);

        _removeButton = new JButton("Remove");
        _removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                 // removeElement drops the first equal element for each selected object, and each
                 // removal fires intervalRemoved, which updates the buttons and the note.
                 Object[] selected = list.getAllSelected();
                 for (Object o : selected) {
                     _keyListModel.removeElement(o);
                 }
            }
        });
        buttonPanel.add(_removeButton);
        _removeButton.setEnabled(false);
        // shrink it to fit
        GuiUtils.constrainSizeToPreferred(buttonPanel, 2);

        // and a horizontal line
        add(Box.createRigidArea(new Dimension(0, 3)));
        add(new JSeparator());
    }

    /**
     * Shows the panel, focuses the passphrase field and waits in startModal; it returns whatever
     * result holds when that wait returns, as set by Cancel, Next or a decrypt action.
     */
    public int showTabPanel() {
        setVisible(true);
        requestFocusInWindow();
        if (_firstFocus != null) {
            _firstFocus.requestFocusInWindow();
        }
        startModal();
        return result;
    }

    /**
     * Used on reuse: empties the tab pane, builds fresh tabs, then revalidates the layout.
     */
    private void resetTabs() {
        _tabbedPane.removeAll();
        createTabs();
        validate();
    }

    /**
     * Builds the tabs for the current mode; the passphrase, smart-card and keystore panels come
     * from static getters, while the certificate-file, generator and keychain panels are created
     * anew on each call.
     */
    private void createTabs() {
        // passwords
        PasswordPanel pp = null;
        if (_criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
            pp = PasswordPanel.getEncryptPasswordPanel();
        } else {
            pp = PasswordPanel.getDecryptPasswordPanel();
        }
        // The shared passphrase panel is reset and its listeners replaced here, since createTabs
        // runs again on every reuse through resetTabs.
        pp.reset();
        pp.clearActionListeners();
        pp.addActionListener(this);
        _firstFocus = pp.getFirstFocus();
        _tabbedPane.addTab("Passphrase", pp);

        if (_criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
            // smart card
            final SmartCardPanel scp = SmartCardPanel.getSmartCardPanel("Add", "Encrypt with your certificate key<br>from your Smart Card.");
            scp.clearActionListeners();
            scp.addActionListener(this);
            _tabbedPane.addTab("CAC/PIV", scp);

            // X.509 cert on file
            PKIFilePanel filePanel = new PKIFilePanel();
            filePanel.clearActionListeners();
            filePanel.addActionListener(this);
            _tabbedPane.addTab("Cert File", filePanel);

            // generate a password
            GenPasswordPanel genPanel = new GenPasswordPanel((Window) getTopLevelAncestor(),
                    true, Hut8.getActive());
            // The generator is wrapped in a scroll pane inside its tab.
            JScrollPane jsp = new JScrollPane(genPanel);
            genPanel.addActionListener(this);
            _tabbedPane.addTab("Generate Password", jsp);

        } else {

            // smart card
            final SmartCardPanel scp = SmartCardPanel.getSmartCardPanel("OK", "Decrypt with your certificate key<br>from your Smart Card.");
            scp.clearActionListeners();
            scp.addActionListener(this);
            _tabbedPane.addTab("CAC/PIV", scp);

            // file-keystore cert
            KeyStorePanel ksp = KeyStorePanel.getKeyStorePanel();
            ksp.clearActionListeners();
            ksp.addActionListener(this);
            _tabbedPane.addTab("Cert File", ksp);
        }

        // regardless of mode, every keychain is available
        for (String name : KeychainManager.getKeychainManager().getKeychainNames()) {
            // Each keychain panel receives the mode and reports its picks through a keychain
            // selected action.
            KeychainSelectionPanel kp = new KeychainSelectionPanel(
                    KeychainManager.getKeychainManager().getKeychainTreeModel(name),
                    _criteria);
            kp.addActionListener(this);
            _tabbedPane.addTab(name, kp);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // All tab panels report to this one listener; the mode decides how their action commands
        // are handled.
        if (_criteria == SelectionCriteria.MULTI_FOR_ENCRYPT) {
            encryptActionPerformed(e);
        } else {
            decryptActionPerformed(e);
        }
    }

    /**
     * Adds each reported key to the list model without closing the dialog; passphrases start
     * stretching as soon as they are added, using the callbacks' bundle.
     */
    private void encryptActionPerformed(ActionEvent e) {
        final String actionCommand = e.getActionCommand();
        final Object src = e.getSource();
        String alias = null;
        Certificate cert = null;
        // These strings must match the action commands fired by the tab panels; anything else
        // falls to default and is only logged.
        switch (actionCommand) {
            case "passphrase entered":
                PasswordPanel pp = (PasswordPanel) src;
                Pass passphrase = pp.getPassword();
                // The panel is reset right after it is read, so the same field can take another
                // passphrase.
                pp.reset();
                bgPassphraseStretching(passphrase);
                _keyListModel.addElement(new ListedPassword(passphrase));
                break;
            case "access check finished":
                // nothing to do for this action
                break;
            case "certificate selected":
                SmartCardPanel scp = (SmartCardPanel) src;
                alias = scp.getCertAlias();
                cert = scp.getCertificate();
                // The list entry stores the alias and the name of the card's underlying security
                // provider.
                ListedPublicKey listCert = new ListedPublicKey(cert, alias, scp.getProvider().getProvider().getName());
                _keyListModel.addElement(listCert);
                break;
            case "file chosen":
                PKIFilePanel pfp = (PKIFilePanel) src;
                String fileName = pfp.getFileName();
                // An empty file name adds nothing and shows no error.
                if (fileName.isEmpty()) {
                    break;
                }
                final Path path = Paths.get(fileName);
                if (!Files.isReadable(path)) {
                    InformInquire.informErrorText("File Error",
                            "Cannot access the selected file (%s).  "
                            + "Make certain the file has the appropriate permissions for reading.",
                            path);
                    break;
                }
                try {
                    X509Certificate loadedCert = CertUtils.loadCertFrom(path);
                    LOGGERMP.info("Loaded certificate from " + path);
                    String name = CertUtils.extractSubjectCommonName(loadedCert);
                    // The subject common name labels the key; a null or empty name falls back to
                    // Unknown.
                    if (name != null && !name.isEmpty()) {
                        _keyListModel.addElement(new ListedPublicKey(loadedCert, name, null));
                    } else {
                        _keyListModel.addElement(new ListedPublicKey(loadedCert, "Unknown", null));
                    }
                } catch (CertificateException | NoSuchProviderException | IOException ex) {
                    EncryptionWizard.logFailure("KCTPencrypt/filechosen error dump", ex);
                    InformInquire.informErrorText("File Error",
                            "Could not load an X.509 certificate from the selected file (%s).  "
                            + "More details have been stored in the log.",
                            path);
                }
                break;
            case "keychain selected":
                KeychainSelectionPanel ksp = (KeychainSelectionPanel) src;
                ArrayList<KeychainNodeObject> objs = ksp.getAddedObjects();
                for (KeychainNodeObject obj : objs) {
                    // Certificates are labelled with the node's text, passphrases are wrapped and
                    // stretched like typed ones, and other node types are skipped.
                    if (obj.getNodeType() == KeychainNodeObject.NodeType.CERT) {
                        cert = ((KeychainCert) obj).getCertificate();
                        String cn = ((KeychainCert) obj).toString();
                        _keyListModel.addElement(new ListedPublicKey(cert, cn, null));
                    } else if (obj.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE) {
                        Pass phrase = Pass.mkpass(((KeychainPassphrase) obj).getPassphrase());
                        bgPassphraseStretching(phrase);
                        _keyListModel.addElement(new ListedPassword(phrase));
                    }
                }
                break;
            case "generate passphrase":
                GenPasswordPanel gpp = (GenPasswordPanel) src;
                Pass generated = Pass.mkpass(gpp.getPassword());
                bgPassphraseStretching(generated);
                _keyListModel.addElement(new ListedPassword(generated));
                break;
            default:
                LOGGERMP.debug("Unknown KCTPencrypt action '{}', source object:  {}", actionCommand, e);
                // this generates a full trace in the log file
                LOGGERMP.debug("Unknown KCTPencrypt action's trace follows:", new Exception("this is not actually thrown and may be harmless"));
                break;
        }
        // Revalidates, since the key list may have changed size.
        this.validate();
    }

    /**
     * Stores one decryption credential per event and then closes the dialog with OK; the access
     * check and rejected keychain selections return early and keep the dialog open.
     */
    private void decryptActionPerformed(ActionEvent e) {
        final String actionCommand = e.getActionCommand();
        final Object src = e.getSource();
        Pass phrase = null;
        switch (actionCommand) {
            case "passphrase entered":
                PasswordPanel pp = (PasswordPanel) src;
                phrase = pp.getPassword();
                pp.reset();
                // No stretching here, since decrypt mode has no callbacks.
                _passwords.add(phrase);
                break;
            case "access check finished":
                // nothing to do for this action; the dialog stays open for a certificate choice
                return;
            case "certificate selected":
                SmartCardPanel scp = (SmartCardPanel) src;
                // The key pair and its provider are kept together, so callers can use the card key
                // with the provider it came from.
                _cacKeyPair = scp.getKeyPair();
                _provider = scp.getProvider();
                break;
            case "file chosen":
                KeyStorePanel ksp = (KeyStorePanel) src;
                _fileKeyPair = ksp.getKeyPair();
                break;
            case "keychain selected":
                KeychainSelectionPanel kcsp = (KeychainSelectionPanel) src;
                ArrayList<KeychainNodeObject> objs = kcsp.getAddedObjects();
                // Decrypt mode needs a single passphrase: selections with several entries, or with
                // a certificate, are rejected with a message and the dialog stays open for another
                // choice.
                if (objs.size() > 1) {
                    InformInquire.informErrorText("Selection Error",
                            "The selection you made contained multiple entries.  "
                            + "Please select only one passphrase from a keychain to decrypt this file.");
                    return;
                }
                KeychainNodeObject obj = objs.get(0);
                if (obj.getNodeType() == KeychainNodeObject.NodeType.CERT) {
                    InformInquire.informErrorText("Selection Error",
                            "The selection you made contained a public key, usable only for encryption.  "
                            + "Please select a passphrase from a keychain to decrypt this file.");
                    return;
                } else if (obj.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE) {
                    phrase = Pass.mkpass(((KeychainPassphrase) obj).getPassphrase());
                    _passwords.add(phrase);
                }
                break;
            default:
                LOGGERMP.debug("Unknown KCTPdecrypt action '{}', source object:  {}", actionCommand, e);
                // this generates a full trace in the log file
                LOGGERMP.debug("Unknown KCTPdecrypt action's trace follows:", new Exception("this is not actually thrown and may be harmless"));
                break;
        }
        // This runs after every case but the access check and rejected keychain selections,
        // including unknown commands, so the dialog then closes with OK.
        result = OK;
        stopModal();
        setVisible(false);
    }

    private void bgPassphraseStretching(Pass passphrase) {
        // _cb is non-null here because this is reached only in encrypt mode, where the constructor
        // and reuse path require callbacks.
        passphrase.startStretching(this._cb.getStretchBundle());
    }

    //// Accessor Methods
    public List<Pass> getPasswords() {
        // Returns the live list, not a copy; a later reuse of this cached panel clears it in
        // place, so callers should read it before asking for the panel again.
        return _passwords;
    }

    /**
     * Filled only by Next in encrypt mode; this is also the live list.
     */
    public List<Certificate> getCertificates() {
        return _certificates;
    }

    /**
     * Null unless a smart-card key was chosen in decrypt mode.
     */
    public KeyPair getCacKeyPair() {
        return _cacKeyPair;
    }

    public KeyPair getFileKeyPair() {
        return _fileKeyPair;
    }

    public Pkcs11EWProvider getProvider() {
        return _provider;
    }

    /**
     * Needed only in encrypt mode; its bundle is passed to each passphrase's stretching.
     */
    public interface Callbacks {
        Hut8.Hut4.StretchBundle getStretchBundle();
    }
}
