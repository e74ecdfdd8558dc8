/*
 * Sets the icon and tooltip of each keychain tree row from its node object's type. The eight icons
 * are loaded once in the constructor and reused for every row. After the default renderer prepares
 * the row, the switch picks the icon. Person rows get a tooltip built from the name and whichever
 * contact fields are present; every other row clears it.
 */
package mivelia.ui.keychain;

import mivelia.util.GuiUtils;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * KeychainTreeCellRenderer is the class which is responsible for using the
 * appropriate icon for each different type of node in the tree.
 */
public class KeychainTreeCellRenderer
  extends DefaultTreeCellRenderer
{
  /**
   * Icons are loaded once here rather than on each paint.
   */
  private ImageIcon groupIcon = null;
  private ImageIcon personIcon = null;
  private ImageIcon passphraseIcon = null;
  private ImageIcon certificateIcon = null;
  private ImageIcon networkIcon = null;
  private ImageIcon computerIcon = null;
  private ImageIcon websiteIcon = null;
  private ImageIcon usernameIcon = null;
  
  public KeychainTreeCellRenderer()
  {
    groupIcon = GuiUtils.loadImageIcon("group.png");
    personIcon = GuiUtils.loadImageIcon("person.png");
    passphraseIcon = GuiUtils.loadImageIcon("passphrase.png");
    certificateIcon = GuiUtils.loadImageIcon("certificate.png");
    networkIcon = GuiUtils.loadImageIcon("network.png");
    computerIcon = GuiUtils.loadImageIcon("computer.png");
    websiteIcon = GuiUtils.loadImageIcon("website.png");
    usernameIcon = GuiUtils.loadImageIcon("username.png");
  }
  
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                boolean expanded, boolean leaf, int row,
                                                boolean hasFocus)
  {
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    // Every tree value is expected to be a KeychainTreeNode; the cast fails otherwise.
    KeychainNodeObject obj = ((KeychainTreeNode) value).getNodeObject();
    KeychainNodeObject.NodeType nodeType = obj.getNodeType();
    
    switch (nodeType)
    {
      case GROUP:
        // A root group keeps whatever icon the superclass call chose.
        if (!((KeychainGroup) obj).isRoot())
        {
          this.setIcon(groupIcon);
        }
        // The same component paints every row, so the tooltip is cleared to keep a person's text
        // from carrying over.
        this.setToolTipText(null);
        break;
      case NETWORK:
        this.setIcon(networkIcon);
        this.setToolTipText(null);
        break;
      case COMPUTER:
        this.setIcon(computerIcon);
        this.setToolTipText(null);
        break;
      case WEBSITE:
        this.setIcon(websiteIcon);
        this.setToolTipText(null);
        break;
      case PERSON:
        this.setIcon(personIcon);
        KeychainPerson person = (KeychainPerson) obj;
        // Fields that are present are joined with two spaces; for example, name N, organization O
        // and email E give "N  O  E".
        StringBuffer sb = new StringBuffer(person.getPersonName());
        if (person.getOrganization() != null)
          sb.append("  ").append(person.getOrganization());
        if (person.getPhoneNumber() != null)
          sb.append("  ").append(person.getPhoneNumber());
        if (person.getEmailAddress() != null)
          sb.append("  ").append(person.getEmailAddress());
        this.setToolTipText(sb.toString());
        break;
      case USERNAME:
        this.setIcon(usernameIcon);
        this.setToolTipText(null);
        break;
      case CERT:
        this.setIcon(certificateIcon);
        this.setToolTipText(null);
        break;
      case PASSPHRASE:
        this.setIcon(passphraseIcon);
        this.setToolTipText(null);
        break;
    }
    
    return this;
  }
}
