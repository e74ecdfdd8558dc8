package mivelia.ui.keychain;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of a keychain tree; its user object is a KeychainNodeObject, which
 * also decides whether the node may have children.
 */
public class KeychainTreeNode
  extends DefaultMutableTreeNode
{
  private static final long serialVersionUID = 2218836514377195622L;
  
  public KeychainTreeNode(KeychainNodeObject obj)
  {
    // The node's child flag comes from its object; DefaultMutableTreeNode refuses add calls on a
    // node that allows no children, throwing IllegalStateException.
    super(obj, obj.allowsChildren());
  }
  
  /**
   * Returns the user object as a KeychainNodeObject.
   * 
   * @return The node's object.
   */
  public KeychainNodeObject getNodeObject()
  {
    return (KeychainNodeObject) getUserObject();
  }
}
