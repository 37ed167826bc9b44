/*
 * Console prompts for SVNKit. The provider side answers password and user-name requests; the
 * store-handler side asks before a password or passphrase is kept in plain text. Both go through
 * getConsole, which returns null when the provider is non-interactive or the JVM has no console.
 * In that case every method returns null or false, so no credentials are supplied and plain-text
 * storage is refused.
 */
package org.tmatesoft.translator.auth;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationProvider;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthStoreHandler;

import java.io.Console;

/**
 * Asks the user on the console for a user name and password, and whether secrets may be stored
 * unencrypted. A non-interactive provider, or one without a console, asks nothing: it supplies no
 * credentials and refuses unencrypted storage.
 */
public class AuthenticationProvider implements ISVNAuthenticationProvider, ISVNAuthStoreHandler {

    /**
     * Fixed at construction; when true, getConsole never consults System.console.
     */
    private final boolean nonInteractive;

    public AuthenticationProvider(boolean nonInteractive) {
        this.nonInteractive = nonInteractive;
    }

    /**
     * Returns null, meaning no credentials, for any kind other than password or user name, and
     * when input ends (readLine or readPassword return null). errorMessage and previousAuth are
     * not used, so each retry prompts from scratch.
     */
    public SVNAuthentication requestClientAuthentication(String kind, SVNURL url, String realm, SVNErrorMessage errorMessage,
                                                         SVNAuthentication previousAuth, boolean authMayBeStored) {
        Console console = getConsole();
        if (console == null) {
            return null;
        }
        if (ISVNAuthenticationManager.PASSWORD.equals(kind)) {
            console.printf("Authentication realm: %s%n", realm);
            String userName = console.readLine("Username: ");
            if (userName == null) {
                return null;
            }
            char[] password = console.readPassword("Password for '%s': ", userName);
            if (password == null) {
                return null;
            }
            // authMayBeStored is passed through unchanged, so whether the credentials may be kept
            // stays the caller's decision.
            return new SVNPasswordAuthentication(userName, new String(password), authMayBeStored, url, false);
        }
        if (ISVNAuthenticationManager.USERNAME.equals(kind)) {
            console.printf("Authentication realm: %s%n", realm);
            String userName = console.readLine("Username: ");
            return userName == null ? null : new SVNUserNameAuthentication(userName, authMayBeStored, url, false);
        }
        return null;
    }

    public boolean canStorePlainTextPasswords(String realm, SVNAuthentication auth) {
        return askYesNo("Store password unencrypted for '%s' (yes/no)? ", realm);
    }

    public boolean canStorePlainTextPassphrases(String realm, SVNAuthentication auth) {
        return askYesNo("Store passphrase unencrypted for '%s' (yes/no)? ", realm);
    }

    private boolean askYesNo(String prompt, String realm) {
        Console console = getConsole();
        if (console == null) {
            return false;
        }
        String answer = console.readLine(prompt, realm);
        // Only "yes" counts, in any letter case and after trimming: " YES " accepts, while "y", an
        // empty line or end of input refuses.
        return answer != null && "yes".equalsIgnoreCase(answer.trim());
    }

    private Console getConsole() {
        // System.console() is null when the JVM has no interactive console, for example when input
        // or output is redirected.
        return nonInteractive ? null : System.console();
    }
}
