// Stands in for the SVN library's interface ISVNSSLPasspharsePromptSupport.
package org.tmatesoft.svn.core.internal.wc;

/**
 * Tells whether the user may be asked for a client certificate passphrase.
 */
public interface ISVNSSLPasspharsePromptSupport {

    boolean isSSLPassphrasePromtSupported();
}
