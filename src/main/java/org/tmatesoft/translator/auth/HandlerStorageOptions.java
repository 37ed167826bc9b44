/*
 * Storage options installed when credential storage is enabled. They report interactive mode,
 * allow SSL passphrase prompts, supply no GNOME keyring provider, and hand back the given store
 * handler to decide on plain-text saving.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

class HandlerStorageOptions implements ISVNAuthenticationStorageOptions {
    private final ISVNAuthStoreHandler handler;

    HandlerStorageOptions(ISVNAuthStoreHandler handler) {
        this.handler = handler;
    }

    public boolean isNonInteractive() {
        return false;
    }

    public ISVNAuthStoreHandler getAuthStoreHandler() {
        return handler;
    }

    public boolean isSSLPassphrasePromptSupported() {
        return true;
    }

    public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
        return null;
    }
}
