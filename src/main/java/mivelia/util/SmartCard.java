package mivelia.util;

import mivelia.Log;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.ProviderException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.slf4j.Logger;

/**
 * The CAC API: a single point of access to the configured smart card libraries.  It is also the
 * callback handler given to every PKCS#11 keystore builder; the PIN request is passed on to
 * whichever handler the current user interface set.
 */
public abstract class SmartCard implements CallbackHandler {

    /** Smartcard logger instance, shared with the implementation. */
    protected static final Logger LOGGER = Log.getFor(Log.Cat.SMARTCARD, SmartCard.class);

    /** The singleton, created on first use. */
    private static SmartCard instance = null;

    /** Handler that answers PIN requests, set by the panel that accesses the card. */
    private volatile CallbackHandler callbackHandler = null;

    /**
     * @return the singleton, loading the library configuration and installing its providers on the first call
     * @throws ProviderException if the smart card access could not be created at all
     */
    public static synchronized SmartCard getSmartCard() {
        // instance is set only after the constructor succeeds. After a failure each later call
        // tries again.
        if (instance == null) {
            try {
                instance = new SmartCardImpl();
            } catch (GeneralSecurityException e) {
                LOGGER.error("Unable to create smart card access.", e);
                // Unchecked, so callers need not declare it; the cause is kept. Runtime exceptions
                // from the constructor pass through unlogged.
                throw new ProviderException(e);
            }
        }
        return instance;
    }

    /**
     * @param handler {@link CallbackHandler} that will answer the PIN requests from now on
     */
    public void setCallbackHandler(CallbackHandler handler) {
        // Passing null makes later PIN requests fail with UnsupportedCallbackException.
        callbackHandler = handler;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // The volatile field is read once, so a concurrent change cannot turn it null between the
        // check and the call.
        final CallbackHandler h = callbackHandler;
        if (h == null) {
            // With an empty array, the exception names a null callback.
            throw new UnsupportedCallbackException(callbacks.length > 0 ? callbacks[0] : null, "No PIN handler has been set.");
        }
        h.handle(callbacks);
    }

    /** @return {@code true} if the configuration loaded and at least one PKCS#11 provider is installed */
    public abstract boolean isUsable();

    /** @return {@code true} if a card can be read through one of the providers */
    public abstract boolean isCardAvailable();

    /** @return {@code true} if the library configuration was saved */
    public abstract boolean saveConfig();
}
