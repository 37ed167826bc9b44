/*
 * A Runnable that asks ProductVersion to check for an update for the given directory and logs the
 * result. run only delegates to fetchLatestVersion, which is protected so subclasses can replace
 * the check.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.ProductVersion;

/**
 * Fetches information on the latest available version.
 */
public class VersionChecker implements Runnable {

    private final File directory;

    public VersionChecker(@NotNull File directory) {
        this.directory = directory;
    }

    @Override
    public void run() {
        fetchLatestVersion();
    }

    protected void fetchLatestVersion() {
        AppLogger.getLogger().info("Fetching information on the latest available version.");
        ProductVersion instance = ProductVersion.getInstance();
        ProductVersion latest = instance.checkForUpdate(directory, true);
        AppLogger.getLogger().info("Latest version is: %s.", latest);
    }
}
