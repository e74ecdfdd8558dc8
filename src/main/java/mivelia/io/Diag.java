/*
 * Command-line tool that reads WZD files and prints a summary of each one. It checks the magic
 * number and walks the header's tagged properties, then counts the key entries. It then skips the
 * payload and searches the end of the file for the MAC tag. Each file gets its own Diag, which
 * reads one buffered stream strictly in file order, while readProperty decodes each
 * key-length-value entry. main parses the options and sets the shared static debug and verbose
 * devices and the name column width, all of which must be set before any Diag prints.
 */
package mivelia.io;

import static mivelia.io.WzdConstants.*;

import mivelia.io.console.TextDevice;
import mivelia.io.console.TextDevices;
import mivelia.util.FileUtils;
import mivelia.util.StringUtils;
import mivelia.wizard.EncryptionWizard;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

public class Diag {
    private String _fname;
    private DataInputStream _ew;
    private FileInputStream _ew_fis;
    
    /**
     * One decoded entry. A key of -1 marks the end of a section and leaves the other fields unset.
     */
    class Property {
        public byte key;
        public short length;
        public Object rawvalue;
        public Class<?> what;
        /**
         * The result is cast to the caller's type only at the point of use. For example, keysize =
         * p.val() throws ClassCastException unless the property's length was 2 and so gave a
         * Short.
         */
        @SuppressWarnings ("unchecked")
        public <T> T val () { return (T) what.cast (rawvalue); }
    }
    
    /**
     * Opens the file at once, so a missing file fails here. The caller must close _ew, which main
     * does in its finally block.
     */
    public Diag (String fname) throws FileNotFoundException {
        _fname = fname;
        _ew_fis =
            new FileInputStream (fname);
        _ew =
            new DataInputStream (new BufferedInputStream (_ew_fis));
    }
    
    /**
     * Reads the sections in file order. Any missing section tag stops the dump through doerr with
     * a DiagException.
     */
    private void dump (PrintStream out) throws IOException, DiagException {
        if (_ew.readInt () != MAGIC)
            doerr ("not a WZD file");
        if (_ew.readInt () != TAG_HEADER)
            doerr ("corrupted file, no section tag for header");
        
        // The -1 sentinels let a missing version property be caught after the loop. If no key size
        // is given, keysize stays -1 and prints as AES--1.
        short major = -1;
        short minor = -1;
        short keysize = -1;
        short origination = 0;
        WzdMeta meta = null;
        byte[] salt = null;
        int stretchIt = 0;
        Property p;
        do {
            p = readProperty (TAG_HEADER);
            switch (p.key) {
                case -1: break;
                // The major version sits in the high 16 bits and the minor in the low 16, so
                // 0x00020001 gives 2.1.
                case HDR_VERSION: {
                    int bigV = p.<Integer>val ().intValue ();
                    major = (short)(bigV >>> 16);
                    minor = (short)(bigV & 0xFFFF);
                }   break;
                case HDR_KEY_SIZE:
                    keysize = p.val ();
                    break;
                case HDR_SALT:
                    salt = p.val ();
                    break;
                case HDR_ITER:
                    stretchIt = p.<Integer>val ().intValue ();
                    break;
                // The payload algorithm is read but not shown.
                case HDR_PAYLOAD_ALG:
                    break;
                case HDR_META:
                    meta = new WzdMeta (p.<byte[]>val ());
                    break;
                case HDR_ORIGIN:
                    origination = p.val ();
                    break;
                default:
                    // An unknown key appears only on the debug device, and the loop keeps reading.
                    dbg.printf ("> unknown header tag %d\n", p.key);
            }
        } while (p.key != -1);
        if (major == -1 || minor == -1)  doerr ("corrupted file, file version is gibberish (%+d.%+d)", major, minor);
        out.println (fformat (_fname, "WZD, format %2$d.%3$d, AES-%4$d", major, minor, keysize));
        if (origination > 0)  out.format ("\torigin: %d\n", origination);
        else if (origination < 0)  out.format ("\torigin (3rd party): %d\n", (origination & 0x7FFF));
        verb.printf ("\tstretch iterations (possibly unused): %d\n", stretchIt);
        verb.printf ("\tsalt: %s\n", StringUtils.toHexString (salt));
        if (meta != null) {
            out.print ("\tmetadata: ");
            out.println (meta.toString ());
        }
        
        if (_ew.readInt () != TAG_KEYS)
            doerr ("corrupted file, no section tag for keys");
        
        int countPubKeys = 0;
        int countPassphr = 0;
        // Entries other than public keys and passphrases are read and dropped without being
        // counted.
        do {
            p = readProperty (TAG_KEYS);
            if (p.key == KEY_PUBLIC) {
                ++countPubKeys;
                verb.printf ("\tPublic key (%d), encoded length %d\n", countPubKeys, p.length);
            } else if (p.key == KEY_SYMMETRIC) {
                ++countPassphr;
                verb.printf ("\tPassphrase (%d), encoded length %d\n", countPassphr, p.length);
            }
        } while (p.key != -1);
        if (countPubKeys > 0)  out.format ("\tPublic key total count %d\n", countPubKeys);
        if (countPassphr > 0)  out.format ("\tPassphrase total count %d\n", countPassphr);
        
        if (_ew.readInt () != TAG_PAYLOAD)
            doerr ("corrupted file, no section tag for payload");
        // Reads the length of the first payload segment and skips that many bytes.
        short segmentLen = (short) _ew.readUnsignedShort ();
        sink (segmentLen);
        try {
            FileChannel lf =
                _ew_fis.getChannel ();
            long pos  = lf.position ();
            long endt = lf.size ();
            // Only the last 8192 bytes are searched for the MAC. For a 100,000-byte file read up
            // to 300, this skips 91,508 bytes to 91,808. A smaller file is scanned from where
            // reading stopped.
            if (endt - 8192 > pos) {
                dbg.printf ("> skipping forward %,d bytes\n", (endt - 8192 - pos));
                lf.position (endt - 8192);
            }
        } catch (IllegalArgumentException | IOException e) {
            doerr ("Failed to seek the end of the file:  %s", e.getClass ().getName () + ":" + e.getMessage ());
        }
        
        try {
            while (true) {
                // Scans byte by byte for the ASCII letters of "HMAC". mark and reset return to
                // just after a lone H, so an overlap such as "HHMAC" is still found.
                if (_ew.readByte () != 72)  continue; // read until an H
                _ew.mark (8);
                if (_ew.readByte () == 77 &&  _ew.readByte () == 65 && _ew.readByte () == 67)  break; // followed by MAC
                _ew.reset ();
            }
        } catch (EOFException e) {
            doerr ("corrupted file, no section tag for message authentication code");
        }
        
        // The MAC entry stores no key byte, so key 0 is supplied. Because this is not the header
        // section, its value is read as raw bytes.
        p = readProperty (TAG_MAC, (byte)0);
        verb.printf ("\tHMAC: %s\n", StringUtils.toHexString (p.<byte[]>val ()));
    }
    
    /**
     * When hasKey is true, the given key is used instead of reading one from the stream. The
     * length is read as a signed short.
     */
    private Property readPropertyImpl (int section, boolean hasKey, Byte key) throws IOException {
        Property p =
            new Property ();
        p.key = hasKey ? key.byteValue () : _ew.readByte ();
        // A terminator has no length or value after it.
        if (p.key == -1)  return p;
        p.length = _ew.readShort ();
        p.rawvalue = null;
        
        dbg.printf ("> prop section %X key %d length %d ", section, p.key, p.length);
        //  In the header section every property but the metadata (key 6)
        //  holds a number whose size is given by its length.
        boolean rawNumeric = (section == TAG_HEADER && p.key != HDR_META);
        if (rawNumeric) {
            switch (p.length) {
                case 1:
                    p.what = Byte.class;
                    p.rawvalue = Byte.valueOf (_ew.readByte ());
                    break;
                case 2:
                    p.what = Short.class;
                    // Reading unsigned and casting back to short keeps the same 16 bits as
                    // readShort would.
                    p.rawvalue = Short.valueOf ((short)_ew.readUnsignedShort ());
                    break;
                case 4:
                    p.what = Integer.class;
                    p.rawvalue = Integer.valueOf (_ew.readInt ());
                    break;
                case 8:
                    p.what = Long.class;
                    p.rawvalue = Long.valueOf (_ew.readLong ());
                    break;
            }
        }
        if (p.rawvalue == null) {
            byte[] val = new byte [p.length];
            _ew.readFully (val);
            p.what = byte[].class;
            p.rawvalue = val;
        }
        // Needs dbg to have been set by main. Every value class has a toString, so rawvalue is
        // printed whatever its type.
        dbg.printf ("post-read %s %s\n", p.what.getSimpleName (), p.rawvalue.toString ());
        return p;
    }
    
    public Property readProperty (int section) throws IOException {
        return readPropertyImpl (section, false, null);
    }
    public Property readProperty (int section, byte key) throws IOException {
        return readPropertyImpl (section, true, Byte.valueOf (key));
    }
    
    /**
     * skipBytes may skip fewer bytes than asked, so the loop subtracts what was skipped and
     * repeats while bytes remain.
     */
    private void sink (int n) throws IOException {
        do {
            n -=
                _ew.skipBytes (n);
        } while (n > 0);
    }
    
    /**
     * Writes the file-prefixed message to stderr before throwing, so main does not print it again.
     */
    private void doerr (String msg, Object... arg) throws DiagException {
        msg = fformat (_fname, "ERROR: " + msg, arg);
        System.err.println (msg);
        throw new DiagException (msg);
    }
    
    /**
     * Left-justifies "name:" in a column two wider than the longest argument. A longest name of 5
     * characters gives "%-7s".
     */
    private static String FNAME_FORMAT;
    /**
     * Shared by every Diag instance and set only by main.
     */
    private static TextDevice dbg;
    private static TextDevice verb;
    
    public static void main (String[] _tail)
        throws IOException
    {
        if (null!=_tail && _tail.length!=0) {
            boolean keepGoing = true;
            ArrayList<String> files =
                new ArrayList<> ();
            int maxlen = 0;
            // Options and file names can be mixed in any order. Any argument that is not an option
            // counts as a file name.
            for (String option : _tail) {
                switch (option) {
                    // The cases fall through. -T stops on the first error and also turns on debug
                    // and verbose output, -d turns on both, and -v turns on only verbose. --file
                    // is ignored.
                    case "-T":    keepGoing = false;
                    case "-d":    dbg =
                        TextDevices.streamDevice (System.in, System.err);
                    case "-v":    verb =
                        TextDevices.streamDevice (System.in, System.out);
                        break;
                    case "--file":
                        break;
                    default:
                        maxlen = Math.max (option.length (), maxlen);
                        files.add (option);
                }
            }
            // Devices that were not requested go to a null sink, so the printing code needs no
            // null checks.
            if (dbg == null)   dbg =
                TextDevices.streamDevice (FileUtils.nullsource (), FileUtils.nullsink ());
            if (verb == null)  verb =
                TextDevices.streamDevice (FileUtils.nullsource (), FileUtils.nullsink ());
            FNAME_FORMAT = "%-" + (maxlen + 2) + "s";
            for (String fname : files) {
                Diag diag;
                try {
                    diag = new Diag (fname);
                } catch (FileNotFoundException e) {
                    System.err.println (fformat (fname, "ERROR: cannot open %s", e.getMessage ()));
                    // By default, a failed file is reported and skipped. With -T, the error is
                    // rethrown and ends the run.
                    if (keepGoing)   continue;
                    else             throw e;
                }
                try {
                    diag.dump (System.out);
                } catch (IOException e) {
                    System.err.println (fformat (fname, "ERROR: I/O error %s", e.getMessage ()));
                    EncryptionWizard.dumpFailure ("diag.dump() failure", e);
                    if (keepGoing)   continue;
                    else             throw e;
                } catch (DiagException e) {
                    if (keepGoing)   continue;
                    else             throw new IOException (e);
                } finally {
                    // Closing the DataInputStream also closes the streams it wraps.
                    diag._ew.close ();
                }
            }
        }
    }
    private static String fformat (String fname, String format, Object... arg) {
        Object[] _arg;
        // A null argument array becomes a single slot that holds only the file name.
        if (arg==null)  _arg =
            new String [1];
        else {
            _arg =
                Arrays.copyOf (arg, arg.length + 1);
            // Shifts the copied arguments right by one, so [a,b] becomes [a,b,null] and then
            // [a,a,b], and slot 0 is then replaced. arraycopy copies overlapping ranges correctly.
            System.arraycopy (_arg, 0, _arg, 1, arg.length);
        }
        _arg[0] = (fname + ":");
        return String.format (FNAME_FORMAT + format, _arg);
    }
}
