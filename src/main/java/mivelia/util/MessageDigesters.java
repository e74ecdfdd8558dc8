/*
 * Computes message digests of byte arrays and files. Each MessageDigest comes from a
 * MessageDigestSource, which must be installed once through transition_source before any hashing.
 * Files are read in 16 KiB blocks. hashmulti feeds each block to several digests, so a file is
 * read only once however many algorithms are requested. When the source returns no digest for an
 * algorithm, the result for that algorithm is null instead of a hash.
 */
package mivelia.util;

import mivelia.Log;
import mivelia.crypto.MessageDigestSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;

/**
 * Calculate MessageDigests from things, fairly trivially.
 */
public class MessageDigesters {
    private static final Logger LOGGER = Log.getFor(MessageDigesters.class);
    private static final int BUFSIZE = 0x4000;

    /**
     * Set by transition_source, and a second call to it throws. Until it is set, digester() throws
     * with the message given there.
     */
    private static MessageDigestSource SOURCE = null;

    public static void transition_source( MessageDigestSource from_here ) {
        if ( SOURCE != null ) throw new RuntimeException("cannot do that more than once");
        SOURCE = Objects.requireNonNull(from_here);
    }
    
    /**
     * Each constant pairs a lowercased alias, which mapAlgEnum matches, with an uppercased
     * standard algorithm name. SHA2 and SHA256 both name SHA-256.
     */
    public enum Algorithm {
        // supported algorithm aliases and what they actually correspond to.
        MD2("md2", "MD2"),
        MD5("md5", "MD5"),
        SHA1("sha1", "SHA-1"),
        SHA2("sha2", "SHA-256"),
        SHA256("sha256", "SHA-256"),
        SHA384("sha384", "SHA-384"),
        SHA512("sha512", "SHA-512"),
        ;
        public final String arg, algorithm;

        Algorithm(String param, String algorithmName) {
            arg = param.toLowerCase();
            algorithm = algorithmName.toUpperCase();
        }

        /**
         * Generate a new digest instance for this algorithm.
         * @return the so-described
         */
        public MessageDigest digester() {
            return Objects.requireNonNull(SOURCE, "algorithm transition source never set!").getMessageDigest(this);
        }
    };

    /**
     * Returns null instead of throwing when the source gives no digest for alg.
     */
    public static byte[] hash(Algorithm alg, byte[] data) {
        MessageDigest digest = SOURCE.getMessageDigest(alg);
        return digest != null ? digest.digest(data) : null;
    }

    public static byte[] hashone(Algorithm alg, File file) throws IOException, InterruptedException {
        MessageDigest digest = SOURCE.getMessageDigest(alg);
        if ( digest == null ) return null;
        try ( InputStream fis = new BufferedInputStream(new FileInputStream(file))
            ) {
            byte[] buf = new byte[BUFSIZE];
            int nr;
            do {
                // The flag is checked before every block is read. Thread.interrupted clears it, so
                // the thrown InterruptedException is what passes the interrupt on.
                if ( Thread.interrupted() ) {
                    throw new InterruptedException("MessageDigesters hashone interrupted");
                }
                nr = fis.read(buf);
                // A read of zero bytes adds nothing to the digest, and only -1 ends the loop.
                if ( nr > 0 ) digest.update(buf, 0, nr);
            } while ( nr != -1 );
        } catch ( IOException ex ) {
            // The error is logged and then rethrown unchanged, so callers still see the failure.
            LOGGER.error("File '{}' could not be read for a checksum:  {}", file.getPath(), Log.d(ex));
            throw ex;
        }
        return digest.digest();
    }

    public static List<byte[]> hashmulti(List<Algorithm> algs, File file) throws IOException, InterruptedException {
        List<MessageDigest> digests = new ArrayList<>();
        // Digests are kept in the order of algs, null ones included, so entry i of the result
        // belongs to entry i of algs.
        for ( Algorithm alg : algs ) {
            digests.add(SOURCE.getMessageDigest(alg));
        }
        try ( InputStream fis = new BufferedInputStream(new FileInputStream(file)) ) {
            byte[] buf = new byte[BUFSIZE];
            int nr;
            do {
                if ( Thread.interrupted() ) {
                    throw new InterruptedException("MessageDigesters hashmulti interrupted");
                }
                nr = fis.read(buf);
                if ( nr > 0 ) {
                    for ( MessageDigest digest : digests ) {
                        if ( digest != null ) digest.update(buf, 0, nr);
                    }
                }
            } while ( nr != -1 );
        } catch ( IOException ex ) {
            LOGGER.error("File '{}' could not be read for a checksum:  {}", file.getPath(), Log.d(ex));
            throw ex;
        }
        List<byte[]> ret = new ArrayList<>();
        for ( MessageDigest algo : digests ) {
            // A null digest gives a null entry, which keeps the returned list aligned with algs.
            ret.add(algo != null ? algo.digest() : null);
        }
        return ret;
    }

    /**
     * Lowercases the name and drops hyphens, then returns the name of the enum constant whose
     * alias matches. For example, "SHA-256" becomes "sha256" and gives "SHA256", and "SHA-2" gives
     * "SHA2". A name that matches no alias gives null.
     */
    public static String mapAlgEnum(String name) {
        name = name.toLowerCase();
        String ret;
        name = name.replace("-", "");
        ret = null;
        for (Algorithm a : Algorithm.values()) {
            if (name.equals(a.arg)) {
                ret = a.name();
                break;
            }
        }
        return ret;
    }
}
