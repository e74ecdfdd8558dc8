/*
 * Binds the JSafe FIPS provider, whose class is found through the class loader given to load.
 * setJCE then creates an instance of that class, so load must run before it. postInstall sets the
 * flag that isFIPSLoaded reports. Random numbers come from this provider's FIPS186PRNG, and so do
 * digests other than MD5.
 */
package mivelia.crypto;

import mivelia.Constants;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;

public final class JSAFE extends Hut8 {
    /**
     * Stays false until postInstall runs, so isFIPSLoaded reports whether installation finished.
     */
    private boolean complete = false;
    /**
     * Null until load runs; setJCE dereferences it, so calling it first throws
     * NullPointerException.
     */
    private Class<?> primaryClass = null;
    
    
    public String getName () { return "JSafe"; }

    public String getJARFileName () { return "jsafeJCEFIPS.jar"; }

    public boolean isFIPSy () { return true; }

    public boolean isFIPSLoaded () { return complete; }

    protected boolean init (boolean DEBUG, ClassLoader CL) {
        if ("nofips".equals (Constants.isDebugVal ("crypto")))
            return false;
        return false;
    }
    protected void load (boolean DEBUG, ClassLoader CL) throws ReflectiveOperationException {
        primaryClass = CL.loadClass ("com.rsa.jsafe.provider.JsafeJCE");
    }
    protected void setJCE (boolean DEBUG) throws ReflectiveOperationException {
        _JCEprovider = (Provider) primaryClass.newInstance ();
    }

    protected void postInstall (boolean DEBUG) {
        complete = true;
    }

    /**
     * Uses the instance created by setJCE, so setJCE must have run first.
     */
    protected SecureRandom doGetSecureRandom () throws GeneralSecurityException {
        SecureRandom SRand =
            SecureRandom.getInstance ("FIPS186PRNG", _JCEprovider);

        byte[] dummy = new byte [1]; // draw one byte so the generator
        SRand.nextBytes (dummy);     // seeds itself right away
        return SRand;
    }
    protected MessageDigest doGetMessageDigest (String spec) throws GeneralSecurityException {
        MessageDigest md;
        // MD5 is looked up from the default providers, everything else from JSafe
        if ("MD5".equals (spec)) {
            md =
                MessageDigest.getInstance (spec);
        } else {
            md =
                MessageDigest.getInstance (spec, _JCEprovider);
        }
        return md;
    }
    
}
