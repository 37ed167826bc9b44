package org.tmatesoft.translator.crypto;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.sync2.RepositoryUuid;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

public class LicenseStore {
    @NotNull
    public static LicenseStore create(PlatformEnvironment context, @NotNull RegistryUrl repositoryUrl) throws TranslatorException {
        if (!RegistryUrl.fileScheme.equals(repositoryUrl.getScheme())) {
            throw TranslatorException.create("Invalid registry scheme provided '%s'", repositoryUrl.getScheme());
        }

        return new LicenseStore(context, repositoryUrl);
    }

    @NotNull
    private final PlatformEnvironment context;

    @NotNull
    private final RegistryUrl url;

    private LicenseStore(@NotNull PlatformEnvironment context, @NotNull RegistryUrl url) {
        this.context = context;
        this.url = url;
    }

    @NotNull
    public RegistryUrl getUrl() {
        return url;
    }

    /**
     * getAbsoluteFile resolves a relative path against the process working directory on each call,
     * so the result follows that directory.
     */
    private File getRegistryDir() {
        return new File(url.getPath()).getAbsoluteFile();
    }

    /**
     * For example, registry path /reg and a UUID whose string is abc give /reg/abc.
     */
    private File getRepositoryDir(@NotNull RepositoryUuid uuid) {
        File registryDir = getRegistryDir();
        return new File(registryDir, uuid.toString());
    }

    @NotNull
    public RegistrationSettings openRepository(@NotNull RepositoryUuid uuid) {
        File repositoryDir = getRepositoryDir(uuid);
        return RegistrationSettings.fromFile(context, repositoryDir);
    }

    @NotNull
    private File getLicenseFile(@NotNull String username) {
        return new File(getRegistryDir(), username);
    }

    @NotNull
    public RepositoryLicense openLicense(@NotNull String licenseUsername) {
        File licenseFile = getLicenseFile(licenseUsername);
        return RepositoryLicense.create(context, licenseFile, licenseUsername);
    }

    public void sync(@NotNull RegistrationSettings local, @NotNull RegistrationSettings remote, @NotNull RepositoryLicense license) {
    }

    public boolean isSyncNeeded(@NotNull RegistrationSettings local, @NotNull RegistrationSettings remote, @NotNull RepositoryLicense license) {
        return false;
    }
}
