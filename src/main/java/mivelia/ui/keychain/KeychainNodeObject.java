package mivelia.ui.keychain;

import java.io.Serializable;

/**
 * KeychainNodeObject is the user object of every node in a keychain tree. It is
 * serialized with the tree when a keychain is saved.
 */
public interface KeychainNodeObject
  extends Serializable
{
  /**
   * Whether the node can hold child nodes at all.
   * 
   * @return True if children are allowed.
   */
  boolean allowsChildren();
  
  /**
   * Whether a child node of the given type may be placed under this node.
   * 
   * @param type The type of node which is being inserted.
   * @return True if allowed.
   */
  boolean allowsNodeType(NodeType type);
  
  /**
   * The node's own kind; the selection panel tests it to tell passphrases and certificates from
   * the nodes that hold them.
   */
  NodeType getNodeType();
  
  /**
   * Searches the node's text for the given string, which the caller gives in
   * upper case.
   * 
   * @param searchString The String to search for.
   * @return True if string found, else false.
   */
  boolean search(String searchString);
  
  /**
   * The kinds of node a keychain tree holds; a node of the earlier kinds sorts
   * before one of the later kinds.
   */
  enum NodeType
  {
    /**
     * Enum constants serialize by name, so renaming one breaks saved keychains; reordering changes
     * the sort order.
     */
    GROUP, NETWORK, COMPUTER, WEBSITE, PERSON, USERNAME, CERT, PASSPHRASE
  }
}
