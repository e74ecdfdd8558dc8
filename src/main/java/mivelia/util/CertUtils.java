package mivelia.util;

import mivelia.Log;
import mivelia.crypto.Hut8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;

/** Various actions for digital certificates used in the application **/
public final class CertUtils {

  private final static Logger LOGGER = Log.getFor(CertUtils.class);
  public static final byte[] BEGIN_CERT_BYTES = "-----BEGIN CERTIFICATE-----".getBytes(StandardCharsets.UTF_8);
  public static final byte[] END_CERT_BYTES = "-----END CERTIFICATE-----".getBytes(StandardCharsets.UTF_8);


  /**
   * Retrieves an X509Certificate object from either disk, InputStream, or any other reasonable data source.  This method may
   * throw an exception for almost anything it encounters which might be awry while processing the certificate.  So, we
   * kinda hope the certificate is okay.  Supported input types are: <ul>
   *   <li>{@link Path} - building a stream from it</li>
   *   <li>{@link File} - same as a Path, only the underlying logic is slightly different</li>
   *   <li>InputStream - in this case, it will not be wrapped or moved in any way, and it is left open for the
   *   caller to close</li>
   * </ul>
   *
   * @param source An instance of one of the acceptable input source containers
   * @return X509Certificate - may not be null
   */
  public static final X509Certificate loadCertFrom(Object source) throws CertificateException, NoSuchProviderException, IOException {
    return loadCertFrom(source, false);
  }

  /**
   * <p>
   * The single-argument method calls directly through to this one; with {@code asSun} set, the certificate factory of
   * the SUN provider is used.  See that method for required documentation.
   * </p>
   */
  public static final X509Certificate loadCertFrom(Object source, boolean asSun) throws CertificateException, NoSuchProviderException, IOException {
    try {
      InputStream in = null;
      boolean close = true;
      // Any other source type leaves the stream null; the factory call then fails or throws
      // NullPointerException.
      if (source instanceof Path) {
        in = Files.newInputStream((Path)source);
      } else if (source instanceof File) {
        in = new FileInputStream((File)source);
      } else if (source instanceof InputStream) {
        in = (InputStream)source;
        // Caller-supplied streams are never closed here. Streams opened here are closed only on
        // success; on an exception they are left open.
        close = false;
      }
      CertificateFactory factory = null;
      if (asSun) {
        // Asks the SUN provider by name; NoSuchProviderException if it is not installed.
        factory = CertificateFactory.getInstance("X.509", "SUN");
        try { factory.generateCertificate(null); } catch (CertificateException e) { /* no-op */
        } catch (Throwable t) {}
      } else {
        factory = CertificateFactory.getInstance("X.509");
      }
      // The cast throws ClassCastException if the data holds a non-X.509 certificate; that
      // exception is not logged by the catch below.
      X509Certificate retval = (X509Certificate)factory.generateCertificate(in);
      if (close) {
        in.close();
      }
      return retval;
    } catch (CertificateException | NoSuchProviderException | IOException e) {
      // The exception is logged and rethrown unchanged, so callers still see the original type.
      LOGGER.warn("Failure getting an X.509 certificate from {}; error was {}", source, Log.d(e));
      throw e;
    }
  }

  /**
   * <p>
   * If either the certificate or its public key is not of a java., javax. or sun. class, the certificate is
   * re-encoded as PEM and loaded again through the SUN provider.  Otherwise it is returned unchanged.
   * </p>
   *
   * @param orig: An X509Certificate possibly (likely) not returning a compatible PublicKey
   * @param skipped: Pass by reference indicator that this didn't do anything, length at least one
   * @return A similar X.509 certificate (but possibly not equal), or null if the conversion failed
   */
  public static final Certificate forceSunOnly(Certificate orig, Boolean[] skipped) {
    Certificate retval = null;
    final String certType = orig.getClass().getName();
    final String pubKeyType = orig.getPublicKey().getClass().getName();
    // Both the certificate and its key class must come from a platform package to count as already
    // usable; either one outside forces re-encoding.
    if ((certType.startsWith("java.")
            || certType.startsWith("javax.")
            || certType.startsWith("sun."))
            && (pubKeyType.startsWith("java.")
            || pubKeyType.startsWith("javax.")
            || pubKeyType.startsWith("sun."))) {

      LOGGER.debug("Certificate already JCA-sane; cert is {} and public key is {}", certType, pubKeyType);
      // skipped must have at least one element; false here means nothing was converted and the
      // original is returned.
      skipped[0] = false;
      // break out early if we don't need to do anything
      return orig;
    }
    skipped[0] = true;

    Hut8 active = Hut8.getActive();

    // The Hut8 suspension is closed by try-with-resources however the conversion ends, including
    // on failure.
    try (Hut8.Suspension suspension = active.suspend()) {
      LOGGER.debug("Converting certificate from type {}/{}", certType, pubKeyType);
      // The DER bytes are wrapped as PEM, one base64 line between BEGIN and END markers, each
      // ending in a newline.
      final byte[] base64 = StringUtils.toBase64(orig.getEncoded());
      // 8192 is only the starting capacity; the stream grows for larger certificates.
      final ByteArrayOutputStream pem = new ByteArrayOutputStream(8192);
      pem.write(BEGIN_CERT_BYTES); pem.write('\n');
      pem.write(base64); pem.write('\n');
      pem.write(END_CERT_BYTES); pem.write('\n');
      final byte[] cerfile = pem.toByteArray();

      // With asSun set, parsing goes through the SUN provider regardless of which provider made
      // the original.
      retval = loadCertFrom(new ByteArrayInputStream(cerfile), true);
    } catch (CertificateException | IOException | NoSuchProviderException e) {
      // conversion failed; null is returned
    } catch (Exception anyElse) {
      // conversion failed; null is returned
    }
    // Null on any failure, even though skipped[0] was already set to true.
    return retval;
  }

  public static final Certificate forceSunOnly(Certificate orig) {
    // For callers that don't need to know whether conversion happened.
    return forceSunOnly(orig, new Boolean[1]);
  }


  /**
   * Converts the X509Certificate passed in into a SHA1 fingerprint; the method uses the passed in {@link Character} for
   * &quot;chunking&quot; of the resulting output.  On failure, a warning is logged and an empty string is returned.
   *
   * @param certificate May not be null
   * @param chunker When in doubt, pass a space; a space is used if none is given
   * @return A string which is 160 bits wide in its data portion
   */
  public static final String createFingerprint(X509Certificate certificate, Character...chunker) {
    String retval = "";
    try {
      // Chunker is only a separator passed to the hex formatter; a null array or no argument uses
      // a space.
      retval = StringUtils.toHexString(createFingerprintBytes(certificate), (chunker != null && chunker.length > 0) ? chunker[0] : ' ');
    } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
      LOGGER.warn("Cannot create SHA-1 fingerprint for certificate:  {}", Log.d(e));
    }
    // An empty string means failure, so callers that compare fingerprints see every failed
    // certificate as equal.
    return retval;
  }

  /**
   * Converts an X509Certificate into its SHA-1 digest bytes; used to create the more common fingerprint forms.  If there
   * are problems reading data from the certificate or with the digester, an exception is thrown.
   *
   * @param certificate May not be null
   * @return A digest byte array
   */
  public static final byte[] createFingerprintBytes(X509Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
    // SHA-1 over the full DER encoding, giving 20 bytes.
    return MessageDigesters.hash(MessageDigesters.Algorithm.SHA1, certificate.getEncoded());
  }


  /**
   * Grab the CN value from a subject string, if it exists.  If not, returns an empty String, rather than null.
   *
   * TODO:  This should go through the array of String valued names as well.
   *
   * @param cert Possibly-nonnull certificate
   * @return A CN value, if it exists, or an empty string if not; this method never returns null
   */
  public static final String extractSubjectCommonName(X509Certificate cert) {
    String retval = "";
    LdapName subject;
    try {
      // RFC 2253 output lists the most specific RDN first, so the first CN found is taken.
      subject = new LdapName(cert.getSubjectX500Principal().getName(X500Principal.RFC2253));
      for (Rdn rdn : subject.getRdns()) {
        if (rdn.getType().equals("CN")) {
          // DN names may contain escaped local characters (such as common punctuation), so we yank the unescaped value
          // for this one, just to be clean about everything
          retval = (String)rdn.getValue();
          break;
        }
      }
    } catch (InvalidNameException e) {
      LOGGER.warn("Cannot contruct an LDAP name from this certificate!  {}", Log.d(e));
    }
    return retval;
  }


  /**
   * Extracts the issuer field from a certificate, if you need it that way.  Sorry, couldn't think of a cleaner name to
   * put on it.
   *
   * @param cert Not null
   * @return A readable synop of the cert issuer
   */
  public static final String extractIssuer(X509Certificate cert) {
    // Uses the older getIssuerDN API, so the format follows the provider's Principal.getName.
    return cert.getIssuerDN().getName();
  }
}
