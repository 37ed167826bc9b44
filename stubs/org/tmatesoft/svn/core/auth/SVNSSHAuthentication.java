// Stands in for the SVN library's class SVNSSHAuthentication.
package org.tmatesoft.svn.core.auth;

import java.io.File;

import com.trilead.ssh2.auth.AgentProxy;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Credentials for svn+ssh:// URLs: a password, a private key with its passphrase, or an SSH agent.
 */
public class SVNSSHAuthentication extends SVNAuthentication {

    private final String password;
    private final File privateKeyFile;
    private final String passphrase;
    private final AgentProxy agentProxy;
    private final int portNumber;

    public SVNSSHAuthentication(String userName, String password, int portNumber, boolean storageAllowed, SVNURL url, boolean partial) {
        this(userName, password, null, null, null, portNumber, storageAllowed, url, partial);
    }

    public SVNSSHAuthentication(String userName, File privateKeyFile, String passphrase, int portNumber, boolean storageAllowed, SVNURL url, boolean partial) {
        this(userName, null, privateKeyFile, passphrase, null, portNumber, storageAllowed, url, partial);
    }

    public SVNSSHAuthentication(String userName, AgentProxy agentProxy, int portNumber, SVNURL url, boolean partial) {
        this(userName, null, null, null, agentProxy, portNumber, false, url, partial);
    }

    private SVNSSHAuthentication(String userName, String password, File privateKeyFile, String passphrase, AgentProxy agentProxy,
                                 int portNumber, boolean storageAllowed, SVNURL url, boolean partial) {
        super(ISVNAuthenticationManager.SSH, userName, storageAllowed, url, partial);
        this.password = password;
        this.privateKeyFile = privateKeyFile;
        this.passphrase = passphrase;
        this.agentProxy = agentProxy;
        this.portNumber = portNumber;
    }

    public String getPassword() {
        return password;
    }

    public File getPrivateKeyFile() {
        return privateKeyFile;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public AgentProxy getAgentProxy() {
        return agentProxy;
    }

    /** The SSH port, or -1 for the URL's port. */
    public int getPortNumber() {
        return portNumber;
    }
}
