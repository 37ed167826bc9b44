package org.tmatesoft.subgit.stash.mirror;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Credentials used to access the Subversion repository: a user name with a password, an SSH key
 * (or the SSH agent), an SSL client certificate, or the Subversion credentials cache. Secret values
 * (passwords, passphrases, key and certificate contents) are char and byte arrays, which the JSON
 * layer never sends to the browser and encrypts in stored settings.
 */
public class SgCredentials {

    /**
     * Kind of credentials.
     */
    public enum Type {
        SIMPLE,
        SSH,
        SSL
    }

    private final Type type;
    private final boolean useCache;
    private final File cachePath;
    private final String userName;
    private final char[] password;
    private final String sshKey;
    private final byte[] sshKeyValue;
    private final boolean useSshAgent;
    private final String sslCert;
    private final byte[] sslCertValue;
    private final char[] sslPassword;
    private final char[] passphrase;

    private SgCredentials(Builder builder) {
        this.type = builder.type;
        this.useCache = builder.useCache;
        this.cachePath = builder.cachePath;
        this.userName = builder.userName;
        this.password = builder.password;
        this.sshKey = builder.sshKey;
        this.sshKeyValue = builder.sshKeyValue;
        this.useSshAgent = builder.useSshAgent;
        this.sslCert = builder.sslCert;
        this.sslCertValue = builder.sslCertValue;
        this.sslPassword = builder.sslPassword;
        this.passphrase = builder.passphrase;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Nullable
    public Type getType() {
        return type;
    }

    /** True when the Subversion credentials cache is used. */
    public boolean isUseCache() {
        return useCache;
    }

    /** Subversion configuration directory of the cache; null means the default one. */
    @Nullable
    public File getCachePath() {
        return cachePath;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public char[] getPassword() {
        return password;
    }

    /** Name of the SSH private key file. */
    @Nullable
    public String getSshKey() {
        return sshKey;
    }

    /** Contents of the SSH private key. */
    @Nullable
    public byte[] getSshKeyValue() {
        return sshKeyValue;
    }

    public boolean isUseSshAgent() {
        return useSshAgent;
    }

    /** Name of the SSL client certificate file. */
    @Nullable
    public String getSslCert() {
        return sslCert;
    }

    /** Contents of the SSL client certificate. */
    @Nullable
    public byte[] getSslCertValue() {
        return sslCertValue;
    }

    @Nullable
    public char[] getSslPassword() {
        return sslPassword;
    }

    /** Passphrase of the SSH key or of the SSL certificate. */
    @Nullable
    public char[] getPassphrase() {
        return passphrase;
    }

    /**
     * Names the kind and user only; secrets are never part of the text.
     */
    @Override
    public String toString() {
        if (useCache) {
            return "cache" + (cachePath != null ? " at " + cachePath : "");
        }
        return type + " " + userName + (useSshAgent ? " (agent)" : "") + (sshKey != null ? " key " + sshKey : "")
                + (sslCert != null ? " certificate " + sslCert : "");
    }

    /**
     * Builder of {@link SgCredentials}.
     */
    public static class Builder {
        private Type type;
        private boolean useCache;
        private File cachePath;
        private String userName;
        private char[] password;
        private String sshKey;
        private byte[] sshKeyValue;
        private boolean useSshAgent;
        private String sslCert;
        private byte[] sslCertValue;
        private char[] sslPassword;
        private char[] passphrase;

        /**
         * Copies every value of the given credentials.
         */
        public Builder fromCredentials(SgCredentials credentials) {
            type = credentials.type;
            useCache = credentials.useCache;
            cachePath = credentials.cachePath;
            userName = credentials.userName;
            password = credentials.password;
            sshKey = credentials.sshKey;
            sshKeyValue = credentials.sshKeyValue;
            useSshAgent = credentials.useSshAgent;
            sslCert = credentials.sslCert;
            sslCertValue = credentials.sslCertValue;
            sslPassword = credentials.sslPassword;
            passphrase = credentials.passphrase;
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setPassword(char[] password) {
            this.password = password;
            return this;
        }

        public Builder setSshKey(String sshKey) {
            this.sshKey = sshKey;
            return this;
        }

        public Builder setSshKeyValue(byte[] sshKeyValue) {
            this.sshKeyValue = sshKeyValue;
            return this;
        }

        public Builder setUseSshAgent(boolean useSshAgent) {
            this.useSshAgent = useSshAgent;
            return this;
        }

        public Builder setSslCert(String sslCert) {
            this.sslCert = sslCert;
            return this;
        }

        public Builder setSslCertValue(byte[] sslCertValue) {
            this.sslCertValue = sslCertValue;
            return this;
        }

        public Builder setSslPassword(char[] sslPassword) {
            this.sslPassword = sslPassword;
            return this;
        }

        public Builder setPassphrase(char[] passphrase) {
            this.passphrase = passphrase;
            return this;
        }

        public SgCredentials build() {
            return new SgCredentials(this);
        }
    }
}
