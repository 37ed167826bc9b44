package org.tmatesoft.translator.util;

import java.security.Provider;
import java.security.Security;

import org.tmatesoft.translator.log.AppLogger;

/**
 * Checks, once per process, that the Java runtime offers the algorithms the program's stored data
 * and connections are read with, and logs which provider serves each.
 */
public class TsSecurityProvider {

    private static final String[] REQUIRED_SERVICES = {"Cipher.AES", "KeyGenerator.AES", "SecureRandom.SHA1PRNG", "MessageDigest.SHA-1"};

    private static boolean initialized;

    private TsSecurityProvider() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        for (String service : REQUIRED_SERVICES) {
            Provider[] providers = Security.getProviders(service);
            if (providers == null || providers.length == 0) {
                AppLogger.getLogger().info("Security: no provider for %s.", service);
            } else {
                AppLogger.getLogger().info("Security: %s provided by %s.", service, providers[0].getName());
            }
        }
    }
}
