/*
 * Opens PKCS12 key stores from a path or a file, and lists the aliases that a loaded key store
 * holds. The File overload converts its argument to a Path and passes it to the Path overload. The
 * input stream is closed once loading ends, whether or not loading succeeds.
 */
package mivelia.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class KeyStoreUtils {
  public static KeyStore openKeyStore(Path ksfile, char[] passphrase) throws IOException, GeneralSecurityException {
    try (InputStream kis = Files.newInputStream(ksfile)) {
      final KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(kis, passphrase);
      return ks;
    }
  }

  public static KeyStore openKeyStore(File ksfile, char[] passphrase) throws IOException, GeneralSecurityException {
    return openKeyStore(ksfile.toPath(), passphrase);
  }

  public static List<String> getAliases(KeyStore keystore) throws GeneralSecurityException {
    List<String> r = new ArrayList<>();
    // Aliases are copied into the list in the order the enumeration gives them.
    Enumeration<String> e = keystore.aliases();
    while (e.hasMoreElements()) {
      r.add(e.nextElement());
    }
    return r;
  }
}
