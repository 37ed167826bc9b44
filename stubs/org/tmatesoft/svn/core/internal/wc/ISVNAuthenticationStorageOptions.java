// Stands in for the SVN library's interface ISVNAuthenticationStorageOptions.
package org.tmatesoft.svn.core.internal.wc;

/**
 * How the credentials cache may be used: prompting, storing and passphrase prompts.
 */
public interface ISVNAuthenticationStorageOptions {

    /** Interactive use with no store handler and no keyring. */
    ISVNAuthenticationStorageOptions DEFAULT = new ISVNAuthenticationStorageOptions() {
        public boolean isNonInteractive() {
            return false;
        }

        public ISVNAuthStoreHandler getAuthStoreHandler() {
            return null;
        }

        public boolean isSSLPassphrasePromptSupported() {
            return false;
        }

        public ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider() {
            return null;
        }
    };

    boolean isNonInteractive();

    ISVNAuthStoreHandler getAuthStoreHandler();

    boolean isSSLPassphrasePromptSupported();

    ISVNGnomeKeyringPasswordProvider getGnomeKeyringPasswordProvider();
}
