package mivelia.crypto;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Source of the cryptographically secure random number generator.
 */
public interface SecureRandomSource {
    /**
     * Failure to obtain a generator surfaces as GeneralSecurityException.
     */
    public SecureRandom getSecureRandom() throws GeneralSecurityException;
}
