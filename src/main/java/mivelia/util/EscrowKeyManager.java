package mivelia.util;

import mivelia.BuildConfig;
import mivelia.Log;
import mivelia.wizard.EncryptionWizard;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;

/**
 * Loads, verifies, and distributes any escrow key certificates embedded into this executable.  If the build
 * configuration contains any escrow keys, then this code loads them, checks their expiration dates, verifies their
 * size and hash integrity, and presents their public keys for use.
 */
public class EscrowKeyManager {

  /**
   * An enumeration for how this manager will handle the follow-up usage of any escrow key information.  To be precise,
   * as accurately as possible to how these produce meaning:  the enums mean the following:
   *
   * <ul>
   *   <li>
   *     UNSET:  This should never be used, only present for initial status comparison
   *   </li>
   *   <li>
   *     OKAY_NOKEYS:  The app should continue to function, but there is no escrow key
   *     information to be added.
   *   </li>
   *   <li>
   *     OKAY_KEYSLOADED:  The app should function, and info was gathered on one or more escrow
   *     certificates.  The amount of information gathered can be checked by a call to {@link EscrowKeyManager#size()}.
   *   </li>
   *   <li>
   *     UNUSUAL:  The app may functional, but its condition should be checked (a link to the log should
   *     be dug up for the user, for example); possible causes are that no jar could be found, a certificate was
   *     outside its validity dates, a fingerprint was seen twice, or there were extra files "found" in the path
   *     directory for these that were not loaded.
   *   </li>
   *   <li>
   *     ERROR:  This indicates a bad build or build configuration; the application should not use
   *     any of the data provided by this, and should stop until developers have had a chance to examine it.
   *   </li>
   * </ul>
   */
  public enum Status {
    UNSET,
    OKAY_NOKEYS,
    OKAY_KEYSLOADED,
    UNUSUAL,
    ERROR
  }


  private final static Logger LOGGER = Log.getFor(EscrowKeyManager.class);
  private static EscrowKeyManager singleton = null;

  private String[] fingerprints = null;
  /** result status retrieval **/
  private final Status loadstatus;
  /** {@link PublicKey} presentation **/
  private PublicKey[] keys = null;

  /** An array of formatted issuer fields and fingerprints from certificates **/
  private String[] formattedIDs = null;

  /**
   * Returns the single instance of this
   * @return the manager, created on first use
   */
  public static EscrowKeyManager getManager() {
    if (singleton == null) {
      singleton = new EscrowKeyManager();
    }
    return singleton;
  }

  private EscrowKeyManager() {
    // Null configuration means this build carries no escrow keys, which is a normal state.
    if (BuildConfig.escrowKeyInfo == null) {
      LOGGER.info("Escrow keys disabled for this build.");
      keys = new PublicKey[0];
      loadstatus = Status.OKAY_NOKEYS;
    } else {
      int len = BuildConfig.escrowKeyInfo.length;
      // The array must be a header element followed by whole triples of file, size and hash, e.g.
      // length 4 for one key or 7 for two.
      if ((len < 4) || ((len-1) % 3) != 0) {
        LOGGER.error("Escrow key configuration garbled!  Keys disabled.");
        loadstatus = Status.ERROR;
        keys = new PublicKey[0];
      } else { // all other cases, try the thing
        // UNSET is only replaced if loading returns or throws one of the listed exceptions; others
        // escape the constructor.
        Status actual = Status.UNSET;
        try {
          actual = loadEscrowKeys(BuildConfig.escrowKeyInfo);
        } catch (CertificateException | NoSuchAlgorithmException | IOException e) {
          final String msg = EncryptionWizard.dumpFailure("Escrow key manager fails to initialize", e);
          LOGGER.error(msg, e);
          actual = Status.ERROR;
        }
        loadstatus = actual;
      }
    }
  }

  /**
   * Returns the result from the initial load operation.  The escrow keys are loaded only once, when the manager is
   * created.
   *
   * @return A Status value indicating an EscrowKeyManager condition for one of the purposes listed in the {@link Status} type.
   */
  public Status status() { return loadstatus; }

  /**
   * Returns an array which is composed of the manager's escrow keys, and any keys passed in.  If the manager has no
   * keys or failed to load, only the keys passed in are returned.  The manager should also be checked for
   * {@link Status#UNUSUAL}
   *
   * @param extras Zero or more PublicKeys which are NOT escrow keys
   * @return An array of PublicKeys, sorta
   */
  public PublicKey[] getPublicKeys(PublicKey...extras) {
    if (extras == null) {
      extras = new PublicKey[0];
    }
    // Null keys happen when loading returned early, e.g. the jar was missing or a certificate
    // failed, so only extras are returned.
    if (keys == null || loadstatus == Status.ERROR) {
      return extras;
    }
    int total = extras.length + keys.length;
    // Escrow keys come first, followed by the extras.
    PublicKey[] retval = Arrays.copyOf(keys, total);
    System.arraycopy(extras, 0, retval, keys.length, extras.length);
    for (PublicKey dkey : retval) {
      assert(dkey != null) : "gathered pubkey array contains null element";
    }
    return retval;
  }

  /**
   * Returns copies of the stored display identifiers for the escrow certificates loaded.
   *
   * @return String[]
   */
  public String[] getDisplayIdents() {
    // Copies are returned so callers cannot change the stored identifiers.
    if (formattedIDs == null) { return new String[0]; }
    String[] retval = new String[formattedIDs.length];
    System.arraycopy(formattedIDs, 0, retval, 0, formattedIDs.length);
    return retval;
  }

  /**
   * Get the number of escrow keys currently known by this
   * @return Length of the {@link #keys} array, or 0 if no keys were loaded
   */
  public int size() { return keys == null ? 0 : keys.length; }

  /**
   * @return true if the keys array contains at least one {@link PublicKey}
   */
  public boolean containsKeys() { return size() > 0; }

  /**
   * Returns a summary identification string for the escrow keys, suitable for display in the encryption descriptor
   * panels or similar places where you don't have space for full fingerprints alongside.  The format will be either the
   * first 8 characters of that key's fingerprint, if only one key exists, the symbol &quot;EMPTY&quot; if no keys exist,
   * and &quot;&lt;NUM&gt; keys&quot; if there are multiple keys.
   *
   * @return A string as described above
   */
  public String summaryIdent() {
    if (fingerprints == null || fingerprints.length == 0) {
      return "EMPTY";
    } else if (fingerprints.length == 1) {
      // Assumes the fingerprint has at least 8 characters; a failed fingerprint is empty, so
      // substring would throw.
      return fingerprints[0].substring(0, 8);
    } else {
      return fingerprints.length + " keys";
    }
  }
  /**
   * Loads an array of escrow certificates and their various data to the working instance of EW.  These come out as
   * {@link PublicKey} instances only:  we'll need the actual X509Certificate objects for anything beyond their public
   * keys.
   *
   * @param pairs must be in a (String file, Integer size, String hash) pattern.
   * @return OKAY_KEYSLOADED if none of the files had problems, UNUSUAL or ERROR otherwise
   */
  private Status loadEscrowKeys(Object[] pairs) throws IOException, CertificateException, NoSuchAlgorithmException {
    // Without a jar no escrow entries can be read, which gives UNUSUAL rather than ERROR.
    JarFile curjar = JarUtils.getEWJarInfo().jar;
    if (curjar == null) {
      LOGGER.warn("Avoiding escrow keys");
      return Status.UNUSUAL;
    }
    // ATO CERTS will be in path $contextual_path/ESCROW/
    final List<JarEntry> allentries = JarUtils.filterEntries(curjar, "ESCROW/");

    //****************************
    // partition out directories *
    //****************************
    ListIterator<JarEntry> weeds = allentries.listIterator();
    JarEntry maybe = null;
    // Directory entries are removed so that only files count as matches or leftovers.
    while (weeds.hasNext()) {
      maybe = weeds.next();
      if (maybe.isDirectory()) {
        weeds.remove();
      }
    }


    final String reportAdvice = "This should probably be reported as a configuration error to " + BuildConfig.contact
            + " and support-team@mail.example";

    // Element 0 of pairs is the header, so the triples start at index 1, as in the loop below.
    int keycount = (pairs.length-1)/3;
    final List<PublicKey> keys = new ArrayList<>(keycount);
    final Set<String> fingerprints = new HashSet<>(keycount);
    final List<String> displayIdents = new ArrayList<>(keycount);

    //******************
    // build key array *
    //******************

    boolean nogood = false;
    boolean[] expiredInfo = {false};
    boolean[] expiredwarned = {false};
    X509Certificate loaded = null;
    String filename = null, filehash = null;
    Integer filesize = null;
    // The header at index 0 is skipped; the bound pairs.length-1 keeps ii+2 in range for every triple.
    for (int ii=1; ii<pairs.length-1; ii+=3) {
      assert(pairs[ii]   != null) : "indexing succeeded but filename is null";
      assert(pairs[ii+1] != null) : "indexing succeeded but filesize is null";
      assert(pairs[ii+2] != null) : "indexing succeeded but file hash is null";
      filename = (String)pairs[ii];
      filesize = (Integer)pairs[ii+1];
      filehash = (String)pairs[ii+2];

      loaded = null;
      for (JarEntry entry : allentries) {
        String entryname = entry.getName();
        String possibly = entryname.substring(entryname.lastIndexOf('/')+1);
        if (possibly.equals(filename)) {
          loaded = loadCert(curjar, entry, filesize, filehash);
          // Removing the matched entry during the for-each is safe only because of the immediate
          // break. Whatever is left is reported later as unexpected.
          allentries.remove(entry);
          // The matched triple in the caller's array is cleared, so this method changes the build
          // configuration array it was given.
          pairs[ii+2] = null;
          pairs[ii+1] = null;
          pairs[ii] = null;
          break;
        }
      }
      if (loaded != null) {
        // Keys from certificates outside their validity dates are still used; sundry_checks only
        // warns and flags them.
        keys.add(loaded.getPublicKey());
        sundry_checks(loaded, filename, expiredInfo, expiredwarned);
        // we're not doing a duplicate pubkey catch here because i can't imagine how we'd get to that point without
        // having a /duplicate certificate/ bonked in there on purpose
        final String fprint = CertUtils.createFingerprint(loaded);
        // A duplicate fingerprint is flagged as UNUSUAL, but its key is still added, so the keys
        // array can hold the same key twice.
        if (!fingerprints.add(fprint)) {
          String message = "Escrow certificate '" + filename + "' loaded, but its fingerprint (" + fprint
                  + ") was already seen by a previously-loaded escrow certificate.  " + reportAdvice;
          LOGGER.info(message);
          nogood = true;
        }
        displayIdents.add(StringUtils.wrapHTML(CertUtils.extractIssuer(loaded)) + fprint);
      } else {
        LOGGER.error("Escrow certificate '{}' missing!", filename);
        // One missing or failed certificate stops loading; the fields set below stay null, so the
        // manager reports no keys.
        return Status.ERROR;
      } // end if a cert was NOT loaded
    } // end for

    //***************************************
    // warn about any leftover files        *
    //***************************************

    for (JarEntry orphan : allentries) {
      String message = "An unexpected file ('" + orphan.toString() + "') was found among the escrow keys.  If this "
              + "was a certificate, it has NOT been loaded.  " + reportAdvice;
      LOGGER.info(message);
      nogood = true;
    }

    // TODO:  might be good to lock these lists against changes
    this.keys = keys.toArray(new PublicKey[0]);
    this.fingerprints = fingerprints.toArray(new String[0]);
    this.formattedIDs = displayIdents.toArray(new String[0]);

    // Leftover files, duplicates and out-of-date certificates give UNUSUAL; only a clean load
    // gives OKAY_KEYSLOADED.
    return (nogood || expiredInfo[0]) ? Status.UNUSUAL : Status.OKAY_KEYSLOADED;
  } // end loadEscrowKeys method

  /**
   * Loads a certificate from the jar, checking its size against the expected size and its SHA-512 hash against the
   * expected lowercase hex hash.
   *
   * @param jar jar holding the certificate
   * @param cert entry of the certificate
   * @param desiredSize expected size in bytes
   * @param desiredHash expected hash
   * @return The certificate, or null if a check failed
   */
  private X509Certificate loadCert(JarFile jar, JarEntry cert, Integer desiredSize, String desiredHash) throws CertificateException, IOException {
    // The size comes from the jar entry header; -1 for an unknown size never matches.
    if (cert.getSize() != desiredSize) {
      LOGGER.error("Size of certificate {} ({} bytes) does not match expected value!", cert, desiredSize);
      return null;
    } else {
      try {
        LOGGER.debug("Loading certificate from {}", cert);
        MessageDigest dgst = MessageDigesters.Algorithm.SHA512.digester();
        // The hash is computed as the certificate parser reads, so it covers only the bytes the
        // parser consumed.
        InputStream data = new DigestInputStream(jar.getInputStream(cert), dgst);
        X509Certificate certificate = CertUtils.loadCertFrom(data);
        data.close();
        // Compared as lowercase hex, so the expected hash must be stored in lowercase.
        String calcd = StringUtils.toHexString(dgst.digest()).toLowerCase();
        if (!calcd.equals(desiredHash)) {
          LOGGER.error("Certificate {} mismatched hashes!\nExpected:  {}\nActual:  {}",
                  cert, desiredHash, calcd);
          return null;
        } else {
          return certificate;
        }
      } catch (NoSuchProviderException e) {
        LOGGER.error("Loading certificate from safe provider failed!  {}", Log.d(e));
        return null;
      }
    }
  }

  /**
   * Checks the certificate's validity dates, warning once about certificates outside them, and records in
   * {@code warnstate} whether any such certificate was seen.
   */
  private void sundry_checks(X509Certificate cert, String filename, boolean[] warnstate, boolean[] warned) {
    boolean flagme = true;

    try {
      cert.checkValidity();
      flagme = false;
    } catch (CertificateExpiredException e) {
      LOGGER.warn("Certificate '{}' has expired!", filename);
    } catch (CertificateNotYetValidException e) {
      LOGGER.warn("Certificate '{}' is not yet valid!", filename);
    }

    // The general warning is logged once per load; each certificate still logs its own message.
    if (flagme && !warned[0]) {
      warned[0] = true;
      LOGGER.warn("Keys outside their valid date ranges will still be used by Encryption Wizard, but you may " +
              "experience difficulties using or managing such keys with other software.  For help, contact " + BuildConfig.contact
              + " with a copy of this log.");
    }
    // OR-ed so one out-of-date certificate keeps the flag set for the whole load.
    warnstate[0] |= flagme;
  }

} // end EscrowKeyManager class
