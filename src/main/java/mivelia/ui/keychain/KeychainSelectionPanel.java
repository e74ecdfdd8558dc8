package mivelia.ui.keychain;

import mivelia.ui.wizards.KeyChooserTabPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The key chooser's tab for one open keychain: its tree, from which passphrases
 * and certificates are picked. Picking a group or person picks every passphrase
 * and certificate under it. Each pick sends a "keychain selected" action, with
 * this panel as source, and the picked objects in getAddedObjects.
 */
public class KeychainSelectionPanel
  extends JPanel
{
  private final JTree tree;
  private final ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
  /**
   * Replaced rather than cleared on each pick, so a list already handed to a listener keeps its
   * contents.
   */
  private ArrayList<KeychainNodeObject> added = new ArrayList<KeychainNodeObject>();
  
  public KeychainSelectionPanel(KeychainTreeModel model, KeyChooserTabPanel.SelectionCriteria criteria)
  {
    super(new BorderLayout(0, 6));
    setOpaque(false);
    setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    // Any other criterion is treated as choosing one passphrase to decrypt with.
    boolean encrypt = criteria == KeyChooserTabPanel.SelectionCriteria.MULTI_FOR_ENCRYPT;
    
    add(new JLabel(encrypt ? "Select passphrases and certificates to encrypt with."
                           : "Select the passphrase to decrypt with."), BorderLayout.NORTH);
    
    tree = new JTree(model);
    tree.setCellRenderer(new KeychainTreeCellRenderer());
    ToolTipManager.sharedInstance().registerComponent(tree);
    tree.getSelectionModel().setSelectionMode(
      encrypt ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION : TreeSelectionModel.SINGLE_TREE_SELECTION);
    // getRowCount grows as rows open, so this loop also reaches the children it reveals and
    // expands the whole tree.
    for (int i = 0; i < tree.getRowCount(); i++)
      tree.expandRow(i);
    tree.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // a double click picks a passphrase or certificate at once
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        // Only nodes that cannot hold children pick; a double click on a group or person keeps the
        // tree's own open and close behaviour.
        if (e.getClickCount() == 2 && path != null
          && !((KeychainTreeNode) path.getLastPathComponent()).getAllowsChildren())
          pick();
      }
    });
    add(new JScrollPane(tree), BorderLayout.CENTER);
    
    JButton button = new JButton(encrypt ? "Add" : "OK");
    button.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        pick();
      }
    });
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    buttons.setOpaque(false);
    buttons.add(button);
    add(buttons, BorderLayout.SOUTH);
  }
  
  public void addActionListener(ActionListener listener)
  {
    listeners.add(listener);
  }
  
  /**
   * The passphrases and certificates of the last pick.
   * 
   * @return The picked objects.
   */
  public ArrayList<KeychainNodeObject> getAddedObjects()
  {
    return added;
  }
  
  /**
   * Gathers the keys under the selected nodes, without repeats, and tells the
   * listeners; a selection holding no key does nothing.
   */
  private void pick()
  {
    ArrayList<KeychainNodeObject> keys = new ArrayList<KeychainNodeObject>();
    // Null when nothing is selected.
    TreePath[] paths = tree.getSelectionPaths();
    if (paths != null)
      for (TreePath path : paths)
      {
        // The enumeration starts with the node itself, so a selected key yields itself and a
        // selected container yields every key below it, at any depth.
        Enumeration<?> e = ((KeychainTreeNode) path.getLastPathComponent()).preorderEnumeration();
        while (e.hasMoreElements())
        {
          KeychainNodeObject obj = ((KeychainTreeNode) e.nextElement()).getNodeObject();
          boolean key = obj.getNodeType() == KeychainNodeObject.NodeType.PASSPHRASE
            || obj.getNodeType() == KeychainNodeObject.NodeType.CERT;
          // Selecting a container and a node inside it reaches the same keys twice; each is kept
          // once, in tree order.
          if (key && !keys.contains(obj))
            keys.add(obj);
        }
      }
    // A pick with no keys leaves the last pick's objects, the selection and the listeners
    // untouched.
    if (keys.isEmpty())
      return;
    
    added = keys;
    tree.clearSelection();
    ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "keychain selected");
    // Iterates a copy, so a listener may add listeners during the call without a
    // ConcurrentModificationException.
    for (ActionListener l : new ArrayList<ActionListener>(listeners))
      l.actionPerformed(event);
  }
}
