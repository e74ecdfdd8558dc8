/*
 * Edits one keychain's tree of groups, people, passphrases and certificates through a JTree over a
 * KeychainTreeModel, each menu item running one private action. Edits go through the model's
 * insertNodeInto, removeNodeFromParent and nodeChanged so the view follows, place nodes by the
 * model's last sort method, and set the dirty flag. Saving first asks for keys in the owner frame,
 * then serializes the model into a byte array, writes it as one entry through a WzdOutputStream
 * and zeroes the bytes. The file field starts as given, possibly null, and becomes the last place
 * saved to.
 */
package mivelia.ui.keychain;

import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.io.WzdEntry;
import mivelia.io.WzdException;
import mivelia.io.WzdOutputStream;
import mivelia.io.WzdTransformer;
import mivelia.ui.SafeFileChooser;
import mivelia.ui.wizards.EncryptConfigWizard;
import mivelia.util.CertUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ButtonGroup;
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
import javax.swing.JPasswordField;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.slf4j.Logger;

/**
 * The window of one open keychain: shows its tree, adds, edits and removes
 * groups, people, passphrases and certificates, and saves the keychain as an
 * encrypted .wzk file holding the serialized tree model. Closing the window only
 * hides it; the keychain stays open.
 */
public class KeychainMgrDialog
  extends JDialog
{
  private static final long serialVersionUID = 5904362719042377810L;
  private static final Logger LOG = Log.getFor(KeychainMgrDialog.class);
  
  /**
   * Parent of the key-choosing wizard during save; it is brought to the front while this window is
   * hidden.
   */
  private final JFrame owner;
  private final KeychainTreeModel model;
  private final Hut8 crypto;
  /**
   * Null until the keychain has a file; Save asks for one while it is null, and a successful save
   * sets it.
   */
  private File file;
  private final JTree tree;
  /**
   * Set by every edit and by a change of sort method, cleared only by a successful save or by
   * setDirtyFlag.
   */
  private boolean dirty = false;
  /**
   * True while repaint is refreshing the nodes, so a repaint called during that loop skips it.
   */
  private boolean refreshing = false;
  
  public KeychainMgrDialog(JFrame owner, KeychainTreeModel model, Hut8 crypto, File file)
  {
    super(owner, model.toString() + " Keychain", false);
    this.owner = owner;
    this.model = model;
    this.crypto = crypto;
    this.file = file;
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    
    tree = new JTree(model);
    tree.setCellRenderer(new KeychainTreeCellRenderer());
    ToolTipManager.sharedInstance().registerComponent(tree);
    // Single selection, because every action works on the one node selected() returns.
    tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    tree.setShowsRootHandles(true);
    tree.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // Only a double click on a node that takes no children opens editNode; groups keep the
        // tree's own double-click behaviour, and a click on empty space gives a null path and does
        // nothing.
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (e.getClickCount() == 2 && path != null
          && !((KeychainTreeNode) path.getLastPathComponent()).getAllowsChildren())
          editNode();
      }
    });
    // Orders the existing children by the model's last sort method and expands every group before
    // the window is first shown.
    sortTree();
    JScrollPane pane = new JScrollPane(tree);
    pane.setPreferredSize(new Dimension(380, 420));
    getContentPane().add(pane, BorderLayout.CENTER);
    
    JMenuBar bar = new JMenuBar();
    JMenu keychain = menu(bar, "Keychain", KeyEvent.VK_K);
    // item returns the menu item so a shortcut can be set on it; Ctrl+S and Ctrl+F are the only
    // accelerators.
    item(keychain, "Save", KeyEvent.VK_S, () -> saveTreeModel())
      .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK));
    // Save As always asks for a file, even when the keychain already has one.
    item(keychain, "Save As...", KeyEvent.VK_A, () -> {
      File f = chooseFile();
      if (f != null)
        save(f);
    });
    item(keychain, "Rename...", KeyEvent.VK_R, () -> rename(root()));
    keychain.addSeparator();
    item(keychain, "Close", KeyEvent.VK_C, () -> setVisible(false));
    
    JMenu edit = menu(bar, "Edit", KeyEvent.VK_E);
    // askName returns null for Cancel and for a blank name, so nothing is added then.
    item(edit, "Add Group...", KeyEvent.VK_G, () -> {
      String name = askName("Add Group", "Group name:", "");
      if (name != null)
        addNode(new KeychainGroup(name, false));
    });
    item(edit, "Add Person...", KeyEvent.VK_P, () -> {
      KeychainPerson person = askPerson("Add Person", null);
      if (person != null)
        addNode(person);
    });
    item(edit, "Add Passphrase...", KeyEvent.VK_A, () -> {
      String pass = askPassphrase("Add Passphrase");
      if (pass != null)
        addNode(new KeychainPassphrase(pass));
    });
    item(edit, "Add Certificate...", KeyEvent.VK_C, () -> addCertificate());
    edit.addSeparator();
    item(edit, "Edit...", KeyEvent.VK_E, () -> editNode());
    item(edit, "Remove", KeyEvent.VK_R, () -> removeNode());
    edit.addSeparator();
    item(edit, "Find...", KeyEvent.VK_F, () -> find())
      .setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
    
    JMenu sort = menu(bar, "Sort", KeyEvent.VK_S);
    ButtonGroup sorts = new ButtonGroup();
    // Only one of the two radio items can be ticked at a time, and the one matching the model's
    // last sort starts ticked.
    sortItem(sort, sorts, "By Name", KeychainTreeModel.SortMethod.ALPHABET);
    sortItem(sort, sorts, "By Type", KeychainTreeModel.SortMethod.NODE_TYPE);
    setJMenuBar(bar);
    
    setLocationRelativeTo(owner);
  }
  
  public void setDirtyFlag(boolean flag)
  {
    dirty = flag;
  }
  
  public boolean isDirty()
  {
    return dirty;
  }
  
  /**
   * Shows every node anew, so that passphrases appear shown or hidden as the
   * preference now says, then repaints.
   */
  @Override
  public void repaint()
  {
    // model is still null if repaint runs during the superclass constructor, before the field is
    // set.
    if (model != null && !refreshing)
    {
      refreshing = true;
      try
      {
        for (KeychainTreeNode node : nodes())
          model.nodeChanged(node);
      }
      finally
      {
        // Reset in finally, so an exception from one node cannot leave every later repaint
        // skipping the refresh.
        refreshing = false;
      }
    }
    super.repaint();
  }
  
  /**
   * Saves the keychain to its file, asking for a file first if it has none.
   */
  public void saveTreeModel()
  {
    File target = (file != null) ? file : chooseFile();
    if (target != null)
      save(target);
  }
  
  /**
   * Replaces certificates of foreign provider classes (from a keychain saved
   * with another crypto provider) with plain JCA ones.
   * 
   * @return True if any certificate was replaced.
   */
  public boolean fixRSATypes()
  {
    boolean changed = false;
    for (KeychainTreeNode node : nodes())
    {
      if (!(node.getNodeObject() instanceof KeychainCert))
        continue;
      // One-element array passed as an out-parameter; the node is replaced only when the call
      // leaves it true, and a null result is logged with the node kept as it was.
      Boolean[] skipped = new Boolean[] { false };
      Certificate fixed = CertUtils.forceSunOnly(((KeychainCert) node.getNodeObject()).getCertificate(), skipped);
      if (fixed == null)
        LOG.warn("Could not convert the certificate of '{}'.", node);
      else if (skipped[0])
      {
        node.setUserObject(new KeychainCert(fixed));
        model.nodeChanged(node);
        changed = true;
      }
    }
    return changed;
  }
  
  /**
   * Asks for the file to save to, with the .wzk extension added when missing.
   * 
   * @return The file, or null if none was chosen.
   */
  private File chooseFile()
  {
    SafeFileChooser chooser = SafeFileChooser.keychains();
    // The plain selected file is used rather than getSafeSelectedFile, and the extension is
    // handled below.
    if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
      return null;
    File f = chooser.getSelectedFile();
    // The test ignores case: 'work' becomes 'work.wzk', while 'Work.WZK' is kept as it is.
    if (!f.getName().toLowerCase().endsWith(".wzk"))
      f = new File(f.getPath() + ".wzk");
    // Overwriting asks first, except when the file is the keychain's own file; answering No or
    // closing the question returns null.
    if (f.exists() && !f.equals(file)
      && JOptionPane.showConfirmDialog(this, "The file " + f + " already exists.  Replace it?",
                                       "Save Keychain", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return null;
    return f;
  }
  
  /**
   * Asks for the keys to encrypt with, then writes the serialized tree model
   * as the single entry of an encrypted file.
   */
  private boolean save(File target)
  {
    WzdTransformer trax = WzdTransformer.getKeychainSaving(target, crypto.getCiphers(WzdException.class));
    EncryptConfigWizard ec =
      new EncryptConfigWizard(owner, WzdTransformer.DeleteInputOption.NEVER, trax.getStretchBundle());
    
    // the key chooser shows in the main window, which this window would cover
    boolean shown = isVisible();
    // The previous visibility is restored in finally, so an exception from the wizard still brings
    // the window back when it had been shown.
    setVisible(false);
    owner.toFront();
    boolean got;
    try
    {
      got = ec.getKeychainEncryptSettings();
    }
    finally
    {
      if (shown)
        setVisible(true);
    }
    if (!got)
      return false;
    
    // Keys and providers are set on trax before createOutputStream is called below.
    trax.setPassphrases(ec.getPasswords());
    trax.setCipheringKeys(ec.getPubKeys());
    trax.setSecureRandomProvider(crypto);
    trax.setMessageDigestProvider(crypto);
    trax.setKeyUtilitiesProvider(crypto.keyUtils());
    
    byte[] data = null;
    WzdOutputStream out = null;
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // Serializes the model's object graph; a part that is not serializable throws
      // NotSerializableException, an IOException, handled below.
      try (ObjectOutputStream oos = new ObjectOutputStream(bytes))
      {
        oos.writeObject(model);
      }
      data = bytes.toByteArray();
      
      out = trax.createOutputStream();
      // The errors trax collected are listed one per line under the message.
      if (out == null || trax.isFailed())
      {
        StringBuilder sb = new StringBuilder("Unable to save the keychain to " + target + ".");
        for (String s : trax.getErrors())
          sb.append("\n").append(s);
        JOptionPane.showMessageDialog(this, sb.toString(), "Error", JOptionPane.ERROR_MESSAGE);
        return false;
      }
      // The entry's length is declared before the bytes are written, so it must equal data.length.
      out.newEntry(new WzdEntry("keychain", data.length));
      out.write(data);
      out.close();
    }
    catch (IOException e)
    {
      LOG.error("Error saving keychain to {}", target, e);
      // out is null when the failure came before the stream existed, such as during serialization;
      // otherwise abortAndClose is called on it instead of close.
      if (out != null)
        out.abortAndClose();
      JOptionPane.showMessageDialog(this, "Unable to save the keychain to " + target + ".\n" + e.getMessage(),
                                    "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    finally
    {
      // Zeroes the serialized keychain on every path after serialization, including the error
      // returns above.
      if (data != null)
        Arrays.fill(data, (byte) 0);
    }
    
    file = target;
    setDirtyFlag(false);
    LOG.info("Saved keychain '{}' to {}", model, target);
    JOptionPane.showMessageDialog(this, "Keychain saved to " + target + ".", "Save Keychain",
                                  JOptionPane.INFORMATION_MESSAGE);
    return true;
  }
  
  private KeychainTreeNode root()
  {
    return (KeychainTreeNode) model.getRoot();
  }
  
  private List<KeychainTreeNode> nodes()
  {
    List<KeychainTreeNode> list = new ArrayList<KeychainTreeNode>();
    // Preorder: a parent comes before its children, root first; the list is a copy, so callers may
    // change the tree while walking it.
    Enumeration<?> e = root().preorderEnumeration();
    while (e.hasMoreElements())
      list.add((KeychainTreeNode) e.nextElement());
    return list;
  }
  
  private KeychainTreeNode selected()
  {
    TreePath path = tree.getSelectionPath();
    return path == null ? null : (KeychainTreeNode) path.getLastPathComponent();
  }
  
  private void select(KeychainTreeNode node)
  {
    // scrollPathToVisible also expands the path's parents, so a node inside a collapsed group
    // becomes visible.
    TreePath path = new TreePath(node.getPath());
    tree.setSelectionPath(path);
    tree.scrollPathToVisible(path);
  }
  
  private void expandBelow(KeychainTreeNode node)
  {
    Enumeration<?> e = node.preorderEnumeration();
    while (e.hasMoreElements())
    {
      KeychainTreeNode n = (KeychainTreeNode) e.nextElement();
      if (n.getAllowsChildren())
        tree.expandPath(new TreePath(n.getPath()));
    }
  }
  
  /**
   * The order the keychain's last sort method gives: by name, or by node type
   * and then name.
   */
  private int compare(KeychainTreeNode a, KeychainTreeNode b)
  {
    // With NODE_TYPE, types order by the enum's declaration order and names break ties; with any
    // other method only the case-insensitive name counts.
    if (model.getLastSort() == KeychainTreeModel.SortMethod.NODE_TYPE)
    {
      int c = a.getNodeObject().getNodeType().compareTo(b.getNodeObject().getNodeType());
      if (c != 0)
        return c;
    }
    return String.CASE_INSENSITIVE_ORDER.compare(a.toString(), b.toString());
  }
  
  private int sortedIndex(KeychainTreeNode parent, KeychainTreeNode child)
  {
    int i = 0;
    // Stops at the first child ordered after the new one, so the new node goes after any equal
    // ones. Example by name with children a, c and new b: a is not after b, c is, so the index is
    // 1.
    while (i < parent.getChildCount() && compare((KeychainTreeNode) parent.getChildAt(i), child) <= 0)
      i++;
    return i;
  }
  
  /**
   * Adds a node under the selected node, or under the nearest node above it
   * that takes its kind.
   */
  private void addNode(KeychainNodeObject obj)
  {
    KeychainTreeNode parent = selected() == null ? root() : selected();
    // Walks up from the selection, or from the root when nothing is selected, until a node both
    // allows children and accepts this node type; a KeychainGroup accepts every type.
    while (!parent.getAllowsChildren() || !parent.getNodeObject().allowsNodeType(obj.getNodeType()))
      parent = (KeychainTreeNode) parent.getParent();
    
    KeychainTreeNode node = new KeychainTreeNode(obj);
    model.insertNodeInto(node, parent, sortedIndex(parent, node));
    select(node);
    setDirtyFlag(true);
  }
  
  /**
   * Gives a node a new object and moves it to its sorted place.
   */
  private void replace(KeychainTreeNode node, KeychainNodeObject obj)
  {
    // The object is set first, so sortedIndex below compares by the new name.
    node.setUserObject(obj);
    KeychainTreeNode parent = (KeychainTreeNode) node.getParent();
    if (parent != null)
    {
      // Removing before computing the index keeps the node from being compared with itself;
      // removal collapses its subtree in the view, so expandBelow opens it again.
      model.removeNodeFromParent(node);
      model.insertNodeInto(node, parent, sortedIndex(parent, node));
      expandBelow(node);
    }
    else
      model.nodeChanged(node);
    select(node);
    setDirtyFlag(true);
  }
  
  private void addCertificate()
  {
    SafeFileChooser chooser = SafeFileChooser.x509();
    if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null)
      return;
    try
    {
      // loadCertFrom may throw for an unreadable or non-certificate file; any exception is logged
      // and shown, and nothing is added.
      addNode(new KeychainCert(CertUtils.loadCertFrom(chooser.getSelectedFile().toPath())));
    }
    catch (Exception e)
    {
      LOG.warn("Could not load a certificate from {}:  {}", chooser.getSelectedFile(), Log.d(e));
      JOptionPane.showMessageDialog(this, "Could not load an X.509 certificate from "
        + chooser.getSelectedFile() + ".", "Error", JOptionPane.ERROR_MESSAGE);
    }
  }
  
  private void editNode()
  {
    KeychainTreeNode node = selected();
    if (node == null)
      return;
    KeychainNodeObject obj = node.getNodeObject();
    // Groups are renamed, people and passphrases are asked for again, and certificates are only
    // shown.
    switch (obj.getNodeType())
    {
      case GROUP:
        rename(node);
        break;
      case PERSON:
        KeychainPerson person = askPerson("Edit Person", (KeychainPerson) obj);
        if (person != null)
          replace(node, person);
        break;
      case PASSPHRASE:
        String pass = askPassphrase("Edit Passphrase");
        if (pass != null)
        {
          ((KeychainPassphrase) obj).setPassphrase(pass);
          // The same object is passed back so replace re-sorts the node and marks the keychain
          // dirty.
          replace(node, obj);
        }
        break;
      case CERT:
        showCertificate((KeychainCert) obj);
        break;
      default:
        break;
    }
  }
  
  /**
   * Renames a group; renaming the root renames the keychain.
   */
  private void rename(KeychainTreeNode node)
  {
    KeychainGroup group = (KeychainGroup) node.getNodeObject();
    String name = askName(group.isRoot() ? "Rename Keychain" : "Rename Group",
                          group.isRoot() ? "Keychain name:" : "Group name:", group.toString());
    if (name == null || name.equals(group.toString()))
      return;
    
    if (group.isRoot())
    {
      KeychainManager manager = KeychainManager.getKeychainManager();
      // The manager must accept the new name before anything changes, so a rejected name leaves
      // tree and manager as they were.
      if (!manager.isValidKeychainName(name))
      {
        JOptionPane.showMessageDialog(this, "Unable to rename Keychain. Name is already in use.");
        return;
      }
      // The old name is kept because the manager is told only after the node already shows the new
      // one.
      String oldName = group.toString();
      replace(node, new KeychainGroup(name, true));
      manager.changeKeychainName(oldName, name);
    }
    else
      replace(node, new KeychainGroup(name, false));
  }
  
  private void removeNode()
  {
    KeychainTreeNode node = selected();
    if (node == null || node.isRoot())
      return;
    // Names the whole subtree in the question when the node has children, since all of it goes.
    String what = node.getChildCount() > 0 ? "'" + node + "' and everything under it" : "'" + node + "'";
    if (JOptionPane.showConfirmDialog(this, "Remove " + what + "?", "Remove",
                                      JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
      return;
    model.removeNodeFromParent(node);
    setDirtyFlag(true);
  }
  
  /**
   * Selects the next node, after the selected one, whose text holds the string
   * asked for.
   */
  private void find()
  {
    String text = askName("Find", "Find text:", "");
    if (text == null)
      return;
    List<KeychainTreeNode> all = nodes();
    // With nothing selected, indexOf(null) is -1 and the search starts at the root.
    int start = all.indexOf(selected()) + 1;
    for (int i = 0; i < all.size(); i++)
    {
      // Wraps around with the modulo, checking the selected node last. With 5 nodes and index 3
      // selected it checks 4, 0, 1, 2, 3.
      KeychainTreeNode node = all.get((start + i) % all.size());
      // The text is upper-cased here; KeychainGroup and KeychainCert compare it against their own
      // upper-cased text.
      if (node.getNodeObject().search(text.toUpperCase()))
      {
        select(node);
        return;
      }
    }
    JOptionPane.showMessageDialog(this, "'" + text + "' was not found.", "Find", JOptionPane.INFORMATION_MESSAGE);
  }
  
  private void sortBy(KeychainTreeModel.SortMethod method)
  {
    // Choosing the method already in use changes nothing and does not mark the keychain dirty.
    if (model.getLastSort() == method)
      return;
    model.setLastSort(method);
    // The selection is taken before the resort and restored after, since the structure change can
    // clear it in the tree.
    KeychainTreeNode sel = selected();
    sortTree();
    if (sel != null)
      select(sel);
    // The sort method is kept in the model, so a change of method is a change to save.
    setDirtyFlag(true);
  }
  
  /**
   * Puts every node's children in the keychain's sort order and expands the
   * whole tree.
   */
  private void sortTree()
  {
    for (KeychainTreeNode node : nodes())
    {
      // Children are sorted in a copy and re-added in order; the nodes are changed directly, with
      // no per-node model events.
      List<KeychainTreeNode> children = new ArrayList<KeychainTreeNode>();
      for (int i = 0; i < node.getChildCount(); i++)
        children.add((KeychainTreeNode) node.getChildAt(i));
      Collections.sort(children, this::compare);
      node.removeAllChildren();
      for (KeychainTreeNode child : children)
        node.add(child);
    }
    // One structure-changed event makes the tree reload everything the loop changed without
    // notice; it also collapses the tree, so everything is expanded again.
    model.nodeStructureChanged(root());
    expandBelow(root());
  }
  
  private void showCertificate(KeychainCert cert)
  {
    Certificate c = cert.getCertificate();
    String text = cert.toString();
    if (c instanceof X509Certificate)
    {
      X509Certificate x = (X509Certificate) c;
      // For an X.509 certificate the name is replaced by subject, issuer, expiry and fingerprint;
      // any other certificate shows only toString.
      text = "Subject:  " + x.getSubjectX500Principal().getName() + "\nIssuer:  " + CertUtils.extractIssuer(x)
        + "\nValid until:  " + x.getNotAfter() + "\nSHA-1 fingerprint:  " + CertUtils.createFingerprint(x);
    }
    JOptionPane.showMessageDialog(this, text, "Certificate", JOptionPane.INFORMATION_MESSAGE);
  }
  
  /**
   * @return The trimmed name, or null when cancelled or empty.
   */
  private String askName(String title, String prompt, String initial)
  {
    Object answer = JOptionPane.showInputDialog(this, prompt, title, JOptionPane.QUESTION_MESSAGE, null, null, initial);
    if (answer == null || answer.toString().trim().isEmpty())
      return null;
    return answer.toString().trim();
  }
  
  /**
   * @return A person with the fields entered, empty ones null, or null when
   *         cancelled.
   */
  private KeychainPerson askPerson(String title, KeychainPerson old)
  {
    JTextField name = new JTextField(old == null ? "" : old.getPersonName(), 24);
    JTextField org = new JTextField(old == null ? "" : orEmpty(old.getOrganization()));
    JTextField phone = new JTextField(old == null ? "" : orEmpty(old.getPhoneNumber()));
    JTextField email = new JTextField(old == null ? "" : orEmpty(old.getEmailAddress()));
    JPanel panel = form(new String[] { "Name:", "Organization:", "Phone:", "Email:" }, name, org, phone, email);
    // The same panel is shown on each pass, so a retry keeps what was typed; only a non-blank name
    // or Cancel ends the loop.
    while (true)
    {
      if (JOptionPane.showConfirmDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
        return null;
      if (!name.getText().trim().isEmpty())
        return new KeychainPerson(name.getText().trim(), orNull(org), orNull(phone), orNull(email));
      JOptionPane.showMessageDialog(this, "A person needs a name.", title, JOptionPane.WARNING_MESSAGE);
    }
  }
  
  /**
   * @return The passphrase entered twice alike, or null when cancelled.
   */
  private String askPassphrase(String title)
  {
    JPasswordField pass = new JPasswordField(24);
    JPasswordField again = new JPasswordField(24);
    JPanel panel = form(new String[] { "Passphrase:", "Confirm:" }, pass, again);
    while (true)
    {
      if (JOptionPane.showConfirmDialog(this, panel, title, JOptionPane.OK_CANCEL_OPTION,
                                        JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
        return null;
      // getPassword returns new arrays each call; both are cleared in finally, which runs after
      // new String(p) has copied the passphrase on success.
      char[] p = pass.getPassword();
      char[] a = again.getPassword();
      try
      {
        // An empty passphrase is refused even when both fields match.
        if (p.length > 0 && Arrays.equals(p, a))
          return new String(p);
      }
      finally
      {
        Arrays.fill(p, (char) 0);
        Arrays.fill(a, (char) 0);
      }
      JOptionPane.showMessageDialog(this, "The passphrases are empty or do not match.", title,
                                    JOptionPane.WARNING_MESSAGE);
    }
  }
  
  /**
   * Pairs label i with field i in two columns; there must be at least as many fields as labels, or
   * indexing throws.
   */
  private static JPanel form(String[] labels, JComponent... fields)
  {
    JPanel panel = new JPanel(new GridLayout(0, 2, 6, 6));
    for (int i = 0; i < labels.length; i++)
    {
      panel.add(new JLabel(labels[i]));
      panel.add(fields[i]);
    }
    return panel;
  }
  
  private static String orEmpty(String s)
  {
    return s == null ? "" : s;
  }
  
  private static String orNull(JTextField field)
  {
    String s = field.getText().trim();
    return s.isEmpty() ? null : s;
  }
  
  private static JMenu menu(JMenuBar bar, String text, int mnemonic)
  {
    JMenu menu = new JMenu(text);
    menu.setMnemonic(mnemonic);
    bar.add(menu);
    return menu;
  }
  
  private static JMenuItem item(JMenu menu, String text, int mnemonic, Runnable action)
  {
    JMenuItem item = new JMenuItem(text, mnemonic);
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        action.run();
      }
    });
    menu.add(item);
    return item;
  }
  
  private void sortItem(JMenu menu, ButtonGroup group, String text, KeychainTreeModel.SortMethod method)
  {
    JRadioButtonMenuItem item = new JRadioButtonMenuItem(text, model.getLastSort() == method);
    item.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        sortBy(method);
      }
    });
    group.add(item);
    menu.add(item);
  }
}
