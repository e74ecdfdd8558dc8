/*
 * Abstract options a WZD stream works from: crypto sources, key utilities, metadata, compression
 * and salt; readWZD rejects null cipher, digest or key-utility getters.
 */
package mivelia.io;

import mivelia.crypto.CipherSource;
import mivelia.crypto.Hut8;
import mivelia.crypto.MessageDigestSource;
import mivelia.crypto.SecureRandomSource;

abstract class StreamParams {
    /**
     * Stays -1 until bind sets it; bind returns this so calls can be chained.
     */
    protected int saltIndex = -1;

    public StreamParams bind(int saltIndex) {
        this.saltIndex = saltIndex;
        return this;
    }

    public int getBoundValue() {
        return saltIndex;
    }

    public abstract CipherSource<WzdException> getCipherSource();
    public abstract MessageDigestSource getMessageDigestSource();
    public abstract SecureRandomSource getSecureRandomSource();
    public abstract Hut8.Hut4 getKeyUtils();
    public abstract WzdMeta getWzdMeta();
    public int getCompression() { return 0; }
    public abstract byte[] getSalt();
}
