package mivelia.ui.wizards;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.CommentClickField;
import mivelia.ui.ConstrainedLabel;
import mivelia.ui.GlassButton;
import mivelia.ui.SafeFileChooser;
import mivelia.ui.TextAreaOutputStream;
import mivelia.util.CertUtils;
import mivelia.util.GuiUtils;
import mivelia.util.SysUtils;
import mivelia.util.desktop.Command;
import mivelia.wizard.EncryptionWizard;
import mivelia.wizard.ii.InformInquire;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;

/**
 * Panel for getting user data for new keypair and spawning the keytool process.
 */
public class GenKeyPairPanel extends SwingWorker<Void,String> {
    private static final Logger LOGGER = Log.getFor(GenKeyPairPanel.class);
    
    private static final String[][] TEXTS = {{ // index 0
        "New Key Pair",
       "This utility walks you through the process of creating "
            + "a new public/private keypair.  When finished, you "
            + "will have a public certificate usable for encryption "
            + "and a private key usable for decryption.",
       "Your private key <b>must be protected!</b>&nbsp;&nbsp;"
            + "If it is stolen, other people can decrypt your "
            + "files.  If you lose it, you will not be able to "
            + "decrypt your own files.",
       "The public certificate will be &quot;self-signed&quot; and "
            + "will not be trusted by browsers and other security "
            + "software.  This makes no difference for Encryption "
            + "Wizard but may impact how you use the certificate "
            + "with other software or other people.&nbsp; "
            + "(You can get your certificate signed by trusted "
            + "authorities to address those issues.  However, "
            + "generating a Certificate Signing Request from your "
            + "keypair is beyond the scope of this tool.)",
       "Each step requires you to enter information before the "
            + "<b>Next</b> button will become usable.  If you are "
            + "ever uncertain as to what information is still "
            + "missing, hover the mouse over the grayed-out "
            + "<b>Next</b> button."
    },{ // index 1
        "Private Key Storage",
        "Choose a file in which to store your private key.",
        "If the file does not exist, it will be created with "
            + "your key.  If you choose an existing file, your key "
            + "will be added to it."
    },{ // index 2
        "Private Key Parameters",
        "The <b>friendly name</b> is a short alias by which this "
            + "key will be listed in the private key storage "
            + "and on Encryption Wizard's various key selection "
            + "screens.&nbsp;&nbsp; The <b>expiration</b> does not "
            + "affect Encryption Wizard but may determine how "
            + "long other software can work with this certificate.",
        "My %s Encryption Key",
        "The remaining parameters should not be changed if you "
            + "are unfamiliar with them.&nbsp; The exact choices "
            + "available depend on your edition of Encryption Wizard, "
            + "and not all combinations necessarily make good sense "
            + "for your intended use.&nbsp; Do not mix and match at "
            + "random!"
    },{ // index 3
        "Distinguished Name",
        "These are some potential elements making up an "
            + "<i>X.500 Distinguished Name</i>.<br>"
            + "<br>The <b>CN</b> element (<i>Common Name</i>) is "
            + "required; the rest are optional but can be helpful "
            + "when other people are examining your public certificate.  "
            + "The Common Name is free-form text but should make "
            + "sense within the context of its organization, if any.",
        "J. Random User",
        "your.address@example.com",
        "Coffee Consumption Directorate",
        "<i>Organizational Unit</i>, such as a department name",
        "Example DotCom, Inc.",
        "<i>Organization</i>, such as a corporate or division name",
        "The two-letter ISO country code"
    },{ // index 4
        "Passwords",
        "The key storage file is password-protected.  ",
        "Because you are creating this file (<i>%s</i>&nbsp; from "
            + "step 2), you must also create a password.",
        "Because you are adding a key to an existing file "
            + "(<i>%s</i>&nbsp; from step 2), you must provide its password.",
        "The individual private key being created can also have "
            + "its own password.  By default the same password is "
            + "reused to make key management a little easier.",
        "Reuse key store password as private key password"
    },{ // index 5
        "Public Certificate",
        "Choose a file in which to save your X.509 public certificate.  "
                + "It will be stored as plain text (Base64 "
                + "encoded \"PEM\" format).",
        "If you choose an existing file, it will be <b>replaced</b> "
                + "with your new certificate."
    }};
    
    private static final String[] KEYALGS = {
        "RSA + SHA1withRSA",
        "RSA + SHA256withRSA",
        "RSA + SHA512withRSA"
    };
    
    private static final Integer[] KEYSIZES = {1024,2048,3072,7168,15360};
    
    // private data
    private final Component _parent;
    private int _state;
    private final JDialog _output_dialog;
    private final JScrollPane _output_scroll;
    private final JTextArea _output_textarea;
    private PrintStream _os;
    
    private Path _keystore;
    private Path _cert;
    private String _alias;
    private String _x509_cn;
    private String _x509_email;
    private String _x509_ou;
    private String _x509_o;
    private String _x509_c;
    private String _x509_dn;
    private char[] _keystore_pass;
    private int _validity_months = 6;  // six months
    private int _keysize_idx = 1;
    private int _keyalg_idx = 1;
    
    private static final int iBACK   =  5;
    private static final int iCANCEL = 12;
    private static final int iNEXT   = 42;
    private static final String sBACK   = "<< Back";
    private static final String sCANCEL = "Cancel";
    private static final String sNEXT   = "Next >>";
    
    // simple associated class
    private class NextEnabler {
        public final JButton button;
        private Map<Integer,String> map;
        private int numpossibles;
        private boolean[] blocked;
        private NextCallback onclick;
        
        public NextEnabler (JButton be) {
            button = be;
            map = new HashMap<Integer,String>(3);
            numpossibles = 0;
            
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // sanity
                    if (! ae.getSource().equals(button)) return;
                    
                    // sanity again
                    if (onclick != null) {
                        try {
                            onclick.call();
                        }
                        catch (Exception e) {
                            throw new RuntimeException("GKPP callback "
                                    + e.getClass().getName() + ": "
                                    + e.getMessage(), e);
                        }
                    }
                }
            });
        }
        
        public boolean update () {
            check();
            boolean ready = true;
            String reasons = null;
            for (int i=0; i<blocked.length; ++i)
            {
                if (blocked[i]) {
                    ready = false;
                    if (reasons == null) {
                        reasons = map.get(i);
                    }
                    else {
                        reasons += "<br>" + map.get(i);
                    }
                }
            }
            button.setEnabled(ready);
            button.setToolTipText(ready ? "Ready!" : "<html>" + reasons);
            return ready;
        }
        
        private void check () {
            if (blocked == null) {
                blocked = new boolean[numpossibles];
                for (int i=0; i<blocked.length; ++i)
                    blocked[i] = false;
            }
        }
        
        public int reason (String message) {
            int id = numpossibles++;
            map.put(id, message);
            
            return id;
        }
        
        public void prevent (int id) {
            check();
            blocked[id] = true;
            update();
        }
        
        public void satisfied (int id) {
            check();
            blocked[id] = false;
            update();
        }
        
        public void whendone (NextCallback c) {
            onclick = c;
        }
    }
    interface NextCallback extends Callable<Void> {}
    
    // private constructor
    private GenKeyPairPanel (Component parent, int rows, int cols) {
        _parent = parent;
        _state = 0;
        
        JLabel outlabel = new JLabel("KeyTool output:");
        
        _output_textarea = new JTextArea(rows, cols);
            _output_textarea.setFont(outlabel.getFont());
            _output_textarea.setLineWrap(true);
            _output_textarea.setWrapStyleWord(true);
            _output_textarea.setEditable(false);
        _output_scroll = new JScrollPane(_output_textarea);
            _output_scroll.setVerticalScrollBarPolicy(
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                _output_scroll.setPreferredSize(null);
                
        Point location;
        if (_parent != null) {
            location = _parent.getLocation();
        }
        else {
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            location = new Point (screen.width/2, screen.height/2);
        }
        location.translate(100,100);
        
        _output_dialog = new JDialog(
                (_parent != null ? (JFrame)_parent : null),
                "New Key Pair (" + Constants.EWFULL + ")", false);
            _output_dialog.setVisible(false);
            _output_dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            GuiUtils.setEWIcons(_output_dialog);
        _output_dialog.setLayout(new BorderLayout());
        _output_dialog.add(outlabel, BorderLayout.NORTH);
        _output_dialog.add(_output_scroll, BorderLayout.CENTER);
        _output_dialog.pack();
        _output_dialog.setLocation(location);
        _output_dialog.setResizable(true);
        
        _os = new PrintStream( new TextAreaOutputStream(_output_textarea) );
    }
    
    

    @Override
    protected Void doInBackground() throws Exception {
        go();
        
        return null;
    }

    @Override
    protected void done() {
        if (_state != 7) {
            // cancelled or failed exception
            LOGGER.info("GKPP done() reports cancelled state {}", _state);
            _os.close();
            _os = null;
            _output_dialog.setVisible(false);
            _output_dialog.dispose();
            // grace
            try { Thread.sleep(100); } catch (InterruptedException ire) {}
            System.gc();
        }
        else {
            // success!
            _output_dialog.setVisible(true);
            _output_dialog.toFront();
            JScrollBar sb = _output_scroll.getVerticalScrollBar();
            sb.setValue( sb.getMinimum() );
        }
    }
    
    private void go () {
        try {
            goImpl();
        }
        catch (Throwable ite) {
            System.err.format(
                    "GKPP impl invocation failure, %s, "
                       + "stack trace follows\n",
                    Log.d(ite));
            EncryptionWizard.dumpFailure(
                    "GKPP go() catch block",
                    ite,
                    false);
        }
        finally {
            // grace
            try { Thread.sleep(100); } catch (InterruptedException ire) {}
        }
    }

    @Override
    protected void process(List<String> chunks) {
        for (String s : chunks) {
            _os.println(s);
        }
    }
    
    private void goImpl () {
        if (_state == 0) ++_state;
        int step;
        do {
            int nextjump = 0;
            String[] parts = TEXTS[_state-1];
            String title = String.format("%s (step %d of 7)", parts[0], _state);
            Component inner = null;
            JButton nextbutton = null;
            switch (_state) {
                case 1: {
                    inner = showExplanation(parts);
                    step = popup(title, inner, iCANCEL, sCANCEL, iNEXT, sNEXT);
                    break;
                }
                case 2: {
                    NextEnabler next_enabler = 
                            new NextEnabler(new JButton(sNEXT));
                    inner = showGetKeystore(parts, next_enabler);
                    step = popup(title, inner, next_enabler.button);
                    break;
                }
                case 3: {
                    NextEnabler next_enabler = 
                            new NextEnabler(new JButton(sNEXT));
                    inner = showGetKeyParams(parts, next_enabler);
                    step = popup(title, inner, next_enabler.button);
                    break;
                }
                case 4: {
                    NextEnabler next_enabler = 
                            new NextEnabler(new JButton(sNEXT));
                    inner = showGetDName(parts, next_enabler);
                    step = popup(title, inner, next_enabler.button);
                    break;
                }
                case 5: {
                    NextEnabler next_enabler = 
                            new NextEnabler(new JButton(sNEXT));
                    inner = showGetPasswords(parts, next_enabler);
                    step = popup(title, inner, next_enabler.button);
                    break;
                }
                case 6: {
                    NextEnabler next_enabler = 
                            new NextEnabler(new JButton("Finish"));
                    inner = showGetCertFile(parts, next_enabler);
                    step = popup(title, inner, next_enabler.button);
                    break;
                }
                default: {
                    throw new RuntimeException("GKPP state " + _state);
                }
            }
            _state += step;
        }
        while (_state > 0 && _state < 7);
        if (_state != 7) return;  // cancelled
        //else
        try {
            spawnKeyTool();
        }
        finally {
            Arrays.fill(_keystore_pass, '\u0000');
        }
    }
    
    // Joins the arguments for display, replacing those at the given
    // indices (sorted here first) with a redaction marker.  Indices
    // past the end of the argument list yield an error marker instead.
    private String accumulateWithPasswords (
            LinkedList<String> args,
            int... indices)
    {
        StringBuilder sb = new StringBuilder(1024);
        Arrays.sort(indices);
        if (indices[indices.length-1] >= args.size()) {
            return "[ERROR ERROR ERROR]";
        }
        
        int i = 0;
        int secneedle = 0;
        boolean checksecrets = true;
        for (String s : args) {
            if (checksecrets && i == indices[secneedle]) {
                sb.append("[REDACTED] ");
                ++secneedle;
                if (secneedle == indices.length) checksecrets = false;
            }
            else {
                // only quote args with spaces in them
                if (s.contains(" ")) sb.append('"').append(s).append('"');
                else sb.append(s);
                sb.append(' ');
            }
            ++i;
        }
        
        return sb.toString();
    }
    
    private void spawnKeyTool () {
        assert (! SwingUtilities.isEventDispatchThread()) : "spawnKeyTool on the EDT?";
        
        publish("*** Using " + KEYTOOL.toString());
        publish("*** Any output will be prefixed with "
            + "\"kt>\"");
        _output_dialog.setVisible(true);
            
        String[] keyalgparts = KEYALGS[_keyalg_idx].split(" \\+ ");
        LinkedList<String> genargs = new LinkedList<String>();
        genargs.add("-storetype");
            genargs.add("pkcs12");
        genargs.add("-keystore");
            genargs.add( _keystore.toString() );
        genargs.add("-storepass:env");
            genargs.add( KEYTOOL_PASS_ENV );  // the password itself goes in the environment
        genargs.add("-alias");
            genargs.add( _alias );
        LinkedList<String> args = new LinkedList<String>(genargs);
        args.add("-genkeypair");
        args.add("-keyalg");
            args.add( keyalgparts[0] );  // e.g., "RSA"
        args.add("-keysize");
            args.add( KEYSIZES[_keysize_idx].toString() );  // e.g., "7168"
        args.add("-sigalg");
            args.add( keyalgparts[1] );  // e.g., "SHA512withRSA"
        args.add("-dname");
            args.add( _x509_dn );
        args.add("-validity");
            args.add( Integer.toString((30 * _validity_months)) );
        args.add("-ext");
            args.add("KeyUsage=digitalSignature,keyEncipherment,dataEncipherment");
                // keyEncipherment is for the RSA key
                // dataEncipherment is for symmetric key encrypt and decrypt
        if (_x509_email != null) {
            args.add("-ext");
                args.add("SubjectAlternativeName=EMAIL:" + _x509_email);
        }
        args.add("-v");
        publish("*** Functional arguments are:  "
            + accumulateWithPasswords(args, 5) + '\n');
        args.add(0, "-debug");
        
        PrintStream ktos = new PrintStream(_os) {
            @Override public void println(String x) {
                super.print("kt>  ");
                super.println(x);
            }
        };
        Command cmd = new Command("gkpp key tool",
                KEYTOOL.toString(),
                args);
        cmd.environment().put(KEYTOOL_PASS_ENV, new String(_keystore_pass));
        cmd.doFinestLogging(Constants.isDebug("privacy"));
        int ec = cmd.execute(ktos);
        publish("");
        if (ec != 0) {
            publish("*** Error code " + ec);
            publish("*** Public certificate will not be extracted.");
            return;
        }
        //else
        publish("*** Keypair created successfully.  Extracting the public certificate...");
        
        LinkedList<String> exargs = new LinkedList<String>(genargs);
        exargs.add("-exportcert");
        exargs.add("-rfc");
        exargs.add("-file");
            exargs.add( _cert.toString() );
        exargs.add("-v");
        publish("*** Functional arguments are:  "
            + accumulateWithPasswords(exargs, 5) + '\n');
        exargs.add(0, "-debug");
        cmd = new Command("gkpp key tool",
                KEYTOOL.toString(),
                exargs);
        cmd.environment().put(KEYTOOL_PASS_ENV, new String(_keystore_pass));
        cmd.doFinestLogging(Constants.isDebug("privacy"));
        ec = cmd.execute(ktos);
        publish("");
        if (ec != 0) {
            publish("*** Error code " + ec);
            publish("*** Public certificate could not be extracted.");
            return;
        }
        //else
        publish("*** Public certificate extracted successfully.  Factoids follow.");
        try (InputStream is = Files.newInputStream(_cert)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate newcert = (X509Certificate)cf.generateCertificate(is);
            publish("\n*** X.500 Distinguished Name (Subject/Issuer) is:");
            publish(newcert.getSubjectX500Principal().getName());
            publish("\n*** Certificate expires:");
            publish(DateFormat.getDateTimeInstance(
                    DateFormat.FULL, DateFormat.FULL).format(
                            newcert.getNotAfter()));
            publish("\n*** SHA-1 fingerprint is:");
            publish(CertUtils.createFingerprint(newcert));
        }
        catch (IOException | CertificateException ace) {
            EncryptionWizard.logFailure(
                    "GKPP could not open new cert",
                    ace);
            publish("!!! Tried to display the new certificate, but encountered problems.");
            publish("!!! Complete error text is in the system log.");
        }
        publish("\n*** Finished!  This window may be closed at your convenience.  The information");
        publish("*** above may be copied out if you need to preserve it.");
    }
    
    
    
    // helper methods
    private Component showExplanation (String[] parts) {
        JPanel ret = new JPanel(false);
        ret.setLayout(new BoxLayout(ret, BoxLayout.PAGE_AXIS));
        
        ret.add(newJLabel(parts[1]));
        
        ret.add(Box.createRigidArea(new Dimension(0,10)));
        JLabel warning = newJLabel(parts[2]);
        warning.setIcon( UIManager.getIcon("OptionPane.warningIcon") );
        warning.setHorizontalAlignment(JLabel.LEADING);
        ret.add(warning);
        
        for (int i=3; i<parts.length; ++i) {
            ret.add(Box.createRigidArea(new Dimension(0,10)));
            ret.add( newJLabel(parts[i]) );
        }
        
        ret.add(Box.createRigidArea(new Dimension(0,10)));
        return ret;
    }
    
    private Component showGetKeystore (String[] parts,
            NextEnabler readycheck)
    {
        int RC_FILENAME = readycheck.reason("A filename must be entered");
        readycheck.prevent(RC_FILENAME);
        
        JPanel ret = new JPanel();
        ret.setLayout(new BorderLayout(10,15));
        
        JLabel desc = newJLabel(parts[1]);
        ret.add(desc, BorderLayout.NORTH);
        
        final JTextField keystorefilename = new JTextField();
        ret.add(keystorefilename, BorderLayout.CENTER);
        JButton get = new GlassButton("Location...");
        get.addActionListener(new ActionListener() {
            @Override public void actionPerformed (ActionEvent ae) {
                SafeFileChooser jfc = SafeFileChooser.pkcs12();
                
                jfc.setSafeSelectedFile(new File(keystorefilename.getText())
                        .getAbsoluteFile());
                int choice = jfc.showOpenDialog(ret);
                if (choice != SafeFileChooser.APPROVE_OPTION) return;
                //else
                File f = jfc.getSafeSelectedFile();
                keystorefilename.setText(f.getPath());
            }
        });
        ret.add(get, BorderLayout.EAST);
        JLabel warn = newJLabel(parts[2]);
        ret.add(warn, BorderLayout.SOUTH);
        
        keystorefilename.getDocument().addDocumentListener(
                new DocumentListener() {
                    @Override public void removeUpdate (DocumentEvent de) {
                        if (de.getDocument().getLength() > 0)
                            readycheck.satisfied(RC_FILENAME);
                        else readycheck.prevent(RC_FILENAME);
                    }
                    @Override public void insertUpdate (DocumentEvent de) {
                        removeUpdate(de);
                    }
                    @Override public void changedUpdate (DocumentEvent de) {}
                });
        if (_keystore != null)
            keystorefilename.setText(_keystore.toString());
        
        readycheck.whendone(new NextCallback() {
            @Override public Void call() throws Exception {
                String name = keystorefilename.getText().trim();
                _keystore = Paths.get(name).toAbsolutePath();
                
                return null;
            }
        });
        
        return ret;
    }
    
    private Component showGetKeyParams (String[] parts,
            final NextEnabler readycheck)
    {
        int RC_ALIAS = readycheck.reason("The <i>&quot;friendly name&quot;</i> "
                + "must be entered");
        readycheck.prevent(RC_ALIAS);
        
        final JTextField aliasfield;
        final JSpinner months;
        final JComboBox keysizebox;
        final JComboBox algsbox;
        
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel ret = new JPanel(gbl);
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0,0,10,0);
        JLabel inform = newJLabel(parts[1], 500);
        ret.add(inform, gbc);
        
        GridBagConstraints gbc0 = new GridBagConstraints();
        gbc0.gridx = 0;
        gbc0.gridy = 1;
        gbc0.insets = new Insets(5,0,5,10);
        JLabel alias = newJLabel("Friendly Name");
        ret.add(alias, gbc0);
        gbc0.gridx += 1;
        gbc0.gridwidth = GridBagConstraints.REMAINDER;
        gbc0.fill = GridBagConstraints.HORIZONTAL;
        final String theDay = String.format(parts[2],
                new SimpleDateFormat("EEEE").format(new Date()));
        aliasfield = new CommentClickField(theDay);
        ret.add(aliasfield, gbc0);
        gbc0.gridx = 0;
        gbc0.gridy += 1;
        gbc0.gridwidth = 1;
        gbc0.anchor = GridBagConstraints.EAST;
        gbc0.fill = GridBagConstraints.NONE;
        JLabel moy1 = newJLabel("Expiration in...");
        ret.add(moy1, gbc0);
        gbc0.gridx += 1;
        gbc0.fill = GridBagConstraints.HORIZONTAL;
        gbc0.anchor = GridBagConstraints.CENTER;
        months = new JSpinner(new SpinnerNumberModel(1, 1, 120, 1));
        ret.add(months, gbc0);
        gbc0.gridx += 1;
        gbc0.gridwidth = GridBagConstraints.REMAINDER;
        gbc0.fill = GridBagConstraints.HORIZONTAL;
        gbc0.anchor = GridBagConstraints.WEST;
        JLabel moy2 = newJLabel("...months, beginning now.");
        ret.add(moy2, gbc0);
        
        GridBagConstraints gbc_note = (GridBagConstraints)gbc0.clone();
        gbc_note.gridx = 0;
        gbc_note.gridy += 1;
        gbc_note.weightx = 1.0;
        gbc_note.gridwidth = GridBagConstraints.REMAINDER;
        gbc_note.fill = GridBagConstraints.BOTH;
        gbc_note.insets = new Insets(10,0,5,0);
        JLabel note = newJLabel(parts[3], 500);
        ret.add(note, gbc_note);
        
        gbc0.gridx = 0;
        gbc0.gridy += 2;
        gbc0.gridwidth = 1;
        gbc0.anchor = GridBagConstraints.EAST;
        gbc0.fill = GridBagConstraints.NONE;
        JLabel ksize = newJLabel("Keysize");
        ret.add(ksize, gbc0);
        gbc0.gridx += 1;
        gbc0.anchor = GridBagConstraints.WEST;
        keysizebox = new JComboBox(KEYSIZES);
        ret.add(keysizebox, gbc0);
        gbc0.gridx += 1;
        gbc0.anchor = GridBagConstraints.EAST;
        JLabel keyalgs = newJLabel("Key+Signing Algorithm");
        ret.add(keyalgs, gbc0);
        gbc0.gridx += 1;
        gbc0.anchor = GridBagConstraints.WEST;
        algsbox = new JComboBox(KEYALGS);
        ret.add(algsbox, gbc0);
        
        aliasfield.getDocument().addDocumentListener(
                new DocumentListener() {
                    @Override public void removeUpdate (DocumentEvent de) {
                        if (((CommentClickField)aliasfield).isChanged())
                            readycheck.satisfied(RC_ALIAS);
                        else readycheck.prevent(RC_ALIAS);
                    }
                    @Override public void insertUpdate (DocumentEvent de) {
                        removeUpdate(de);
                    }
                    @Override public void changedUpdate (DocumentEvent de) {}
                });
        
        aliasfield.setText(_alias);
        months.setValue(_validity_months);
        keysizebox.setSelectedIndex(_keysize_idx);
        algsbox.setSelectedIndex(_keyalg_idx);
        
        readycheck.whendone(new NextCallback() {
            @Override public Void call() throws Exception {
                _alias = aliasfield.getText().trim();
                _validity_months = ((SpinnerNumberModel)months.getModel())
                        .getNumber().intValue();
                int selected = keysizebox.getSelectedIndex();
                if (selected != -1) _keysize_idx = selected;
                selected = algsbox.getSelectedIndex();
                if (selected != -1) _keyalg_idx = selected;
                
                return null;
            }
        });
        
        return ret;
    }
    
    // substitute commas to properly escape them as needed
    private String escapeComma (String in) {
        return in.replace(",", "\\,");
    }
    
    private Component showGetDName (String[] parts,
            final NextEnabler readycheck)
    {
        int RC_CN = readycheck.reason("The CN (<i>Common Name</i>) "
                + "must be entered");
        readycheck.prevent(RC_CN);
        
        final JTextField cnfield;
        final JTextField emailfield;
        final JTextField oufield;
        final JTextField ofield;
        final JTextField cfield;
        
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel ret = new JPanel(gbl);
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0,0,10,0);
        JLabel inform = newJLabel(parts[1], 400);
        ret.add(inform, gbc);
        
        GridBagConstraints gbc0 = new GridBagConstraints();
        gbc0.gridx = 0;
        gbc0.gridy = 1;
        gbc0.gridwidth = 1;
        gbc0.anchor = GridBagConstraints.EAST;
        gbc0.insets = new Insets(5,0,5,10);
        JLabel cnlab = newJLabel("CN");
        ret.add(cnlab, gbc0);
        gbc0.gridx += 1;
        gbc0.gridwidth = GridBagConstraints.REMAINDER;
        gbc0.anchor = GridBagConstraints.WEST;
        cnfield = new CommentClickField(parts[2], 30);
        ret.add(cnfield, gbc0);
        gbc0.gridx = 0;
        gbc0.gridy += 1;
        gbc0.gridwidth = 1;
        gbc0.anchor = GridBagConstraints.EAST;
        JLabel emlab = newJLabel("EMAIL");
        ret.add(emlab, gbc0);
        gbc0.gridx += 1;
        gbc0.gridwidth = GridBagConstraints.REMAINDER;
        gbc0.anchor = GridBagConstraints.WEST;
        emailfield = new CommentClickField(parts[3], 30);
        ret.add(emailfield, gbc0);
        gbc0.gridx = 0;
        gbc0.gridy += 1;
        gbc0.gridwidth = 1;
        gbc0.anchor = GridBagConstraints.EAST;
        JLabel oulab = newJLabel("OU");
        ret.add(oulab, gbc0);
        gbc0.gridx -= 1;
        gbc0.gridwidth = 2;
        gbc0.anchor = GridBagConstraints.WEST;
        oufield = new CommentClickField(parts[4], 20);
        ret.add(oufield, gbc0);
        gbc0.gridwidth = GridBagConstraints.REMAINDER;
        JLabel oulab_c = newJLabel(parts[5], 200);
        ret.add(oulab_c, gbc0);
        gbc0.gridx = 0;
        gbc0.gridy += 1;
        gbc0.gridwidth = 1;
        gbc0.anchor = GridBagConstraints.EAST;
        JLabel olab = newJLabel("O");
        ret.add(olab, gbc0);
        gbc0.gridx -= 1;
        gbc0.gridwidth = 2;
        gbc0.anchor = GridBagConstraints.WEST;
        ofield = new CommentClickField(parts[6], 20);
        ret.add(ofield, gbc0);
        gbc0.gridwidth = GridBagConstraints.REMAINDER;
        JLabel olab_c = newJLabel(parts[7], 200);
        ret.add(olab_c, gbc0);
        gbc0.gridx = 0;
        gbc0.gridy += 1;
        gbc0.gridwidth = 1;
        gbc0.anchor = GridBagConstraints.EAST;
        JLabel clab = newJLabel("C");
        ret.add(clab, gbc0);
        gbc0.gridx -= 1;
        gbc0.gridwidth = 1;
        gbc0.anchor = GridBagConstraints.WEST;
        cfield = new CommentClickField("US", 3);
        ret.add(cfield, gbc0);
        gbc0.gridwidth = GridBagConstraints.REMAINDER;
        JLabel clab_c = newJLabel(parts[8]);
        ret.add(clab_c, gbc0);
        
        cnfield.getDocument().addDocumentListener(
                new DocumentListener() {
                    @Override public void removeUpdate (DocumentEvent de) {
                        if (((CommentClickField)cnfield).isChanged())
                            readycheck.satisfied(RC_CN);
                        else readycheck.prevent(RC_CN);
                    }
                    @Override public void insertUpdate (DocumentEvent de) {
                        removeUpdate(de);
                    }
                    @Override public void changedUpdate (DocumentEvent de) {}
                });
        
        cnfield.setText(_x509_cn);
        emailfield.setText(_x509_email);
        oufield.setText(_x509_ou);
        ofield.setText(_x509_o);
        cfield.setText(_x509_c);
        
        readycheck.whendone(new NextCallback() {
            @Override public Void call() throws Exception {
                _x509_cn = cnfield.getText().trim();
                String text = emailfield.getText().trim();
                _x509_email = text.isEmpty() ? null : text;
                StringBuilder sb = new StringBuilder(150);
                sb.append("CN=").append(escapeComma(_x509_cn));
                text = oufield.getText().trim();
                if (! text.isEmpty()) { // not mandatory
                    _x509_ou = text;
                    sb.append(", OU=").append(escapeComma(_x509_ou));
                }
                text = ofield.getText().trim();
                if (! text.isEmpty()) {
                    _x509_o = text;
                    sb.append(", O=").append(escapeComma(_x509_o));
                }
                text = cfield.getText().trim().toUpperCase();
                if (! text.isEmpty()) {
                    _x509_c = text;
                    sb.append(", C=").append(escapeComma(_x509_c));
                }
                _x509_dn = sb.toString();
                
                return null;
            }
        });
        
        return ret;
    }
    
    private Component showGetPasswords (String[] parts,
            final NextEnabler readycheck)
    {
        int RC_KS_NOPASS = readycheck.reason("A key store password "
                + "must be entered");
        int RC_KS_SHORT = readycheck.reason("The key store password "
                + "is too short");
        int RC_KS_MISMATCH = readycheck.reason("The key store passwords "
                + "do not match");
        readycheck.prevent(RC_KS_NOPASS);
        
        final JPasswordField kspfield;
        final JPasswordField verify;
        
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel ret = new JPanel(gbl);
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0,0,10,0);
        boolean new_keystore = ! Files.exists(_keystore);
        JLabel inform = newJLabel(parts[1] + String.format(parts[new_keystore ? 2 : 3],
                                    _keystore.getFileName()),
                400);
        ret.add(inform, gbc);
        gbc.gridy += 1;
        
        LocalPasswordPanel lpp = new LocalPasswordPanel(
                "Key Storage Password:", "Verify Password:");
        ret.add(lpp, gbc);
        kspfield = lpp.getPass();
        verify = lpp.getVerify();
        
        // registers itself on both fields and blocks while they differ
        class PairDocumentListener implements DocumentListener {
            final JPasswordField me;
            final JPasswordField other;
            final int bad;
            
            public PairDocumentListener (JPasswordField myself, JPasswordField otherself,
                    int badstate) {
                me = myself;
                other = otherself;
                bad = badstate;
                
                me.getDocument().addDocumentListener(this);
                other.getDocument().addDocumentListener(this);
            }
            
            @Override public void removeUpdate (DocumentEvent de) {
                char[] manual_a = me.getPassword();
                char[] manual_b = other.getPassword();
                
                if (Arrays.equals(manual_a,manual_b)) readycheck.satisfied(bad);
                else readycheck.prevent(bad);
                
                Arrays.fill(manual_a, '\u0000');
                Arrays.fill(manual_b, '\u0000');
            }
            @Override public void insertUpdate (DocumentEvent de) {
                removeUpdate(de);
            }
            @Override public void changedUpdate (DocumentEvent de) {}
        }
        new PairDocumentListener(kspfield, verify, RC_KS_MISMATCH);
        kspfield.getDocument().addDocumentListener(
                new DocumentListener() {
                    @Override public void removeUpdate (DocumentEvent de) {
                        if (de.getDocument().getLength() > 0) {
                            if (de.getDocument().getLength() > 5)
                                readycheck.satisfied(RC_KS_SHORT);
                            else readycheck.prevent(RC_KS_SHORT);
                            
                            readycheck.satisfied(RC_KS_NOPASS);
                        }
                        else {
                            readycheck.satisfied(RC_KS_SHORT);
                            readycheck.prevent(RC_KS_NOPASS);
                        }
                    }
                    @Override public void insertUpdate (DocumentEvent de) {
                        removeUpdate(de);
                    }
                    @Override public void changedUpdate (DocumentEvent de) {}
                });
        
        readycheck.whendone(new NextCallback() {
            @Override public Void call() throws Exception {
                _keystore_pass = kspfield.getPassword();
                
                return null;
            }
        });
        
        return ret;
    }
    
    private Component showGetCertFile (String[] parts,
            final NextEnabler readycheck)
    {
        int RC_FILENAME = readycheck.reason("A filename must be entered");
        readycheck.prevent(RC_FILENAME);
        
        JPanel ret = new JPanel();
        ret.setLayout(new BorderLayout(10,15));
        
        JLabel desc = newJLabel(parts[1]);
        ret.add(desc, BorderLayout.NORTH);
        
        final JTextField certfilename = new JTextField();
        ret.add(certfilename, BorderLayout.CENTER);
        JButton get = new GlassButton("Location...");
        get.addActionListener(new ActionListener() {
            @Override public void actionPerformed (ActionEvent ae) {
                SafeFileChooser jfc = SafeFileChooser.x509();
                
                jfc.setSafeSelectedFile(new File(certfilename.getText()));
                int choice = jfc.showSaveDialog(ret);
                if (choice != SafeFileChooser.APPROVE_OPTION) return;
                //else
                File f = jfc.getSafeSelectedFile();
                certfilename.setText(f.getPath());
            }
        });
        ret.add(get, BorderLayout.EAST);
        JLabel warn = newJLabel(parts[2]);
        ret.add(warn, BorderLayout.SOUTH);
        
        certfilename.getDocument().addDocumentListener(
                new DocumentListener() {
                    @Override public void removeUpdate (DocumentEvent de) {
                        if (de.getDocument().getLength() > 0)
                            readycheck.satisfied(RC_FILENAME);
                        else readycheck.prevent(RC_FILENAME);
                    }
                    @Override public void insertUpdate (DocumentEvent de) {
                        removeUpdate(de);
                    }
                    @Override public void changedUpdate (DocumentEvent de) {}
                });
        if (_cert == null) {
            final String baseName = _alias.replaceAll("[\\p{Punct}\\s]+", "_");
            certfilename.setText(
                    _keystore.resolveSibling(baseName+".cer").toString());
        }
        else certfilename.setText(_cert.toString());
        
        readycheck.whendone(new NextCallback() {
            @Override public Void call() throws Exception {
                String name = certfilename.getText().trim();
                _cert = Paths.get(name).toAbsolutePath();
                
                return null;
            }
        });
        
        return ret;
    }
    
    
    // HTML label constrained to the given width (400 by default)
    private JLabel newJLabel (String text, int... possible_width) {
        int w = (possible_width != null && possible_width.length > 0
                ? possible_width[0]
                : 400);
        return new ConstrainedLabel(("<html>" + text), w);
    }
    
    // delegation
    private int popup (String title, Component inner, Object... rest) {
        int answer = InformInquire.inquire(_parent, title,
                iNEXT, inner, rest/*back, cancel, next*/);
        
        if (answer == iBACK) return -1;
        if (answer == iCANCEL || answer == 0) return -100;
        if (answer == iNEXT) return 1;
        
        throw new RuntimeException("GKPP Inquiry returned " + answer);
    }
    
    // another shortcut
    private int popup (String title, Component inner, JButton next) {
        return popup(title, inner, iBACK, sBACK, iCANCEL, sCANCEL, iNEXT,
                next);
    }
    
    
    private static Path KEYTOOL = null;
    private static final String KEYTOOL_PASS_ENV = "EW_KEYSTORE_PASS";
    
    private static boolean findKeyTool () {
        if (KEYTOOL != null) return true;
        //else
        Path jre;
        try {
            jre = Paths.get(
                    SysUtils.getRunningJREComponents().get(0)
                ).toRealPath();
        } catch (IOException ie) {
            EncryptionWizard.logFailure("findKeyTool error, stack follows", ie);
            return false;
        }
        Path jre_parent = jre.getParent();
        Path kt_lin = jre_parent.resolve("keytool");
        LOGGER.debug("findKeyTool testing for {}", kt_lin);
        if (Files.isExecutable(kt_lin)) {
            LOGGER.debug("findKeyTool executable");
            KEYTOOL = kt_lin;
            return true;
        }
        //else
        Path kt_win = jre_parent.resolve("keytool.exe");
        LOGGER.debug("findKeyTool testing for {}", kt_win);
        if (Files.isExecutable(kt_win)) {
            LOGGER.debug("findKeyTool executable");
            KEYTOOL = kt_win;
            return true;
        }
        //else
        LOGGER.debug("findKeyTool no executables found");
        return false;
    }
    
    
    
    
    // the main class method, of course
    public static GenKeyPairPanel getPanel (Component parent,
            int rows, int cols)
    {
        if (findKeyTool()) {
            return new GenKeyPairPanel(parent,
                    rows > 0 ? rows : 15, cols > 0 ? cols : 60);
        }
        InformInquire.informErrorText("Keytool error",
                "The standard keytool utility could not be located.  "
                + "There may be more information in the log.");
        return null;
        
    }
}
