package org.tmatesoft.translator.crypto;

import java.security.Security;

/**
 * Sets up the Java cryptography the licence data is read with, before anything uses it.
 */
public class CryptoSupport {

    private CryptoSupport() {
    }

    /**
     * Allows keys of any length, as the key length of the stored cipher configuration asks for.
     */
    public static void initialize() {
        Security.setProperty("crypto.policy", "unlimited");
    }
}
