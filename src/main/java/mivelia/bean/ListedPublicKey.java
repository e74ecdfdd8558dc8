package mivelia.bean;

import java.security.cert.Certificate;

/**
 * A certificate as it stands in the encrypt wizard's list of chosen keys, shown by
 * its alias and, for a smart card, the provider it came from (null otherwise).
 */
public class ListedPublicKey {

    private final Certificate _certificate;
    private final String _alias;
    private final String _provider;

    /**
     * Pass null as provider for a certificate that did not come from a smart card.
     */
    public ListedPublicKey(Certificate certificate, String alias, String provider) {
        _certificate = certificate;
        _alias = alias;
        _provider = provider;
    }

    public Certificate getCertificate() {
        return _certificate;
    }

    @Override
    public String toString() {
        // With a provider the text reads "Certificate: signing (p11)"; without one the parentheses
        // are left out.
        return "Certificate: " + _alias + (_provider != null ? " (" + _provider + ")" : "");
    }
}
