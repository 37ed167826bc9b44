// Stands in for the SVN library's interface ISVNCanceller.
package org.tmatesoft.svn.core;

/**
 * Asked between steps of a long operation; throws to stop it.
 */
public interface ISVNCanceller {

    void checkCancelled() throws SVNCancelException;
}
