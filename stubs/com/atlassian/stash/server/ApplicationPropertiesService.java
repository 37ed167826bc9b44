// Stand-in for the host API's ApplicationPropertiesService: the host's folders and settings.
package com.atlassian.stash.server;

import com.atlassian.stash.repository.Repository;

import java.io.File;
import java.util.TimeZone;

public interface ApplicationPropertiesService {
    File getHomeDir();

    File getDataDir();

    File getTempDir();

    File getRepositoryDir(Repository repository);

    String getDisplayName();

    TimeZone getDefaultTimeZone();
}
