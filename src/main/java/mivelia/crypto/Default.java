/*
 * Supplies the platform's built-in providers: SunJCE as the JCE provider, plus a SHA1PRNG
 * generator and message digests from the SUN provider. Its loading and installation hooks do
 * nothing, init returns true, and it reports no JAR to load and no FIPS capability.
 */
package mivelia.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;

public final class Default extends Hut8 {
    
    
    public String getName () { return "Sun"; }

    public String getJARFileName () { return null; }

    public boolean isFIPSy () { return false; }

    public boolean isFIPSLoaded () { return false; }

    protected boolean init (boolean DEBUG, ClassLoader CL) { return true; }
    protected void load (boolean DEBUG, ClassLoader CL) { }
    protected void setJCE (boolean DEBUG) {
        _JCEprovider = Security.getProvider ("SunJCE");
    }
    protected void installProvider (boolean DEBUG) { }

    /**
     * Draws one byte at once so the generator seeds itself here rather than on the caller's first
     * use. A missing algorithm or provider surfaces as a GeneralSecurityException.
     */
    protected SecureRandom doGetSecureRandom () throws GeneralSecurityException {
        SecureRandom SRand =
            SecureRandom.getInstance ("SHA1PRNG", "SUN");

        byte[] dummy = new byte [1]; // draw one byte so the generator
        SRand.nextBytes (dummy);     // seeds itself right away
        return SRand;
    }
    protected MessageDigest doGetMessageDigest (String spec) throws GeneralSecurityException {
        return MessageDigest.getInstance (spec, "SUN");
    }
    
}
