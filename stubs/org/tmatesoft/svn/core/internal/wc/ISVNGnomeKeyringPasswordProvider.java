// Stands in for the SVN library's interface ISVNGnomeKeyringPasswordProvider.
package org.tmatesoft.svn.core.internal.wc;

/**
 * Supplies the password of the desktop keyring; the command-line tools ask for it themselves, so
 * no member is needed here.
 */
public interface ISVNGnomeKeyringPasswordProvider {
}
