/*
 * Builds a keychain tree while a SAX parser reads the document. The <keychain> tag creates the
 * root group and the model. Nested group and person tags each add a node and make it `current`,
 * the node that new children attach to. Passphrase and certificate tags collect their text in
 * `text` and become leaf nodes on their end tag. Each child's type is checked against its parent's
 * allowsNodeType before it is added.
 */
package mivelia.ui.keychain;

import mivelia.util.CertUtils;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler reading a keychain from XML of this form:
 * 
 * <pre>
 * &lt;keychain name="Keychain name"&gt;
 *   &lt;group name="Group name"&gt;
 *     &lt;person name="Name" organization="..." phone="..." email="..."&gt;
 *       &lt;passphrase&gt;the passphrase&lt;/passphrase&gt;
 *       &lt;certificate&gt;base64 of the DER certificate&lt;/certificate&gt;
 *     &lt;/person&gt;
 *   &lt;/group&gt;
 *   &lt;passphrase&gt;...&lt;/passphrase&gt;
 * &lt;/keychain&gt;
 * </pre>
 * 
 * Groups may nest and hold anything; a person holds only passphrases and
 * certificates, and a person's attributes other than name are optional. A
 * passphrase is the element's exact text. Anything else is a parsing error.
 */
public class WizardXmlHandler
  extends DefaultHandler
{
  /**
   * Stays null until the document element is read, so it also tells whether a root already exists.
   */
  private KeychainTreeModel model = null;
  /**
   * Null before the root opens and again after it closes, because the root node has no parent.
   */
  private KeychainTreeNode current = null;
  /**
   * Non-null only between a passphrase or certificate start tag and its end tag.
   */
  private StringBuilder text = null;
  
  /**
   * The keychain read, once the parse has finished without error.
   * 
   * @return The tree model.
   */
  public KeychainTreeModel getTreeModel()
  {
    return model;
  }
  
  @Override
  public void startElement(String uri, String localName, String qName, Attributes attrs)
    throws SAXException
  {
    // Keys hold text only, so any element nested inside one is rejected.
    if (text != null)
      throw new SAXException("Element <" + qName + "> found inside a passphrase or certificate.");
    
    if (current == null)
    {
      // With current null, a non-null model means the root has already closed, so a second
      // top-level element is refused.
      if (model != null || !"keychain".equals(qName))
        throw new SAXException("The document element must be <keychain>.");
      current = new KeychainTreeNode(new KeychainGroup(required(attrs, qName, "name"), true));
      model = new KeychainTreeModel(current);
      return;
    }
    
    switch (qName)
    {
      case "group":
        descend(new KeychainGroup(required(attrs, qName, "name"), false));
        break;
      case "person":
        descend(new KeychainPerson(required(attrs, qName, "name"), attrs.getValue("organization"),
                                   attrs.getValue("phone"), attrs.getValue("email")));
        break;
      case "passphrase":
        checkAllowed(KeychainNodeObject.NodeType.PASSPHRASE, qName);
        text = new StringBuilder();
        break;
      case "certificate":
        checkAllowed(KeychainNodeObject.NodeType.CERT, qName);
        text = new StringBuilder();
        break;
      default:
        throw new SAXException("Unknown element <" + qName + ">.");
    }
  }
  
  @Override
  public void characters(char[] ch, int start, int length)
    throws SAXException
  {
    // SAX may deliver one element's text in several chunks, so they are appended. Whitespace-only
    // text outside keys, such as indentation, is allowed.
    if (text != null)
      text.append(ch, start, length);
    else if (!new String(ch, start, length).trim().isEmpty())
      throw new SAXException("Text found outside a passphrase or certificate.");
  }
  
  @Override
  public void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    // Any other end tag belongs to a group, person or keychain, and closing it moves current back
    // up to the parent.
    if ("passphrase".equals(qName))
    {
      // Only zero-length text is refused, so a passphrase made only of spaces is kept as it is.
      if (text.length() == 0)
        throw new SAXException("Empty passphrase.");
      current.add(new KeychainTreeNode(new KeychainPassphrase(text.toString())));
      text = null;
    }
    else if ("certificate".equals(qName))
    {
      try
      {
        // The MIME decoder skips line breaks, so base64 wrapped over several lines decodes.
        // Trimming drops the surrounding indentation.
        byte[] der = Base64.getMimeDecoder().decode(text.toString().trim());
        current.add(new KeychainTreeNode(new KeychainCert(
          CertUtils.loadCertFrom(new ByteArrayInputStream(der)))));
      }
      catch (Exception e)
      {
        // Any decoding or loading failure becomes a SAXException, which ends the parse.
        throw new SAXException("Unreadable certificate: " + e.getMessage(), e);
      }
      text = null;
    }
    else
      current = (KeychainTreeNode) current.getParent();
  }
  
  @Override
  public void endDocument()
    throws SAXException
  {
    if (model == null)
      throw new SAXException("No keychain found.");
  }
  
  private void descend(KeychainNodeObject obj)
    throws SAXException
  {
    // The tag name used in the error message comes from the node type, so GROUP gives "group" and
    // PERSON gives "person".
    checkAllowed(obj.getNodeType(), obj.getNodeType().name().toLowerCase());
    KeychainTreeNode node = new KeychainTreeNode(obj);
    current.add(node);
    current = node;
  }
  
  private void checkAllowed(KeychainNodeObject.NodeType type, String qName)
    throws SAXException
  {
    if (!current.getNodeObject().allowsNodeType(type))
      throw new SAXException("Element <" + qName + "> is not allowed inside '" + current + "'.");
  }
  
  private static String required(Attributes attrs, String qName, String attr)
    throws SAXException
  {
    String value = attrs.getValue(attr);
    // A blank or whitespace-only value counts as missing, but a valid value is returned untrimmed.
    if (value == null || value.trim().isEmpty())
      throw new SAXException("Element <" + qName + "> needs a " + attr + " attribute.");
    return value;
  }
}
