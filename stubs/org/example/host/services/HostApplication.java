// Stand-in for the host's application properties: its folders under one home folder and its base URL.
package org.example.host.services;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.server.ApplicationPropertiesService;

import java.io.File;
import java.util.TimeZone;

/**
 * The host's folders: data in {@code <home>/shared/data}, temporary files in {@code <home>/tmp},
 * repositories where {@link HostRepositories} keeps them.
 */
public class HostApplication implements ApplicationPropertiesService, ApplicationProperties {
    private final File homeDir;
    private final String baseUrl;
    private final HostRepositories repositories;

    public HostApplication(File homeDir, String baseUrl, HostRepositories repositories) {
        this.homeDir = homeDir;
        this.baseUrl = baseUrl;
        this.repositories = repositories;
        getDataDir().mkdirs();
        getTempDir().mkdirs();
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getDataDir() {
        return new File(homeDir, "shared/data");
    }

    public File getTempDir() {
        return new File(homeDir, "tmp");
    }

    public File getRepositoryDir(Repository repository) {
        return repositories.getRepositoryDir(repository);
    }

    public String getDisplayName() {
        return "Example host";
    }

    public TimeZone getDefaultTimeZone() {
        return TimeZone.getDefault();
    }

    /** The absolute base URL, or "" (the root) for relative URLs. */
    public String getBaseUrl(UrlMode urlMode) {
        return urlMode == UrlMode.RELATIVE ? "" : baseUrl;
    }
}
