package mivelia.io;

import static mivelia.io.WzdConstants.*;

import mivelia.Constants;
import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.util.Pass;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

/**
 * Writes a WZD holding one or more entries.  The constructor writes the header and key sections; each
 * entry is started with {@link #newEntry} and its data written with the write methods; close ends the
 * payload and appends the HMAC.
 *
 * <p>Layout: magic, then the header section (TAG_HEADER, HDR_ properties), the key section (TAG_KEYS,
 * KEY_ properties) and the payload section (TAG_PAYLOAD, then segments of a 2-byte length and that many
 * bytes: first the IV, then the ciphertext, ended by a zero length), then TAG_MAC with a 2-byte length
 * and the HMAC of every byte before TAG_MAC.  A property is a 1-byte code, a 2-byte length and the value;
 * each section ends with its 0xff code.</p>
 *
 * <p>The plaintext starts with the PAYLOAD_ properties, after which (deflated when PAYLOAD_COMPRESS is
 * not COMPRESS_NONE) each entry is its FILE_ properties, its data as blocks of a 2-byte length and that
 * many bytes ended by a zero length, and the CRC32 of the data as 4 bytes.  A lone FILE_END ends the
 * entries.</p>
 *
 * <p>A random payload key is wrapped once per passphrase (KEY_SYMMETRIC: the key wrapped with the
 * stretched passphrase, then the SHA-256 of the key to recognise the right passphrase) and once per
 * public key (KEY_PUBLIC: the SHA-256 of the encoded public key, then the wrapped key).  The HMAC key is
 * the SHA-256 of the payload key followed by TAG_MAC.</p>
 */
public class WzdOutputStream extends OutputStream {
    private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, WzdOutputStream.class);

    private final OutputStream _raw;
    private Mac _mac;
    /** Everything up to the HMAC, which also takes every byte */
    private DataOutputStream _out;
    private Cipher _cipher;
    private final byte[] _segment = new byte[DEFAULT_PAYLOAD_BLOCK_BYTES];
    private int _segmentLen = 0;
    private Deflater _deflater = null;
    private DeflaterOutputStream _deflating = null;
    /** Plaintext after the payload properties */
    private DataOutputStream _plain;
    private final byte[] _block = new byte[DEFAULT_FILE_BLOCK_BYTES];
    private int _blockLen = 0;
    private final CRC32 _crc = new CRC32();
    private WzdEntry _entry = null;
    private boolean _closed = false;

    /**
     * Writes the header and key sections.
     * @param out Where the file goes; closed by {@link #close} and {@link #abortAndClose}
     * @param keySize Payload key size in bits
     * @param passes Passphrases that will open the file, or null
     * @param pubKeys Public keys whose private keys will open the file, or null
     * @param params Providers, salt (by the bound value), metadata and compression
     * @throws WzdException If the keys cannot be made or the sections written
     */
    public WzdOutputStream(OutputStream out, int keySize, Pass[] passes, PublicKey[] pubKeys, StreamParams params) throws WzdException {
        _raw = out;
        CipherSource<WzdException> cs = params.getCipherSource();
        Hut8.Hut4 ku = params.getKeyUtils();
        byte[] salt = params.getSalt();
        int iter = ku.getRecommendedStretchIterations();
        int level = params.getCompression();
        WzdMeta meta = params.getWzdMeta();
        try {
            SecureRandom rng = params.getSecureRandomSource().getSecureRandom();
            MessageDigest md = params.getMessageDigestSource().getMessageDigest(DEFAULT_KEY_ID_ALG);
            SecretKey fileKey = ku.generateKey(DEFAULT_PAYLOAD_ALG, keySize, rng);
            byte[] k = fileKey.getEncoded();
            _mac = Mac.getInstance(DEFAULT_MAC_ALG);
            // The HMAC key comes from the payload key, so only a holder of a passphrase or private
            // key that unwraps it can compute the tag.
            _mac.init(macKey(md, k));
            // Every byte sent through _out is fed to the HMAC before it is written, so the tag
            // covers the magic, the header, the keys and all payload segments.
            _out = new DataOutputStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    _mac.update((byte)b);
                    _raw.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    _mac.update(b, off, len);
                    _raw.write(b, off, len);
                }
            });

            _out.writeInt(MAGIC);
            _out.writeInt(TAG_HEADER);
            // The major version goes in the high 16 bits and the minor in the low 16: 3.1 is
            // 0x00030001.
            prop(_out, HDR_VERSION, num(VERSION_MAJOR << 16 | VERSION_MINOR, 4));
            prop(_out, HDR_KEY_SIZE, num(keySize, 2));
            if(salt != null)
                prop(_out, HDR_SALT, salt);
            prop(_out, HDR_ITER, num(iter, 4));
            prop(_out, HDR_PAYLOAD_ALG, new byte[]{PAYLOAD_ALG_AES, PAYLOAD_MODE_CBC, PAYLOAD_PAD_PKCS5});
            if(meta != null) {
                byte[] m = meta.getEncoded();
                // Property lengths are written with writeShort; this limit keeps the metadata
                // length within 32767.
                if(m.length > Short.MAX_VALUE)
                    throw new WzdException("The metadata is too large to store.");
                prop(_out, HDR_META, m);
            }
            prop(_out, HDR_ORIGIN, num(Constants.ORIGIN, 2));
            _out.writeByte(HDR_END);

            _out.writeInt(TAG_KEYS);
            byte[] check = md.digest(k);
            if(passes != null) {
                for(Pass p : passes) {
                    // Every passphrase uses the one salt and iteration count written in the
                    // header.
                    Cipher w = cs.WRAPSYM(DEFAULT_WRAP_SYM_SPEC, passKey(p, params.getBoundValue(), salt, iter, keySize, ku));
                    prop(_out, KEY_SYMMETRIC, concat(w.wrap(fileKey), check));
                }
            }
            if(pubKeys != null) {
                for(PublicKey pk : pubKeys) {
                    // The digest identifies which key pair this entry is for. digest() also resets
                    // md for the next use.
                    byte[] id = md.digest(pk.getEncoded());
                    Cipher w = cs.WRAPKEY(DEFAULT_WRAP_PKI_SPEC, pk);
                    prop(_out, KEY_PUBLIC, concat(id, w.wrap(fileKey)));
                }
            }
            _out.writeByte(KEY_END);

            // The IV is one cipher block long, for example 16 bytes for 128 bits. It is stored
            // unencrypted as the first segment but is covered by the HMAC.
            byte[] iv = new byte[DEFAULT_PAYLOAD_ALG_BLOCK_BITS / 8];
            rng.nextBytes(iv);
            _out.writeInt(TAG_PAYLOAD);
            _out.writeShort(iv.length);
            _out.write(iv);
            _cipher = cs.ENCRYPT(DEFAULT_PAYLOAD_SPEC, fileKey, new IvParameterSpec(iv));
            OutputStream enc = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte)b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // In CBC mode update keeps back a partial block and may return null; segments
                    // accepts both.
                    segments(_cipher.update(b, off, len));
                }
            };
            // The payload properties go to the cipher before any deflater exists, so they are
            // never compressed.
            DataOutputStream props = new DataOutputStream(enc);
            prop(props, PAYLOAD_CHECKSUM, new byte[]{CHECKSUM_CRC32});
            prop(props, PAYLOAD_COMPRESS, new byte[]{(byte)level});
            props.writeByte(PAYLOAD_END);
            if(level != COMPRESS_NONE) {
                _deflater = new Deflater(level == COMPRESS_LOW ? Deflater.BEST_SPEED : level == COMPRESS_HIGH ? Deflater.BEST_COMPRESSION : Deflater.DEFAULT_COMPRESSION);
                _deflating = new DeflaterOutputStream(enc, _deflater);
            }
            // The buffer gathers small property and block writes. It must be flushed before the
            // deflater finishes, as close does.
            _plain = new DataOutputStream(new BufferedOutputStream(_deflating != null ? _deflating : enc));
        } catch(WzdException e) {
            throw e;
        } catch(IOException e) {
            throw new WzdException("Error writing headers:  " + e.getMessage(), e);
        } catch(GeneralSecurityException e) {
            throw new WzdException("Unable to prepare the encryption keys:  " + Log.d(e), e);
        }
    }

    /**
     * The key a passphrase wraps the payload key with: its stretch for this salt when one was made, else
     * one derived here with the same parameters.
     */
    private static SecretKey passKey(Pass p, int saltIndex, byte[] salt, int iter, int bits, Hut8.Hut4 ku) throws WzdException {
        // A stretched key is reused only when its iterations, salt and size all match the header;
        // otherwise the key is derived again here.
        if(p.hasStartedStretching() && p.getNumberOfStretchIterations() == iter) {
            SecretKey k = p.getStretched(saltIndex);
            if(k != null && Arrays.equals(p.getUsedSalt(saltIndex), salt) && k.getEncoded().length * 8 == bits)
                return k;
        }
        // For instance a passphrase stretched for another transformation's salt
        LOG.debug("Stretching passphrase for this file's salt");
        SecretKey k = ku.generatePbkdf2Key(p.asCharArray(), salt, iter, bits, DEFAULT_KEY_STRETCH_ALG, DEFAULT_PAYLOAD_ALG);
        if(k == null)
            throw new WzdException("Unable to make a key from a passphrase.");
        return k;
    }

    /**
     * The HMAC key that goes with payload key k; the reader uses it too.
     */
    static SecretKeySpec macKey(MessageDigest md, byte[] k) {
        md.update(k);
        // Appending TAG_MAC makes the HMAC key differ from the stored check value, which is the
        // digest of the key alone.
        md.update(num(TAG_MAC, 4));
        return new SecretKeySpec(md.digest(), DEFAULT_MAC_ALG);
    }

    private static void prop(DataOutputStream o, byte key, byte[] value) throws IOException {
        o.writeByte(key);
        o.writeShort(value.length);
        o.write(value);
    }

    /**
     * The value is written big-endian, keeping the low n bytes and dropping higher bits.
     * num(0x0102, 2) gives 0x01 0x02.
     */
    private static byte[] num(long v, int n) {
        byte[] b = new byte[n];
        for(int i = n - 1; i >= 0; --i, v >>>= 8)
            b[i] = (byte)v;
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Cuts ciphertext into payload segments.
     */
    private void segments(byte[] c) throws IOException {
        if(c == null)
            return;
        for(int off = 0; off < c.length; ) {
            // Each segment is full except the last one, which close flushes.
            int n = Math.min(c.length - off, _segment.length - _segmentLen);
            System.arraycopy(c, off, _segment, _segmentLen, n);
            _segmentLen += n;
            off += n;
            if(_segmentLen == _segment.length)
                flushSegment();
        }
    }

    private void flushSegment() throws IOException {
        // An empty segment is never written, because a zero length ends the payload.
        if(_segmentLen > 0) {
            _out.writeShort(_segmentLen);
            _out.write(_segment, 0, _segmentLen);
            _segmentLen = 0;
        }
    }

    private void flushBlock() throws IOException {
        // An empty block is never written, because a zero length ends the entry's data.
        if(_blockLen > 0) {
            _plain.writeShort(_blockLen);
            _plain.write(_block, 0, _blockLen);
            _blockLen = 0;
        }
    }

    /**
     * This does nothing when there is no entry, so the first newEntry and a close with no entries
     * both work. An entry with no data gets just the zero length and a CRC of 0.
     */
    private void endEntry() throws IOException {
        if(_entry != null) {
            flushBlock();
            _plain.writeShort(0);
            // The cast keeps the low 32 bits, which hold the whole CRC32.
            _plain.writeInt((int)_crc.getValue());
            _entry = null;
        }
    }

    /**
     * Ends the current entry and starts e; the data written next belongs to e.
     * @throws IOException On write errors
     */
    public void newEntry(WzdEntry e) throws IOException {
        if(_closed)
            throw new WzdException("Stream already closed.");
        endEntry();
        prop(_plain, FILE_NAME, e.name().getBytes(StandardCharsets.UTF_8));
        prop(_plain, FILE_SIZE, num(e.length(), 8));
        // Only the low 8 bits of the flags are stored.
        prop(_plain, FILE_FLAGS, new byte[]{(byte)e.flags()});
        prop(_plain, FILE_MODIFIED, num(e.lastModifiedMillis(), 8));
        prop(_plain, FILE_ACCESSED, num(e.lastAccessedMillis(), 8));
        if(e.permissions() != null)
            prop(_plain, FILE_PERMS, e.permissions().getBytes(StandardCharsets.UTF_8));
        _plain.writeByte(FILE_END);
        // The CRC is reset after the entry's properties, so it covers the data alone.
        _crc.reset();
        _entry = e;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte)b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if(_closed || _entry == null)
            throw new WzdException(_closed ? "Stream already closed." : "Data written before any entry.");
        // The CRC is taken from the caller's bytes before they are cut into blocks.
        _crc.update(b, off, len);
        while(len > 0) {
            int n = Math.min(len, _block.length - _blockLen);
            System.arraycopy(b, off, _block, _blockLen, n);
            _blockLen += n;
            off += n;
            len -= n;
            if(_blockLen == _block.length)
                flushBlock();
        }
    }

    /**
     * Ends the payload, writes the HMAC and closes the underlying stream.
     */
    @Override
    public void close() throws IOException {
        if(_closed)
            return;
        // The stream is marked closed first, so a second close or an abort after a failure does
        // nothing.
        _closed = true;
        boolean done = false;
        try {
            endEntry();
            // A lone FILE_END after the last entry ends the entries.
            _plain.writeByte(FILE_END);
            _plain.flush();
            // Deflate output must be finished before doFinal pads the last cipher block, or its
            // tail would be lost.
            if(_deflating != null)
                _deflating.finish();
            segments(_cipher.doFinal());
            flushSegment();
            // The zero length goes through _out and so is inside the HMAC.
            _out.writeShort(0);
            byte[] tag = _mac.doFinal();
            // The tag is written straight to _raw, which keeps TAG_MAC and the tag out of their
            // own HMAC.
            DataOutputStream t = new DataOutputStream(_raw);
            t.writeInt(TAG_MAC);
            t.writeShort(tag.length);
            t.write(tag);
            done = true;
        } catch(GeneralSecurityException e) {
            throw new WzdException("Unable to finish encryption:  " + Log.d(e), e);
        } finally {
            Arrays.fill(_block, (byte)0);
            if(_deflater != null)
                _deflater.end();
            // _raw is closed normally only after a complete file. On failure it is closed quietly,
            // so the first exception is the one thrown.
            if(done) {
                try {
                    _raw.close();
                } catch(IOException e) {
                    // a holding file that could not be renamed
                    if(e.getCause() instanceof TSARException)
                        throw (TSARException)e.getCause();
                    throw e;
                }
            } else {
                closeQuietly();
            }
        }
    }

    /**
     * Closes the underlying stream without finishing the file, which is then unusable.
     */
    public void abortAndClose() {
        // The aborted file gets no end marker and no HMAC.
        if(_closed)
            return;
        _closed = true;
        Arrays.fill(_block, (byte)0);
        if(_deflater != null)
            _deflater.end();
        closeQuietly();
    }

    private void closeQuietly() {
        try {
            _raw.close();
        } catch(IOException e) {
            LOG.warn("Error closing aborted output:  {}", Log.d(e));
        }
    }
}
