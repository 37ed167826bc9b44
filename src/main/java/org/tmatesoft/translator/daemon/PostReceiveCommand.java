/*
 * Handles the post-receive hook through the daemon. It notifies the sync queue for the
 * repository's location and then checks for a newer product version. The check resolves the daemon
 * executable against the repository root, asks the current version for an update from that file,
 * and sends an upgrade notice to the environment only when the available version is strictly
 * newer.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.util.ProductVersion;

public class PostReceiveCommand extends HookCommand {

    private static final CommandSpec postReceiveDescriptor = new CommandSpecBuilder()
            .setName("post-receive")
            .build();

    @NotNull
    public static Tool describe() {
        return ReflectiveCommandDescriptor.create(postReceiveDescriptor, HookArguments.class, PostReceiveCommand.class);
    }

    public PostReceiveCommand(@NotNull DaemonEnvironment environment, @NotNull HookArguments arguments) {
        super(environment, arguments);
    }

    @Override
    @Nullable
    public VersionChecker getRepositoryDaemonFile() {
        return null;
    }

    @Override
    public void execute() {
        // The post-receive notification runs first; the version check comes after it and does not
        // change it.
        createConnectionFor(getLocation()).postReceive();

        checkForUpdate();
    }

    private void checkForUpdate() {
        AppLogger.getLogger().info("Checking for new version.");

        ProductVersion current = ProductVersion.getInstance();

        File firstContainer = getDaemonOptions().resolveExecutable(getRepositoryRoot());
        // When the executable name is a path list, `resolveExecutable` gives null. The check then
        // ends before any version is looked up or logged.
        if (firstContainer == null) {
            return;
        }

        ProductVersion available = current == null ? null : current.checkForUpdate(firstContainer, false);

        AppLogger.getLogger().info("Current version: %s.", current);
        AppLogger.getLogger().info("Available version: %s.", available);

        // If either version is unknown or the installed one is not older, nothing is sent; equal
        // versions do not prompt an upgrade.
        if (current == null || available == null || !current.isOlderThan(available)) {
            AppLogger.getLogger().info("Will not suggest to upgrade.");
            return;
        }

        AppLogger.getLogger().info("Will suggest to upgrade.");
        ((DaemonEnvironment) getEnvironment()).sendMessage(buildUpgradeMessage(current, available));
    }

    @NotNull
    private String buildUpgradeMessage(@NotNull ProductVersion current, @NotNull ProductVersion available) {
        // Fills in the product name, the installed and new version descriptions, and the host
        // taken from the available version.
        return String.format("\nThere is new version of %s is available.\nInstalled: %s\nNew      : %s\n\nTo download new version, please visit http://%s/ web-site.",
                current.getReadableName(),
                current.getFullDescription(),
                available.getFullDescription(),
                available.getHost());
    }

}
