package mivelia.io;

import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.util.Pass;
import mivelia.util.Thunk;

import java.io.InputStream;
import java.security.KeyPair;
import java.util.Objects;

import javax.crypto.SecretKey;

import org.slf4j.Logger;

/**
 * Input stream that reads data stored in the WZD format.  {@link #readWZD} picks the implementation
 * matching the format version of the file.
 */
public abstract class WzdInputStream extends InputStream {
    private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, WzdInputStream.class);

    /**
     * Opens a decryption stream for the file described by the factory.
     * @param fact The factory, which has a reference to the file that data will be read from
     * @param interactivePass Passphrase the user provided.  This can be
     * null if an RSA key-pair was specified
     * @param interactiveKey RSA key-pair to use for decryption.  Can be null if a passphrase was specified
     * @param params The options used
     * @param cb A callback to pass back general information, like warnings and errors
     * @param isArchive Whether the user asked to decrypt an archive; checked against older format files
     * @return An initialized stream ready to operate with the content, or null on some failure that
     * should have been already logged (such as invalid key)
     * @throws WzdException Only in exceptional cases
     */
    public static WzdInputStream readWZD(WzdInputFact fact, Pass interactivePass, KeyPair interactiveKey, StreamParams params,
                                                      Thunk<String, Void> cb, boolean isArchive) throws WzdException {
        // All three sources are checked up front, even for version 3, so a missing one fails with
        // NullPointerException before the version is looked at.
        CipherSource<WzdException> cipherSource = Objects.requireNonNull(params.getCipherSource(), "null cipher provider");
        Hut8.Hut4 keyUtils = Objects.requireNonNull(params.getKeyUtils(), "null key utils");
        MessageDigestSource digestSource = Objects.requireNonNull(params.getMessageDigestSource(), "null digest source");

        // Versions above 2 go to the V3 reader with the whole params object. keyUtils and
        // digestSource are used here only for versions 1 and 2.
        if(fact.fver > 2) {
            return new WzdInputStreamV3(fact, interactivePass, interactiveKey, params, cb);
        }
        if(fact.fver == 1 || fact.fver == 2) {
            SecretKey k = null;
            // Without a passphrase, k stays null and only the key pair is used.
            if(interactivePass != null) {
                // A null key ends the call with null instead of an exception.
                k = keyUtils.generatePbkdf1Key(interactivePass.asCharArray(), WzdConstants.DEFAULT_PAYLOAD_ALG);
                if(k == null) {
                    LOG.error("Unable to generate a decryption key from passphrase.");
                    return null;
                }
            }

            WzdInputFile wif;
            try {
                wif = new WzdInputFile(fact.path.toFile(), k, interactiveKey, digestSource, cipherSource);
                // An archive flag that does not match the request skips the file with null, not an
                // exception.
                if(wif.isArchive() != isArchive) {
                    LOG.warn("Older file format archival flag doesn't match the action requested by the user!  Skipping {}", fact.path);
                    return null;
                }

            } catch(Exception e) {
                // Any failure while opening the older format is logged and returned as null, never
                // thrown.
                LOG.error("Error opening older format for file {}, details follow:  {}", fact.path, e.getMessage());
                LOG.error("Decryption skipped.", e);
                return null;
            }
            return new WzdInputFileWrappedAsStream(wif);

        } else if(fact.fver == 0) {
            // fver 0 marks a file that is not encrypted. Negative values reach the last branch.
            LOG.error("Can't open a decryption stream for non-encrypted file.");
            return null;

        } else {
            LOG.error("Unknown file format '{}' for file '{}'.  This should never happen!  Please report this as a bug.", fact.fver, fact.path);
            return null;
        }
    }

    /**
     * Gets the next entry in the stream.
     *
     * @return An entry with various meta signifying a file and its attributes, or
     * null to indicate end of stream.
     * @throws WzdException Only in exceptional cases
     */
    public abstract WzdEntry nextEntry() throws WzdException;

    /**
     * @return True if the file exhausted its stream &amp; all verification steps passed
     * @throws WzdException On I/O or format errors
     */
    public abstract boolean verifyAndClose() throws WzdException;

    /**
     * Closes what's open without verifying the content.
     */
    public abstract void abortAndClose();
}
