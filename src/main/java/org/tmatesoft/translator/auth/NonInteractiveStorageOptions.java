/*
 * Storage options installed when credential storage is disabled: non-interactive, no SSL
 * passphrase prompt, and neither a store handler nor a GNOME keyring provider.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorageOptions;
import org.tmatesoft.svn.core.internal.wc.ISVNGnomeKeyringPasswordProvider;

final class NonInteractiveStorageOptions implements ISVNAuthenticationStorageOptions {

    public boolean isSSLPassphrasePromptSupported() {
        return false;
    }

    public boolean isNonInteractive() {
        return true;
    }

    public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
        return null;
    }

    public ISVNAuthStoreHandler getAuthStoreHandler() {
        return null;
    }

}
