package mivelia.ui.keychain;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

/**
 * KeychainTreeModel is serializable so that it can be written to and read from a
 * file.
 */
public class KeychainTreeModel
  extends DefaultTreeModel
{
  /**
   * The whole model, including these lists, is serialized into the keychain file.
   */
  private ArrayList<PublicKey> defaultPublicKeys = new ArrayList<PublicKey>();
  private ArrayList<char[]> defaultPasswords = new ArrayList<char[]>();
  private SortMethod lastSort = SortMethod.NODE_TYPE;
  private static final long serialVersionUID = -670482719348246783L;
  
  public KeychainTreeModel(KeychainTreeNode node)
  {
    super(node);
    // Leaf status comes from whether a node allows children, not from whether it has any, so an
    // empty group still shows as a folder.
    this.setAsksAllowsChildren(true);
  }
  
  @Override
  public String toString()
  {
    // This string is the keychain's name and is the key KeychainManager registers it under.
    return ((KeychainTreeNode) getRoot()).getNodeObject().toString();
  }
  
  /**
   * Add a public key to this object
   * 
   * @param key The public key.
   */
  public void addPublicKey(PublicKey key)
  {
    defaultPublicKeys.add(key);
  }
  
  /**
   * Clear all default public keys.
   * 
   */
  public void clearPublicKeys()
  {
    defaultPublicKeys.clear();
  }
  
  /**
   * Return the ArrayList of default public keys.
   * 
   * @return The ArrayList of default public keys.
   */
  public List<PublicKey> getPublicKeys()
  {
    // Returns the live list, so changes made by the caller change the model.
    return defaultPublicKeys;
  }
  
  /**
   * Add a default password.
   * 
   * @param pwd The default password.
   */
  public void addPassword(char[] pwd)
  {
    defaultPasswords.add(pwd);
  }
  
  /**
   * Clear all default passwords.
   * 
   */
  public void clearPasswords()
  {
    defaultPasswords.clear();
  }
  
  /**
   * Return the ArrayList of default passwords.
   * 
   * @return The ArrayList of default passwords.
   */
  public List<char[]> getPasswords()
  {
    // The live list holds the char arrays themselves, so clearing an array through it changes the
    // stored password.
    return defaultPasswords;
  }
  
  /**
   * Set the sort method for the tree model.
   * 
   * @param s The sort method.
   */
  public void setLastSort(SortMethod s)
  {
    lastSort = s;
  }
  
  /**
   * Returns the previous sort method used.
   * 
   * @return The previous sort method used.
   */
  public SortMethod getLastSort()
  {
    return lastSort;
  }
  
  /**
   * Constant defining how the KeychainTreeModel should keep its child nodes
   * sorted.
   * 
   */
  enum SortMethod
  {
    /** Results in the tree model keeping child nodes sorted alphabetically. */
    ALPHABET,
    /**
     * Results in the tree model keeping child nodes sorted based on the node
     * type of the child nodes; usually within the same type is then sorted
     * alphabetically.
     */
    NODE_TYPE
  }
}
