package mivelia.ui.keychain;

/**
 * KeychainGroup is the KeychainNodeObject which describes a group node; the
 * root of every keychain is a group carrying the keychain's name.
 */
public class KeychainGroup
  implements KeychainNodeObject
{
  /**
   * Keychain files hold the serialized tree, so changing this value makes files saved earlier
   * unreadable.
   */
  private static final long serialVersionUID = -3705528143170356614L;
  
  private final String name;
  private final boolean root;
  
  public KeychainGroup(String name, boolean isRoot)
  {
    this.name = name;
    // Only the root group's rename also renames the keychain.
    this.root = isRoot;
  }
  
  @Override
  public String toString()
  {
    return name;
  }
  
  /**
   * Whether this group is the root of its keychain.
   * 
   * @return True for the root group.
   */
  public boolean isRoot()
  {
    return root;
  }
  
  @Override
  public boolean allowsChildren()
  {
    // Because groups take children, adding a node climbs from the selection to the nearest group.
    return true;
  }
  
  /**
   * A group may hold any kind of node.
   * 
   * @param type The type of node which is being inserted.
   * @return True.
   */
  @Override
  public boolean allowsNodeType(NodeType type)
  {
    return true;
  }
  
  @Override
  public NodeType getNodeType()
  {
    return NodeType.GROUP;
  }
  
  @Override
  public boolean search(String searchString)
  {
    // searchString is expected in upper case. A null name never matches.
    return name != null && name.toUpperCase().contains(searchString);
  }
}
