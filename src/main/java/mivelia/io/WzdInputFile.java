package mivelia.io;

import static mivelia.io.WzdConstants.*;

import mivelia.Log;
import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.util.Pass;
import mivelia.util.Thunk;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;

/**
 * Reads a WZD file in the layout {@link WzdOutputStream} describes.  The header and key sections are read
 * and the payload key recovered when the object is made, so a wrong key fails at once; entries and their
 * data are then read in order.  Files of format versions 1 and 2 have the same layout, but their
 * passphrase key is given ready-made (no salt or stretching), and version 2 marks an archive.
 */
public class WzdInputFile {
    private static final Logger LOG = Log.getFor(Log.Cat.WZDIO, WzdInputFile.class);

    private final Path _path;
    private final Thunk<String, Void> _cb;
    private final Tap _tap;
    private final DataInputStream _in;
    private WzdInputFact _fact;
    private Mac _mac;
    private Cipher _cipher;
    private Payload _payload;
    private Inflater _inflater = null;
    private DataInputStream _plain;
    private final CRC32 _crc = new CRC32();
    /** The entry whose data is being read, null once its data has ended */
    private WzdEntry _entry = null;
    private int _blockLeft = 0;
    private boolean _entriesDone = false;
    private boolean _macOK = false;
    private boolean _closed = false;

    /**
     * Opens a file of format version 1 or 2.
     * @param k Key from the passphrase, or null
     * @param kp Key pair whose public key the file was encrypted to, or null
     * @throws WzdException If the file cannot be read, is of another version, or neither key opens it
     */
    public WzdInputFile(File f, SecretKey k, KeyPair kp, MessageDigestSource ds, CipherSource<WzdException> cs) throws WzdException {
        // With no passphrase, k serves directly as the key-encryption key and the stretching step
        // is never reached.
        this(f.toPath(), true, null, k, kp, cs, ds, null, null);
    }

    /**
     * Opens a file of format version 3 or later; the passphrase is stretched as the header says.
     */
    WzdInputFile(Path path, Pass pass, KeyPair kp, StreamParams params, Thunk<String, Void> cb) throws WzdException {
        this(path, false, pass, null, kp, params.getCipherSource(), params.getMessageDigestSource(), params.getKeyUtils(), cb);
    }

    private WzdInputFile(Path path, boolean older, Pass pass, SecretKey kek, KeyPair kp, CipherSource<WzdException> cs, MessageDigestSource ds,
                         Hut8.Hut4 ku, Thunk<String, Void> cb) throws WzdException {
        _path = path;
        _cb = cb;
        try {
            // The Tap sits above the buffer, so only bytes actually consumed reach the HMAC, never
            // the buffer's read-ahead.
            _tap = new Tap(new BufferedInputStream(Files.newInputStream(path)));
        } catch(IOException e) {
            throw new WzdException(String.format("Cannot open '%s':  %s", path, e.getMessage()), e);
        }
        // Everything read through _in passes the Tap, so header and key bytes read before the HMAC
        // key is known are kept for it.
        _in = new DataInputStream(_tap);
        // Stays false on any failure, so the finally block closes the file; on success it stays
        // open for reading entries.
        boolean ok = false;
        try {
            _fact = WzdInputFact.read(path, _in);
            if(_fact.fver == 0)
                throw new WzdException(String.format("'%s' is not an encrypted file.", path));
            // The public constructor takes only versions 1 and 2; the package one takes only 3 and
            // later.
            if(older ? _fact.fver > 2 : _fact.fver < 3)
                throw new WzdException(String.format("'%s' has unexpected format version %d.", path, _fact.fver));
            // A header without a payload algorithm is taken to be AES/CBC/PKCS5.
            if(_fact.payloadAlg != null && !Arrays.equals(_fact.payloadAlg, new byte[]{PAYLOAD_ALG_AES, PAYLOAD_MODE_CBC, PAYLOAD_PAD_PKCS5}))
                throw new WzdException(String.format("'%s' uses an unsupported cipher.", path));

            MessageDigest md = ds.getMessageDigest(DEFAULT_KEY_ID_ALG);
            byte[] k = null;
            // The key pair is tried first; the passphrase is used only if no public-key entry
            // opened.
            if(kp != null)
                k = unwrapPublic(_fact.pubKeys, kp, md, cs);
            // Stretching needs the header's salt, so a file without one can be opened here only by
            // the key pair or a ready-made key.
            if(k == null && pass != null && _fact.salt != null)
                kek = ku.generatePbkdf2Key(pass.asCharArray(), _fact.salt, _fact.iterations, _fact.keysize, DEFAULT_KEY_STRETCH_ALG, DEFAULT_PAYLOAD_ALG);
            if(k == null && kek != null)
                k = unwrapSymmetric(_fact.symKeys, kek, md, cs);
            if(k == null)
                throw new WzdException(String.format("The passphrase or key given does not open '%s'.", path)).setAncillary("badkey");

            // The HMAC key is derived from the payload key, so only a holder of that key can check
            // the HMAC.
            _mac = Mac.getInstance(DEFAULT_MAC_ALG);
            _mac.init(WzdOutputStream.macKey(md, k));
            // The kept bytes go into the HMAC first, so it covers the file from the magic up to
            // the end of the payload.
            _tap.start(_mac);

            if(_in.readInt() != TAG_PAYLOAD)
                throw new WzdException("Damaged file, no payload section.");
            // The IV length is an unsigned 2-byte count.
            byte[] iv = new byte[_in.readUnsignedShort()];
            _in.readFully(iv);
            _cipher = cs.DECRYPT(DEFAULT_PAYLOAD_SPEC, new SecretKeySpec(k, DEFAULT_PAYLOAD_ALG), new IvParameterSpec(iv));
            _payload = new Payload();

            // Payload properties are read straight from the decrypted stream, before any
            // inflating.
            DataInputStream props = new DataInputStream(_payload);
            long level = COMPRESS_NONE;
            byte key;
            while((key = props.readByte()) != PAYLOAD_END) {
                byte[] v = WzdInputFact.readValue(props);
                // Unknown payload properties are skipped; a checksum other than CRC32 is refused.
                if(key == PAYLOAD_COMPRESS)
                    level = WzdInputFact.num(v);
                else if(key == PAYLOAD_CHECKSUM && WzdInputFact.num(v) != CHECKSUM_CRC32)
                    throw new WzdException("Unsupported checksum in payload.");
            }
            // Any level other than COMPRESS_NONE means deflate; inflating does not need the level
            // itself.
            if(level != COMPRESS_NONE)
                _inflater = new Inflater();
            _plain = new DataInputStream(_inflater != null ? new InflaterInputStream(_payload, _inflater) : _payload);
            ok = true;
        } catch(WzdException e) {
            throw e;
        } catch(EOFException e) {
            throw new WzdException(String.format("Damaged file '%s', cut short.", path), e);
        } catch(IOException e) {
            throw new WzdException(String.format("Error reading '%s':  %s", path, e.getMessage()), e);
        } catch(GeneralSecurityException e) {
            throw new WzdException("Unable to prepare decryption:  " + Log.d(e), e);
        } finally {
            if(!ok)
                abortAndClose();
        }
    }

    /**
     * @return The payload key from the entry made for kp's public key, or null
     */
    private static byte[] unwrapPublic(List<byte[]> entries, KeyPair kp, MessageDigest md, CipherSource<WzdException> cs) throws WzdException {
        // Each public-key entry is the digest of the public key's encoding followed by the wrapped
        // payload key.
        byte[] id = md.digest(kp.getPublic().getEncoded());
        for(byte[] v : entries) {
            // Entries for other keys, or with nothing after the id, are skipped.
            if(v.length <= id.length || !Arrays.equals(Arrays.copyOf(v, id.length), id))
                continue;
            Cipher u = cs.UNWRAPKEY(DEFAULT_WRAP_PKI_SPEC, kp.getPrivate());
            try {
                Key k = u.unwrap(Arrays.copyOfRange(v, id.length, v.length), DEFAULT_PAYLOAD_ALG, Cipher.SECRET_KEY);
                // A key that cannot leave its provider has no encoding; the next entry is tried.
                if(k.getEncoded() != null)
                    return k.getEncoded();
                LOG.error("Unwrapped key cannot be used outside its provider.");
            } catch(GeneralSecurityException e) {
                // A failed entry is logged, and the remaining entries are still tried.
                LOG.warn("Key entry for this public key did not unwrap:  {}", Log.d(e));
            }
        }
        return null;
    }

    /**
     * @return The payload key from the first entry that kek opens, or null
     */
    private static byte[] unwrapSymmetric(List<byte[]> entries, SecretKey kek, MessageDigest md, CipherSource<WzdException> cs) throws WzdException {
        Cipher u = cs.UNWRAPSYM(DEFAULT_WRAP_SYM_SPEC, kek);
        int clen = md.getDigestLength();
        for(byte[] v : entries) {
            // Each entry is the wrapped key followed by the digest of the plain key; a 64-byte
            // entry with a 32-byte digest leaves 32 wrapped bytes.
            int klen = v.length - clen;
            // A wrapped part that is empty or not a multiple of 16 bytes is skipped without
            // trying.
            if(klen <= 0 || klen % 16 != 0)
                continue;
            try {
                byte[] k = u.unwrap(Arrays.copyOf(v, klen), DEFAULT_PAYLOAD_ALG, Cipher.SECRET_KEY).getEncoded();
                // A wrong key-encryption key may unwrap without error; the digest check rejects
                // what it yields.
                if(Hut8.equals(md.digest(k), Arrays.copyOfRange(v, klen, v.length)))
                    return k;
            } catch(GeneralSecurityException e) {
                LOG.warn("Passphrase key entry did not unwrap:  {}", Log.d(e));
            }
        }
        return null;
    }

    /**
     * @return True for a version 2 file, which holds an archive
     */
    public boolean isArchive() {
        return _fact.fver == 2;
    }

    /**
     * Moves to the next entry, skipping what is left of the current entry's data.
     * @return The entry, or null after the last
     * @throws WzdException On I/O errors or damage
     */
    public WzdEntry nextEntry() throws WzdException {
        try {
            // Reading out the rest also checks its CRC, so a damaged entry throws even when
            // skipped.
            if(_entry != null) {
                byte[] sink = new byte[4096];
                while(read(sink, 0, sink.length) != -1) {
                }
            }
            if(_entriesDone)
                return null;
            // A FILE_END where an entry would start marks the end of all entries.
            byte key = _plain.readByte();
            if(key == FILE_END) {
                _entriesDone = true;
                return null;
            }
            String name = null, perms = null;
            long size = 0, mod = 0, acc = 0;
            byte flags = 0;
            // do-while because the first key is already read.
            do {
                byte[] v = WzdInputFact.readValue(_plain);
                switch(key) {
                case FILE_NAME:
                    name = new String(v, StandardCharsets.UTF_8);
                    break;
                case FILE_SIZE:
                    size = WzdInputFact.num(v);
                    break;
                case FILE_FLAGS:
                    // Flags keep only the low byte of the value.
                    flags = (byte)WzdInputFact.num(v);
                    break;
                case FILE_MODIFIED:
                    mod = WzdInputFact.num(v);
                    break;
                case FILE_ACCESSED:
                    acc = WzdInputFact.num(v);
                    break;
                case FILE_PERMS:
                    perms = new String(v, StandardCharsets.UTF_8);
                    break;
                // Unknown properties are skipped, with their values read.
                default:
                    break;
                }
            } while((key = _plain.readByte()) != FILE_END);
            if(name == null)
                throw new WzdException("Damaged file, entry without a name.");
            _entry = WzdEntry.newEntryStoredData(name, size, mod, acc, flags, perms, _cb);
            // The CRC and block count start afresh for each entry.
            _crc.reset();
            _blockLeft = 0;
            return _entry;
        } catch(WzdException e) {
            throw e;
        } catch(EOFException e) {
            throw new WzdException(String.format("Damaged file '%s', cut short.", _path), e);
        } catch(IOException e) {
            throw new WzdException(String.format("Error reading '%s':  %s", _path, e.getMessage()), e);
        }
    }

    /**
     * Reads data of the current entry.
     * @return The count read, or -1 at the end of the entry's data
     * @throws WzdException If the data does not match its checksum
     * @throws IOException On I/O errors
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // Before the first entry and after an entry's data ends, reads return -1.
        if(_entry == null)
            return -1;
        if(len == 0)
            return 0;
        // Entry data comes in blocks, each led by an unsigned 2-byte length; a zero length ends
        // the data and is followed by the 4-byte CRC32.
        if(_blockLeft == 0) {
            _blockLeft = _plain.readUnsignedShort();
            if(_blockLeft == 0) {
                int stored = _plain.readInt();
                WzdEntry done = _entry;
                // Cleared before comparing, so after a mismatch the entry counts as ended and the
                // next read returns -1.
                _entry = null;
                // getValue holds the 32-bit CRC in a long; the cast compares just those bits with
                // the stored int.
                if(stored != (int)_crc.getValue())
                    throw new WzdException(String.format("The checksum of '%s' does not match; '%s' is damaged.", done.name(), _path));
                return -1;
            }
        }
        // Never reads past the block, so the next length is read at the right place.
        int n = _plain.read(b, off, Math.min(len, _blockLeft));
        if(n < 0)
            throw new WzdException(String.format("Damaged file '%s', cut short.", _path));
        _crc.update(b, off, n);
        _blockLeft -= n;
        return n;
    }

    /**
     * Reads to the end, checking the remaining entries' checksums and the HMAC, and closes the file.
     * @return True if the HMAC matches
     * @throws WzdException On I/O errors or damage
     */
    public boolean verifyAndClose() throws WzdException {
        try {
            while(nextEntry() != null) {
            }
            // After the last entry the plaintext must end.
            if(_plain.read() != -1)
                throw new WzdException(String.format("Damaged file '%s', data after the last entry.", _path));
            // the end of a deflated stream can leave payload unread; the HMAC comes after it
            byte[] sink = new byte[4096];
            while(_payload.read(sink, 0, sink.length) != -1) {
            }
            // A wrong HMAC is reported by the return value, not by an exception.
            if(!_macOK)
                LOG.error("HMAC verification failed for '{}'.", _path);
            return _macOK;
        } catch(WzdException e) {
            throw e;
        } catch(IOException e) {
            throw new WzdException(String.format("Error reading '%s':  %s", _path, e.getMessage()), e);
        } finally {
            // Closes even when reading fails.
            abortAndClose();
        }
    }

    /**
     * Closes the file without checking anything.
     */
    public void abortAndClose() {
        // A second call does nothing.
        if(_closed)
            return;
        _closed = true;
        // end releases the inflater's native memory.
        if(_inflater != null)
            _inflater.end();
        try {
            _in.close();
        } catch(IOException e) {
            LOG.warn("Error closing '{}':  {}", _path, Log.d(e));
        }
    }

    /**
     * Passes through the bytes read from the file.  Until {@link #start} they are kept, from then on they
     * go into the HMAC, and after {@link #stop} they are left out.
     */
    private static final class Tap extends FilterInputStream {
        /**
         * Holds bytes until start; null afterwards.
         */
        private ByteArrayOutputStream _kept = new ByteArrayOutputStream();
        private Mac _tapMac = null;
        private boolean _on = true;

        Tap(InputStream in) {
            super(in);
        }

        void start(Mac mac) {
            // Kept bytes go in first, so the HMAC sees the file in order.
            mac.update(_kept.toByteArray());
            _kept = null;
            _tapMac = mac;
        }

        void stop() {
            _on = false;
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            // Before start bytes are kept, after start they are hashed, and after stop they only
            // pass through.
            if(b >= 0 && _on) {
                if(_tapMac != null)
                    _tapMac.update((byte)b);
                else
                    _kept.write(b);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            if(n > 0 && _on) {
                if(_tapMac != null)
                    _tapMac.update(b, off, n);
                else
                    _kept.write(b, off, n);
            }
            return n;
        }
    }

    /**
     * The decrypted payload.  At the zero-length segment it finishes the cipher and checks the HMAC.
     */
    private final class Payload extends InputStream {
        private byte[] _buf = new byte[0];
        private int _pos = 0;
        private boolean _eof = false;

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if(len == 0)
                return 0;
            // A segment can decrypt to no bytes, as CBC holds back a block, so segments are read
            // until there is data or the end.
            while(_pos == _buf.length) {
                if(_eof)
                    return -1;
                fill();
            }
            int n = Math.min(len, _buf.length - _pos);
            System.arraycopy(_buf, _pos, b, off, n);
            _pos += n;
            return n;
        }

        private void fill() throws IOException {
            // The payload is segments, each an unsigned 2-byte length and its ciphertext; a zero
            // length ends it.
            int n = _in.readUnsignedShort();
            byte[] out;
            if(n > 0) {
                byte[] c = new byte[n];
                _in.readFully(c);
                out = _cipher.update(c);
            } else {
                try {
                    // doFinal checks and removes the padding; a bad padding is reported as damage.
                    out = _cipher.doFinal();
                } catch(GeneralSecurityException e) {
                    throw new WzdException(String.format("Damaged file '%s', decryption failed:  %s", _path, Log.d(e)), e);
                }
                _eof = true;
                // Stopped before TAG_MAC is read, so the HMAC does not cover its own section.
                _tap.stop();
                if(_in.readInt() != TAG_MAC)
                    throw new WzdException(String.format("Damaged file '%s', no HMAC section.", _path));
                // The result is only recorded here; verifyAndClose reports it.
                _macOK = Hut8.equals(WzdInputFact.readValue(_in), _mac.doFinal());
            }
            // update can return null when it holds back a partial block.
            _buf = (out != null) ? out : new byte[0];
            _pos = 0;
        }
    }
}
