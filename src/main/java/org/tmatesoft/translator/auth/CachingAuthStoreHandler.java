/*
 * Memoizes the delegate's answers on whether plain-text passwords and passphrases may be stored,
 * one answer per key. The first call for a key asks the delegate and records the result in the
 * shared map. Later calls for that key return the recorded value without asking again, even from
 * handlers built later on the same maps.
 */
package org.tmatesoft.translator.auth;

import java.util.Map;

import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;

class CachingAuthStoreHandler implements ISVNAuthStoreHandler {
    private final ISVNAuthStoreHandler delegate;
    private final Map plainTextPasswords;
    private final Map plainTextPassphrases;

    public CachingAuthStoreHandler(ISVNAuthStoreHandler delegate, Map plainTextPasswords, Map plainTextPassphrases) {
        this.delegate = delegate;
        this.plainTextPasswords = plainTextPasswords;
        this.plainTextPassphrases = plainTextPassphrases;
    }

    public boolean canStorePlainTextPasswords(String key, SVNAuthentication auth) {
        // Stored values must be non-null Booleans: a null under a key fails on unboxing, and any
        // other type fails the cast.
        if (plainTextPasswords.containsKey(key)) return (Boolean) plainTextPasswords.get(key);
        boolean result = delegate.canStorePlainTextPasswords(key, auth);
        plainTextPasswords.put(key, result);
        return result;
    }

    public boolean canStorePlainTextPassphrases(String key, SVNAuthentication auth) {
        if (plainTextPassphrases.containsKey(key)) return (Boolean) plainTextPassphrases.get(key);
        boolean result = delegate.canStorePlainTextPassphrases(key, auth);
        plainTextPassphrases.put(key, result);
        return result;
    }
}
