// Stands in for the SVN library's interface ISVNAuthenticationStorage.
package org.tmatesoft.svn.core.internal.wc;

/**
 * A run-time store of credentials, kept by kind and realm.
 */
public interface ISVNAuthenticationStorage {

    void putData(String kind, String realm, Object data);

    Object getData(String kind, String realm);
}
