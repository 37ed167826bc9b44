package org.tmatesoft.translator.auth;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

import java.io.File;

/**
 * Authentication manager that keeps credentials of one named location in its own subdirectory of
 * a credentials directory, storing those that worked.
 */
public class StorageAuthenticationManager extends DefaultSVNAuthenticationManager {

    public StorageAuthenticationManager(@NotNull File directory, @NotNull String name) {
        super(new File(directory, name), true, null, null, null, null);
    }

    /**
     * Storage options that follow this manager's options. Every method asks the owner for its
     * options at call time, so later changes to them are seen.
     */
    @NotNull
    public ISVNAuthenticationStorageOptions getDelegatingStorageOptions() {
        final StorageAuthenticationManager owner = this;
        return new ISVNAuthenticationStorageOptions() {
            public boolean isNonInteractive() {
                return owner.getAuthenticationStorageOptions().isNonInteractive();
            }

            public ISVNAuthStoreHandler getAuthStoreHandler() {
                return owner.getAuthenticationStorageOptions().getAuthStoreHandler();
            }

            /**
             * When the owner uses the DEFAULT options, the owner itself decides whether passphrase
             * prompts are supported.
             */
            public boolean isSSLPassphrasePromptSupported() {
                if (owner.getAuthenticationStorageOptions() == ISVNAuthenticationStorageOptions.DEFAULT) {
                    return owner.isSSLPassphrasePromtSupported();
                }
                return owner.getAuthenticationStorageOptions().isSSLPassphrasePromptSupported();
            }

            public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
                return owner.getAuthenticationStorageOptions().getGnomeKeyringPasswordProvider();
            }
        };
    }
}
