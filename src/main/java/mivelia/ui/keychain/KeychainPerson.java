package mivelia.ui.keychain;

/**
 * KeychainPerson is the KeychainNodeObject which describes a person, holding
 * that person's passphrases and certificates. Organization, phone number and
 * email address are null when not given.
 */
public class KeychainPerson
  implements KeychainNodeObject
{
  /**
   * Saved keychains hold serialized persons, so this must stay as it is while the fields stay
   * compatible.
   */
  private static final long serialVersionUID = 4410907542118613298L;
  
  private final String personName;
  private final String organization;
  private final String phoneNumber;
  private final String emailAddress;
  
  public KeychainPerson(String personName, String organization, String phoneNumber,
                        String emailAddress)
  {
    this.personName = personName;
    this.organization = organization;
    this.phoneNumber = phoneNumber;
    this.emailAddress = emailAddress;
  }
  
  @Override
  public String toString()
  {
    // The XML reader quotes this in its errors, and requires it to be present and not blank.
    return personName;
  }
  
  public String getPersonName()
  {
    return personName;
  }
  
  public String getOrganization()
  {
    return organization;
  }
  
  public String getPhoneNumber()
  {
    return phoneNumber;
  }
  
  public String getEmailAddress()
  {
    return emailAddress;
  }
  
  @Override
  public boolean allowsChildren()
  {
    return true;
  }
  
  /**
   * A person holds only passphrases and certificates.
   * 
   * @param type The type of node which is being inserted.
   * @return True for PASSPHRASE and CERT.
   */
  @Override
  public boolean allowsNodeType(NodeType type)
  {
    return type == NodeType.PASSPHRASE || type == NodeType.CERT;
  }
  
  @Override
  public NodeType getNodeType()
  {
    return NodeType.PERSON;
  }
  
  @Override
  public boolean search(String searchString)
  {
    // Organization, phone and email may be null and are skipped; only the field is upper-cased
    // here, so a search string not in upper case never matches.
    for (String s : new String[] { personName, organization, phoneNumber, emailAddress })
      if (s != null && s.toUpperCase().contains(searchString))
        return true;
    return false;
  }
}
