/*
 * Declares the callbacks an install command reports through: its start, shared daemon
 * registration, configure and location detection, translation and sync progress, backups, license
 * checks and the install outcome. Because it extends three further listener interfaces, every
 * implementation must also supply their methods, as EmptyInstallListener does with empty bodies.
 * EMPTY gives callers a shared default they can pass instead of null.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.crypto.RegistrationData;
import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.sync.ProgressRange;
import org.tmatesoft.translator.sync.SkipCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.TranslationStart;
import org.tmatesoft.translator.sync.UnsyncedCommitsDone;
import org.tmatesoft.translator.sync.UnsyncedCommitsStart;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.util.ChangeSet;

/**
 * Listener for the install command. Besides configure and sync callbacks it reports binary install
 * or upgrade, shared daemon registration and the install outcome.
 */
public interface InstallListener extends ConfigureListener, BinaryInstallListener, SyncListener {

    /**
     * Shared stateless no-op instance for callers that want no notifications.
     */
    public static final InstallListener EMPTY = new EmptyInstallListener();

    public void startInstall();

    /**
     * Both daemon callbacks receive the shared daemon's home, so an implementation can tell which
     * daemon was joined or left.
     */
    public void registeredInSharedDaemon(DaemonHome home);
    public void unregisteredFromSharedDaemon(DaemonHome home);
    public void detectedSvnRepositoryBeforeInstall(boolean writePermissionsOnly);

    public void startConfigure();

    public void startLocationsDetection();
    public void finishLocationsDetection(List configurations);

    public void finishConfigure(File errorLog);
    public void abortConfigure(File errorLog);

    /**
     * Receives the launch configuration of a detected location; the annotation marks it as never
     * null.
     */
    public void detectedLocations(@NotNull LaunchConfiguration config);
    /**
     * Takes the configuration, direction and revision; the overload that takes a TranslationStart
     * event is a separate callback, and implementations must handle both.
     */
    public void startTranslation(LaunchConfiguration config, Direction direction, long revision);
    public void resetErrorState(ChangeSet changeSet);

    public void startLocationSync(@NotNull LaunchConfiguration config, @NotNull LocationOptions options, @NotNull File lockLocation);
    /**
     * Shares its name with the three-argument startTranslation above; Java picks the overload by
     * argument types, so a call with a single TranslationStart argument lands here.
     */
    public void startTranslation(@NotNull TranslationStart event);
    public void onProgressRange(@NotNull ProgressRange event);
    public void onTranslation(@NotNull CommitTranslation event);
    public void onSkipCommit(@NotNull SkipCommit event);
    public void startConflictResolution(@NotNull UnsyncedCommitsStart event);
    public void doneConflictResolution(@NotNull UnsyncedCommitsDone event);
    public void doneTranslation(@NotNull TranslationDone event);
    public void syncDone(@NotNull SyncCompleted event);

    /**
     * Takes no arguments, so an implementation that needs the configuration or lock file must keep
     * them from startLocationSync.
     */
    public void finishLocationSync();

    public void repositoryBackup(Backup backup);
    /**
     * The revision comes first and the configuration second, the reverse of the
     * configuration-first order in startTranslation.
     */
    public void finishTranslation(long pushedRevision, LaunchConfiguration config);
    public void restoreBackup(Backup backup);

    public void warnOnFailedGitRepositoryImport(File reason);
    public void warnOnFailedToDeleteErrorReport(@NotNull File file);

    public void registerTrialLicense(RegistrationData registration, Date startTime, Date endTime);
    /**
     * All errors arrive together in one list rather than one call per error.
     */
    public void violateLicense(List<Throwable> errors);

    /**
     * Three install outcomes: finished, cancelled and aborted.
     */
    public void finishInstall();
    public void cancelInstall();
    public void abortInstall();

    /**
     * Kept apart from the three outcome calls, so undoing changes can be handled separately from
     * reporting the result.
     */
    public void rollback();

}
