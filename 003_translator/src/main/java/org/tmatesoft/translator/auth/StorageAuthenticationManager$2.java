package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

class StorageAuthenticationManager$2 implements ISVNAuthenticationStorageOptions {
    StorageAuthenticationManager$2(StorageAuthenticationManager owner) {
        this.owner = owner;
    }

    /**
     * Every method asks the owner for its options at call time, so later changes to them are seen
     * here.
     */
    public boolean isNonInteractive() {
        return owner.getAuthenticationStorageOptions().isNonInteractive();
    }

    public ISVNAuthStoreHandler getAuthStoreHandler() {
        return owner.getAuthenticationStorageOptions().getAuthStoreHandler();
    }

    /**
     * When the owner uses the DEFAULT options, the owner itself decides whether passphrase prompts
     * are supported.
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

    final StorageAuthenticationManager owner;
}
