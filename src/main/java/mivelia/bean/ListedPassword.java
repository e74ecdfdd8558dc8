package mivelia.bean;

import mivelia.util.Pass;

/**
 * A passphrase as it stands in the encrypt wizard's list of chosen keys; the list
 * shows only its length.
 */
public class ListedPassword {

    private final Pass _passphrase;

    public ListedPassword(Pass passphrase) {
        _passphrase = passphrase;
    }

    public Pass getPassphrase() {
        return _passphrase;
    }

    @Override
    public String toString() {
        // Only the length appears, so the list never displays the passphrase itself.
        return "Passphrase (" + _passphrase.length() + " characters)";
    }
}
