package mivelia.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * MIME Base64 (lines of 76 characters ending in CRLF) encoder and decoder, handing the work on to
 * {@link java.util.Base64}.
 */
public final class J8Base64 {

    private J8Base64() { }

    public static Encoder getMimeEncoder() {
        return new Encoder(Base64.getMimeEncoder());
    }

    /** The decoder skips line breaks and any other characters outside the Base64 alphabet. */
    public static Decoder getMimeDecoder() {
        return new Decoder(Base64.getMimeDecoder());
    }

    public static final class Encoder {
        private final Base64.Encoder enc;

        private Encoder(Base64.Encoder enc) {
            this.enc = enc;
        }

        public byte[] encode(byte[] src) {
            return enc.encode(src);
        }

        public String encodeToString(byte[] src) {
            return enc.encodeToString(src);
        }

        /**
         * The last partial group and its padding are written only when the returned stream is
         * closed, which also closes os.
         */
        public OutputStream wrap(OutputStream os) {
            return enc.wrap(os);
        }
    }

    public static final class Decoder {
        private final Base64.Decoder dec;

        private Decoder(Base64.Decoder dec) {
            this.dec = dec;
        }

        public InputStream wrap(InputStream is) {
            return dec.wrap(is);
        }
    }
}
