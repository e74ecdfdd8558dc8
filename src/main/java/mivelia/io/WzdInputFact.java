package mivelia.io;

import static mivelia.io.WzdConstants.*;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the header and key sections of a file tell before anything is decrypted.  A file that does not
 * start with the WZD magic has format version 0.
 */
public class WzdInputFact {
    public final Path path;
    /** Major format version, 0 for a file that is not a WZD */
    public final int fver;
    public final int fverMinor;
    /** Payload key size in bits */
    public final int keysize;
    public final WzdMeta meta;
    /** Number of passphrases that open the file */
    public final int kcount_pass;
    final byte[] salt;
    final int iterations;
    final byte[] payloadAlg;
    /** Values of the KEY_SYMMETRIC and KEY_PUBLIC entries */
    final List<byte[]> symKeys;
    final List<byte[]> pubKeys;

    private WzdInputFact(Path path) {
        // A file without the magic gets version 0 and empty key lists, so kcount_pass is 0.
        this(path, 0, 0, 0, null, null, 0, null, Collections.emptyList(), Collections.emptyList());
    }

    private WzdInputFact(Path path, int fver, int fverMinor, int keysize, WzdMeta meta, byte[] salt, int iterations, byte[] payloadAlg,
                         List<byte[]> symKeys, List<byte[]> pubKeys) {
        this.path = path;
        this.fver = fver;
        this.fverMinor = fverMinor;
        this.keysize = keysize;
        this.meta = meta;
        this.salt = salt;
        this.iterations = iterations;
        this.payloadAlg = payloadAlg;
        this.symKeys = symKeys;
        this.pubKeys = pubKeys;
        // Counts the KEY_SYMMETRIC entries read.
        this.kcount_pass = symKeys.size();
    }

    /**
     * Reads the magic, the header section and the key section, leaving in just past the key section.
     * @throws WzdException If the file has the magic but damaged sections
     */
    static WzdInputFact read(Path path, DataInputStream in) throws IOException {
        try {
            if(in.readInt() != MAGIC)
                return new WzdInputFact(path);
        } catch(EOFException e) {
            // shorter than the magic, so not a WZD
            return new WzdInputFact(path);
        }
        try {
            if(in.readInt() != TAG_HEADER)
                throw new WzdException("Damaged file, no header section.");
            // keysize keeps the default when the header has no HDR_KEY_SIZE; ver stays 0 until
            // read and is checked below.
            int ver = 0, keysize = DEFAULT_PAYLOAD_ALG_KEY_BITS, iter = 0;
            byte[] salt = null, alg = null;
            WzdMeta meta = null;
            byte key;
            // Each property is a key byte, a 2-byte length and the value; when a key repeats, the
            // later value wins.
            while((key = in.readByte()) != HDR_END) {
                byte[] v = readValue(in);
                switch(key) {
                case HDR_VERSION:
                    ver = (int)num(v);
                    break;
                case HDR_KEY_SIZE:
                    keysize = (int)num(v);
                    break;
                case HDR_SALT:
                    salt = v;
                    break;
                case HDR_ITER:
                    iter = (int)num(v);
                    break;
                case HDR_PAYLOAD_ALG:
                    alg = v;
                    break;
                case HDR_META:
                    meta = new WzdMeta(v);
                    break;
                default:
                    // HDR_ORIGIN and codes of later versions carry nothing needed here
                    break;
                }
            }
            // The version packs major in the high 16 bits and minor in the low: 0x00030001 is 3.1.
            // An absent or zero major is rejected.
            if(ver >>> 16 < 1)
                throw new WzdException("Damaged file, no format version in header.");

            if(in.readInt() != TAG_KEYS)
                throw new WzdException("Damaged file, no key section.");
            List<byte[]> sym = new ArrayList<>(), pub = new ArrayList<>();
            // Entries of other kinds are skipped, though their values are still read so the stream
            // stays in step.
            while((key = in.readByte()) != KEY_END) {
                byte[] v = readValue(in);
                if(key == KEY_SYMMETRIC)
                    sym.add(v);
                else if(key == KEY_PUBLIC)
                    pub.add(v);
            }
            return new WzdInputFact(path, ver >>> 16, ver & 0xffff, keysize, meta, salt, iter, alg, sym, pub);
        } catch(EOFException e) {
            throw new WzdException("Damaged file, header or keys cut short.", e);
        }
    }

    /**
     * Reads the 2-byte length and the value of a property whose key was just read.
     */
    static byte[] readValue(DataInputStream in) throws IOException {
        // readShort is signed, so a length above 32767 comes back negative and is rejected; values
        // are at most 32767 bytes.
        int len = in.readShort();
        if(len < 0)
            throw new WzdException("Damaged file, property length " + len + ".");
        byte[] v = new byte[len];
        in.readFully(v);
        return v;
    }

    /**
     * @return The big-endian number held in v (at most 8 bytes)
     */
    static long num(byte[] v) throws WzdException {
        // An empty value is rejected rather than read as 0.
        if(v.length == 0 || v.length > 8)
            throw new WzdException("Damaged file, numeric property of length " + v.length + ".");
        long n = 0;
        // For example {0x01, 0x00} gives 256; eight bytes with the top bit set give a negative
        // number, and callers casting to int keep the low 32 bits.
        for(byte b : v)
            n = (n << 8) | (b & 0xff);
        return n;
    }

    @Override
    public String toString() {
        if(fver == 0)
            return "WIF[plain]";
        return String.format("WIF[v%d.%d AES-%d%s]", fver, fverMinor, keysize, meta != null ? " meta" : "");
    }
}
