package mivelia.crypto;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * Hands out ciphers by specification (e.g. "AES/CBC/PKCS5Padding"), initialized for one use with
 * the given key, or uninitialized when the key is null.  Failures are thrown as ErrorType.
 */
public interface CipherSource<ErrorType extends Exception> {
    public Cipher ENCRYPT(String spec, Key opkey, AlgorithmParameterSpec aps) throws ErrorType;
    public Cipher DECRYPT(String spec, Key opkey, AlgorithmParameterSpec aps) throws ErrorType;
    /** Wraps a symmetric key under a symmetric key. */
    public Cipher WRAPSYM(String spec, Key opkey) throws ErrorType;
    /**
     * Unwraps what WRAPSYM wrapped, given the same symmetric key.
     */
    public Cipher UNWRAPSYM(String spec, Key opkey) throws ErrorType;
    /** Wraps a symmetric key under a public key. */
    public Cipher WRAPKEY(String spec, Key opkey) throws ErrorType;
    /**
     * Unwraps what WRAPKEY wrapped, given the private key of that public key.
     */
    public Cipher UNWRAPKEY(String spec, Key opkey) throws ErrorType;
}
