// Stands in for the SVN library's class BasicAuthenticationManager.
package org.tmatesoft.svn.core.auth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Offers a fixed list of credentials: for each kind, the matching entries in list order.
 */
public class BasicAuthenticationManager implements ISVNAuthenticationManager {

    private final List<SVNAuthentication> authentications;
    private int position;

    public BasicAuthenticationManager(SVNAuthentication[] authentications) {
        this.authentications = new ArrayList<SVNAuthentication>();
        if (authentications != null) {
            for (SVNAuthentication authentication : Arrays.asList(authentications)) {
                if (authentication != null) {
                    this.authentications.add(authentication);
                }
            }
        }
    }

    public void setAuthenticationProvider(ISVNAuthenticationProvider provider) {
    }

    public ISVNProxyManager getProxyManager(SVNURL url) {
        return null;
    }

    public TrustManager getTrustManager(SVNURL url) {
        return null;
    }

    public SVNAuthentication getFirstAuthentication(String kind, String realm, SVNURL url) {
        position = 0;
        return getNextAuthentication(kind, realm, url);
    }

    public SVNAuthentication getNextAuthentication(String kind, String realm, SVNURL url) {
        while (position < authentications.size()) {
            SVNAuthentication authentication = authentications.get(position++);
            if (authentication.getKind().equals(kind)) {
                return authentication;
            }
        }
        // Gives null when no entry of the kind remains, whereas the library's
        // BasicAuthenticationManager reports an authentication failure by throwing
        // SVNAuthenticationException.
        return null;
    }

    public void acknowledgeAuthentication(boolean accepted, String kind, String realm, SVNErrorMessage errorMessage, SVNAuthentication authentication) {
    }

    public void acknowledgeTrustManager(TrustManager manager) {
    }

    public boolean isAuthenticationForced() {
        return false;
    }

    public int getReadTimeout(SVNRepository repository) {
        return 0;
    }

    public int getConnectTimeout(SVNRepository repository) {
        return 0;
    }
}
