package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * The credentials settings of one named section: user name and password, the passwords file,
 * SSL certificate and SSH key files with their passphrases, the command that supplies
 * credentials, and the Subversion configuration directory to use. Also holds the keys of
 * the per-location translation switches, read qualified by the location name and, failing that,
 * unqualified.
 */
public class SettingDescriptor extends AbstractSetting {

    // Translation switches of a location.
    public static final CommandSpec processExternalsKey = CommandSpec.create(ConfigStore.LOCAL, "processExternals");
    public static final CommandSpec processEolsKey = CommandSpec.create(ConfigStore.LOCAL, "processEols");
    public static final CommandSpec processIgnoresKey = CommandSpec.create(ConfigStore.LOCAL, "processIgnores");
    public static final CommandSpec processOtherPropertiesKey = CommandSpec.create(ConfigStore.LOCAL, "processOtherProperties");
    public static final CommandSpec processTagsKey = CommandSpec.create(ConfigStore.LOCAL, "processTags");
    public static final CommandSpec processRenamesKey = CommandSpec.create(ConfigStore.LOCAL, "processRenames");
    public static final CommandSpec processDeletionsKey = CommandSpec.create(ConfigStore.LOCAL, "processDeletions");
    public static final CommandSpec processCopiesKey = CommandSpec.create(ConfigStore.LOCAL, "processCopies");
    public static final CommandSpec dryRunKey = CommandSpec.create(ConfigStore.LOCAL, "dryRun");
    public static final CommandSpec layoutOverrideKey = CommandSpec.create(ConfigStore.LOCAL, "layoutOverride");
    public static final CommandSpec overrideDirectoryKey = CommandSpec.create(ConfigStore.LOCAL, "overrideDirectory");

    // Credentials settings; apply() puts them into this descriptor's section.
    private static final CommandSpec mapperKey = CommandSpec.create(DUMMY, "credentialHelper");
    private static final CommandSpec emailKey = CommandSpec.create(DUMMY, "userName");
    private static final CommandSpec passwordKey = CommandSpec.create(DUMMY, "password");
    private static final CommandSpec certFileKey = CommandSpec.create(DUMMY, "sslClientCertFile");
    private static final CommandSpec certPasswordKey = CommandSpec.create(DUMMY, "sslClientCertPassphrase");
    private static final CommandSpec keyFileKey = CommandSpec.create(DUMMY, "sshKeyFile");
    private static final CommandSpec keyPasswordKey = CommandSpec.create(DUMMY, "sshKeyFilePassphrase");
    private static final CommandSpec workingDirKey = CommandSpec.create(DUMMY, "subversionConfigurationDirectory");
    private static final CommandSpec passwdFileKey = CommandSpec.create(DUMMY, "passwords");
    private static final CommandSpec enabledKey = CommandSpec.create(DUMMY, "useDefaultSubversionConfigurationDirectory");

    public SettingDescriptor(@NotNull GitSettings owner, @Nullable ConfigStore fallback, @NotNull ConfigStore section, @Nullable String name) {
        super(owner, fallback, section, name);
    }

    /** The credentials command line; a relative executable is resolved against the root directory. */
    @Nullable
    public ProcessCommand getMapper() {
        return ProcessCommand.parse(getOwner().getString(apply(mapperKey)), getOwner().getRootDirectory());
    }

    @Nullable
    public String getEmail() {
        return getOwner().getString(apply(emailKey));
    }

    @Nullable
    public char[] getPassword() {
        return getChars(passwordKey);
    }

    @Nullable
    public File getCertFile() {
        return getOwner().resolveFile(apply(certFileKey), false);
    }

    @Nullable
    public char[] getCertPassword() {
        return getChars(certPasswordKey);
    }

    @Nullable
    public File getKeyFile() {
        return getOwner().resolveFile(apply(keyFileKey), false);
    }

    @Nullable
    public char[] getKeyPassword() {
        return getChars(keyPasswordKey);
    }

    /** The passwords file, which the credentials read. */
    @Nullable
    public File getRepositoryRoot() {
        return getOwner().resolveFile(apply(passwdFileKey), false);
    }

    @Nullable
    public File getWorkingDir() {
        return getOwner().resolveFile(apply(workingDirKey), false);
    }

    /** Whether the default Subversion configuration directory is used when none is set. */
    public boolean isEnabled() {
        return getOwner().getBoolean(apply(enabledKey), false);
    }

    /** The file listing user names and passwords. */
    @Nullable
    public File getPasswdFile() {
        return getOwner().resolveFile(apply(passwdFileKey), false);
    }

    public void setPasswdFile(@NotNull File file) {
        getOwner().setFile(apply(passwdFileKey), file);
    }

    public void setEnabled(boolean enabled) {
        getOwner().setBoolean(apply(enabledKey), enabled);
    }

    /** Sets the Subversion configuration directory. */
    public void setDirectory(@NotNull File directory) {
        getOwner().setFile(apply(workingDirKey), directory);
    }

    @Nullable
    private char[] getChars(@NotNull CommandSpec key) {
        String value = getOwner().getString(apply(key));
        return value == null ? null : value.toCharArray();
    }
}
