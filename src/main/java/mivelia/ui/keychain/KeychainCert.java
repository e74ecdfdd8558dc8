package mivelia.ui.keychain;

import mivelia.util.CertUtils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * KeychainCert is the KeychainNodeObject which describes a certificate node;
 * its public key is used to encrypt.
 */
public class KeychainCert
  implements KeychainNodeObject
{
  /**
   * Keychain files hold the serialized tree, so changing this value makes files saved earlier
   * unreadable.
   */
  private static final long serialVersionUID = -1427753970935150264L;
  
  private final Certificate certificate;
  
  public KeychainCert(Certificate certificate)
  {
    this.certificate = certificate;
  }
  
  /**
   * The subject's common name, or the whole subject when it has none.
   */
  @Override
  public String toString()
  {
    // Only X.509 certificates have a subject to show.
    if (!(certificate instanceof X509Certificate))
      return "Certificate";
    X509Certificate x509 = (X509Certificate) certificate;
    String cn = CertUtils.extractSubjectCommonName(x509);
    // With no common name, the full subject name is shown.
    return cn.isEmpty() ? x509.getSubjectX500Principal().getName() : cn;
  }
  
  public Certificate getCertificate()
  {
    return certificate;
  }
  
  @Override
  public boolean allowsChildren()
  {
    return false;
  }
  
  @Override
  public boolean allowsNodeType(NodeType type)
  {
    // A certificate is a leaf: nothing can be added under it.
    return false;
  }
  
  @Override
  public NodeType getNodeType()
  {
    return NodeType.CERT;
  }
  
  /**
   * Searches the certificate's subject.
   */
  @Override
  public boolean search(String searchString)
  {
    // The subject is upper-cased, so searchString must be upper case already, as find() passes it.
    if (certificate instanceof X509Certificate)
      return ((X509Certificate) certificate).getSubjectX500Principal().getName().toUpperCase()
        .contains(searchString);
    return false;
  }
}
