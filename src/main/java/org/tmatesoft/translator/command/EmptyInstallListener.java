/*
 * Supplies a do-nothing InstallListener whose callbacks return at once without reading their
 * arguments or touching any field. Because the class holds no state, one shared instance can serve
 * any number of install runs in any order of calls. Code that wants install, configure, binary or
 * sync events ignored can pass this object instead of null and skip null checks around each
 * callback.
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
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.TranslationStart;
import org.tmatesoft.translator.sync.UnsyncedCommitsDone;
import org.tmatesoft.translator.sync.UnsyncedCommitsStart;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.HookHost;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.ProductVersion;

/**
 * No-op implementation behind InstallListener.EMPTY. It has to cover InstallListener,
 * ConfigureListener, BinaryInstallListener and SyncListener, so any method added to one of them
 * needs an empty body here too.
 */
final class EmptyInstallListener implements InstallListener {

    public void startInstall() {
    }

    /**
     * The daemon home passed on registration and unregistration is never dereferenced, so a null
     * home causes no failure here.
     */
    public void registeredInSharedDaemon(DaemonHome home) {
    }

    public void unregisteredFromSharedDaemon(DaemonHome home) {
    }

    /**
     * The flag limiting the check to write permissions is accepted and dropped; nothing here
     * reacts to a Subversion repository found before install.
     */
    public void detectedSvnRepositoryBeforeInstall(boolean writePermissionsOnly) {
    }

    public void startConfigure() {
    }

    /**
     * Neither this method nor defaultSharedOptionValueDetected is declared in InstallListener
     * itself, and their parameters, including the old and new option values, are not read.
     */
    public void gitRepositoryServiceDetected(HookHost service) {
    }

    public void defaultSharedOptionValueDetected(boolean migrate, String name, String oldValue, String newValue, String tip) {
    }

    public void startLocationsDetection() {
    }

    /**
     * The raw List of detected configurations is never iterated, so its element type and any null
     * entries never matter here.
     */
    public void finishLocationsDetection(List configurations) {
    }

    public void finishConfigure(File errorLog) {
    }

    public void abortConfigure(File errorLog) {
    }

    public void detectedLocations(@NotNull LaunchConfiguration config) {
    }

    /**
     * Binary install and upgrade callbacks; the version information is discarded.
     */
    public void binariesInstalled(ProductVersion version) {
    }

    public void binariesUpgraded(ProductVersion priorVersion, ProductVersion currentVersion) {
    }

    /**
     * Overload chosen by argument list; the event-based startTranslation follows below.
     */
    public void startTranslation(LaunchConfiguration config, Direction direction, long revision) {
    }

    /**
     * The change set is left untouched; this class keeps no error state to reset.
     */
    public void resetErrorState(ChangeSet changeSet) {
    }

    /**
     * The lock location file is neither created nor read here.
     */
    public void startLocationSync(@NotNull LaunchConfiguration config, @NotNull LocationOptions options, @NotNull File lockLocation) {
    }

    public void startTranslation(@NotNull TranslationStart event) {
    }

    public void onProgressRange(@NotNull ProgressRange event) {
    }

    public void onTranslation(@NotNull CommitTranslation event) {
    }

    public void onSkipCommit(@NotNull SkipCommit event) {
    }

    public void startConflictResolution(@NotNull UnsyncedCommitsStart event) {
    }

    public void doneConflictResolution(@NotNull UnsyncedCommitsDone event) {
    }

    public void doneTranslation(@NotNull TranslationDone event) {
    }

    public void syncDone(@NotNull SyncCompleted event) {
    }

    /**
     * The failure is swallowed: nothing is logged or rethrown, so callers using EMPTY must report
     * errors themselves.
     */
    public void failedTranslation(TranslationDone event, Throwable error) {
    }

    public void finishLocationSync() {
    }

    public void restoreBackup(Backup backup) {
    }

    /**
     * The pushed revision is never compared, so a value such as 0 or -1 is accepted just like a
     * real revision.
     */
    public void finishTranslation(long pushedRevision, LaunchConfiguration config) {
    }

    public void repositoryBackup(Backup backup) {
    }

    public void warnOnFailedGitRepositoryImport(File reason) {
    }

    public void warnOnFailedToDeleteErrorReport(@NotNull File file) {
    }

    /**
     * Start and end dates are not compared, so an end before the start raises nothing.
     */
    public void registerTrialLicense(RegistrationData registration, Date startTime, Date endTime) {
    }

    /**
     * The license errors are not inspected or rethrown, so no exception comes from this call.
     */
    public void violateLicense(List<Throwable> errors) {
    }

    public void finishInstall() {
    }

    public void cancelInstall() {
    }

    public void abortInstall() {
    }

    /**
     * Rollback is only a notification here; this class undoes nothing.
     */
    public void rollback() {
    }

    /**
     * Backup callbacks inherited from a super-interface; ignored.
     */
    @Override
    public void userVisibleConfigBackup(Backup backup) {
    }

    @Override
    public void authorsMappingBackup(Backup backup) {
    }

}
