/*
 * Builds and drives the main Swing window for encrypting, decrypting, archiving, expanding and
 * MIME-wrapping files listed in a FileListModel, with buttons, menus and a popup that all share
 * ActionManager actions. startGUI either runs a standalone hash or secure-delete job, or
 * constructs the single GuiMode on the event thread and then lets startGUIaux size the frame,
 * settle the AES key size, load the input files, show the window and offer keychain files. Each
 * file operation gathers its inputs through getFilesToProcess, asks for output and settings, sets
 * "operation_running", and starts a SwingWorker. When that worker reaches DONE, a completion
 * method restores the cursor and progress panel and reports through DiagnosticUI. An AudibleValues
 * map of named runtime values carries progress notes, percent complete and running state to
 * listeners such as the progress panel and the menu bar. Preference listeners keep checkbox menu
 * items, list sorting and renderer style in step with PreferenceManager.
 */
package mivelia.wizard;

import mivelia.BuildConfig;
import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;
import mivelia.io.EWFile;
import mivelia.io.WzdException;
import mivelia.io.WzdTransformer;
import mivelia.swingworker.AddFileTask;
import mivelia.swingworker.EEEncode;
import mivelia.swingworker.TransformationTask;
import mivelia.ui.ComponentManager;
import mivelia.ui.DecoratedPanel;
import mivelia.ui.DiagnosticUI;
import mivelia.ui.FileInfoDialog;
import mivelia.ui.FilePanel;
import mivelia.ui.HelpDialog;
import mivelia.ui.ProgressPanel;
import mivelia.ui.SafeFileChooser;
import mivelia.ui.SystemInfoDialog;
import mivelia.ui.TextAreaOutputStream;
import mivelia.ui.WzdHTMLPane;
import mivelia.ui.filelist.FastList;
import mivelia.ui.filelist.FileListCellRenderer;
import mivelia.ui.filelist.FileListModel;
import mivelia.ui.filelist.FileListTransferHandler;
import mivelia.ui.genpassword.GenPasswordDialog;
import mivelia.ui.keychain.KeychainManager;
import mivelia.ui.log.LogDialog;
import mivelia.ui.smartcard.SmartCardDialog;
import mivelia.ui.smartcard.config.SCConfigDialog;
import mivelia.ui.wizards.AdvOptionsPanel;
import mivelia.ui.wizards.ArchivePanel;
import mivelia.ui.wizards.DecryptConfigWizard;
import mivelia.ui.wizards.EncryptConfigWizard;
import mivelia.ui.wizards.GenKeyPairPanel;
import mivelia.util.ActionManager;
import mivelia.util.AudibleValues;
import mivelia.util.CertUtils;
import mivelia.util.EscrowKeyManager;
import mivelia.util.FileUtils;
import mivelia.util.GuiUtils;
import mivelia.util.Job;
import mivelia.util.MessageDigesters;
import mivelia.util.Pass;
import mivelia.util.PassGenSettings;
import mivelia.util.PreferenceChangeEListener;
import mivelia.util.PreferenceChangeEvent;
import mivelia.util.PreferenceChangeListener;
import mivelia.util.PreferenceManager;
import mivelia.util.SmartCard;
import mivelia.util.StringUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.DesktopProvider;
import mivelia.wizard.ii.InformInquire;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicSeparatorUI;

import org.slf4j.Logger;

/**
 * Implements PropertyChangeListener so that the KeychainManager can notify it of renamed keychains
 * and changes in the open-keychain count; see propertyChange near the end of the class.
 */
public final class GuiMode implements PropertyChangeListener {

    //////////////////
    // CONSTANTS
    /////////////////

    private static final String MAIN_PANEL_TEXT = "To encrypt or decrypt files, drag them into<br>this window and use the buttons below.";

    /**
     * Added to the main panel notes by warning256(true) whenever the key size differs from 128,
     * and removed again through its stored marker when the size returns to 128.
     */
    private static final String STRONG_KEYS_WARNING_TEXT
            = "<font color=blue>High-strength AES keys are in use.</font>".intern();

    /**
     * Shown by the finally block of every file operation that neither started its task nor was
     * cancelled; the %s receives the operation's noun, for example "encryption" from doEncrypt or
     * "wrapping" from doEEWrap.
     */
    private static final String TRANSFORM_GENERAL_ERROR_TEXT
            = "Something went wrong during %s.  Any partially-completed files have been left behind for examination.##"
            + "Details are in <b>Help-&gt;Log</b>.";

    ///////////////////
    // INSTANCE DATA
    ///////////////////

    /** For easy access to a single instance. */
    private static final GuiMode[] INSTANCE = new GuiMode[]{ null }; // A singleton.

    /** Use a class-scoped logger in a static context where instance logs would be inappropriate. */
    private static final Logger LOGGER = Log.getFor(GuiMode.class);

    /**
     * Controls only whether the MIME wrap and unwrap entries appear in the popup and File menus;
     * the two actions are registered and enabled by the ActionManager whatever this flag holds.
     */
    private static final boolean ENABLE_MIME_STUFF = true;

    /**
     * Returns null until startGUI has run the constructor on the event thread and stored the
     * result, and also after a hash or secure-delete launch, which never builds the window.
     */
    public static final GuiMode get() {
        return GuiMode.INSTANCE[0];
    }

    /**
     * Null-safe accessor for other classes in the package; it yields null in the same cases where
     * get() does.
     */
    static final JFrame getPrimaryFrame() {
        final GuiMode instance = GuiMode.INSTANCE[0];
        return instance != null ? instance.mainFrame : null;
    }

    /** Main window. */
    private final JFrame mainFrame;

    /** Main panel.  "The biggie." */
    private final DecoratedPanel fileListBox;

    /** Displays the file list. */
    private FileListCellRenderer fileListRenderer;

    /**
     * Views fileListModel; its selection changes drive updateStateFromFiles and the "selected"
     * status label, and getFilesToProcess reads its selected values.
     */
    private FastList<EWFile> fileList;

    /**
     * Holds the EWFile entries shown in the list; sort() orders them first by the optional primary
     * comparator (encrypted first, from a preference) and then by the secondary comparator chosen
     * by the name style.
     */
    private final FileListModel fileListModel;

    /** Cache of file filters. */
    private HashMap<String, FileFilter> fileFilters;

    // Files skipped or failed during the current transformation.
    private final List<File> skippedFiles = new LinkedList<File>();
    /**
     * Both lists are filled by the transformer's file_failed and file_skipped events, cleared at
     * the start of transform(), and read by transformComplete to report an "Incomplete" result.
     */
    private final List<File> failedFiles = new LinkedList<>();

    /** Collects several components into a display unit. */
    private ProgressPanel progressPanel;

    /** If strong keys are in use, this holds the marker of the corresponding main panel note. */
    private Object strongKeysWarningMarker;

    /** Icons to warn about major issues. */
    private final JLabel[] bangs;

    /** Manages the saving and loading of preferences. */
    private final PreferenceManager prefsMgr;

    /** Manages actions for the menu bar and context menu. */
    private final ActionManager actions;

    /** A task for file background manipulation. */
    private TransformationTask transformTask;

    /** A task for loading files in background. */
    private AddFileTask addFileTask;

    /**
     * The shared KeychainManager instance; the constructor gives it the crypto source and
     * registers this object as its property listener.
     */
    private final KeychainManager keychainMgr;

    /** Item for the menu striped across the top of the window. */
    private JMenu manageKeychain;

    /** User clicks a keychain name in the menu to show the window. */
    private ActionListener keychainManageActionListener = null;

    /**
     * Named values that notify listeners added with addRuntimeListener; the keys used here include
     * "operation_running", "progress.note", "progress.percent_complete", "output.compress",
     * "transform.end_status" and "delete-files".
     */
    private final AudibleValues<Object> runtimeValues = new AudibleValues<>(this);
    /**
     * Serializes writes made through setRuntimeValue; the getters read runtimeValues without
     * taking this lock.
     */
    private final Object runtimeLock = new Object();

    /**
     * Kept after startup because doDecrypt and doExpand ask CommandLineMode for the HMAC E17
     * decision from these flags.
     */
    private final CommandLine.Results cliFlags;

    /**
     * Platform helper used for the application data path, the desktop path, the platform menu and
     * opening file locations.
     */
    private final DesktopProvider desktop;

    /**
     * Supplies key utilities, ciphers, the PKI provider, and the random and digest sources that
     * configureTransformer hands to each WzdTransformer.
     */
    private final Hut8 crypto;

    /**
     * Warnings shown as the tooltip of the warning icons in the main window.
     * Newest warnings come first; they are joined with breaks into one HTML tooltip.
     */
    private List<String> warningsListMainFrame;

    /**
     * List of notices to display on the main panel as a central blurb.
     */
    private List<String> allMainPanelNotes = new ArrayList<>(5);

    /////////////////////////////
    // Constructor and methods
    /////////////////////////////

    /**
     * Sets up the GUI; <code>startGUI(...)</code> runs this on the event dispatch thread.
     *
     * @param cliFlags  The flags provided on the command line.
     */
    private GuiMode(final JFrame mainFrame, final CommandLine.Results cliFlags, final Hut8 crypto) {
        // --- inner classes ---
        class DataOnlyAction extends AbstractAction {
            public DataOnlyAction(String _name) {
                super(_name);
            }

            @Override
            public void actionPerformed(ActionEvent e) { } // Do nothing, it's just a repository for data.
        }
        // --- end inner classes ---

        int numsoon = 0;
        numsoon++;  // Create platform menu.
        numsoon++;  // Check smart card usability.
        // Two background tasks run during construction, the platform menu population and the smart
        // card check; each counts this latch down once, and the end of the constructor waits on it
        // for at most 10 seconds.
        final CountDownLatch bgtasks = new CountDownLatch(numsoon);

        // --- general stuff ---
        this.cliFlags = cliFlags;
        this.desktop = DesktopProvider.getInstance();
        this.crypto = crypto;

        // --- main window ---
        this.mainFrame = mainFrame;

        this.keychainMgr = KeychainManager.getKeychainManager(); // The instance is static.
        // The keychain manager gets the crypto source before any keychain can be created, opened
        // or imported from the menus or the startup scan.
        this.keychainMgr.setCryptoSource(this.crypto);

        // --- widget management ---
        final ComponentManager manager = ComponentManager.getManager();

        // JFrame's default content pane is a JPanel, so the cast to JComponent holds unless
        // something has already replaced the pane.
        final Container con = this.mainFrame.getContentPane();
        JComponent cc = (JComponent) con;
        cc.setDoubleBuffered(true); // Eliminates "startup flicker."

        // --- preferences ---
        this.prefsMgr = PreferenceManager.getPreferences();

        // --- actions ---
        this.actions = ActionManager.getManager();

        // Many of these serve as repositories for enabled state and various strings.

        // File actions
        final Action addFileAction = actions.register("addFileAction", new TracedAction("Add file/directory") {
            public void act() { doAddFile(); }
        }, KeyEvent.VK_A, "A");

        // The register arguments are the lookup key, the action, a mnemonic key, an accelerator
        // string and an optional ActiveOn category; updateStateFromFiles sets each category's
        // state, and SELECTED follows whether at least one row is selected.
        final Action remFileAction = actions.register("remFileAction", new TracedAction("Remove file") {
            public void act() { doRemoveFile(); }
        }, KeyEvent.VK_R, "DELETE", ActionManager.ActiveOn.SELECTED);
        // Starts disabled because the list is empty at this point; the first updateStateFromFiles
        // call after files arrive enables it through its ActiveOn category.
        remFileAction.setEnabled(false);
        remFileAction.putValue(Action.SHORT_DESCRIPTION, "Remove file from the GUI list (does not affect the actual file)");

        final Action refreshAction = actions.register("refreshAction", new TracedAction("Refresh list") {
            public void act() { doRefreshList(); }
        }, KeyEvent.VK_F, "F5");

        final Action infoAction = actions.register("infoAction", new TracedAction("Get file info") {
            public void act() { showFileInfo(); }
        }, KeyEvent.VK_I, "I", ActionManager.ActiveOn.SELECTED);
        infoAction.setEnabled(false);

        // FILES follows whether the list is non-empty, so encrypting can start from the whole list
        // with nothing selected.
        final Action encryptAction = actions.register("encryptAction", new TracedAction("Encrypt") {
            public void act() { doEncrypt(); }
        }, KeyEvent.VK_E, "E", ActionManager.ActiveOn.FILES);
        encryptAction.setEnabled(false);
        encryptAction.putValue(Action.SHORT_DESCRIPTION, "Encrypt each file separately");

        final Action archiveAction = actions.register("archiveAction", new TracedAction("Archive") {
            public void act() { doArchive(); }
        }, KeyEvent.VK_C, "C", ActionManager.ActiveOn.FILES);
        archiveAction.setEnabled(false);
        archiveAction.putValue(Action.SHORT_DESCRIPTION, "Encrypt all files into one bundled file");

        final Action decryptAction = actions.register("decryptAction", new TracedAction("Decrypt") {
            public void act() { doDecrypt(); }
        }, KeyEvent.VK_D, "D");
        decryptAction.setEnabled(false);
        decryptAction.putValue(Action.SHORT_DESCRIPTION, "Decrypt each file using the same key");
        // Custom rule run by runNeedsCustom with counts of all, encrypted, selected and
        // selected-encrypted entries; it also replaces the ActiveOn category this action was
        // registered without.
        actions.needsCustom("decryptAction", new ActionManager.ActiveOnCustom() {
            @Override
            public Boolean enableMe(Action a, int size, int numenc, int numsel, int numselenc) {
                // Needs at least one encrypted entry and no selected plain entry; with nothing
                // selected both selection counts are 0, so one encrypted file anywhere suffices.
                // Example: 3 files, 1 encrypted, one plain file selected gives numsel 1 and
                // numselenc 0, so decrypt is disabled.
                return numenc > 0 && numsel == numselenc;
            }
        });

        final Action expandAction = actions.register("expandAction", new TracedAction("Expand") {
            public void act() { doExpand(); }
        }, KeyEvent.VK_X, "X");
        expandAction.setEnabled(false);
        expandAction.putValue(Action.SHORT_DESCRIPTION, "Decrypt an archive into its contents");
        actions.needsCustom("expandAction", new ActionManager.ActiveOnCustom() {
            @Override
            public Boolean enableMe(Action a, int size, int numenc, int numsel, int numselenc) {
                // True either when nothing is selected and the list holds exactly one entry which
                // is encrypted, or when exactly one entry is selected and it is encrypted.
                // Example: two encrypted files with no selection gives size 2, so Expand stays
                // disabled.
                return (numsel == 0 && size == 1 && numenc == 1)
                    || (numsel == 1 && numselenc == 1);
            }
        });

        // EE stuff
        final Action mimewrapAction = actions.register("mimewrapAction", new TracedAction("MIME wrap") {
            public void act() { doEEWrap(); }
        }, 0, null);
        mimewrapAction.setEnabled(false);
        mimewrapAction.putValue(Action.SHORT_DESCRIPTION, "Encodes to text as per RFC 2045");
        actions.needsCustom("mimewrapAction", new ActionManager.ActiveOnCustom() {
            @Override
            public Boolean enableMe(Action a, int size, int numenc, int numsel, int numselenc) {
                // Enabled for a single-entry list or a single selection; doEEWrap and doEEUnwrap
                // still filter to regular files and reject any count other than one.
                return size == 1 || numsel == 1;
            }
        });

        final Action mimeunwrapAction = actions.register("mimeunwrapAction", new TracedAction("MIME unwrap") {
            public void act() { doEEUnwrap(); }
        }, 0, null);
        mimeunwrapAction.setEnabled(false);
        mimeunwrapAction.putValue(Action.SHORT_DESCRIPTION, "Decodes from text as per RFC 2045");
        actions.needsCustom("mimeunwrapAction", new ActionManager.ActiveOnCustom() {
            @Override
            public Boolean enableMe(Action a, int size, int numenc, int numsel, int numselenc) {
                return size == 1 || numsel == 1;
            }
        });

        // Enabled through the ENCRYPTED category, which updateStateFromFiles sets when at least
        // one entry is encrypted.
        final Action selectEncryptedAction = actions.register("selectEncryptedAction", new TracedAction("Select encrypted") {
            public void act() { doSelectEncrypted(); }
        }, 0, null, ActionManager.ActiveOn.ENCRYPTED);
        selectEncryptedAction.setEnabled(false);

        // Tied to FILES rather than to a count of plain entries, so it stays enabled when every
        // entry is encrypted and then selects nothing.
        final Action selectUnencryptedAction = actions.register("selectUnencryptedAction", new TracedAction("Select unencrypted") {
            public void act() { doSelectUnencrypted(); }
        }, 0, null, ActionManager.ActiveOn.FILES);
        selectUnencryptedAction.setEnabled(false);

        // Also bound to ESCAPE; enabled only while something is selected.
        final Action clearSelectionAction = actions.register("clearSelectionAction", new TracedAction("Clear selection") {
            public void act() { fileList.clearSelection(); }
        }, 0, "ESCAPE", ActionManager.ActiveOn.SELECTED);
        clearSelectionAction.setEnabled(false);

        final Action quitAction = actions.register("quitAction", new TracedAction("Quit") {
            // Runs both from the Quit menu item and from windowClosing; the keychain check happens
            // before the frame is hidden and disposed and the program exits with SUCCESS.
            public void act() {
                // Make sure no keychains still have unsaved changes.
                GuiMode.this.keychainMgr.checkUnsavedKeychains();

                GuiMode.this.mainFrame.setVisible(false);
                GuiMode.this.mainFrame.dispose();
                EncryptionWizard.ewexit(EncryptionWizard.EXIT.SUCCESS);

            }
        }, KeyEvent.VK_Q, "Q");


        // Special menu.
        final Action showNameOnlyAction = actions.register("showNameOnlyAction", new TracedAction("Show name only") {
            // Flips renderer_name_style between NAME and RELATIVE_PATH; any stored style other
            // than NAME becomes NAME. The preference listeners then re-sort the list and update
            // the checkbox, so this action changes no widget itself.
            public void act() {
                FileListCellRenderer.NameStyle style =
                        FileListCellRenderer.NameStyle.valueOf(prefsMgr.get("renderer_name_style"));
                if (FileListCellRenderer.NameStyle.NAME == style) {
                    prefsMgr.put("renderer_name_style", FileListCellRenderer.NameStyle.RELATIVE_PATH.toString());
                } else {
                    prefsMgr.put("renderer_name_style", FileListCellRenderer.NameStyle.NAME.toString());
                }
            }
        }, 0, null);

        // File deletion options.

        final Action deleteFilesAction = actions.register("deleteFilesAction", new TracedAction("Delete files") {
            public void act() {
                // Each of the three deletion actions only stores the enum name under
                // "delete_files"; the enum listener registered below selects the matching menu
                // item, and doEncrypt and doDecrypt read the preference when they start.
                prefsMgr.put("delete_files", WzdTransformer.DeleteInputOption.ALWAYS.name());
            }
        }, 0, null);
        deleteFilesAction.putValue(Action.SHORT_DESCRIPTION, "Delete original files upon successful operation");

        final Action keepFilesAction = actions.register("keepFilesAction", new TracedAction("Keep files") {
            public void act() {
                prefsMgr.put("delete_files", WzdTransformer.DeleteInputOption.NEVER.name());
            }
        }, 0, null);
        keepFilesAction.putValue(Action.SHORT_DESCRIPTION, "Keep original files upon successful operation");

        final Action askAboutFilesAction = actions.register("askAboutFilesAction", new TracedAction("Ask about deleting files") {
            public void act() {
                prefsMgr.put("delete_files", WzdTransformer.DeleteInputOption.ASK.name());
            }
        }, 0, null);
        askAboutFilesAction.putValue(Action.SHORT_DESCRIPTION, "Ask whether to keep or delete original files upon successful operation");

        // Preferences toggles.

        TracedPrefToggle sortEncryptedToggle = actions.register("sortEncryptedAction", new TracedPrefToggle(
                "Show encrypted first", "file_list_sort_by_extension"), 0, null);

        // Each TracedPrefToggle flips one boolean preference when triggered; makeCheckbox, called
        // when the Options menu is built, binds a checkbox that follows the preference.
        TracedPrefToggle secureEraseToggle = actions.register("useSecureEraseAction", new TracedPrefToggle(
                "Use secure delete", "delete_files_securely"), 0, null);
        secureEraseToggle.putValue(Action.SHORT_DESCRIPTION, "Use secure erasure when deleting files");

        TracedPrefToggle showMetadataToggle = actions.register("showMetadataDialogAction", new TracedPrefToggle(
                "Show metadata dialog", "show_metadata"), 0, null);
        showMetadataToggle.putValue(Action.SHORT_DESCRIPTION,
                "Show metadata dialog during the encrypt and archive wizards");

        TracedPrefToggle askFileSavesToggle = actions.register("askFileSavesAction", new TracedPrefToggle(
                "Ask for output location", "files_ask_save"), 0, null);
        askFileSavesToggle.putValue(Action.SHORT_DESCRIPTION,
                "Prompt for the location of output files");

        TracedPrefToggle showPassphrasesToggle = actions.register("showKeychainPassphrasesAction", new TracedPrefToggle(
                "Show keychain passphrases", "show_passphrases"), 0, null);
        showPassphrasesToggle.putValue(Action.SHORT_DESCRIPTION, "Show full passphrases when viewing keychains");

        // Whenever show_passphrases changes, open keychain dialogs are revalidated so they pick up
        // the new display setting.
        this.prefsMgr.addListener(showPassphrasesToggle.prefkey(),
                new PreferenceChangeListener() {
                    @Override
                    public void preferenceChange(PreferenceChangeEvent evt) {
                        // Show or hide keychain passphrases.
                        GuiMode.this.keychainMgr.validateKeychainDialogs();
                    }
                } );

        // Changes made in the options panel are saved only when the dialog ends with OK; Cancel or
        // closing the window leaves the preferences untouched.
        final Action advancedOptionsAction = actions.register("advancedOptionsAction", new TracedAction("Advanced...") {
            public void act() {
                final AdvOptionsPanel adv = AdvOptionsPanel.getPanel(PreferenceManager.getPreferences());
                final JOptionPane optpane = new JOptionPane(adv, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
                final JDialog optdlg = optpane.createDialog(GuiMode.this.mainFrame, "Encryption Wizard Advanced Options");
                optdlg.setVisible(true);
                // The value is null when the dialog is closed without choosing.
                if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(optpane.getValue())) {
                    return;
                }
                // JOptionPane's value is an Integer for a button press and null for a closed
                // window, so only an explicit OK reaches this save.
                adv.saveAllPrefs();
            }
        }, 0, null);
        advancedOptionsAction.putValue(Action.SHORT_DESCRIPTION, "Options for advanced use");

        // --- Tools menu ---
        final Action keychainCreateAction = actions.register("keychainCreateAction", new TracedAction("Create Keychain") {
            public void act() {
                // showInputDialog returns null on cancel, which creates nothing; an empty name is
                // still passed on to createKeychain.
                String name = JOptionPane.showInputDialog(GuiMode.this.mainFrame, "Enter Name of Keychain", "Keychain Name", JOptionPane.QUESTION_MESSAGE);
                if (name != null) {
                    GuiMode.this.keychainMgr.createKeychain(GuiMode.this.mainFrame, name);
                }
            }
        }, 0, null);

        final Action keychainOpenAction = actions.register("keychainOpenAction", new TracedAction("Open Keychain") {
            public void act() {
                // The chooser result must be approved, and the chosen file must exist and be
                // readable, before the keychain manager is asked to open it.
                final SafeFileChooser chooser = SafeFileChooser.keychains();
                if (chooser.showOpenDialog(GuiMode.this.mainFrame) != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                final File keychainFile = chooser.getSelectedFile();
                if (keychainFile != null && keychainFile.exists() && keychainFile.canRead()) {
                    GuiMode.this.keychainMgr.openKeychain(GuiMode.this.mainFrame, keychainFile);
                }
            }
        }, 0, null);
        keychainOpenAction.putValue(Action.SHORT_DESCRIPTION, "Load keychain from encrypted .wzk file");

        final Action keychainImportAction = actions.register("keychainImportAction", new TracedAction("Import Keychain") {
            public void act() {
                final SafeFileChooser chooser = SafeFileChooser.xml();
                if (chooser.showOpenDialog(GuiMode.this.mainFrame) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                final File keychainFile = chooser.getSelectedFile();
                if (keychainFile != null && keychainFile.exists() && keychainFile.canRead()) {
                    GuiMode.this.keychainMgr.importKeychain(GuiMode.this.mainFrame, keychainFile);
                }
            }
        }, 0, null);
        keychainImportAction.putValue(Action.SHORT_DESCRIPTION, "Load keychain from previously exported XML file");

        final Action openDataDirAction = actions.register("openDataDirAction", new TracedAction("Open Application Data Location") {
            public void act() {
                // If the data folder already exists it is opened directly; otherwise the user is
                // asked first and the folder is created only on approval.
                final Path datapath = GuiMode.this.desktop.getApplicationDataPath(false);
                if (Files.exists(datapath)) {
                    GuiMode.this.desktop.openLocation(datapath);
                    return;
                }
                final String msg =
                        String.format("The application data folder for %s would be" +
                                "##<b>%s</b>##" +
                                "but it does not exist yet.  Would you like to create it?",
                                "Encryption Wizard", datapath.toString()
                                );
                // Each button label is preceded by the code inquire returns for it; only 42
                // creates and opens the folder, so "Never mind" (74) or any other result does
                // nothing.
                final int choice = InformInquire.inquire(
                        GuiMode.this.mainFrame, "Create?", 74, msg, 42,
                        "Yes, create and open folder", 74, "Never mind");
                if (choice == 42) {
                    FileUtils.ensureDir(datapath);
                    GuiMode.this.desktop.openLocation(datapath);
                }
            }
        }, 0, null);

        final Action genPassAction = actions.register("genPassAction", new TracedAction("Generate Passphrase") {
            public void act() {
                // The passphrase generator dialog is created once and cached under
                // "dialogs.genPass" in the ComponentManager, so later uses reshow the same dialog
                // with whatever state it kept.
                GenPasswordDialog dlg = null;
                if (ComponentManager.getManager().containsKey("dialogs.genPass")) {
                    dlg = (GenPasswordDialog) ComponentManager.getManager().get("dialogs.genPass");
                } else {
                    dlg = new GenPasswordDialog(GuiMode.this.mainFrame);
                    ComponentManager.getManager().put("dialogs.genPass", dlg);
                }
                dlg.setVisible(true);
            }
        }, KeyEvent.VK_G, "G");

        final Action genKeypairAction = actions.register("genKeypairAction", new TracedAction("Generate Public/Private Keys") {
            public void act() {
                // getPanel returning null ends the action without generating anything; otherwise
                // execute() carries out the key pair generation from the panel.
                final GenKeyPairPanel genkpp = GenKeyPairPanel.getPanel(GuiMode.this.mainFrame, 15, 70);
                if (genkpp == null) {
                    return;
                }
                genkpp.execute();
            }
        }, KeyEvent.VK_R, null);

        final Action exportCACAction = actions.register("exportCACAction", new TracedAction("Export CAC/PIV certificate") {
            public void act() {
                doExport();
            }
        }, KeyEvent.VK_E, null);
        // Stays disabled until the "EW_smartcard" thread started below finds a usable smart card
        // and enables it.
        exportCACAction.setEnabled(false);

        final Action configureSmartCardAction = actions.register(
                "configureSmartCardConfigAction",
                new TracedAction("Configure Smart Card Libraries") {
                    @Override
                    public void act() {
                        // The main frame is passed as both constructor arguments of the
                        // configuration dialog.
                        new SCConfigDialog(GuiMode.this.mainFrame, GuiMode.this.mainFrame).setVisible(true);
                    }
                },
                KeyEvent.VK_L, null );

        // --- Help menu ---
        final Action helpAction = actions.register("helpAction", new TracedAction("Help") {
            public void act() { showHelpDialog(); }
        }, KeyEvent.VK_H, "F1");

        final Action logAction = actions.register("logAction", new TracedAction("Log") {
            public void act() { showLogDialog(); }
        }, KeyEvent.VK_L, "L");

        final Action restartAction = actions.register("restartAction", new TracedAction("Restart with full logging...") {
            public void act() { showRestartDebuggingDialog(); }
        }, 0, null);

        final Action systemInfoAction = actions.register("systemInfoAction", new TracedAction("System Info") {
            public void act() { new SystemInfoDialog(GuiMode.this.mainFrame).setVisible(true); }
        }, KeyEvent.VK_S, "S");

        final Action aboutAction = actions.register("aboutAction", new TracedAction("About") {
            public void act() { showAboutDialog(); }
        }, 0, null);
        aboutAction.putValue(Action.NAME, "About Encryption Wizard");
        // finish() is called once every action has been registered and before the menus are built
        // from them; the About entry's display name is replaced just before.
        actions.finish();

        // Shared by every Manage Keychain menu item; the item's text is the keychain name, which
        // locates a dialog cached as "Keychain-" plus that name. If no such dialog is cached, the
        // click does nothing.
        keychainManageActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The menu item's text is the keychain name.
                final String name = ((JMenuItem)e.getSource()).getText();

                // Check for an existing window for this keychain.
                final String dialogKey = "Keychain-" + name;
                // A visible dialog only gets focus; a hidden one is shown again, keeping its
                // existing contents.
                if (ComponentManager.getManager().containsKey(dialogKey)) {
                    final JDialog existingDialog = (JDialog) ComponentManager.getManager().get(dialogKey);

                    // If the window exists and is visible re-focus on it.
                    if (existingDialog.isVisible()) {
                        existingDialog.requestFocus();
                    } else {
                        // Otherwise, show it.
                        existingDialog.setVisible(true);
                    }
                }
            }
        };

        // --- listener for file list name style change ---
        this.prefsMgr.addListener("renderer_name_style", new PreferenceChangeListener() {
            @Override
            public void preferenceChange(final PreferenceChangeEvent evt) {
                GuiMode.this.updateFileListNameStyle(evt.getNewValue());
            }
        } );

        // The menu starts from the keychains already open at construction;
        // updateManageKeychainMenu and propertyChange rebuild it later.
        this.manageKeychain = new JMenu("Manage Keychain");

        // Listen for changes to keychains so the manage keychains menu can be updated
        this.keychainMgr.addPropertyChangeListener(this);

        // Enable/disable the manage keychains menu based upon the number of open keychains.
        if (this.keychainMgr.getNumOpenKeychains() > 0) {
            // Enabled only while at least one keychain is open; one menu item per keychain name,
            // all using the same listener.
            this.manageKeychain.setEnabled(true);

            // Iterate over keychains and add a menu item for each.
            for (String name : this.keychainMgr.getKeychainNames()) {
                final JMenuItem item = new JMenuItem(name);
                item.addActionListener(this.keychainManageActionListener);
                this.manageKeychain.add(item);
            }
        } else {
            this.manageKeychain.setEnabled(false);
        }

        // --- file list model and sort ---
        this.fileListModel = new FileListModel();
        // Refreshes action enablement on every model change except while the progress panel is
        // showing; during batch loads and transformations the completion handlers call
        // updateStateFromFiles once instead of once per change.
        this.fileListModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(final ListDataEvent e) {
                // Skip while the progress panel is showing.
                if (GuiMode.this.progressPanel != null && GuiMode.this.progressPanel.isShowing()) {
                    return;
                }
                GuiMode.this.updateStateFromFiles("GUI file list model add");
            }

            @Override
            public void intervalRemoved(final ListDataEvent e) {
                // Skip while the progress panel is showing.
                if (GuiMode.this.progressPanel != null && GuiMode.this.progressPanel.isShowing()) {
                    return;
                }
                GuiMode.this.updateStateFromFiles("GUI file list model remove");
            }

            @Override
            public void contentsChanged(final ListDataEvent e) {
                // Skip while the progress panel is showing.
                if (GuiMode.this.progressPanel != null && GuiMode.this.progressPanel.isShowing()) {
                    return;
                }
                GuiMode.this.updateStateFromFiles("GUI file list model change");
            }
        } );

        // Toggling "Show encrypted first" installs or clears the encrypted-first primary
        // comparator and re-sorts; the secondary comparator from the name style still orders
        // entries within each group.
        this.prefsMgr.addListener("file_list_sort_by_extension", new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent evt) {
                if (Boolean.parseBoolean(evt.getNewValue())) {
                    Comparator<EWFile> ewcomp = FileUtils.getEncryptedComparator();
                    GuiMode.this.fileListModel.setPrimaryComparator(ewcomp);
                } else {
                    GuiMode.this.fileListModel.setPrimaryComparator(null);
                }
                GuiMode.this.fileListModel.sort();
            }
        } );

        // Apply initial preference.

        if (this.prefsMgr.getAsBoolean("file_list_sort_by_extension")) {
            // The listener only reacts to later changes, so the stored value is applied directly
            // here before any file is added.
            this.fileListModel.setPrimaryComparator(FileUtils.getEncryptedComparator());
        } else {
            this.fileListModel.setPrimaryComparator(null);
        }

        // --- renderer and related preference ---

        this.fileListRenderer = new FileListCellRenderer(this.fileListModel,
                GuiUtils.Colors.ENCRYPTED_FILE, GuiUtils.Colors.DIRECTORY);

        // The listener forwards tooltip visibility changes to the renderer; the put that follows
        // seeds the preference from the renderer's current setting, so the two start out matching.
        this.prefsMgr.addListener("renderer_tooltip_visible", new PreferenceChangeListener() {
            @Override
            public void preferenceChange(PreferenceChangeEvent evt) {
                final boolean vis = Boolean.parseBoolean(evt.getNewValue());
                GuiMode.this.fileListRenderer.setTooltipVisible(vis);
            }
        } );

        // Apply initial value.
        GuiMode.this.prefsMgr.put("renderer_tooltip_visible",
                Boolean.toString(GuiMode.this.fileListRenderer.isTooltipVisible()));

        // --- main window content ---

        // Content for the center of the Main Window: files and controls.

        this.fileList = new FastList<EWFile>(this.fileListModel);
        this.fileList.setCellRenderer(this.fileListRenderer);
        this.fileList.setVisibleRowCount(15);
        Color lsbg = this.fileList.getSelectionBackground();
        // Copies the look-and-feel selection colour with alpha 180 of 255, so together with the
        // non-opaque list the panel backdrop shows through selected rows.
        Color tsbg = new Color(lsbg.getRed(), lsbg.getGreen(), lsbg.getBlue(), 180);
        this.fileList.setSelectionBackground(tsbg);
        this.fileList.setOpaque(false);
        // A prototype cell lets the list size its rows from one fake entry instead of measuring
        // each real entry.
        this.fileList.setPrototypeCellValue(EWFile.getFakeForGUIPrototype());
        this.fileList.setDragEnabled(true);
        // Drag support plus this handler let files be dropped into, and dragged from, the list
        // through the shared model.
        this.fileList.setTransferHandler(new FileListTransferHandler(this.fileListModel));
        this.fileList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(final ListSelectionEvent e) {
                if (e.getValueIsAdjusting()) {
                    return;
                }
                GuiMode.this.updateStateFromFiles("GUI file list selection change");
            }
        } );
        // A left double-click calls act() directly, skipping the debug tracing in actionPerformed
        // and the action's enabled state; showFileInfo itself returns when nothing is selected.
        this.fileList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                super.mouseClicked(e);
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    ((TracedAction)infoAction).act();
                }
            }
        });

        // The popup reuses the same Action objects as the File menu, so both stay enabled and
        // disabled together.
        final JPopupMenu popup = new JPopupMenu("Actions");

        popup.add(encryptAction);
        popup.add(decryptAction);
        popup.add(archiveAction);
        popup.add(expandAction);
        popup.add(new JSeparator());
        if (ENABLE_MIME_STUFF) {
            popup.add(mimewrapAction);
            popup.add(mimeunwrapAction);
            popup.add(new JSeparator());
        }
        popup.add(selectEncryptedAction);
        popup.add(selectUnencryptedAction);
        popup.add(clearSelectionAction);
        popup.add(new JSeparator());
        popup.add(infoAction);

        this.fileList.setComponentPopupMenu(popup);

        // Put the list into a decorated panel ("the biggie").
        this.fileListBox = new DecoratedPanel();
        // A horizontal box with 4-pixel rigid areas on both sides of the scroll pane gives the
        // list a small inset from the decorated panel.
        this.fileListBox.setLayout(new BoxLayout(this.fileListBox, BoxLayout.X_AXIS));
        this.fileListBox.add(Box.createRigidArea(new Dimension(4, 0)));
        this.mainFrame.add(this.fileListBox, BorderLayout.CENTER);
        manager.put("file list box", this.fileListBox);

        // The first note gets marker 0; the panel shows the joined notes while
        // updateStateFromFiles keeps the note visible for an empty list.
        addMainPanelNote(MAIN_PANEL_TEXT);
        this.fileListBox.setBackdropImage(GuiUtils.iiByName("bg"));
        this.fileListBox.setForeground(Color.DARK_GRAY);
        final JScrollPane scrp = new JScrollPane(this.fileList,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrp.setOpaque(false); // Don't paint a background.
        scrp.getViewport().setOpaque(false); // Don't paint a background.
        scrp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        // Caps the list's maximum size at Short.MAX_VALUE in both directions, within the scroll
        // pane inside the box layout.
        Dimension mbs = new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
        this.fileList.setMaximumSize(mbs); // This should keep it from overrunning the scroll pane.

        this.fileListBox.add(scrp);
        this.fileListBox.add(Box.createRigidArea(new Dimension(4, 0)));

        // --- control buttons ---
        final Dimension HGAP16 = new Dimension(16, 0);
        final Dimension VGAP8 = new Dimension(0, 8);

        // Bottom area, top to bottom: separator, then a control box holding an 8-pixel gap, the
        // button row, an 8-pixel gap, the status row and a final 8-pixel gap.
        final Box botBox = Box.createVerticalBox();
        this.mainFrame.add(botBox, BorderLayout.SOUTH);

        // Slap a separating line above the buttons.
        final JSeparator bottomDivider = new JSeparator(SwingConstants.HORIZONTAL);
        bottomDivider.setUI(new BasicSeparatorUI());
        botBox.add(bottomDivider);

        final Box controlBox = Box.createVerticalBox();
        botBox.add(controlBox);
        manager.put("control box", controlBox);

        final JPanel buttonBox = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        controlBox.add(Box.createRigidArea(VGAP8));
        controlBox.add(buttonBox);
        controlBox.add(Box.createRigidArea(VGAP8));

        // One row with as many columns as components and 8-pixel gaps; GridLayout makes every cell
        // the same width, so each warning label takes as much room as a button.
        final JPanel gridBox = new JPanel(new GridLayout(1, 0, 8, 0));
        buttonBox.add(Box.createRigidArea(HGAP16));
        buttonBox.add(gridBox);
        buttonBox.add(Box.createRigidArea(HGAP16));

        final Icon bangicon = Job.lookup("guiutils tinybangs", Icon.class).getNT();
        // Two labels share one icon and flank the four buttons; they stay hidden until
        // addMainFrameWarning makes both visible with the combined tooltip.
        this.bangs = new JLabel[] { new JLabel(bangicon), new JLabel(bangicon) };
        for (final JLabel lab : this.bangs) {
            lab.setVisible(false);
        }
        gridBox.add(this.bangs[0]);

        final JButton encrypt = new JButton(encryptAction);
        // The operation buttons never take keyboard focus when clicked, so focus stays where it
        // was, such as on the file list.
        encrypt.setFocusable(false);
        gridBox.add(encrypt);

        final JButton archive = new JButton(archiveAction);
        archive.setFocusable(false);
        gridBox.add(archive);

        final JButton decrypt = new JButton(decryptAction);
        decrypt.setFocusable(false);
        gridBox.add(decrypt);

        final JButton expand = new JButton(expandAction);
        expand.setFocusable(false);
        gridBox.add(expand);

        gridBox.add(this.bangs[1]);

        // --- status bar ---

        final Box statusBox = Box.createHorizontalBox();
        controlBox.add(statusBox);
        controlBox.add(Box.createRigidArea(VGAP8));
        statusBox.add(Box.createRigidArea(HGAP16));
        statusBox.add(Box.createHorizontalGlue());

        final JLabel numFilesLabel = new JLabel("0 files (0 bytes)");
        // Rewrites the count label after every model change, singular for one file. Example: 3
        // files totalling 2048 bytes show "3 files" plus the size string that getByteSizeString
        // builds from 2048.
        this.fileListModel.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                this.setFileLabel();
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                this.setFileLabel();
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                this.setFileLabel();
            }

            private void setFileLabel() {
                final int numFiles = GuiMode.this.fileListModel.size();
                if (numFiles == 0) {
                    numFilesLabel.setText(String.format("0 files (0 bytes)"));
                } else {
                    final long totalSize = GuiMode.this.fileListModel.totalSize();
                    final String sizeString = StringUtils.getByteSizeString(totalSize);
                    if (numFiles == 1) {
                        numFilesLabel.setText(String.format("1 file (%s)", sizeString));
                    } else {
                        numFilesLabel.setText(String.format("%d files (%s)", numFiles, sizeString));
                    }
                }
            }
        } );
        statusBox.add(numFilesLabel);

        statusBox.add(new JLabel(",  "));

        final JLabel numSelectedLabel = new JLabel("0 selected");
        // Recomputes the selection label once the selection settles; selected sizes come from
        // FileUtils.totalSize, which reads the files.
        this.fileList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Make sure we only do something when the state stabilizes.
                if (e.getValueIsAdjusting()) {
                    return;
                }

                final List<EWFile> selectedFiles = GuiMode.this.fileList.getSelectedValuesList();
                final int numSelected = selectedFiles.size();
                if (numSelected == 0) {
                    numSelectedLabel.setText("0 selected");
                } else {
                    // An unreadable selected file raises the permissions dialog on each settled
                    // selection change that includes it, and the label then reads "Cannot
                    // calculate file size".
                    try {
                        final long totalSelectedSize = FileUtils.totalSize(selectedFiles);
                        final String sizeString = StringUtils.getByteSizeString(totalSelectedSize);
                        numSelectedLabel.setText(String.format("%d selected (%s)", numSelected, sizeString));
                    } catch (IOException lex) {
                        InformInquire.informErrorHTML("Permissions Error",
                                "One or more of the selected files does not allow read access!  It is recommended that you remove the files from the %s list, correct the permissions, and re-add them to the list.",
                                "Encryption Wizard");
                        numSelectedLabel.setText("Cannot calculate file size");
                    }
                }
            }
        } );
        statusBox.add(numSelectedLabel);

        statusBox.add(Box.createHorizontalGlue());
        statusBox.add(Box.createRigidArea(HGAP16));

        // --- main frame settings ---

        GuiUtils.setEWIcons(this.mainFrame);
        this.mainFrame.setTitle(Constants.EWFULL);
        this.mainFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // windowClosing runs before the frame's DISPOSE_ON_CLOSE default, and it routes the close
        // through quitAction, so the keychain check and the program exit also happen when the
        // window is closed.
        this.mainFrame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                quitAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, (String)quitAction.getValue(Action.NAME)));
            }
        });
    
        // --- menu for main frame ---

        final JMenuBar bar = new JMenuBar();
        this.mainFrame.setJMenuBar(bar);
        manager.put("menu bar", bar);

        final String osLabel = desktop.osLabel();

        // On macOS the menus get no mnemonics; any other platform gets Alt-style mnemonics on each
        // top-level menu.
        final boolean isMac = System.getProperty("os.name").toLowerCase().indexOf("mac") >= 0;

        final JMenu fmenu = new JMenu("File");
        if (!isMac) {
            fmenu.setMnemonic(KeyEvent.VK_F);
        }
        bar.add(fmenu);

        fmenu.add(addFileAction);
        fmenu.add(remFileAction);
        fmenu.add(refreshAction);
        fmenu.addSeparator();
        fmenu.add(infoAction);
        fmenu.addSeparator();
        fmenu.add(encryptAction);
        fmenu.add(archiveAction);
        fmenu.add(decryptAction);
        fmenu.add(expandAction);
        fmenu.addSeparator();
        if (ENABLE_MIME_STUFF) {
            fmenu.add(mimewrapAction);
            fmenu.add(mimeunwrapAction);
            fmenu.addSeparator();
        }
        fmenu.add(selectEncryptedAction);
        fmenu.add(selectUnencryptedAction);
        fmenu.add(clearSelectionAction);
        fmenu.addSeparator();
        fmenu.add(quitAction);

        final JMenu propMenu = new JMenu("Options");
        if (!isMac) {
            propMenu.setMnemonic(KeyEvent.VK_O);
        }
        bar.add(propMenu);

        final JCheckBoxMenuItem shownamereg = new JCheckBoxMenuItem(showNameOnlyAction);
        // Keeps the "Show name only" checkbox in step with renderer_name_style however it changes;
        // a stored value that is not a NameStyle name makes valueOf throw.
        this.prefsMgr.addListener("renderer_name_style", new PreferenceChangeListener() {
            @Override
            public void preferenceChange(final PreferenceChangeEvent evt) {
                final FileListCellRenderer.NameStyle style =
                        FileListCellRenderer.NameStyle.valueOf(evt.getNewValue());
                shownamereg.setSelected(FileListCellRenderer.NameStyle.NAME == style);
            }
        } );
        FileListCellRenderer.NameStyle style =
                FileListCellRenderer.NameStyle.valueOf(this.prefsMgr.get("renderer_name_style"));
        // Applies the stored name style right away, which sets the renderer style and the model's
        // secondary comparator before any files are listed.
        this.updateFileListNameStyle(style.toString());
        shownamereg.setSelected(FileListCellRenderer.NameStyle.NAME == style);
        propMenu.add(shownamereg);
        propMenu.add(new JSeparator());

        // File deletion stuff.

        final ButtonGroup fgroup = new ButtonGroup();

        // The ButtonGroup makes the three deletion choices mutually exclusive, so selecting one
        // item clears the other two.
        final JCheckBoxMenuItem fdelete = new JCheckBoxMenuItem(deleteFilesAction);
        propMenu.add(fdelete);
        fgroup.add(fdelete);

        final JCheckBoxMenuItem fkeep = new JCheckBoxMenuItem(keepFilesAction);
        propMenu.add(fkeep);
        fgroup.add(fkeep);

        final JCheckBoxMenuItem fask = new JCheckBoxMenuItem(askAboutFilesAction);
        propMenu.add(fask);
        fgroup.add(fask);

        // Make sure the boxes stay synchronized.
        final PreferenceChangeEListener<WzdTransformer.DeleteInputOption> filedelprefl =
            new PreferenceChangeEListener<WzdTransformer.DeleteInputOption>() {
                // Selects the menu item matching the new option; a value outside the three cases
                // leaves the selection as it was.
                @Override
                public void preferenceChange(final WzdTransformer.DeleteInputOption value) {
                    switch (value) {
                        case ALWAYS: fdelete.setSelected(true); break;
                        case NEVER: fkeep.setSelected(true); break;
                        case ASK: fask.setSelected(true); break;
                    }
                }
            };

        this.prefsMgr.addEnumListener("delete_files", WzdTransformer.DeleteInputOption.class, filedelprefl);
        // The enum listener fires only on later changes, so it is called once by hand with the
        // stored value to mark the starting choice.
        filedelprefl.preferenceChange(this.prefsMgr.getAsEnum("delete_files", WzdTransformer.DeleteInputOption.class));

        propMenu.add(new JSeparator());

        // Each makeCheckbox call registers its own preference listener and sets the box from the
        // current value.
        propMenu.add(sortEncryptedToggle.makeCheckbox());
        propMenu.add(secureEraseToggle.makeCheckbox());
        propMenu.add(showMetadataToggle.makeCheckbox());
        propMenu.add(askFileSavesToggle.makeCheckbox());
        propMenu.add(showPassphrasesToggle.makeCheckbox());

        propMenu.add(new JSeparator());
        propMenu.add(advancedOptionsAction);

        final JMenu toolsMenu = new JMenu("Tools");
        if (!isMac) {
            toolsMenu.setMnemonic(KeyEvent.VK_T);
        }
        bar.add(toolsMenu);

        toolsMenu.add(keychainCreateAction);
        toolsMenu.add(keychainOpenAction);
        toolsMenu.add(keychainImportAction);
        toolsMenu.add(this.manageKeychain);

        // --- platform support ---
        toolsMenu.addSeparator();
        final JMenu platMenu = new JMenu("Platform Support:  " + osLabel);
        platMenu.add(openDataDirAction); // This appears once, even if populatePlatformMenu is never called.
        // Fills the platform menu on a separate "EW_Platform" thread and counts down the startup
        // latch when done; the data-folder entry added above is present whether or not this
        // finishes.
        final Thread platMenuThread = new Thread(new Runnable() {
            public void run() {
                GuiMode.this.desktop.populatePlatformMenu(GuiMode.this.mainFrame, platMenu, GuiMode.this.actions);
                bgtasks.countDown();
            }
        }, "EW_Platform");
        platMenuThread.start();
        toolsMenu.add(platMenu);

        // Export is only enabled when a usable smart card is available.
        toolsMenu.addSeparator();
        toolsMenu.add(genPassAction);
        toolsMenu.add(genKeypairAction);
        // Probes the smart card on its own "EW_smartcard" thread, enables the export action only
        // when a usable card is found, and counts down the startup latch.
        new Thread("EW_smartcard") {
            @Override
            public void run() {
                final boolean sc_usable = SmartCard.getSmartCard().isUsable();
                exportCACAction.setEnabled(sc_usable);
                bgtasks.countDown();
            }
        } .start();
        toolsMenu.add(exportCACAction);
        toolsMenu.add(configureSmartCardAction);

        final JMenu hmenu = new JMenu("Help");
        if (!isMac) {
            hmenu.setMnemonic(KeyEvent.VK_H);
        }
        bar.add(hmenu);

        hmenu.add(helpAction);
        hmenu.add(logAction);
        hmenu.add(systemInfoAction);
        hmenu.addSeparator();
        hmenu.add(restartAction);
        hmenu.addSeparator();
        hmenu.add(aboutAction);

        // Make sure it all gets disabled at once.
        this.addRuntimeListener("operation_running", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // The whole menu bar follows "operation_running"; the file operations set it true
                // before starting work and false in their finally blocks and completion handlers.
                final boolean running = (Boolean)evt.getNewValue();
                bar.setEnabled(! running);
            }

        });

        // --- final setup ---
        this.mainFrame.setPreferredSize(new Dimension(550, 550));
        // Dynamic layout makes the toolkit lay out the window continuously while it is being
        // resized.
        this.mainFrame.getToolkit().setDynamicLayout(true);

        this.mainFrame.setLocationByPlatform(true);

        // Make tooltips a little snappier.
        ToolTipManager.sharedInstance().setInitialDelay(300);

        // The constructor runs on the event thread, so this waits there for up to 10 seconds; the
        // timeout result is ignored and an interrupt also continues, so construction finishes even
        // if a background task is still running.
        try {
            // Give the background tasks a bounded time to finish.
            bgtasks.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ix) {
            // Continue without waiting.
        }

    }

    /**
     *
     * @param cliFlags the flags provided on the command line
     * @param inputFiles future which will get files from disk after main window opens.
     * @param crypto cryptographic provider
     * @param ekmwarn if positive, the log viewer is shown; if greater than one, the program exits afterwards
     * @return task that prepares the help dialog, or null on early exit or error
     */
    public static Callable<Void> startGUI(
            final CommandLine.Results cliFlags,
            final Job<List<EWFile>> inputFiles,
            final Hut8 crypto, final int ekmwarn) {
        // The assertion only runs with assertions enabled; otherwise a null flags object fails at
        // the first cliFlags call.
        assert(cliFlags != null) : "startGUI called with null command line flags";

        // The hash mode waits for the input files, opens one info dialog per file on the event
        // thread with no parent frame, and returns null without building the main window.
        if (cliFlags.seen("hash")) {
            try {
                final List<EWFile> infiles = inputFiles.getNT();
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        GuiMode.doFileHashes(cliFlags.argsFor("hash"), infiles, null);
                    }
                });
            } catch (Exception ex) {
                Throwable t = ex;
                // invokeAndWait wraps failures thrown on the event thread in
                // InvocationTargetException, so the cause is logged instead of the wrapper.
                if (ex instanceof InvocationTargetException) {
                    t = ex.getCause();
                }
                EncryptionWizard.logFailure("Error while performing file hashes", t);
            }
            return null;
        } else if (cliFlags.seen("secure-delete") && cliFlags.argFor("secure-delete").equals("excl")) {
            try {
                // The standalone secure delete runs on the calling thread; crypto serves as both
                // the random source and the digest source.
                doSecDelete(inputFiles.getNT(), crypto, crypto);
            } catch (Exception ex) {
                Throwable t = ex;
                if (ex instanceof InvocationTargetException) {
                    t = ex.getCause();
                }
                EncryptionWizard.logFailure("Error while performing standalone secure deletion", t);
            }
            return null;
        }

        try {
            // Make sure we have a default generator before the first use of a GPD.
            if (cliFlags.seen("genpass-param")) {
                // A spec starting with '{' is parsed as an inline expression, anything else as a
                // path to a settings file; an empty spec makes charAt throw, which the catch below
                // logs before returning null.
                final String spec = cliFlags.argFor("genpass-param");
                PassGenSettings genspec = null;
                if (spec.charAt(0) == '{') {
                    genspec = PassGenSettings.fromExpression(spec);
                } else {
                    genspec = PassGenSettings.getSettings(Paths.get(spec));
                }
                PassGenSettings.setDefaults(genspec);
            }


            // The frame is created here and handed to the constructor, which fills it on the event
            // thread; startGUIaux later packs and shows it.
            final JFrame _pri = new JFrame();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Installs a logging handler for uncaught exceptions on the event dispatch
                    // thread before the GUI is built.
                    Thread.currentThread().setUncaughtExceptionHandler(
                            new EncryptionWizard.LogCatcher("GUI"));

                    // Stored inside the runnable; invokeAndWait returns only after the assignment,
                    // so startGUIaux on the calling thread sees the instance.
                    GuiMode.INSTANCE[0] = new GuiMode(_pri, cliFlags, crypto);
                }
            });

            // Runs on the calling thread, not the event thread; any exception it throws, such as a
            // malformed keysize flag, lands in the catch below.
            startGUIaux(_pri, GuiMode.INSTANCE[0], cliFlags, inputFiles, crypto, ekmwarn);

            // The returned task builds the help dialog without showing it, by passing FALSE to
            // showHelpDialog, and the caller decides when to run it.
            return new Callable<Void>() {
                public Void call() {
                    GuiMode.INSTANCE[0].showHelpDialog(Boolean.FALSE);
                    return null;
                }
            };
        } catch (Exception x) {
            Throwable t = x;
            if (x instanceof InvocationTargetException) {
                t = x.getCause();
            }
            EncryptionWizard.logFailure("Error while initializing GUI", t);
            return null;
        }
    }

    /** Finishes GUI startup after the main window has been built. */
    static private void startGUIaux(
            final JFrame _pri,
            final GuiMode gui,
            final CommandLine.Results cliFlags,
            final Job<List<EWFile>> futureInputFiles,
            final Hut8 crypto,
            final int ekmwarn) {

        // If asked, launch the log viewer, and possibly exit afterwards.
        if (ekmwarn > 0) {
            // Any positive ekmwarn shows the log viewer; a value above 1 then exits with the
            // ESCROW_KEYS status without showing the main window.
            gui.showLogDialog();

            if (ekmwarn > 1) {
                EncryptionWizard.ewexit(EncryptionWizard.EXIT.ESCROW_KEYS);
            }
        }

        try {
            String pmsg = _pri.getTitle();
            try {
                // When escrow keys are present, the title gets " - ESCROW" with the manager's
                // summary and the main panel gets a note; a failure shows the log and exits.
                final EscrowKeyManager em = EscrowKeyManager.getManager();
                if (em.containsKeys()) {
                    pmsg += String.format(" - ESCROW (%s)",
                            EscrowKeyManager.getManager().summaryIdent());
                    _pri.setTitle(pmsg);
                    gui.addMainPanelNote("This version of Encryption Wizard uses escrow keys.");
                }
            } catch (final Exception ign) {
                LOGGER.error("Failed testing escrow keys post-load!", ign);

                // Force the display of the log viewer so the user gets a chance to see the errors.
                gui.showLogDialog();

                EncryptionWizard.ewexit(EncryptionWizard.EXIT.ESCROW_KEYS);
            }

            _pri.pack(); // Must be done before the various GUIUtils calls.
            // Measures the title text in the frame's font; the frame is then widened to keep at
            // least 128 pixels beyond it. Example: a 500-pixel title in a 550-pixel frame leaves
            // 50 spare, so the width becomes 628.
            int mw = SwingUtilities.computeStringWidth(_pri.getFontMetrics(_pri.getFont()), pmsg);
            Dimension sz = _pri.getPreferredSize();
            if (sz.width - mw < 128) {
                sz.width = mw + 128; // Never let the main title scroll off the window.
            }
            _pri.setPreferredSize(sz.getSize());
            GuiUtils.constrainSizeToPreferred(_pri, 1);
            GuiUtils.fixMinimumFrameSize(_pri, sz.getSize());
        } catch (Exception x) {
            LOGGER.warn("Error ({}) adjusting frame title and size.", Log.d(x));
            EncryptionWizard.logFailure("error continues", x);
        } finally {
            _pri.pack();
        }

        int wantedKeySize;
        final PreferenceManager prefs = PreferenceManager.getPreferences();
        // A keysize flag overrides the "aes" preference; a non-numeric value makes parseInt throw
        // NumberFormatException out to startGUI's catch.
        if (cliFlags.seen("keysize")) {
            wantedKeySize = Integer.parseInt(cliFlags.argFor("keysize"));
        } else {
            wantedKeySize = prefs.getAsInteger("aes");
        }
        // 128 needs no action; any other size is applied if Hut8.unlimitedKeys() allows it, and
        // otherwise the user picks between 128 for now, 128 ongoing, or exit.
        if (wantedKeySize != 128) {
            if (Hut8.unlimitedKeys()) {
                crypto.keyUtils().setCurrentKeySize(wantedKeySize);
                gui.warning256(true);
            } else {
                // The non-breaking spaces keep each choice on one line inside the HTML message;
                // stripHTML turns them into plain button labels.
                final String f128fc = "128&nbsp;For&nbsp;Now";
                final String o128fc = "128&nbsp;Ongoing";
                final String exitfc = "Exit";

                final String pmsg = String.format(
                    "The jurisdiction policy files for your current Java Runtime Environment do not " +
                    "legally permit AES keys of the requested strength (%d-bit).",
                    wantedKeySize)

                    // Use a double-break so Swing wraps the text correctly.
                    + String.format("##" +
                            "Choose <b>%1$s</b> to reduce the keysize to 128 bits for this session, but request %4$d " +
                            "the next time %5$s runs. " +
                            "Choose <b>%2$s</b> to reduce the keysize to 128 for all future sessions, until/unless " +
                            "changed in the Advanced Options. " +
                            "Choose <b>%3$s</b> to end the program.",
                            f128fc, o128fc, exitfc, wantedKeySize, "Encryption Wizard"
                    );

                // Codes are 8 for "128 For Now", 9 for "128 Ongoing" and 6 for Exit, and 6 is also
                // passed ahead of the message. Any result below 7 exits; 8 sets 128 for this
                // session only, while 9 also stores 128 in the "aes" preference.
                final int choice = InformInquire.inquire(null, "Crypto strength not allowed",
                        6, pmsg,
                        8, StringUtils.stripHTML(f128fc),
                        9, StringUtils.stripHTML(o128fc),
                        6, StringUtils.stripHTML(exitfc));

                LOGGER.warn("Couldn't set requested key size; user chose option {}.", choice);
                if (choice < 7) {
                    EncryptionWizard.ewexit(EncryptionWizard.EXIT.CANCEL);
                }

                // Must still do this regardless.
                crypto.keyUtils().setCurrentKeySize(128);

                if (choice == 9) {
                    prefs.put("aes", 128);
                }
            }
        }

        if (Hut8.unlimitedKeys()) {
            // Only with unlimited keys is the "aes" preference watched, so changing it updates
            // both the key size and the strong-keys note. Example: switching to 256 adds the note
            // once, and switching back to 128 removes it.
            prefs.addListener("aes", new PreferenceChangeListener() {
                @Override
                public void preferenceChange(PreferenceChangeEvent evt) {
                    final int nks = Integer.parseInt(evt.getNewValue());
                    gui.warning256(nks != 128);
                    crypto.keyUtils().setCurrentKeySize(nks);
                }
            } );
        }

        // See if the compression flag was used.
        gui.setRuntimeValue("output.compress", cliFlags.seen(Character.valueOf('c')));

        // getNT waits for the input files; they are added and sorted before the window becomes
        // visible.
        final List<EWFile> infiles = futureInputFiles.getNT();

        gui.addFiles(infiles);

        // Now show the window.
        _pri.setVisible(true);

        // Now do what the user wanted right away.
        if (cliFlags.seen("smart")) {
            // A smart operation runs right after the window is shown and returns, skipping the
            // scan for keychain files.
            gui.doSmartOperation();
            return;
        }

        final KeychainManager kcmanager = KeychainManager.getKeychainManager();

        // We collect those ywzks we've already added so we don't add them more than once.
        class KeychainTestAndLoad {
            /**
             * Holds resolved paths of keychains that opened successfully, so the same file found
             * in several scanned folders is offered only once.
             */
            private List<Path> loadedYwzks = new ArrayList<>();
            public KeychainTestAndLoad() {
                super();
            }
            /**
             * Resolves the real path and requires a readable regular file, showing an error dialog
             * otherwise; a path already loaded returns null quietly. On a resolution failure rpath
             * stays null, which the duplicate check never matches.
             */
            public Path test(final Path fpath) {
                Path rpath = null;
                boolean okay = false;
                try {
                    rpath = fpath.toRealPath();
                    okay = Files.isReadable(rpath) && Files.isRegularFile(rpath);
                } catch (IOException ix) {
                    LOGGER.warn("Failed test for opening keychain '{}':  {}", fpath, Log.d(ix));
                } catch (SecurityException sx) {
                    LOGGER.warn("Failed test for opening keychain '{}':  {}", fpath, Log.d(sx));
                }
                if (! okay) {
                    InformInquire.informErrorHTML("Keychain error",
                            "Cannot open '%s' for reading.  This keychain will be skipped.", fpath);
                }

                if (this.loadedYwzks.contains(rpath)) {
                    LOGGER.debug("Already loaded keychain file {}, not prompting for it again.", rpath);
                    okay = false;
                }

                return okay ? rpath : null;
            }
            /**
             * Files found by directory scans are opened only after the user confirms; declining
             * leaves the file unloaded, so a later scan may offer it again.
             */
            public void ask_load(final Path fpath, final String fmt) {
                if (JOptionPane.showConfirmDialog(
                        _pri, "Would you like to open the keychain file: " + fpath.toString(),
                        "Open Keychain", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
                this.load(fpath, fmt);
            }
            /**
             * Command-line keychains are opened without asking; the user only sees a notice before
             * the unlock.
             */
            public void tell_load(final Path fpath, final String fmt) {
                JOptionPane.showMessageDialog(_pri, "Opening keychain: " + fpath.toString(),
                        "Open Keychain", JOptionPane.INFORMATION_MESSAGE);
                this.load(fpath, fmt);
            }
            /**
             * openKeychain returns null when nothing is opened; only a successful open is logged
             * with the given format and recorded as loaded.
             */
            private void load(final Path fpath, final String fmt) {
                final String key = kcmanager.openKeychain(_pri, fpath.toFile());
                if (key == null) {
                    return;
                }
                LOGGER.info(String.format(fmt, key, fpath));
                this.loadedYwzks.add(fpath);
            }
            /**
             * Every entry that passes test is offered through ask_load; the callers pass a "*.wzk"
             * directory stream.
             */
            public void loop(DirectoryStream<Path> ds, final String msg) {
                for (final Path fpath : ds) {
                    Path rpath = this.test(fpath);
                    if (rpath == null) {
                        continue;
                    }
                    this.ask_load(rpath, msg);
                }
            }
        }
        KeychainTestAndLoad keychainLoader = new KeychainTestAndLoad();

        // Open all wzks on the command line.
        if (cliFlags.seen("keychain")) {
            // Each keychain argument is resolved and checked; unreadable or duplicate paths are
            // skipped, and the rest are opened in argument order.
            final List<String> keychains = cliFlags.argsFor("keychain");
            for (String key : keychains) {
                Path fpath = Paths.get(key);
                fpath = keychainLoader.test(fpath);
                if (fpath == null) {
                    continue;
                }
                keychainLoader.tell_load(fpath, "Opened keychain '%s' in file %s from command line.");
            }
        }

        final String fwzkglob = "*.wzk";

        // Scans the current working directory first; try-with-resources closes the stream, and a
        // scan error is logged without stopping startup.
        try (DirectoryStream<Path> startdir = Files.newDirectoryStream(Paths.get("."), fwzkglob)) {
            keychainLoader.loop(startdir, "Opened keychain '%s' in file %s from startup directory.");
        } catch (IOException ix) {
            LOGGER.warn("Error while scanning startup directory for *.wzk files.", ix);
        }

        final Path appdpath = DesktopProvider.getInstance().getApplicationDataPath(false);

        Path jardirp = null;
        // "(UNKNOWN_LOCATION)" marks an unknown JAR location, which leaves jardirp null so the JAR
        // directory scan is skipped.
        if (!Constants.JAR_FILE_NAME.equals("(UNKNOWN_LOCATION)")) {
            jardirp = Paths.get(Constants.JAR_FILE_NAME).getParent();
        }

        // The do-while(false) block lets break jump past the scan when there is no JAR directory.
        do { // nobreak
            if (jardirp == null || !Files.isDirectory(jardirp)) {
                break;
            }
            try (DirectoryStream<Path> jardir = Files.newDirectoryStream(jardirp, fwzkglob)) {
                keychainLoader.loop(jardir, "Opened keychain '%s' in file %s from JAR's directory.");
            } catch (IOException jx) {
                LOGGER.warn("Error while scanning JAR directory for *.wzk files.", jx);
            }
        } while (false);

        do { // nobreak
            // With a known JAR directory, the application data folder is scanned only if it exists
            // and differs from that directory. With no JAR directory the scan is attempted
            // directly, and a missing folder ends in the logged IOException.
            try {
                // With a known JAR directory, scan only an existing application data directory that differs from it.
                if (jardirp != null && (!Files.isDirectory(appdpath)
                        || Files.isSameFile(jardirp, appdpath))) {
                    break;
                }
            } catch (IOException sx) {
                LOGGER.warn("Error while comparing application's and JAR's directories.", sx);
                break;
            }

            try (DirectoryStream<Path> appdir = Files.newDirectoryStream(appdpath, fwzkglob)) {
                keychainLoader.loop(appdir, "Opened keychain '%s' in file %s from application data directory.");
            } catch (IOException ax) {
                LOGGER.warn("Error while scanning application directory for *.wzk files.", ax);
            }
        } while (false);

        // Set the text of the Manage Keychain menu.
        gui.updateManageKeychainMenu();
    }

    /**
     * Creates the progress panel and its two runtime listeners on first use only; the resets after
     * the block run on every call, so an earlier task's cancel listeners never apply to the next
     * task.
     */
    protected ProgressPanel initProgressPanel() {
        if (this.progressPanel == null) {
            this.progressPanel = ProgressPanel.getProgressPanel();
            this.progressPanel.setVisible(false);

            this.addRuntimeListener("progress.note", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    final String note = evt.getNewValue().toString();
                    final String pnote = String.format("<html>%s</html>", note);
                    GuiMode.this.progressPanel.setProgressNote(pnote);
                }
            } );

            this.addRuntimeListener("progress.percent_complete", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    final double pcent = (Double)evt.getNewValue();
                    GuiMode.this.progressPanel.setPercentComplete(pcent);
                }
            } );
        }
        // The note is a single space rather than empty text, and the percentage restarts at 0 for
        // each new task.
        this.progressPanel.setProgressNote(" ");
        this.progressPanel.setPercentComplete(0.0);
        this.progressPanel.resetCancelListeners();
        return this.progressPanel;
    }

    /**
     * Binds the panel's cancel button to one worker; pressing it again after cancellation does
     * nothing.
     */
    protected void bindProgressPanelCanceller(final SwingWorker<?, ?> task) {
        this.progressPanel.addCancelListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt) {
                if (task.isCancelled()) {
                    return;
                }

                // The cancel request runs on its own "EW_Cancelling" thread, which shows the
                // "Cancelling..." message and a waiting note, then calls cancel(true), which may
                // interrupt the worker's thread.
                final Thread cthr = new Thread("EW_Cancelling") {
                    @Override
                    public void run() {
                        GuiMode.this.progressPanel.setVisible(true);
                        GuiMode.this.progressPanel.setMessage("Cancelling...");
                        GuiMode.this.setRuntimeValue("progress.note", "Please wait...");

                        GuiMode.this.progressPanel.repaint();
                        task.cancel(true);
                    }
                };

                cthr.start();
            }
        } );
    }

    /**
     * Builds or reuses a filter matching any of several extensions; two arrays holding the same
     * extensions in different orders produce the same key and thus the same cached filter.
     */
    protected FileFilter getFileFilter(String[] exts) {
        if (this.fileFilters == null) {
            this.fileFilters = new HashMap< String, FileFilter >();
        }

        // Normalize the extensions so order won't matter.
        for (int i = 0; i < exts.length; ++i) {
            // Normalizes and then sorts the caller's array in place; the filter created below
            // keeps that same array and checks each extension in it.
            exts[i] = FileUtils.normalizeExtension(exts[i]);
        }

        // Sort them into a canonical order; converts exts as well.
        Arrays.sort(exts);

        final String extlab = StringUtils.join(exts, ",");

        if (this.fileFilters.containsKey(extlab)) {
            return this.fileFilters.get(extlab);
        }

        FileFilter nff = new FileFilter() {
            public boolean accept(final File f) {
                for (final String ext : exts) {
                    if (FileUtils.hasExtension(f, ext)) {
                        return true;
                    }
                }
                return false;
            }
        };
        this.fileFilters.put(extlab, nff);
        return nff;
    }

    /**
     * Shares the cache with the array version; a one-element array joins to just its normalized
     * extension, so both overloads map that case to the same key.
     */
    protected FileFilter getFileFilter(String ext) {
        if (this.fileFilters == null) {
            this.fileFilters = new HashMap< String, FileFilter >();
        }

        String norm = FileUtils.normalizeExtension(ext);
        if (this.fileFilters.containsKey(norm)) {
            return this.fileFilters.get(norm);
        }

        FileFilter nff = new FileFilter() {
            public boolean accept(final File f) {
                if (FileUtils.hasExtension(f, norm)) {
                    return true;
                }
                return false;
            }
        };
        this.fileFilters.put(norm, nff);
        return nff;
    }

    /**
     * Opens one info dialog per selected file with the default MD5 and SHA256 digests, cascading
     * from the main frame; a read failure shows an error and is logged.
     */
    protected void showFileInfo() {
        final List<EWFile> selectedFiles = this.fileList.getSelectedValuesList();
        if (selectedFiles.size() == 0) {
            return;
        }
        try {
            doFileHashes(null, selectedFiles, this.mainFrame);
        } catch (final Exception ex) {
            InformInquire.inform(InformInquire.MSG_ERROR, InformInquire.WRAP_HTML, this.mainFrame, "Error", "The selected file could not be read.");
            EncryptionWizard.logFailure("getting file info", ex);
            // Do nothing else.
        }
    }

    /**
     * With no argument the dialog is shown; passing FALSE builds and caches it hidden, as
     * startGUI's returned task does. If the help resource fails to load, nothing is cached and the
     * method returns.
     */
    protected void showHelpDialog(final Boolean... visible) {
        HelpDialog hlp = null;
        boolean vis = true;
        if (visible != null && visible.length > 0) {
            vis = visible[0];
        }

        if (! ComponentManager.getManager().containsKey("dialogs.help")) {
            try {
                LOGGER.trace("creating help dialog");
                hlp = new HelpDialog(this.mainFrame, SysUtils.getEWResource("help/index.html"));
                LOGGER.trace("help dialog created, stashing in manager");
                ComponentManager.getManager().put("dialogs.help", hlp);
            } catch (final java.io.IOException iox) {
                LOGGER.warn("Error loading help", iox);
                return;
            }
        } else {
            hlp = (HelpDialog)ComponentManager.getManager().get("dialogs.help");
        }

        hlp.setVisible(vis);
    }

    /**
     * The log dialog is created once and cached under "dialogs.log"; each call resizes it to 700
     * by 300 before showing it.
     */
    protected void showLogDialog() {
        LogDialog logv = (LogDialog) ComponentManager.getManager().get("dialogs.log");
        if (logv == null) {
            logv = new LogDialog(this.mainFrame);
            ComponentManager.getManager().put("dialogs.log", logv);
        }
        logv.setSize(700, 300);
        logv.setVisible(true);
    }

    /**
     * The About dialog is built on first use from a template resource and cached under
     * "dialogs.about"; a failure to load the template reports an error and caches nothing.
     */
    protected void showAboutDialog() {
        JDialog abtdlg = (JDialog) ComponentManager.getManager().get("dialogs.about");
        if (abtdlg == null) {
            String tmpl = null;
            try {
                tmpl = SysUtils.loadTextResource("about_tmpl.html");
            } catch (final Exception x) {
                InformInquire.informErrorHTML("Loading error",
                        "Couldn't load the 'About' page!  This is a serious bug.  Please report this:  %s", x.getMessage());
                return;
            }

            String escstr = "";
            final EscrowKeyManager escrm = EscrowKeyManager.getManager();
            // The escrow paragraph appears only when escrow keys exist, with wording chosen by
            // count. Example: one key gives "one", "key", "Issuer", "fingerprint"; three keys give
            // "3", "keys", "Issuers", "fingerprints".
            if (escrm.containsKeys()) {
                final String countWord, keyWord, issuerWord, fingerprintWord;
                if (escrm.size() == 1) {
                    countWord = "one";
                    keyWord = "key";
                    issuerWord = "Issuer";
                    fingerprintWord = "fingerprint";
                } else {
                    countWord = Integer.toString(escrm.size());
                    keyWord = "keys";
                    issuerWord = "Issuers";
                    fingerprintWord = "fingerprints";
                }

                StringBuilder eib = new StringBuilder(200);
                eib.append("This version of Encryption Wizard automatically includes ")
                .append(countWord)
                .append("<br>escrow ").append(keyWord)
                .append(" with the following ").append(issuerWord)
                .append(" and SHA-1 ").append(fingerprintWord).append("<br>")
                .append("in all encrypting/archiving operations:")
                .append("<ul>");

                for (final String ident : escrm.getDisplayIdents()) {
                    eib.append("<li><tt>").append(ident).append("</tt></li>");
                }

                String aboutContact = BuildConfig.contact;

                eib.append("</ul>")
                .append("For more information about these keys, or ")
                .append("assistance with escrow<br>retrieval, contact ");
                // A contact containing '@' is shown in a monospaced tt element; other contact text
                // is inserted as it stands.
                if (aboutContact.indexOf('@') != -1) {
                    aboutContact = "<tt>" + aboutContact + "</tt>";
                }
                eib.append(aboutContact);
                escstr = eib.toString();
            }
            String defEmail = "support@contact.example";
            String otherContacts = "";
            String ceml = defEmail;
            // Combines the build contact with the default address; the format choice depends on
            // whether the contact contains '@', and a null contact leaves the default address
            // alone.
            if (BuildConfig.contact != null) {
                ceml = String.format(
                        BuildConfig.contact.indexOf('@') != -1 ? "&lt;%s&gt;</tt> or <tt>&lt;%s&gt;" : "</tt>%s or <tt>&lt;%s&gt;",
                        BuildConfig.contact,
                        defEmail);
            }
            String prSite = String.format("<br>Project site:  <a href=\"%1$s\"><tt>%1$s</tt></a>", "https://www.project.example/");
            String locURL = "";
            // When the trimmed value starts and ends with the same character, the text between the
            // first two occurrences is the link and the rest supplies the shown text; otherwise
            // the value is both link and text.
            if (BuildConfig.urlLocal != null) {
                String lurl;
                String fn = BuildConfig.urlLocal.trim();
                char quote = fn.charAt(0);
                if (quote == fn.charAt(fn.length()-1)) {
                    int closeIdx = fn.indexOf(quote, 1);
                    lurl = fn.substring(1, closeIdx);
                    fn = fn.substring(closeIdx+1, fn.length()-2);
                } else {
                    fn = lurl = fn;
                }
                locURL = String.format("<br>Local page:  <a href=\"%1$s\"><tt>%2$s</tt></a><br>", lurl, fn);
            }
            // The order must match the template's placeholders: product name, version, contact,
            // other contacts, escrow block, project site, then local page.
            final String fmtargs[] = new String[] {
                Constants.EWFULL,
                Constants.VERSION,
                ceml, otherContacts,
                escstr, prSite, locURL
            };
            final String about = String.format(tmpl, (Object[])fmtargs);

            final String atitlel = String.format("<h1>%s</h1>", Constants.EWFULL);

            final WzdHTMLPane mainPane = new WzdHTMLPane();
            mainPane.setText(about);

            // Now set a fixed width.

            final Font plabf = mainPane.getFont();

            // The pane's minimum width is the wider of the title and email lines in the pane's
            // font, and its preferred width is 5% more. Example: 400 pixels minimum gives a
            // preferred width of 420.
            final int aw1 = GuiUtils.getHTMLWidth(atitlel, plabf);
            final int aw2 = GuiUtils.getHTMLWidth("Email:  <tt>" + ceml + "</tt>", plabf);

            final int w = Math.max(aw1, aw2);

            final Dimension sized = new Dimension(w, 0);
            mainPane.setMinimumSize(sized.getSize()); // Do them all anyway, just to be sure.
            sized.width = (int) ((double)sized.width * 1.05);
            mainPane.setPreferredSize(sized.getSize());

            mainPane.setBackgroundImage(GuiUtils.iiByName("bg_about"));

            // The dialog wraps the pane; after the first build it is cached, and it is packed
            // again on every showing.
            abtdlg = mainPane.createSmarterDialog(this.mainFrame, "About Encryption Wizard", -1);

            abtdlg.setResizable(false);

            ComponentManager.getManager().put("dialogs.about", abtdlg);
        }

        abtdlg.pack();
        abtdlg.setVisible(true);
    }

    protected void showRestartDebuggingDialog() {
        final JPanel confPanel = new JPanel();
        final String confMessage = "<html>" + StringUtils.wrapHTML(
                "Clicking &quot;Restart&quot;" +
                " will exit Encryption Wizard" +
                " and then restart it with highly detailed messages in <b>Help-&gt;Log</b>." +
                "##Any files you have added to this window will be forgotten." +
                "##This does not enable any additional features or functionality." +
                "  This is only useful for tracking down problems."
                );
        confPanel.add(new JLabel(confMessage));
        // Code 2 is Restart and 1 is Cancel, and 1 is also passed ahead of the panel; anything
        // below 2 returns without restarting.
        final int choice = InformInquire.inquire(this.mainFrame, "Restart Encryption Wizard",
                1, confPanel,
                2, "Restart", 1, "Cancel");
        if (choice < 2) {
            return;
        }

        // Writes "-Lr" into the ADDFLAGS config file for the relaunch; if writing fails, the
        // partly written file is unlinked and the failure is rethrown.
        final Runnable acbk = new Runnable() {
            public void run() {
                boolean got = false;
                final FileUtils.OpenConfigFile xhandle = Objects.requireNonNull(
                        FileUtils.writingConfigFile("ADDFLAGS"),
                        "Could not open the transition file!");
                // Closing the writer through try-with-resources happens before the finally check,
                // so the file is removed only when the write did not complete.
                try (final BufferedWriter writer = xhandle.writer) {
                    writer.write("-Lr");
                    writer.newLine();
                    got = true;
                } catch (final IOException iox) {
                    got = false;
                    throw new RuntimeException("I/O failure storing transition file", iox);
                } finally {
                    if (! got) {
                        FileUtils.unlink(xhandle.pathname);
                    }
                }
            }
        };

        String errm = null;

        try {
            // If relaunchProgram returns instead of leaving the process, the generic message is
            // shown; an IllegalStateException supplies its own text instead.
            SysUtils.relaunchProgram("-Lr", acbk);
            errm = "Something's gone wrong.  Check the running log for errors.";
        } catch (final IllegalStateException x) {
            errm = Log.d(x);
        }

        InformInquire.informErrorHTML("Could not restart", errm);
    }

    /**
     * The startstat and started pair drives the finally block: an error dialog appears unless the
     * task started or the status is CANCEL, so the early null-bundle return, which leaves UNKNOWN,
     * is reported as a failure.
     */
    protected void doEEWrap() {
        Constants.LocalStatus startstat = Constants.LocalStatus.UNKNOWN;
        boolean started = false;

        try {
            // Only regular files are collected, from the selection if any, otherwise from the
            // whole list.
            final FilesToProcessBundle ftpbun = this.getFilesToProcess(BundleFilter.ONLY_FILES, null);
            if (ftpbun == null) {
                return;
            }

            // Only a single file can be wrapped.
            if (ftpbun.filesArray.length != 1) {
                // Zero or several files end the wrap with CANCEL status after this message, so no
                // second error dialog follows.
                InformInquire.informErrorHTML("MIME Wrapping Error",
                        "Only one file can be wrapped at a time.  (Multiple files can be Archived before wrapping.)");
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }

            final EWFile input = ftpbun.filesArray[0];
            // The default output path is the input name with ".b64" added; wrap passes true here
            // where unwrap passes false, matching encrypt and decrypt with ".wzd".
            final Path idef = input.safeTransform(true, ".b64");
            final FilePanel ofp = new FilePanel(
                    "Specify filename for encoded output",
                    JFileChooser.FILES_ONLY, idef.getParent(),
                    null, true);

            ofp.setFilename(idef.toString());
            ofp.setHelpText("Encoded text output will be written to the above file.");

            this.mainFrame.setGlassPane(ofp);
            // showPanel returns 2 for acceptance; any other result is treated as a cancel.
            boolean cancd = ofp.showPanel() != 2;
            if (cancd) {
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }

            final String ofn = ofp.getFile();
            if (ofn == null || ofn.isEmpty()) {
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }
            final Path outfile = Paths.get(ofn);

            // Path.equals compares the two paths as written, without resolving links or relative
            // parts.
            if (input.getFullPath().equals(outfile)) {
                InformInquire.informErrorHTML("Encryption Wizard",
                        "Can't output to the same file being wrapped...");
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }

            // Now prepare to start.
            this.setRuntimeValue("operation_running", true);

            // The last argument selects encoding; the stored name of the input is passed along
            // with its full path.
            final EEEncode task = new EEEncode(input.getFullPath(), input.getStoredName(), outfile, true);
            // Turns the worker's 0 to 100 progress into a fraction for the progress panel, for
            // example 45 becomes 0.45, and calls doEEWrapComplete once the worker reaches DONE.
            task.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    final String pname = evt.getPropertyName();
                    if (pname == null) {
                        return;
                    } else if (pname.equals("state")) {
                        final SwingWorker.StateValue state = (SwingWorker.StateValue) evt.getNewValue();
                        if (state == SwingWorker.StateValue.DONE) {
                            GuiMode.this.doEEWrapComplete(input.getFullPath(), task, input);
                        }
                    } else if (pname.equals("progress")) {
                        final double pcent = (double)((Integer)evt.getNewValue()).intValue() / 100.0;
                        GuiMode.this.setRuntimeValue("progress.percent_complete", pcent);
                    }
                }
            });

            // The progress panel becomes the glass pane over the window; initProgressPanel has
            // already cleared any old cancel listeners.
            final ProgressPanel pg = this.initProgressPanel();
            this.mainFrame.setGlassPane(pg);
            pg.setVisible(true);
            pg.setMessage("Wrapping...");

            this.bindProgressPanelCanceller(task);

            // Switches to the wait cursor; doEEWrapComplete restores the default cursor.
            this.enableBatchUpdateMode();

            // Here goes nothing...
            task.execute();

            started = true;
            startstat = Constants.LocalStatus.OKAY;
        } catch (final Exception ex) {
            startstat = Constants.LocalStatus.ERROR;
            LOGGER.error("Error during wrapping:  {}", Log.d(ex));
            LOGGER.error("error continues", ex);

            // Fall out to finally block to restore the GUI.
        } finally {
            this.setRuntimeValue("transform.end_status", startstat);
            // A started task or a cancel produces no dialog here; failures after the start are
            // reported by doEEWrapComplete.
            if (!started && startstat != Constants.LocalStatus.CANCEL) {
                InformInquire.informErrorHTML("Encryption Wizard",
                        GuiMode.TRANSFORM_GENERAL_ERROR_TEXT, "wrapping");
            }
            // Also runs after a successful start, so "operation_running" drops to false as soon as
            // this method returns; doEEWrapComplete sets it false again at the end.
            this.setRuntimeValue("operation_running", false);
        }
    }

    /**
     * Mirrors doEEWrap with decoding: same checks, with the default name derived using false and
     * ".b64", and the task built with encoding switched off.
     */
    protected void doEEUnwrap() {
        Constants.LocalStatus startstat = Constants.LocalStatus.UNKNOWN;
        boolean started = false;

        try {
            final FilesToProcessBundle ftpbun = this.getFilesToProcess(BundleFilter.ONLY_FILES, null);
            if (ftpbun == null) {
                return;
            }

            // Only a single file can be unwrapped.
            if (ftpbun.filesArray.length != 1) {
                InformInquire.informErrorHTML("MIME Unwrapping Error",
                        "Only one file can be unwrapped at a time.  (Multiple files can be Expanded after wrapping.)");
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }

            final EWFile input = ftpbun.filesArray[0];
            // The boolean differs from the wrap path; the same ".b64" extension is used to derive
            // the default decoded name.
            final Path idef = input.safeTransform(false, ".b64");
            final FilePanel ofp = new FilePanel(
                    "Specify filename for decoded output",
                    JFileChooser.FILES_ONLY, idef.getParent(),
                    null, true);

            ofp.setFilename(idef.toString());
            ofp.setHelpText("Decoded output will be written to the above file.");

            this.mainFrame.setGlassPane(ofp);
            boolean cancd = ofp.showPanel() != 2;
            if (cancd) {
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }

            final String ofn = ofp.getFile();
            if (ofn == null || ofn.isEmpty()) {
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }
            final Path outfile = Paths.get(ofn);

            if (input.getFullPath().equals(outfile)) {
                InformInquire.informErrorHTML("Encryption Wizard",
                        "Can't output to the same file being unwrapped...");
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }

            // Now prepare to start.
            this.setRuntimeValue("operation_running", true);

            // false selects decoding; completion goes to doEEUnwrapComplete through the state
            // listener below.
            final EEEncode task = new EEEncode(input.getFullPath(), input.getStoredName(), outfile, false);
            task.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(final PropertyChangeEvent evt) {
                    final String pname = evt.getPropertyName();
                    if (pname == null) {
                        return;
                    } else if (pname.equals("state")) {
                        final SwingWorker.StateValue state = (SwingWorker.StateValue) evt.getNewValue();
                        if (state == SwingWorker.StateValue.DONE) {
                            GuiMode.this.doEEUnwrapComplete(input.getFullPath(), task, input);
                        }
                    } else if (pname.equals("progress")) {
                        final double pcent = (double)((Integer)evt.getNewValue()).intValue() / 100.0;
                        GuiMode.this.setRuntimeValue("progress.percent_complete", pcent);
                    }
                }
            });

            final ProgressPanel pg = this.initProgressPanel();
            this.mainFrame.setGlassPane(pg);
            pg.setVisible(true);
            pg.setMessage("Unwrapping...");

            this.bindProgressPanelCanceller(task);

            this.enableBatchUpdateMode();

            // Here goes nothing...
            task.execute();

            started = true;
            startstat = Constants.LocalStatus.OKAY;
        } catch (final Exception ex) {
            startstat = Constants.LocalStatus.ERROR;
            LOGGER.error("Error during unwrapping:  {}", Log.d(ex));
            LOGGER.error("error continues", ex);

            // Fall out to finally block to restore the GUI.
        } finally {
            // Same rule as in wrapping: an error dialog only when the task never started and the
            // user did not cancel.
            this.setRuntimeValue("transform.end_status", startstat);
            if (!started && startstat != Constants.LocalStatus.CANCEL) {
                InformInquire.informErrorHTML("Encryption Wizard",
                        GuiMode.TRANSFORM_GENERAL_ERROR_TEXT, "unwrapping");
            }
            this.setRuntimeValue("operation_running", false);
        }
    }

    // Called when the wrapping task started by doEEWrap() is done.
    protected void doEEWrapComplete(final Path source, final EEEncode task, final EWFile originfile) {
        // Any failure while fetching the worker's result is logged and leaves outputfile null,
        // which the checks below report as an error unless the task was cancelled.
        try {
            Path outputfile = null;

            try {
                outputfile = task.get();
            } catch (final ExecutionException eex) {
                EncryptionWizard.logFailure("Uncaught exception post-encode", eex.getCause());
            } catch (final InterruptedException ign) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("GUI was interrupted while waiting on task result");
                }
            } catch (final CancellationException cex) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Task was cancelled");
                }
            } catch (final Exception ign) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Error getting task result", ign);
                }
                ign.printStackTrace();
            }

            // The cursor and progress panel are restored before the result dialog is built,
            // whichever way the task ended.
            this.disableBatchUpdateMode();

            this.progressPanel.setVisible(false);

            // Show diagnostics.
            final StringBuilder diagmsg = new StringBuilder(80);
            String result = null;
            int msgtyp = JOptionPane.INFORMATION_MESSAGE;
            boolean showhelp = false;
            // Cancellation is checked first, then a missing output path, and only then success.
            if (task.isCancelled()) {
                // Operation cancelled.
                diagmsg.append("The wrapping has been cancelled.<br>");
                msgtyp = JOptionPane.WARNING_MESSAGE;
                result = "Cancelled";
            } else if (outputfile == null) {
                // Something weird happened.
                diagmsg.append("There was a problem wrapping the file.<br>");
                msgtyp = JOptionPane.ERROR_MESSAGE;
                result = "Error";
                showhelp = true;
            } else {
                // Success; show the output relative to the input's directory where possible.
                Path pbase = source.getParent();
                Path outrel = outputfile;
                // A path under the input's directory is shown relative to it. Example: input
                // /data/a.txt and output /data/a.txt.b64 show "a.txt.b64"; output elsewhere shows
                // the full path.
                if (outputfile.startsWith(pbase)) {
                    outrel = pbase.relativize(outputfile);
                }
                diagmsg.append("File was wrapped successfully.  Output is in <a href=\"\">")
                .append(outrel.toString())
                .append("</a> (click to open a file manager).");
                result = "Success";

                // Replace the input EWFile with the output EWFile in the list.
                EWFile ewfout = new EWFile(outputfile, originfile.getBasePath());
                // The wrapped output takes the input's place in the list with the same base path;
                // if the input is no longer in the model, removal is attempted anyway, and the
                // list is re-sorted.
                if (! this.fileListModel.replace(originfile, ewfout)) {
                    // It didn't show up in this model; remove the input anyway.
                    this.fileListModel.remove(originfile);
                }
                this.fileListModel.sort();
            }

            DiagnosticUI dgui = DiagnosticUI.getInstance();
            dgui.setMessageType(msgtyp);
            dgui.setPreDiagnosticNote(diagmsg.toString());
            // String.valueOf turns a missing error into the text "null" in the Problems entry.
            dgui.addDiagnostic("Problems", String.valueOf(task.getError()));
            if (showhelp) {
                dgui.setPostDiagnosticNote("<br>More information may be avilable in <b>Help-&gt;Log</b>.");
            }
            final Path outputfinal = outputfile; // For use in closure
            // Clicking anywhere in the result dialog opens the output's location in the platform
            // file manager.
            dgui.setClickOnAnythingHandler(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GuiMode.this.desktop.openLocation(outputfinal);
                    return null;
                }
            });
            // The result word ("Success", "Cancelled" or "Error") titles the dialog.
            dgui.prep(this.mainFrame, result).setVisible(true);
        } finally {
            // Must do this.
            this.setRuntimeValue("operation_running", false);
        }
    }

    // Called when the unwrapping task started by doEEUnwrap() is done.
    protected void doEEUnwrapComplete(final Path source, final EEEncode task, final EWFile originfile) {
        // Same flow as doEEWrapComplete for the decoded output, with unwrapping wording in the
        // messages.
        try {
            Path outputfile = null;

            try {
                outputfile = task.get();
            } catch (final ExecutionException eex) {
                EncryptionWizard.logFailure("Uncaught exception post-decode", eex.getCause());
            } catch (final InterruptedException ign) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("GUI was interrupted while waiting on task result");
                }
            } catch (final CancellationException cex) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Task was cancelled");
                }
            } catch (final Exception ign) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Error getting task result", ign);
                }
                ign.printStackTrace();
            }

            this.disableBatchUpdateMode();

            this.progressPanel.setVisible(false);

            // Show diagnostics.
            final StringBuilder diagmsg = new StringBuilder(80);
            String result = null;
            int msgtyp = JOptionPane.INFORMATION_MESSAGE;
            boolean showhelp = false;
            if (task.isCancelled()) {
                // Operation cancelled.
                diagmsg.append("The unwrapping has been cancelled.<br>");
                msgtyp = JOptionPane.WARNING_MESSAGE;
                result = "Cancelled";
            } else if (outputfile == null) {
                // Something weird happened.
                diagmsg.append("There was a problem unwrapping the file.<br>");
                msgtyp = JOptionPane.ERROR_MESSAGE;
                result = "Error";
                showhelp = true;
            } else {
                // Success; show the output relative to the input's directory where possible.
                Path pbase = source.getParent();
                Path outrel = outputfile;
                if (outputfile.startsWith(pbase)) {
                    outrel = pbase.relativize(outputfile);
                }
                diagmsg.append("File was unwrapped successfully.  Output is in <a href=\"\">")
                .append(outrel.toString())
                .append("</a> (click to open a file manager).");
                result = "Success";

                // Replace the input EWFile with the output EWFile in the list.
                EWFile ewfout = new EWFile(outputfile, originfile.getBasePath());
                if (! this.fileListModel.replace(originfile, ewfout)) {
                    // It didn't show up in this model; remove the input anyway.
                    this.fileListModel.remove(originfile);
                }
                this.fileListModel.sort();
            }

            DiagnosticUI dgui = DiagnosticUI.getInstance();
            dgui.setMessageType(msgtyp);
            dgui.setPreDiagnosticNote(diagmsg.toString());
            dgui.addDiagnostic("Problems", String.valueOf(task.getError()));
            if (showhelp) {
                dgui.setPostDiagnosticNote("<br>More information may be avilable in <b>Help-&gt;Log</b>.");
            }
            final Path outputfinal = outputfile; // For use in closure
            dgui.setClickOnAnythingHandler(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GuiMode.this.desktop.openLocation(outputfinal);
                    return null;
                }
            });
            dgui.prep(this.mainFrame, result).setVisible(true);
        } finally {
            // Must do this.
            this.setRuntimeValue("operation_running", false);
        }
    }

    /**
     * Output defaults to the desktop when no full path is given; the compression box starts from
     * "output.compress", set from the -c flag at startup and updated by each archive run.
     */
    protected ArchivePanel getArchivePanel() {
        final ArchivePanel ap = new ArchivePanel("Specify a name for your archive", ".wza");
        ap.setBasePath(this.desktop.getDesktopPathString());
        ap.setHelpText(
                "If you do not specify a full path for your archive, it will be created on your desktop.");

        // Match the previous choice.
        ap.setCompressEnabled((Boolean) this.getRuntimeValue("output.compress", Boolean.FALSE));

        return ap;
    }

    protected void configureTransformer(final WzdTransformer trax, final WzdTransformer.Mode mode) {
        // Replaces any earlier task; transform() and transformComplete both use this field, so
        // this method must run before transform() for each operation.
        this.transformTask = new TransformationTask(trax);
        this.transformTask.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                if (! "state".equals(evt.getPropertyName())) {
                    return;
                }
                final SwingWorker.StateValue state = (SwingWorker.StateValue) evt.getNewValue();
                if (state == SwingWorker.StateValue.DONE) {
                    GuiMode.this.transformComplete(trax, mode);
                }
            }
        });

        // The callback handler receives the frame and the task so the transformer can interact
        // with the user while running in the background.
        trax.setHandler(new GuiTransformCallbackHandler(this.mainFrame, this.transformTask));

        // Shows the output path as the progress note; a non-null input marks a restarted file,
        // adding " (restarted)".
        trax.addPropertyChangeListener("file_processing", new WzdTransformer.XFPathListener() {
            @Override
            public void propchange(final Path input, final Path output) {
                LOGGER.trace("[event] file_processing {} -> {}", String.valueOf(input), output.toString());
                String msg = output.toString();
                if (input != null) {
                    msg += " (restarted)";
                }
                GuiMode.this.setRuntimeValue("progress.note", msg);
            }
        } );

        trax.addPropertyChangeListener("file_processed",
                new WzdTransformer.XFListener<Void, String>(Void.class, String.class) {
            public void propchange(final Void o, final String n) {
                LOGGER.trace("[event] file_processed {}", n.toString());
            }
        } );

        // During erasure the note shows the erased file's name in red.
        trax.addPropertyChangeListener("file_erasing", new WzdTransformer.XFPathListener() {
            @Override
            public void propchange(final Path o, final Path n) {
                GuiMode.this.setRuntimeValue("progress.note", String.format(
                        "<font color=\"red\">%s</font>", n.getFileName().toString()));
            }
        } );

        trax.addPropertyChangeListener("file_transformed", new WzdTransformer.XFListener<EWFile, Path>(
                EWFile.class, Path.class) {

            @Override
            @SuppressWarnings("fallthrough")

            public void propchange(final EWFile o, final Path n) {
                // ENCRYPT and DECRYPT share one branch: the input entry is replaced by its output,
                // reusing an entry already listed for that output so it does not appear twice.
                // ARCHIVE inserts the archive at the top; EXPAND changes nothing.
                LOGGER.trace("[event] file_processed");

                // Let FileListModel do most of the work.
                switch (mode) {
                    case ENCRYPT:
                    case DECRYPT:
                        EWFile ewfout = GuiMode.this.fileListModel.findMatchingFile(n.toString());
                        if (ewfout == null) {
                            ewfout = new EWFile(n, o.getBasePath());
                        }
                        if (!GuiMode.this.fileListModel.replace(o, ewfout)) {
                            // It didn't show up in this model; remove the input anyway.
                            GuiMode.this.fileListModel.remove(o);
                        }
                        GuiMode.this.fileListModel.sort();
                        break;
                    case ARCHIVE:
                        EWFile wexf = new EWFile(n, null);
                        GuiMode.this.fileListModel.add(0, wexf);
                        break;
                    default:
                    // Do nothing
                }
                GuiMode.this.mainFrame.repaint();
            }
        } );

        // The second path of the event is the one recorded as failed; transformComplete reads the
        // list afterwards.
        trax.addPropertyChangeListener("file_failed", new WzdTransformer.XFPathListener() {
            @Override
            public void propchange(final Path n, final Path o) {
                LOGGER.trace("[event] file_failed");
                LOGGER.warn("Failed to transform {}", o.toString());
                GuiMode.this.failedFiles.add(o.toFile());
            }
        } );

        // Skipped files are recorded the same way and, like failures, turn a finished run into
        // "Incomplete".
        trax.addPropertyChangeListener("file_skipped", new WzdTransformer.XFPathListener() {
            @Override
            public void propchange(final Path n, final Path o) {
                LOGGER.trace("[event] file_skipped");
                LOGGER.info("Skipped {}", o.toString());
                GuiMode.this.skippedFiles.add(o.toFile());
            }
        } );

        // Transformer progress already arrives as a fraction and is passed on unchanged to the
        // progress panel through the runtime value.
        trax.addPropertyChangeListener("percent_complete", new WzdTransformer.XFListener<Double, Double>(
                Double.class, Double.class) {
            @Override
            public void propchange(final Double o, final Double n) {
                GuiMode.this.setRuntimeValue("progress.percent_complete", n);
            }
        } );

        // --- initial checks ---
        trax.setSecureRandomProvider(this.crypto);
        // The same crypto object serves as random source, digest source and key utilities for
        // every transformer.
        trax.setMessageDigestProvider(this.crypto);
        trax.setKeyUtilitiesProvider(this.crypto.keyUtils());
        // Input checks and destination preparation run here, before any worker starts; an
        // exception propagates to the calling operation's catch block.
        trax.checkInputs();
        trax.prepareDestinations();
    }

    /**
     * Recomputes every ActiveOn state and the custom rules from the model and the current
     * selection, then repaints the frame.
     */
    protected void updateStateFromFiles(final String source) {
        LOGGER.trace("updateStateFromFiles called from '{}'", source);
        try {
            // An empty list shows the main panel note and turns every ActiveOn state off; the
            // custom rules are not run in this case.
            if (GuiMode.this.fileListModel.isEmpty()) {
                GuiMode.this.fileListBox.setNoteVisible(true);
                for (final ActionManager.ActiveOn on : ActionManager.ActiveOn.values()) {
                    GuiMode.this.actions.setNeedsState(on, false);
                }
                return;
            }

            // Otherwise, fire up the various actions that only operate on existing files.
            final int num = GuiMode.this.fileListModel.size();
            // Example: 4 entries, 2 encrypted, one encrypted entry selected gives numenc 2, numsel
            // 1, numselenc 1, so all four states are true, Decrypt's rule passes (1 equals 1) and
            // Expand's rule passes.
            int numenc = 0, numsel = 0, numselenc = 0;

            for (final EWFile ewff : GuiMode.this.fileListModel) {
                if (ewff.isEncrypted()) {
                    ++numenc;
                }
            }

            // The number selected is used by several actions, some through custom checks.

            final int[] selind = GuiMode.this.fileList.getSelectedIndices();
            numsel = selind.length;

            for (final int si : selind) {
                if (GuiMode.this.fileListModel.get(si).isEncrypted()) {
                    ++numselenc;
                }
            }

            // Any entry hides the note so the list is readable over the backdrop.
            GuiMode.this.fileListBox.setNoteVisible(false);

            GuiMode.this.actions.setNeedsState(ActionManager.ActiveOn.FILES, true);
            GuiMode.this.actions.setNeedsState(ActionManager.ActiveOn.SELECTED, numsel > 0);
            GuiMode.this.actions.setNeedsState(ActionManager.ActiveOn.ENCRYPTED, numenc > 0);
            GuiMode.this.actions.setNeedsState(ActionManager.ActiveOn.ENCRYPTED_SELECTED, numselenc > 0);

            // Special processing.
            GuiMode.this.actions.runNeedsCustom(num, numenc, numsel, numselenc);
        } finally {
            GuiMode.this.mainFrame.repaint();
        }
    }

    /**
     * Dispatches select calls based upon encrypted status.
     *
     * @param enc true to select only encrypted
     */
    protected void doSelect(final boolean enc) {
        // Collects indexes whose encrypted flag equals enc and selects them in one call. Example:
        // entries [encrypted, plain, encrypted] with enc true select indexes 0 and 2.
        final List<Integer> selinds = new ArrayList<Integer>();
        for (int i = 0; i < this.fileListModel.size(); ++i) {
            if (this.fileListModel.get(i).isEncrypted() == enc) {
                selinds.add(i);
            }
        }

        final int[] vals = new int[selinds.size()];
        for (int i = 0; i < selinds.size(); ++i) {
            vals[i] = selinds.get(i).intValue();
        }
        // Setting the selection under setValueIsAdjusting lets listeners that skip adjusting
        // events react once, when adjusting is switched off.
        try {
            this.fileList.setValueIsAdjusting(true);
            this.fileList.setSelectedIndices(vals);
        } finally {
            this.fileList.setValueIsAdjusting(false);
        }
    }

    public void doSelectEncrypted() {
        this.doSelect(true);
    }

    public void doSelectUnencrypted() {
        this.doSelect(false);
    }

    protected void doAddFile() {

        // The chooser starts in the process's working directory and accepts both files and
        // directories.
        JFileChooser fc = new JFileChooser(new File("."));
        fc.setMultiSelectionEnabled(true);
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        try {
            int chosen = fc.showOpenDialog(GuiMode.this.mainFrame);

            if (chosen != JFileChooser.APPROVE_OPTION) {
                LOGGER.trace("User cancelled file add.");
                return;
            }

        } catch (final Exception x) {
            LOGGER.warn("Error adding file(s)", x);
            return;
        }

        LOGGER.debug("User picked file(s)");


        // Multi-selection was switched on above, so getSelectedFiles supplies the list; the task
        // loads them into the model in the background.
        this.addFileTask = new AddFileTask(this.fileListModel,
                fc.isMultiSelectionEnabled() ? fc.getSelectedFiles() : new File[] { fc.getSelectedFile() });
        // On DONE the cursor and progress panel are restored, the selection cleared, the list
        // sorted and actions refreshed, then any collected load errors are shown as warnings.
        this.addFileTask.addPropertyChangeListener("state", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                final SwingWorker.StateValue state = (SwingWorker.StateValue) evt.getNewValue();
                if (state != SwingWorker.StateValue.DONE) {
                    return;
                }
                final AddFileTask aft = (AddFileTask) evt.getSource();
                // Only checked with assertions on; it confirms the finishing worker is the one
                // stored in addFileTask.
                assert(aft.equals(GuiMode.this.addFileTask)) : "The task we added the listener to, isn't the task we are listening to...";

                GuiMode.this.disableBatchUpdateMode();

                GuiMode.this.progressPanel.setVisible(false);

                GuiMode.this.fileList.clearSelection();
                GuiMode.this.fileListModel.sort();
                GuiMode.this.updateStateFromFiles("addFileComplete");

                // Report any problems encountered while loading.

                final List<String> emsgs = aft.getErrors();
                // No dialog appears when the task reported no errors or returned a null list.
                if (emsgs == null || emsgs.size() == 0) {
                    return;
                }

                DiagnosticUI dui = DiagnosticUI.getInstance();
                dui.setMessageType(JOptionPane.WARNING_MESSAGE);
                dui.addDiagnostics("Problems", emsgs);
                dui.prep(GuiMode.this.mainFrame, "Encryption Wizard").setVisible(true);
            }
        });

        // Each file the task starts loading becomes the progress note, prefixed with "Loading ".
        this.addFileTask.addPropertyChangeListener("file_loading", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                final String pmsg = "Loading " + (String) evt.getNewValue();
                GuiMode.this.setRuntimeValue("progress.note", pmsg);
            }
        });

        this.addFileTask.addPropertyChangeListener("progress", new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent pce) {
                final double pcent = (double)((Integer)pce.getNewValue()).intValue() / 100.0;
                GuiMode.this.setRuntimeValue("progress.percent_complete", pcent);
            }
        } );

        // Created on first use only; later calls reuse the panel without the reset that
        // initProgressPanel performs.
        if (this.progressPanel == null) {
            this.initProgressPanel();
        }
        this.mainFrame.setGlassPane(this.progressPanel);
        this.progressPanel.setVisible(true);
        this.progressPanel.setMessage("Loading files...");

        this.bindProgressPanelCanceller(this.addFileTask);

        // Shows the wait cursor until the DONE listener above restores it; the task then starts in
        // the background.
        this.enableBatchUpdateMode();
        this.addFileTask.execute();
    }

    protected void doRefreshList() {
        List<EWFile> bads = new ArrayList<EWFile>();
        for (int i = 0; i < this.fileListModel.getSize(); ++i) {
            EWFile ewff = this.fileListModel.get(i);
            if (! ewff.getFile().exists()) {
                bads.add(ewff);
            }
        }
        // When every listed file still exists, the list is only re-sorted and repainted.
        if (bads.isEmpty()) {
            // Just do a quick repaint in case they clicked because nothing seemed to be changing.
            this.fileListModel.sort();
            this.mainFrame.repaint();
            return;
        }
        // Selection is cleared and model events suspended while the missing entries are removed,
        // so listeners do not fire per entry; updateStateFromFiles then runs once. Example: two
        // missing of five leaves three entries.
        this.fileList.getSelectionModel().setValueIsAdjusting(true);
        this.fileList.clearSelection();
        this.fileListModel.setListEventsSuspended(true);
        this.fileListModel.removeAll(bads);
        this.fileListModel.setListEventsSuspended(false);
        this.fileList.getSelectionModel().setValueIsAdjusting(false);
        this.fileListModel.sort();
        this.updateStateFromFiles("manual refresh");
    }

    /**
     * Rebuilds the Manage Keychain submenu from the current keychain names, or disables it when
     * none are open; called once startup keychain loading finishes.
     */
    public void updateManageKeychainMenu() {
        if (KeychainManager.getKeychainManager().getNumOpenKeychains() > 0) {
            this.manageKeychain.setEnabled(true);
            this.manageKeychain.removeAll();
            for (String keychainName : KeychainManager.getKeychainManager().getKeychainNames()) {
                final JMenuItem item = new JMenuItem(keychainName);
                item.addActionListener(this.keychainManageActionListener);
                this.manageKeychain.add(item);
            }
        } else {
            this.manageKeychain.setEnabled(false);
        }
    }

    // Depends upon an instantiated this.fileListModel.
    protected void updateFileListNameStyle(final String styleIn) {
        // valueOf throws NullPointerException for a null name, which is logged and ignored; a name
        // that is no NameStyle constant throws IllegalArgumentException, which this catch does not
        // handle.
        FileListCellRenderer.NameStyle style = null;
        try {
            style = FileListCellRenderer.NameStyle.valueOf(styleIn);
        } catch (final NullPointerException npx) {
            LOGGER.warn("Error during name style update", npx);
            return;
        }
        this.fileListRenderer.setNameStyle(style);
        Comparator<EWFile> ewcomp = null;
        // NAME sorts by file name; RELATIVE_PATH and any other style sort by path. The result is
        // the secondary comparator, so the encrypted-first ordering still applies first.
        switch (style) {
            case NAME:
                ewcomp = FileUtils.getEWNameComparator();
                break;
            case RELATIVE_PATH:
            default:
                ewcomp = FileUtils.getEWPathComparator();
                break;
        }
        this.fileListModel.setSecondaryComparator(ewcomp);
        this.fileListModel.sort();
    }

    /**
     * Really does the smartops.
     */
    protected void doSmartOperation() {
        // Picks an operation from the list contents for the "smart" flag. A single file ending
        // ".wza" expands, ".wzd" decrypts, anything else encrypts; several files with one shared
        // extension decrypt when ".wzd", encrypt when neither, and do nothing when ".wza".
        if (this.fileListModel.size() == 0) {
            LOGGER.info("No input files; nothing for smart-op to do");
            return;
        }

        // If there's only one file in the list...
        if (this.fileListModel.size() == 1) {
            // ...archive:  expand, decrypt, encrypt...
            if (this.fileListModel.containsExtension(".wza")) {
                this.doExpand();
            }

            // ...encrypted:  decrypt...
            else if (this.fileListModel.containsExtension(".wzd")) {
                this.doDecrypt();
            }

            // ...or plain text:  encrypt...
            else {
                this.doEncrypt();
            }
            return;
        }

        // Now, if the extensions are  the same...
        if (this.fileListModel.getNumberOfExtensions() == 1) {
            // ...archive:  huh?...
            if (this.fileListModel.containsExtension(".wza")) {
                LOGGER.info("Multiple archives; don't know what to do");
            }
            // encrypted:  decrypt...
            else if (this.fileListModel.containsExtension(".wzd")) {
                this.doDecrypt();
            } else {
                this.doEncrypt();
            }
            return;
        }

        // Now, if the extensions are NOT all the same...

        // ...and any are archives or encrypteds, there are too many...
        if (this.fileListModel.containsExtension(".wza") || this.fileListModel.containsExtension(".wzd")) {
                // Mixed extensions including ".wza" or ".wzd" only log a message; mixed extensions
                // without either are encrypted.
                LOGGER.info("Multiple extensions with encrypted files; don't know what to do");
            return;
        } else {
            this.doEncrypt();
        }
    }

    /**
     * Same status and finally pattern as doEEWrap; the worker's completion is handled by
     * transformComplete, through the listener set in configureTransformer.
     */
    protected void doEncrypt() {
        Constants.LocalStatus startstat = Constants.LocalStatus.UNKNOWN;
        boolean started = false;
        try {
            final FilesToProcessBundle ftpbun = this.getFilesToProcess(BundleFilter.ONLY_FILES, null);
            if (ftpbun == null) {
                return;
            }

            // See where to save the data.
            String ofn = null;
            // The output location is asked for when the "files_ask_save" preference is set or any
            // input is temporary; otherwise ofn stays null and the transformer receives no output
            // name.
            if (PreferenceManager.getPreferences().getAsBoolean("files_ask_save") ||
                    ftpbun.temporaryFilesPresent) {
                FilePanel ofp = null;
                if (ftpbun.filesArray.length > 1) {
                    // Temporary inputs default the output directory to the desktop; otherwise the
                    // directory comes from FileUtils.getBasePath over the inputs.
                    final String basepath = ftpbun.temporaryFilesPresent ? this.desktop.getDesktopPathString() : FileUtils.getBasePath(ftpbun.filesList);

                    ofp = new FilePanel("Specify output directory for encrypted files",
                            JFileChooser.DIRECTORIES_ONLY, basepath, null);

                    ofp.setFilename(basepath);
                    ofp.setHelpText("Encrypted files will be written to the specified directory.  Each file " +
                            "will have the <b>'.wzd'</b> extension added.");
                } else {
                    // Generate the outfile name from the single input file.
                    Path idef = ftpbun.filesArray[0].safeTransform(true, ".wzd");

                    // A single file may go to a chosen file name or into a directory, where the
                    // name gets ".wzd" added.
                    ofp = new FilePanel("Specify filename or directory for encrypted file",
                            JFileChooser.FILES_AND_DIRECTORIES, idef.getParent(), ".wzd");

                    ofp.setFilename(idef.toString());
                    ofp.setHelpText("Choosing a filename will write the encrypted data to that file." +
                            "  Choosing a directory will write the encrypted data there, under the same filename " +
                            "with the <b>'.wzd'</b> extension added.");
                }

                this.mainFrame.setGlassPane(ofp);
                // showPanel returns 2 for acceptance; anything else ends the operation with CANCEL
                // status and no error dialog.
                boolean cancd = ofp.showPanel() != 2;
                if (cancd) {
                    startstat = Constants.LocalStatus.CANCEL;
                    return;
                }

                ofn = ofp.getFile();
            }

            // Figure out file deleting.
            Boolean deleteInputs = null;

            WzdTransformer.DeleteInputOption selectedDeleteOption = null;
            // A "delete-files" runtime value overrides the preference; in that case the wizard
            // gets a null option and the runtime Boolean decides deletion.
            if (this.getRuntimeValue("delete-files") != null) {
                deleteInputs = (Boolean) this.getRuntimeValue("delete-files");
            } else {
                selectedDeleteOption = WzdTransformer.DeleteInputOption.valueOf(this.prefsMgr.get("delete_files"));
            }

            final WzdTransformer.Options wzopt = new WzdTransformer.Options(); // Sets defaults
            // The transformer is built before the wizard so the wizard can use its stretch bundle;
            // it uses the current key size and the available ciphers.
            final WzdTransformer trax = WzdTransformer.getEncrypting(ftpbun.filesArray, ofn,
                    this.crypto.keyUtils().getCurrentKeySize(),
                    this.crypto.getCiphers(WzdException.class), wzopt);

            // Pull settings from the user.
            final EncryptConfigWizard ec = new EncryptConfigWizard(this.mainFrame, selectedDeleteOption,
                    trax.getStretchBundle());

            final PreferenceManager prefs = PreferenceManager.getPreferences();

            final boolean showmeta = prefs.getAsBoolean("show_metadata");
            // Backing out of the settings wizard cancels quietly; metadata entry appears only when
            // "show_metadata" is set.
            final boolean got = ec.getDataEncryptSettings(showmeta);
            if (!got) {
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }

            // Set before configureTransformer so the menu bar is disabled while the transformer is
            // configured and the worker starts.
            this.setRuntimeValue("operation_running", true);

            // Set the delete inputs flag.
            wzopt.deleteInput = (deleteInputs != null) ? deleteInputs : ec.getDeleteFiles();

            // Secure erasure follows the preference; it is set on the options together with the
            // deletion flag.
            wzopt.secureErase = prefs.getAsBoolean("delete_files_securely");

            // Stuff in the metadata.
            wzopt.meta = ec.getMeta();

            wzopt.overwriteOutput = Constants.UserChoice.NO;

            trax.setPassphrases(ec.getPasswords());
            trax.setCipheringKeys(ec.getPubKeys());

            // configureTransformer must precede transform because transform uses the task it
            // creates; after the start, entries filtered out of the whole list, such as
            // directories, are removed from the model.
            this.configureTransformer(trax, WzdTransformer.Mode.ENCRYPT);

            // Here goes nothing...
            this.transform(trax, WzdTransformer.Mode.ENCRYPT);

            // Remove entries that were filtered out.
            this.fileListModel.removeAll(ftpbun.indicesToDelistAfterwards);

            started = true;
            startstat = Constants.LocalStatus.OKAY;
        } catch (final Exception ex) {
            startstat = Constants.LocalStatus.ERROR;

            LOGGER.error("Error during encryption:  {}", Log.d(ex));
            LOGGER.error("error continues", ex);

            // Fall out to finally block to restore the GUI.
        } finally {
            this.setRuntimeValue("transform.end_status", startstat);
            if (!started && startstat != Constants.LocalStatus.CANCEL) {
                InformInquire.informErrorHTML("Encryption Wizard",
                        GuiMode.TRANSFORM_GENERAL_ERROR_TEXT, "encryption");
            }
            this.setRuntimeValue("operation_running", false);
        }
    }

    /**
     * Same flow as doEncrypt, but collects only encrypted entries and uses the decryption wizard,
     * which also chooses between a smart card key pair and a file key pair.
     */
    protected void doDecrypt() {
        Constants.LocalStatus startstat = Constants.LocalStatus.UNKNOWN;
        boolean started = false;
        try {
            final FilesToProcessBundle ftpbun = this.getFilesToProcess(BundleFilter.ONLY_ENCRYPTED, null);
            if (ftpbun == null) {
                return;
            }

            // If any of the files are '.wza' file(s) warn them.
            for (final EWFile ewff : ftpbun.filesArray) {
                // Only the first ".wza" entry raises the question: 4 switches to doExpand, 3
                // continues and stops further checks, and 2 or any other result returns.
                if (FileUtils.hasExtension(ewff.getStoredName(), ".wza")) {
                    final String msg =
                            "Normally, a <b>.wza</b> file is an archive" +
                            " which should be expanded separately." +
                            "  Did you mean to click the Expand button?";
                    // Code 2 is Cancel and is also passed ahead of the message; 3 continues
                    // decrypting and 4 expands instead.
                    int choice = InformInquire.inquireSimple(msg, 2,
                            "Cancel", 3,
                            "No, continue per-file Decrypt", 4,
                            "Yes, do an Expand instead");
                    if (choice == 4) {
                        this.doExpand();
                        return;
                    } else if (choice == 3) {
                        break;
                    }
                    return;
                }
            }

            // See where to save the data.
            String ofn = null;

            // Same output rule as encryption, except the ".wzd" extension is removed from each
            // name.
            if (PreferenceManager.getPreferences().getAsBoolean("files_ask_save") ||
                    ftpbun.temporaryFilesPresent) {
                FilePanel ofp = null;
                if (ftpbun.filesArray.length > 1) {
                    final String basepath = ftpbun.temporaryFilesPresent ? this.desktop.getDesktopPathString() : FileUtils.getBasePath(ftpbun.filesList);

                    ofp = new FilePanel("Specify output directory for decrypted files",
                            JFileChooser.DIRECTORIES_ONLY, basepath, null);

                    ofp.setFilename(basepath);
                    ofp.setHelpText("Decrypted files will be written to the specified directory." +
                            "  Each file will have the <b>'.wzd'</b> extension removed.");
                } else {
                    // Generate the outfile name from the single input file.
                    Path idef = ftpbun.filesArray[0].safeTransform(false, ".wzd");

                    ofp = new FilePanel("Specify filename or directory for decrypted file",
                            JFileChooser.FILES_AND_DIRECTORIES, idef.getParent(), null);

                    ofp.setFilename(idef.toString());
                    ofp.setHelpText("Choosing a filename will write the decrypted data to that file." +
                            "  Choosing a directory will write the decrypted data there, under the same filename " +
                            "with the <b>'.wzd'</b> extension removed.");
                }

                this.mainFrame.setGlassPane(ofp);
                boolean cancd = ofp.showPanel() != 2;
                if (cancd) {
                    startstat = Constants.LocalStatus.CANCEL;
                    return;
                }

                ofn = ofp.getFile();
            }

            // Figure out file deleting.
            Boolean deleteInputs = null;

            WzdTransformer.DeleteInputOption selectedDeleteOption = null;
            if (this.getRuntimeValue("delete-files") != null) {
                deleteInputs = (Boolean) this.getRuntimeValue("delete-files");
            } else {
                selectedDeleteOption = WzdTransformer.DeleteInputOption.valueOf(this.prefsMgr.get("delete_files"));
            }

            final WzdTransformer.Options wzopt = new WzdTransformer.Options(); // Sets defaults

            // Pull settings from the user.
            final DecryptConfigWizard dc = new DecryptConfigWizard(this.mainFrame, selectedDeleteOption);
            // passphrasesPresent tells the wizard that at least one input holds passphrase
            // entries, as peekdata reported when the bundle was built.
            final boolean got = dc.getDataDecryptSettings(ftpbun.passphrasesPresent);
            if (!got) {
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }

            // A smart card key pair also sets the PKI provider from the dialog; a file key pair
            // clears the provider; with neither, no key is used and the provider stays as it was.
            KeyPair usedkp = null;
            if (null != dc.getCacKeyPair()) {
                usedkp = dc.getCacKeyPair();
                this.crypto.setPKIProvider(dc.getProvider().getProvider());
            } else if (null != dc.getFileKeyPair()) {
                usedkp = dc.getFileKeyPair();

                // Force it in case the user failed at the smart card prompt but supplied a file.
                this.crypto.setPKIProvider(null);
            }

            // Decryption takes no key size; it is built after the wizard because no stretch bundle
            // is needed.
            final WzdTransformer trax = WzdTransformer.getDecrypting(ftpbun.filesArray, ofn,
                    this.crypto.getCiphers(WzdException.class), wzopt);

            this.setRuntimeValue("operation_running", true);

            // Set the delete inputs flag.
            wzopt.deleteInput = (deleteInputs != null) ? deleteInputs : dc.getDeleteFiles();
            final PreferenceManager prefs = PreferenceManager.getPreferences();

            wzopt.secureErase = prefs.getAsBoolean("delete_files_securely");
            // The E17 decision comes from the command-line flags kept in cliFlags.
            wzopt.ignoreE17 = CommandLineMode.getHMACE17Decision(this.cliFlags);
            wzopt.overwriteOutput = Constants.UserChoice.NO;

            // Now set the passphrases.
            trax.setPassphrases(new Pass[] { dc.getPassword() });

            // Set decryption keys.
            trax.setDecipheringKey(usedkp);

            this.configureTransformer(trax, WzdTransformer.Mode.DECRYPT);

            // Here goes nothing...
            this.transform(trax, WzdTransformer.Mode.DECRYPT);

            // Remove entries that were filtered out.
            this.fileListModel.removeAll(ftpbun.indicesToDelistAfterwards);

            started = true;
            startstat = Constants.LocalStatus.OKAY;
        } catch (final Exception ex) {
            startstat = Constants.LocalStatus.ERROR;
            LOGGER.error("Error during decryption:  {}", Log.d(ex));
            LOGGER.error("error continues", ex);
            // Fall out to finally block to restore the GUI.
        } finally {
            this.setRuntimeValue("transform.end_status", startstat);
            if (!started && startstat != Constants.LocalStatus.CANCEL) {
                InformInquire.informErrorHTML("Encryption Wizard",
                        GuiMode.TRANSFORM_GENERAL_ERROR_TEXT, "decryption");
            }
            this.setRuntimeValue("operation_running", false);
        }
    }

    /**
     * Bundles every listed or selected entry, directories included, into one archive; the inputs
     * stay in the list, and the file_transformed listener inserts the new archive at the top.
     */
    protected void doArchive() {
        Constants.LocalStatus startstat = Constants.LocalStatus.UNKNOWN;
        boolean started = false;
        try {
            final FilesToProcessBundle ftpbun = this.getFilesToProcess(BundleFilter.ALL, null);
            if (ftpbun == null) {
                return;
            }

            // Get an archive file first.
            final ArchivePanel ap = this.getArchivePanel();
            this.mainFrame.setGlassPane(ap);
            // showPanel returns 2 for acceptance; anything else ends with CANCEL status.
            final boolean cancd = ap.showPanel() != 2;
            if (cancd) {
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }

            // Remember the compress option for next time.
            boolean docompress = ap.isCompressSelected();
            // Stored so the next archive panel starts with the same compression choice.
            this.setRuntimeValue("output.compress", docompress);

            final String arpath = ap.getFile();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Creating archive at {}", arpath);
            }

            final WzdTransformer.Options wzopt = new WzdTransformer.Options(); // Sets defaults
            final WzdTransformer trax = WzdTransformer.getArchiving(ftpbun.filesArray,
            arpath, this.crypto.keyUtils().getCurrentKeySize(), 
            this.crypto.getCiphers(WzdException.class), wzopt);
            
            // Archiving offers no deletion option, so the wizard receives null, and deletion is
            // forced off below.
            final EncryptConfigWizard ec = new EncryptConfigWizard(this.mainFrame, null, trax.getStretchBundle());

            final PreferenceManager prefs = PreferenceManager.getPreferences();

            final boolean showmeta = prefs.getAsBoolean("show_metadata");
            final boolean got = ec.getDataEncryptSettings(showmeta);
            if (!got) {
                startstat = Constants.LocalStatus.CANCEL;
                return;
            }

            this.setRuntimeValue("operation_running", true);

            // No deleting.
            wzopt.compress = docompress;
            // Inputs are kept, so secure erasure is switched off as well.
            wzopt.deleteInput = false;

            wzopt.secureErase = false; // No need.

            // Stuff in the metadata.
            wzopt.meta = ec.getMeta();

            wzopt.overwriteOutput = Constants.UserChoice.NO;

            trax.setPassphrases(ec.getPasswords());
            trax.setCipheringKeys(ec.getPubKeys());

            // ARCHIVE mode makes the file_transformed listener insert the archive at the top of
            // the list instead of replacing entries.
            this.configureTransformer(trax, WzdTransformer.Mode.ARCHIVE);

            // Here goes nothing...
            this.transform(trax, WzdTransformer.Mode.ARCHIVE);

            // Keep them on the list.

            started = true;
            startstat = Constants.LocalStatus.OKAY;
        } catch (final Exception ex) {
            startstat = Constants.LocalStatus.ERROR;
            LOGGER.error("Error during archiving:  {}", Log.d(ex));
            LOGGER.error("error continues", ex);

            // Fall out to finally block to restore the GUI.
        } finally {
            this.setRuntimeValue("transform.end_status", startstat);
            if (!started && startstat != Constants.LocalStatus.CANCEL) {
                InformInquire.informErrorHTML("Encryption Wizard",
                        GuiMode.TRANSFORM_GENERAL_ERROR_TEXT, "archiving");
            }
            this.setRuntimeValue("operation_running", false);
        }
    }

    /**
     * Expands exactly one encrypted entry; with several, the first whose stored name ends ".wza"
     * after the bundle's sort is chosen and the user is told the others are ignored.
     */
    protected void doExpand() {
        Constants.LocalStatus startstat = Constants.LocalStatus.UNKNOWN;
        boolean started = false;
        try {
            final FilesToProcessBundle ftpbun = this.getFilesToProcess(BundleFilter.ONLY_ENCRYPTED, null);
            if (ftpbun == null) {
                return;
            }

            EWFile[] archives = null;
            // Example: selected "a.wzd", "b.wza", "c.wza" sorted in that order expand only
            // "b.wza"; a selection with no ".wza" entry stops with CANCEL status after an error
            // message.
            if (ftpbun.filesArray.length > 1) {
                // Take the first archive among the files.
                for (final EWFile ewff : ftpbun.filesArray) {
                    if (FileUtils.hasExtension(ewff.getStoredName(), ".wza")) {
                        archives = new EWFile[] { ewff };
                        break;
                    }
                }
                if (archives == null) {
                    InformInquire.inform(InformInquire.MSG_ERROR, InformInquire.WRAP_HTML, this.mainFrame,
                            "Encryption Wizard",
                            "Multiple files are selected, but none of them are '%s'-style archives." +
                                    "  Please select a single archive to expand.", ".wza");
                    startstat = Constants.LocalStatus.CANCEL;
                    return;
                }

                // The notice uses the error message type although the expansion continues
                // afterwards.
                InformInquire.inform(InformInquire.MSG_ERROR, InformInquire.WRAP_HTML, this.mainFrame,
                        "Archive default",
                        "Multiple files are selected." +
                                "  Only the first archive (<b>%s</b>) will be expanded.", archives[0].getStoredName());
            } else {
                archives = ftpbun.filesArray;
            }

            // The default output directory is the parent of the path safeTransform derives for the
            // archive.
            final Path indir = archives[0].safeTransform(null, null).getParent();

            final FilePanel ofp = new FilePanel(
                    "Specify output directory for expanded archive",
                    JFileChooser.DIRECTORIES_ONLY, indir, null);

                    // Here the panel is installed as the glass pane before its filename and help
                    // text are set.
                    this.mainFrame.setGlassPane(ofp);
                    ofp.setFilename(indir.toString());
                    ofp.setHelpText("Files will be expanded into the directory named above.");
                    boolean cancd = ofp.showPanel() != 2;
                    if (cancd) {
                        startstat = Constants.LocalStatus.CANCEL;
                        return;
                    }

                    final String ofn = ofp.getFile();

                    final WzdTransformer.Options wzopt = new WzdTransformer.Options(); // Sets defaults

                    // Pull settings from the user.
                    final DecryptConfigWizard dc = new DecryptConfigWizard(this.mainFrame, null);
                    // Same key selection as in doDecrypt: a smart card pair sets the PKI provider,
                    // a file pair clears it.
                    final boolean got = dc.getDataDecryptSettings(ftpbun.passphrasesPresent);
                    if (!got) {
                        startstat = Constants.LocalStatus.CANCEL;
                        return;
                    }

                    KeyPair usedkp = null;
                    if (null != dc.getCacKeyPair()) {
                        usedkp = dc.getCacKeyPair();
                        this.crypto.setPKIProvider(dc.getProvider().getProvider());
                    } else if (null != dc.getFileKeyPair()) {
                        usedkp = dc.getFileKeyPair();

                        // Force it in case the user failed at the smart card prompt but supplied a file.
                        this.crypto.setPKIProvider(null);
                    }

                    // Built from the single chosen archive with the chosen output directory and
                    // the available ciphers.
                    final WzdTransformer trax = WzdTransformer.getExpanding(archives, ofn,
                            this.crypto.getCiphers(WzdException.class), wzopt);

                    this.setRuntimeValue("operation_running", true);

                    // Set the restore previous file attributes flag.
                    wzopt.restoreAttrs = PreferenceManager.getPreferences().getAsBoolean("restore_archive_attributes");
                    // Attribute restoration comes from "restore_archive_attributes"; the E17
                    // decision comes from the command line, as in doDecrypt.
                    wzopt.ignoreE17 = CommandLineMode.getHMACE17Decision(this.cliFlags);
                    wzopt.overwriteOutput = Constants.UserChoice.NO;

                    // Now set the passphrases.
                    trax.setPassphrases(new Pass[] { dc.getPassword() });

                    // Set decryption keys.
                    trax.setDecipheringKey(usedkp);

                    this.configureTransformer(trax, WzdTransformer.Mode.EXPAND);

                    // Keep the archive files on the list.

                    // Here goes nothing...
                    this.transform(trax, WzdTransformer.Mode.EXPAND);

                    started = true;
                    startstat = Constants.LocalStatus.OKAY;
        } catch (final Exception ex) {
            startstat = Constants.LocalStatus.ERROR;
            LOGGER.error("Error during expansion:  {}", Log.d(ex));
            LOGGER.error("error continues", ex);

            // Fall out to finally block to restore the GUI.
        } finally {
            this.setRuntimeValue("transform.end_status", startstat);
            if (!started && startstat != Constants.LocalStatus.CANCEL) {
                InformInquire.informErrorHTML("Encryption Wizard",
                        GuiMode.TRANSFORM_GENERAL_ERROR_TEXT, "expansion");
            }
            this.setRuntimeValue("operation_running", false);
        }

    }

    /**
     * Exports one certificate chosen from the smart card as a PEM-style text file, suggesting a
     * name on the desktop.
     */
    private void doExport() {
        boolean exported;
        try {
            final SmartCardDialog scd = new SmartCardDialog(this.mainFrame, "Export",
                    "Choose a public certificate to save to a file.");
            if (scd.showDialog() != Constants.LocalStatus.OKAY) {
                return;
            }
            final String certalia = scd.panel().getCertAlias();
            final Certificate outcert = scd.panel().getCertificate();
            if (certalia == null || outcert == null || certalia.isEmpty()) {
                return;
            }

            // Runs of punctuation and whitespace become single underscores. Example: alias "My
            // Cert (Sign)" becomes "My_Cert_Sign_", suggested as "My_Cert_Sign_.cer".
            final String pre1 = certalia.replaceAll("[\\p{Punct}\\s]+", "_");
            final String fn1 = pre1 + ".cer";
            final File f1 = new File(this.desktop.getDesktopPathString(), fn1);
            final SafeFileChooser fcx = SafeFileChooser.x509();
            fcx.setSafeSelectedFile(f1);

            if (fcx.showSaveDialog(this.mainFrame) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            final File outfile = fcx.getSelectedFile();
            // Writes the begin marker, a newline, the Base64 of the DER encoding, a newline, the
            // end marker and a final newline; try-with-resources closes the stream.
            try (final FileOutputStream fos = new FileOutputStream(outfile)) {
                // Write the certificate in PEM form ourselves.
                final byte[] derb = outcert.getEncoded();
                final byte[] bs64 = StringUtils.toBase64(derb);
                fos.write(CertUtils.BEGIN_CERT_BYTES);
                fos.write('\n');
                fos.write(bs64);
                fos.write('\n');
                fos.write(CertUtils.END_CERT_BYTES);
                fos.write('\n');
                fos.flush();
                LOGGER.info("Stored certificate at {}", outfile);
                exported = true;
            } catch (final FileNotFoundException fx) {
                exported = false;
                LOGGER.warn("Opening certificate file <<<{}>>> failed.", outfile);
                LOGGER.warn("Opening failure follows: ", fx);
            } catch (final IOException ix) {
                exported = false;
                LOGGER.warn("I/O <<<{}>>> failed.", outfile);
                LOGGER.warn("I/O failure follows: ", ix);
            }

        } catch (final GeneralSecurityException ix) {
            exported = false;
            LOGGER.warn("Error accessing smart card, " + Log.d(ix), ix);
        }

        // Early returns (dialog not OKAY, missing alias or certificate, save cancelled) skip both
        // messages; only a write or smart card failure shows the error.
        if (exported) {
            InformInquire.inform(InformInquire.MSG_INFO, InformInquire.WRAP_PLAIN,
                    this.mainFrame, "Success", "The certificate was stored successfully.");
        } else {
            InformInquire.inform(InformInquire.MSG_ERROR, InformInquire.WRAP_PLAIN,
                    this.mainFrame, "Certificate write error",
                    "There was an error while storing the certificate.  See the log (under the Help menu) for details.");
        }
    }

    /**
     * Sets up the GUI and starts the transformation operation.
     */
    protected void transform(final WzdTransformer trax, final WzdTransformer.Mode mode) {
        // Precondition: configureTransformer has set transformTask for this trax; the panel is
        // reset before the safety checks run.
        this.initProgressPanel();

        try {
            // A failed safety check cancels the unstarted worker; SwingWorker still moves it to
            // DONE, so transformComplete runs and reports it as cancelled.
            trax.doSafetyChecks();
        } catch (final WzdException preCheckException) {
            LOGGER.error("Pre-transform check signals a halt.");
            this.transformTask.cancel(false);
            return;
        }

        String pmsg = null;
        // The progress message depends only on mode.isCiphering(); every other mode shows
        // "Decrypting...".
        if (mode.isCiphering()) {
            pmsg = "Encrypting...";
        } else {
            pmsg = "Decrypting...";
        }

        // Cleared right before execution so transformComplete counts only this run's failures and
        // skips.
        this.failedFiles.clear();
        this.skippedFiles.clear();

        this.mainFrame.setGlassPane(this.progressPanel);
        this.progressPanel.setVisible(true);
        this.progressPanel.setMessage(pmsg);

        this.bindProgressPanelCanceller(this.transformTask);

        this.enableBatchUpdateMode();

        // Runs in the background; configureTransformer's state listener calls transformComplete
        // when it reaches DONE.
        this.transformTask.execute();
    }

    protected void transformComplete(final WzdTransformer trax, final WzdTransformer.Mode mode) {
        try {
            try {
                // get() is used only to surface exceptions; each failure is logged, and the
                // outcome is judged below from the task and the transformer.
                this.transformTask.get();
            } catch (final ExecutionException eex) {
                EncryptionWizard.logFailure("Uncaught exception post-transform", eex.getCause());
            } catch (final InterruptedException ign) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("GUI was interrupted while waiting on task result");
                }
            } catch (final CancellationException cex) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Task was cancelled");
                }
            } catch (final Exception ign) {
                if (LOGGER.isWarnEnabled()) {
                    LOGGER.warn("Error getting task result", ign);
                }
                ign.printStackTrace();
            }

            // The cursor and panel are restored and the list re-sorted and re-enabled before the
            // report, whichever way the run ended.
            this.disableBatchUpdateMode();

            this.progressPanel.setVisible(false);

            this.fileList.clearSelection();
            this.fileListModel.sort();
            this.updateStateFromFiles("GUI transformComplete");

            // Show diagnostics.
            final StringBuilder diagmsg = new StringBuilder(80);
            String verbing = null;
            String verbed = null;
            if (mode.isCiphering()) {
                verbing = "encrypting";
                verbed = "encrypted";
            } else {
                verbing = "decrypting";
                verbed = "decrypted";
            }
            String result = null;
            int msgtyp = JOptionPane.INFORMATION_MESSAGE;
            boolean showhelp = false;
            // Checks run in order: cancelled, transformer failure, any failed or skipped file
            // ("Incomplete"), then a success message chosen by mode.
            if (this.transformTask.isCancelled()) {
                // Operation cancelled.
                diagmsg.append("Any output files which were completely " +
                        verbed + " before cancelling have been left behind.<br>");
                msgtyp = JOptionPane.WARNING_MESSAGE;
                result = "Cancelled";
            } else if (trax.isFailed()) {
                // Something weird happened.
                diagmsg.append("There was a problem " + verbing + " the file(s).<br>");
                msgtyp = JOptionPane.ERROR_MESSAGE;
                result = "Error";
                showhelp = true;
            } else if (this.failedFiles.size() > 0 || this.skippedFiles.size() > 0) {
                // The score: some files transformed, and some not.
                diagmsg.append("Not all files were successfully " + verbed + ".<br>");
                msgtyp = JOptionPane.WARNING_MESSAGE;
                result = "Incomplete";
                showhelp = true;
            } else {
                // Success.
                switch (mode) {
                    case ARCHIVE:
                        diagmsg.append("Archive created successfully.<br>");
                        break;
                    case DECRYPT:
                        diagmsg.append("File(s) decrypted successfully.<br>");
                        break;
                    case EXPAND:
                        diagmsg.append("Archive expanded successfully.<br>");
                        break;
                    case ENCRYPT:
                        diagmsg.append("File(s) encrypted successfully.<br>");
                        break;
                }
                result = "Success";
            }

            // Set up the diagnostics dialog.

            final DiagnosticUI dgui = DiagnosticUI.getInstance(); // For readability.
            dgui.setMessageType(msgtyp);
            dgui.setPreDiagnosticNote(diagmsg.toString());
            // The transformer's own errors and warnings fill the diagnostic lists shown under the
            // summary.
            dgui.addErrors(trax.getErrors());
            dgui.addWarnings(trax.getWarnings());
            if (showhelp) {
                dgui.setPostDiagnosticNote("<br>More information may be avilable in <b>Help-&gt;Log</b>.");
            }
            // Clicking anywhere in the result dialog opens the help dialog.
            dgui.setClickOnAnythingHandler(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    GuiMode.this.showHelpDialog();
                    return null;
                }
            });
            dgui.prep(this.mainFrame, result).setVisible(true);
        } finally {
            // Must do this.
            this.setRuntimeValue("operation_running", false);

            // Drop the finished task.
            this.transformTask = null;
        }
    }

    /**
     * Sets the given cursor type, or the wait cursor when none is given, and returns a CursorWait
     * whose close() restores the previous cursor, so it fits a try-with-resources block.
     */
    public CursorWait pushCursor(final int... ctyp) {
        return new CursorWait(this.mainFrame, ctyp != null && ctyp.length > 0 ? ctyp[0] : Cursor.WAIT_CURSOR);
    }

    /**
     * Hides the notes, swaps the backdrop to the "wait" image and sets the wait cursor;
     * stopBusyWaiting undoes this.
     */
    public CursorWait startBusyWaiting() { // Typically on startup or for lengthy loads.
        this.fileListBox.setNote(null);
        this.fileListBox.setBackdropImage(GuiUtils.iiByName("wait"));
        this.fileListBox.repaint();
        return this.pushCursor(Cursor.WAIT_CURSOR);
    }

    /**
     * Closes only the first CursorWait passed; then restores the normal backdrop and redraws the
     * stored notes by calling addMainPanelNote(null).
     */
    public void stopBusyWaiting(final CursorWait... o) {
        if (o != null && o.length > 0) {
            o[0].close();
        }
        this.fileListBox.setBackdropImage(GuiUtils.iiByName("bg"));
        this.addMainPanelNote(null);
    }

    /**
     * Shows the wait cursor on the main window.
     */
    protected void enableBatchUpdateMode() {
        // Not nested: disableBatchUpdateMode sets the default cursor rather than the one in place
        // before.
        this.mainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    /**
     * Restores the default cursor on the main window.
     */
    protected void disableBatchUpdateMode() {
        this.mainFrame.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Ignores duplicates and puts the newest warning first, then gives both warning labels the
     * joined tooltip. Example: adding "A" then "B" gives "<html>B<br><br>A".
     */
    public void addMainFrameWarning(final String warning) {
        if (this.warningsListMainFrame == null) {
            this.warningsListMainFrame = new ArrayList<String>();
        }

        if (this.warningsListMainFrame.contains(warning)) {
            // Do nothing, we already know about it.
            return;
        }

        this.warningsListMainFrame.add(0, warning);

        final String tip = "<html>" + StringUtils.join(this.warningsListMainFrame, "<br><br>");

        // Make sure all the bangs are set up and visible.
        for (final JLabel bang : this.bangs) {
            bang.setToolTipText(tip);
            bang.setVisible(true);
        }
    }

    /**
     * Adds the supplied text to this window's list of notices.
     *
     * @param note HTML text to add, or null to force a refresh
     * @return marker used to remove the text afterwards, or null if note is null
     */
    public Object addMainPanelNote(final String note) {
        // Markers are list indexes at the time of adding, valid only while no earlier note is
        // removed. Example: MAIN_PANEL_TEXT gets 0, so the next note gets 1. A null note adds
        // nothing and just redraws.
        final StringBuilder xnotes = new StringBuilder(256).append("<html><center>");

        Integer newmark = null;
        if (note != null) {
            newmark = this.allMainPanelNotes.size();
            this.allMainPanelNotes.add(note);
        }

        xnotes.append(StringUtils.join(this.allMainPanelNotes, "<br><br>"));
        this.fileListBox.setNote(xnotes.toString());
        this.fileListBox.repaint();
        return newmark;
    }

    /**
     * Removes the note at the marker's index, if any, and redraws the remaining notes.
     */
    public void removeMainPanelNote(final Object mark) {
        if (mark != null) {
            final int index = ((Integer)mark).intValue();
            this.allMainPanelNotes.remove(index);
        }

        // Refresh the displayed notes.
        this.addMainPanelNote(null);
    }

    /**
     * Adds the strong-keys note at most once and removes it only if present, so repeated calls
     * with the same argument change nothing.
     */
    private void warning256(final boolean installed) {
        if (installed && this.strongKeysWarningMarker == null) {
            this.strongKeysWarningMarker = this.addMainPanelNote(GuiMode.STRONG_KEYS_WARNING_TEXT);
        } else if (!installed && this.strongKeysWarningMarker != null) {
            this.removeMainPanelNote(this.strongKeysWarningMarker);
            this.strongKeysWarningMarker = null;
        }
    }

    /**
     * Adds the supplied files to the existing list.
     *
     * @param fzip collection of files to add to the list
     */
    protected void addFiles(final Collection<EWFile> fzip) {
        // Adds every entry and re-sorts; the model listeners then update the count label and
        // action states.
        this.fileListModel.addAll(fzip);
        this.fileListModel.sort();
    }

    /**
     * CALLBACK asks the filter argument; the callers shown pass null and use only the other three
     * values.
     */
    private enum BundleFilter { ALL, ONLY_FILES, ONLY_ENCRYPTED, CALLBACK; };

    // For use by getFilesToProcess(...).
    private class FilesToProcessBundle {
        /**
         * filesList is an Arrays.asList view over the same sorted array as filesArray.
         */
        public List<EWFile> filesList = null;
        public EWFile[] filesArray = null;
        /**
         * Model indexes of entries the filter rejected; filled only when nothing was selected, so
         * the callers can drop them from the list afterwards.
         */
        public int[] indicesToDelistAfterwards = null;
        /**
         * True when any collected entry's peek data counts at least one passphrase; entries
         * without peek data do not affect it.
         */
        public boolean passphrasesPresent = false;
        public boolean temporaryFilesPresent = false;
    }

    /**
     * Returns a list of selected files on the list, or all files if none are selected.
     *
     * @return list of files to process, or null if no input files were collected
     */
    private FilesToProcessBundle getFilesToProcess(BundleFilter bundleFilter, SysUtils.Callable1<EWFile, Boolean> filter) {
        // Uses the selection if any, otherwise the whole model, keeps entries passing
        // bundleFilter, sorts them by EWFile's natural order and records rejected indexes.
        // Example: no selection with [dir, a.txt, b.wzd] and ONLY_FILES gives [a.txt, b.wzd] and
        // delist index 0.
        final FilesToProcessBundle bundle = new FilesToProcessBundle();
        ListIterator<EWFile> lit;
        final List<EWFile> selectedFiles = this.fileList.getSelectedValuesList();
        List<EWFile> array;
        boolean foundall = false;
        if (selectedFiles.size() > 0) {
            lit = selectedFiles.listIterator();
            array = new ArrayList<EWFile>(selectedFiles.size());
        } else {
            lit = this.fileListModel.listIterator();
            array = new ArrayList<EWFile>(this.fileListModel.size());
            foundall = true;
        }
        final List<Integer> indicesToDelistAfterwards = new ArrayList<Integer>();

        final SysUtils.Callable1<EWFile, Void> store = new SysUtils.Callable1<EWFile, Void>() {
            public Void call(final EWFile ewff) throws Exception {
                array.add(ewff);

                // peekdata is read once for the null check and again for the passphrase count.
                if (null != ewff.peekdata()) {
                    bundle.passphrasesPresent |= ewff.peekdata().kcount_pass > 0;
                }
                bundle.temporaryFilesPresent |= ewff.isTemporary();

                return null;
            }
        };

        try {
            while (lit.hasNext()) {
                int index = lit.nextIndex();
                EWFile ewff = lit.next();
                boolean takeit = false;

                switch (bundleFilter) {
                    case ALL: takeit = true; break;
                    case ONLY_FILES: takeit = ewff.isFile(); break;
                    case ONLY_ENCRYPTED: takeit = ewff.isEncrypted(); break;
                    case CALLBACK:
                        takeit = filter.call(ewff).booleanValue();
                        break;
                }

                // Rejected entries are recorded for delisting only when scanning the whole model,
                // since selection indexes would not match model positions.
                if (takeit) {
                    store.call(ewff);
                } else if (foundall) {
                    indicesToDelistAfterwards.add(index);
                }
            }
        } catch (final Exception x) {
            LOGGER.warn("Bizarre error bundling files, " + Log.d(x), x);
        }

        // Reached when nothing passed the filter or iteration failed before anything was stored;
        // callers then return without starting.
        if (array.isEmpty()) {
            // Shouldn't get here?
            LOGGER.error("getFiles gets an empty list, how was this enabled?");
            return null;
        }

        final EWFile[] eaff = array.toArray(new EWFile[array.size()]);
        Arrays.sort(eaff);
        bundle.filesArray = eaff;
        bundle.filesList = Arrays.asList(eaff);

        bundle.indicesToDelistAfterwards = new int[indicesToDelistAfterwards.size()];
        ListIterator<Integer> indy = indicesToDelistAfterwards.listIterator();
        int ii = 0;
        while (indy.hasNext()) {
            bundle.indicesToDelistAfterwards[ii++] = indy.next();
        }

        return bundle;
    }

    /**
     * Captures the selected indexes before clearing the selection, removes those entries under an
     * adjusting selection, then re-sorts; the model listener refreshes the action states.
     */
    protected void doRemoveFile() {
        final int[] selected = GuiMode.this.fileList.getSelectedIndices();
        GuiMode.this.fileList.getSelectionModel().setValueIsAdjusting(true);
        GuiMode.this.fileList.removeSelectionInterval(0, GuiMode.this.fileListModel.size());

        GuiMode.this.fileListModel.removeAll(selected);

        GuiMode.this.fileList.getSelectionModel().setValueIsAdjusting(false);

        GuiMode.this.fileListModel.sort();
        GuiMode.this.mainFrame.repaint();
    }

    /**
     * Listeners registered for the name are notified during setValue, on the calling thread, while
     * the lock is held.
     */
    @SuppressWarnings("synthetic-access")
    public void setRuntimeValue(final String name, final Object value) {
        synchronized (this.runtimeLock) {
            this.runtimeValues.setValue(name, value);
        }
    }

    public Object getRuntimeValue(final String name) {
        return this.runtimeValues.getValue(name);
    }

    /**
     * Returns dfl when the name has no value, as getArchivePanel does for "output.compress".
     */
    public Object getRuntimeValue(final String name, final Object dfl) {
        return this.runtimeValues.getValue(name, dfl);
    }

    public void addRuntimeListener(final String name, final PropertyChangeListener pcel) {
        this.runtimeValues.addListener(name, pcel);
    }

    /**
     * Only KeychainManager events are handled; anything else is ignored.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent evt) {
        if (evt.getSource() instanceof KeychainManager) {
            // A rename changes the text of the first menu item whose text equals the old name,
            // which keeps the shared listener's name lookup correct.
            if (evt.getPropertyName().equals("keychain name")) {
                for (final Component comp : this.manageKeychain.getMenuComponents()) {
                    if (comp instanceof JMenuItem) {
                        final JMenuItem item = (JMenuItem) comp;
                        if (item.getText().equals(evt.getOldValue())) {
                            item.setText((String) evt.getNewValue());
                            break;
                        }
                    }
                }
            } else if (evt.getPropertyName().equals("num keychains")) {
                // Dropping to zero empties and disables the menu; from zero the menu is enabled
                // and filled, otherwise it is cleared and rebuilt. Example: going from 2 to 3
                // keychains rebuilds three items.
                if (((Integer)evt.getNewValue()).intValue() == 0) {
                    this.manageKeychain.removeAll();
                    this.manageKeychain.setEnabled(false);
                } else {
                    if (((Integer)evt.getOldValue()).intValue() == 0) {
                        this.manageKeychain.setEnabled(true);
                    } else {
                        this.manageKeychain.removeAll();
                    }

                    for (String keychainName : KeychainManager.getKeychainManager().getKeychainNames()) {
                        final JMenuItem item = new JMenuItem(keychainName);
                        item.addActionListener(this.keychainManageActionListener);
                        this.manageKeychain.add(item);
                    }
                }
            }
        }
    }

    /**
     * Opens one FileInfoDialog per input, cascading the windows; null or empty input does nothing.
     */
    private static void doFileHashes(
            final List<String> hashargs,
            final Collection<EWFile> infiles,
            final JFrame _pri) throws IllegalArgumentException {
        if (infiles == null || infiles.isEmpty()) {
            return;
        }

        final List<MessageDigesters.Algorithm> algsel;
        // Without hash arguments MD5 and SHA256 are used; otherwise each argument must equal an
        // Algorithm constant name, or valueOf throws IllegalArgumentException.
        if (hashargs == null || hashargs.isEmpty()) {
            // Default to two reasonable values.
            algsel = Arrays.asList(new MessageDigesters.Algorithm[]{
              MessageDigesters.Algorithm.MD5,
              MessageDigesters.Algorithm.SHA256
            });
        } else {
            algsel = new ArrayList<MessageDigesters.Algorithm>(hashargs.size());
            for (final String halg : hashargs) {
                final MessageDigesters.Algorithm mdalg = MessageDigesters.Algorithm.valueOf(halg);
                algsel.add(mdalg);
            }
        }

        final Dimension scs = Toolkit.getDefaultToolkit().getScreenSize();
        // Starts at the frame's screen location, or at the screen centre when there is no frame.
        final Point whr = _pri != null ? _pri.getLocationOnScreen() : new Point(scs.width/2, scs.height/2);

        for (EWFile ewf : infiles) {
            // Cascade the dialogs, wrapping at the screen edges.
            whr.x += 30;
            whr.y += 30;
            // Each dialog moves 30 pixels right and down, and an axis resets to 0 when 300 by 150
            // pixels would pass the screen edge. Example: on 1920 by 1080 from the centre, y runs
            // 570, 600 up to 930, then 960 plus 150 exceeds 1080, so y becomes 0.
            if (whr.x + 300 > scs.width) {
                whr.x = 0;
            }
            if (whr.y + 150 > scs.height) {
                whr.y = 0;
            }
            // The parent may be null, as in the command-line hash mode.
            FileInfoDialog fidlg = new FileInfoDialog(_pri, algsel, ewf);
            fidlg.setLocation(whr);
            fidlg.setVisible(true);
        }

        return;
    }

    /**
     * Confirms, then shows a small frame where the progress text from CommandLineMode.doSecDelete
     * appears, followed by a final summary line.
     */
    private static void doSecDelete(
            final Collection<EWFile> infiles,
            final SecureRandomSource csrng,
            final MessageDigestSource hfact) {
        if (infiles.isEmpty()) {
            return;
        }

        String fparam = null;
        // Several files are described by count, for example "these 3 files"; a single file by its
        // name.
        if (infiles.size() > 1) {
            fparam = "these " + infiles.size() + " files";
        } else {
            fparam = infiles.iterator().next().getFile().getName();
        }

        // 42 is Delete and 17 Cancel, and 17 is also passed ahead of the message; anything but 42
        // logs and returns.
        int choice = InformInquire.inquireSimple("Delete " + fparam + " securely?<br>" +
                "<b>This cannot be undone.</b>", 17,
                "Cancel", 42,
                "Delete");
        if (choice != 42) {
            LOGGER.info("Standalone secure delete cancelled by user.");
            return;
        }

        final JLabel lab = new JLabel("Progress:");

        // A read-only, word-wrapping text area styled like the label, 10 rows by 85 columns,
        // receives the progress output.
        final JTextArea msgbox = new JTextArea(10, 85);
        msgbox.setFont(lab.getFont());
        msgbox.setBackground(lab.getBackground());
        msgbox.setLineWrap(true);
        msgbox.setWrapStyleWord(true);
        msgbox.setEditable(false);

        final JScrollPane msgscroll = new JScrollPane(msgbox);
        msgscroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        // With no fixed preferred size, the scroll pane sizes itself from the text area's rows and
        // columns.
        msgscroll.setPreferredSize(null);

        final Dimension scs = Toolkit.getDefaultToolkit().getScreenSize();
        final Point whr = new Point(scs.width/2, scs.height/2);

        // The frame's top-left corner is placed at the screen centre, and closing it disposes only
        // this frame.
        final JFrame _pri = new JFrame(Constants.EWFULL);
        _pri.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        GuiUtils.setEWIcons(_pri);
        _pri.setLayout(new BorderLayout());
        _pri.add(lab, BorderLayout.NORTH);
        _pri.add(msgscroll, BorderLayout.CENTER);
        _pri.pack();
        _pri.setLocation(whr);
        _pri.setResizable(false);
        _pri.setVisible(true);

        // Everything printed through ops lands in the text area; the flush at the end pushes the
        // summary out.
        final PrintWriter ops = new PrintWriter(new TextAreaOutputStream(msgbox));

        boolean allgood = false;
        try {
            // Any Throwable is logged and counted as failure, so the summary then reports that at
            // least one file remains.
            allgood = CommandLineMode.doSecDelete(infiles, ops, csrng, hfact, true);
        } catch (final Throwable tx) {
            LOGGER.error("Could not securely remove files.", tx);
        }

        if (allgood) {
            ops.println("\n*** All files removed.");
        } else {
            ops.println("\n*** At least one file remains due to errors!");
        }
        ops.flush();

        return;
    }

    /**
     * Wraps act() with debug begin and end logging; whether to log is captured when the action is
     * constructed, so a later change of log level has no effect on existing actions.
     */
    abstract class TracedAction extends AbstractAction {
        private final boolean logInOut;

        public TracedAction(final String name) {
            super(name);
            this.logInOut = GuiMode.LOGGER.isDebugEnabled();
        }

        public abstract void act();

        @Override
        public void actionPerformed(final ActionEvent e) {
            if (this.logInOut) {
                GuiMode.LOGGER.debug("GUI action begins {} {}", this.getValue(Action.NAME), e);
                this.act();
                GuiMode.LOGGER.debug("GUI action ends {}", this.getValue(Action.NAME));
            } else {
                this.act();
            }
        }
    };

    /**
     * An action bound to one boolean preference; triggering it stores the opposite of the current
     * value as "true" or "false".
     */
    public class TracedPrefToggle extends TracedAction {
        private final String prefKey;
        public TracedPrefToggle(final String name, final String pref) {
            super(name);
            this.prefKey = pref;
        }
        public String prefkey() {
            return this.prefKey;
        }
        @Override
        public void act() {
            // Toggle the preference.
            boolean cval = GuiMode.this.prefsMgr.getAsBoolean(this.prefKey);
            GuiMode.this.prefsMgr.put(this.prefKey, Boolean.toString(! cval));
        }
        /**
         * The checkbox follows later preference changes from any source through its own listener
         * and starts from the stored value.
         */
        public JCheckBoxMenuItem makeCheckbox() {
            final JCheckBoxMenuItem cbm = new JCheckBoxMenuItem(this);
            PreferenceChangeListener pchl = new PreferenceChangeListener() {
                @Override
                public void preferenceChange(final PreferenceChangeEvent evt) {
                    final boolean stat = Boolean.parseBoolean(evt.getNewValue());
                    cbm.setSelected(stat);
                }
            };
            GuiMode.this.prefsMgr.addListener(this.prefkey(), pchl);
            cbm.setSelected(GuiMode.this.prefsMgr.getAsBoolean(this.prefkey()));
            return cbm;
        }
    }

    /**
     * Implements a cursor as an AutoCloseable object; <CODE>close()</CODE> restores the previous cursor.
     * Closing twice is okay.
     */
    public static class CursorWait implements AutoCloseable {
        /**
         * _parent becomes null after the first close, which makes later calls to close do nothing.
         */
        private Window _parent;
        private Cursor _prev;

        private CursorWait() {
            super();
        }

        /**
         * Remembers the window's current cursor before setting the new one, so close can put it
         * back.
         */
        private CursorWait(final Window w, final int ctyp) {
            super();

            _parent = w;
            _prev = _parent.getCursor();
            _parent.setCursor(Cursor.getPredefinedCursor(ctyp));
        }

        /**
         * Restores the remembered cursor once and then drops the window reference.
         */
        @Override
        public void close() {
            if (this._parent != null) {
                this._parent.setCursor(this._prev);
                this._parent = null;
            }
        }

        /**
         * Restores the cursor at garbage collection if close was never called; when that happens
         * is up to the JVM.
         */
        @Override
        protected void finalize() throws Throwable {
            this.close();
            super.finalize();
        }
    }

} // end class GuiMode
