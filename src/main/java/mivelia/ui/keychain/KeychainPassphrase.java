package mivelia.ui.keychain;

import mivelia.util.PreferenceManager;

/**
 * KeychainPassphrase is the KeychainNodeObject which describes a passphrase node.
 */
public class KeychainPassphrase
  implements KeychainNodeObject
{
  /**
   * Saved keychains are read by this value, so changing it stops existing files from loading.
   */
  private static final long serialVersionUID = 6998092560286423135L;
  
  private String passphrase = null;
  
  public KeychainPassphrase()
  {

  }
  
  public KeychainPassphrase(String passphrase)
  {
    this.passphrase = passphrase;
  }
  
  @Override
  public String toString()
  {
    // With show_passphrases on, the raw passphrase is returned, and it may be null.
    if (PreferenceManager.getPreferences().getAsBoolean("show_passphrases"))
      return passphrase;
    else
    {
      // The mask keeps the first and last characters. "secret" gives "Passphrase(s***t)", "x"
      // gives "Passphrase(x***)", and empty or null gives "Passphrase(***)".
      StringBuffer sb = new StringBuffer();
      sb.append("Passphrase(");
      if (passphrase != null && passphrase.length() > 0)
        sb.append(passphrase.charAt(0));
      sb.append("***");
      if (passphrase != null && passphrase.length() > 1)
        sb.append(passphrase.charAt(passphrase.length() - 1));
      sb.append(")");
      return sb.toString();
    }
  }
  
  /**
   * Cannot have child nodes.
   * 
   * @return False.
   */
  @Override
  public boolean allowsChildren()
  {
    return false;
  }
  
  /**
   * Cannot have child nodes.
   * 
   * @param type The type of node which is being inserted.
   * @return False.
   */
  @Override
  public boolean allowsNodeType(NodeType type)
  {
    return false;
  }
  
  @Override
  public NodeType getNodeType()
  {
    return NodeType.PASSPHRASE;
  }
  
  /**
   * Returns the passphrase.
   * 
   * @return The passphrase.
   */
  public String getPassphrase()
  {
    return passphrase;
  }
  
  /**
   * Set the passphrase.
   * 
   * @param pass The new passphrase.
   */
  public void setPassphrase(String pass)
  {
    passphrase = pass;
  }
  
  /**
   * Searches for the given parameter string in the passphrase. Returns true if
   * the string has been found.
   * 
   * @param searchString The String to search for.
   * @return True if string found, else false.
   */
  @Override
  public boolean search(String searchString)
  {
    // Only the passphrase is upper-cased, so "ABC" finds "abc" but "abc" does not. A null
    // passphrase never matches.
    if (passphrase != null && passphrase.toUpperCase().contains(searchString))
      return true;
    else
      return false;
  }
  
}
