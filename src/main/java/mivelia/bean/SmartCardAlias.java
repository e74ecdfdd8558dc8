package mivelia.bean;

import mivelia.util.Pkcs11EWProvider;

/**
 * A certificate alias on a smart card, together with the provider whose keystore holds it.
 */
public class SmartCardAlias {

    private final String alias;

    /**
     * The alias alone does not say which card's keystore holds the certificate, so the provider is
     * kept with it.
     */
    private final Pkcs11EWProvider provider;

    public SmartCardAlias(String alias, Pkcs11EWProvider provider) {
        this.alias = alias;
        this.provider = provider;
    }

    public String getAlias() {
        return alias;
    }

    public Pkcs11EWProvider getProvider() {
        return provider;
    }

    /** The alias is what the certificate lists show. */
    @Override
    public String toString() {
        return alias;
    }
}
