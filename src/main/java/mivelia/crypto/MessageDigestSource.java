/*
 * Declares two ways to get a MessageDigest: by algorithm name, which can throw a checked security
 * exception, or by an enum value, which declares none.
 */
package mivelia.crypto;

import mivelia.util.MessageDigesters;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public interface MessageDigestSource {
    public MessageDigest getMessageDigest (String spec)
        throws GeneralSecurityException;
    public MessageDigest getMessageDigest (MessageDigesters.Algorithm algorithm);
}
