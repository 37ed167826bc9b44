/*
 * Wraps a TranslatorListener so it can be passed wherever an InstallListener is expected,
 * forwarding each install event to the matching translator callback, often under a different name.
 * Events with no translator counterpart (install start, shared-daemon registration, binaries
 * upgrade and install, cancel, abort and finish of the install) are dropped.
 * ConsoleListenerDelegate maps translator events back to an InstallReporter, so an event can
 * travel through both: finishLocationSync becomes onFinish, which the delegate turns into
 * finishLocationSync again.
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
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync.TranslationStart;
import org.tmatesoft.translator.sync.UnsyncedCommitsDone;
import org.tmatesoft.translator.sync.UnsyncedCommitsStart;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.HookHost;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.ProductVersion;

/**
 * Adapts a translator listener to the install listener interface.
 *
 */
public class InstallListenerAdapter implements InstallListener {
    /**
     * Not null-checked; a null listener fails with a NullPointerException at the first forwarded
     * event rather than at construction.
     */
    private final TranslatorListener listener;

    public InstallListenerAdapter(TranslatorListener listener) {
        this.listener = listener;
    }

    public void detectedSvnRepositoryBeforeInstall(boolean later) {
        listener.onToggle(later);
    }

    /**
     * Install start is not forwarded, so the translator listener's onInit is never called through
     * this adapter.
     */
    public void startInstall() {
    }

    public void startConfigure() {
        listener.startConfigure();
    }

    public void gitRepositoryServiceDetected(HookHost hookHost) {
        listener.gitRepositoryServiceDetected(hookHost);
    }

    public void defaultSharedOptionValueDetected(boolean yesIsDefault, String father, String dir, String yes, String no) {
        listener.defaultSharedOptionValueDetected(yesIsDefault, father, dir, yes, no);
    }

    public void startLocationsDetection() {
        listener.startLocationsDetection();
    }

    public void finishLocationsDetection(List locations) {
        listener.finishLocationsDetection(locations);
    }

    public void finishConfigure(File dir) {
        listener.finishConfigure(dir);
    }

    public void abortConfigure(File dir) {
        listener.abortConfigure(dir);
    }

    /**
     * Detected locations are delivered as a detected repository, the reverse of the delegate's
     * mapping.
     */
    public void detectedLocations(@NotNull LaunchConfiguration launchConfig) {
        listener.detectedRepository(launchConfig);
    }

    /**
     * The revision-based start goes to startRevisionTranslation, apart from the event-based
     * startTranslation overload below.
     */
    public void startTranslation(LaunchConfiguration launchConfig, Direction direction, long revision) {
        listener.startRevisionTranslation(launchConfig, direction, revision);
    }

    public void resetErrorState(ChangeSet changeSet) {
        listener.resetErrorState(changeSet);
    }

    public void startLocationSync(@NotNull LaunchConfiguration launchConfig, @NotNull LocationOptions onceOpts, @NotNull File config) {
        listener.startLocationSync(launchConfig, onceOpts, config);
    }

    public void startTranslation(@NotNull TranslationStart event) {
        listener.startTranslation(event);
    }

    public void onProgressRange(@NotNull ProgressRange eventRange) {
        listener.onProgressRange(eventRange);
    }

    public void onTranslation(@NotNull CommitTranslation info) {
        listener.onTranslation(info);
    }

    public void onSkipCommit(@NotNull SkipCommit skip) {
        listener.onSkipCommit(skip);
    }

    public void startConflictResolution(@NotNull UnsyncedCommitsStart event) {
        listener.startConflictResolution(event);
    }

    public void doneConflictResolution(@NotNull UnsyncedCommitsDone event) {
        listener.doneConflictResolution(event);
    }

    public void doneTranslation(@NotNull TranslationDone event) {
        listener.doneTranslation(event);
    }

    @Override
    public void failedTranslation(TranslationDone event, Throwable th) {
        listener.failedTranslation(event, th);
    }

    public void syncDone(@NotNull SyncCompleted event) {
        listener.syncDone(event);
    }

    /**
     * Ending the location sync is delivered as onFinish.
     */
    public void finishLocationSync() {
        listener.onFinish();
    }

    @Override
    public void repositoryBackup(Backup backup) {
        listener.repositoryBackup(backup);
    }

    /**
     * Shared-daemon registration and unregistration have no translator counterpart and are
     * dropped.
     */
    @Override
    public void registeredInSharedDaemon(DaemonHome home) {

    }

    @Override
    public void unregisteredFromSharedDaemon(DaemonHome home) {

    }

    @Override
    public void finishTranslation(long time, LaunchConfiguration config) {
        // The configuration is passed along even though ConsoleListenerDelegate does not use it.
        listener.finishTranslation(time, config);
    }

    @Override
    public void restoreBackup(Backup backup) {
        listener.restoreBackup(backup);
    }

    @Override
    public void warnOnFailedGitRepositoryImport(File reportFile) {
        // The report file of a failed import is delivered as onFileReady.
        listener.onFileReady(reportFile);
    }

    @Override
    public void warnOnFailedToDeleteErrorReport(@NotNull File reportFile) {
        listener.warnOnFailedDelete(reportFile);
    }

    @Override
    public void registerTrialLicense(RegistrationData data, Date start, Date end) {
        listener.registerTrialLicense(data, start, end);
    }

    @Override
    public void violateLicense(List violations) {
        listener.violateLicense(violations);
    }

    /**
     * Binary upgrade and installation notices are dropped.
     */
    @Override
    public void binariesUpgraded(ProductVersion from, ProductVersion to) {
    }

    @Override
    public void binariesInstalled(ProductVersion version) {
    }

    /**
     * Cancel, abort and finish of the install are all empty, so the translator listener's matching
     * callbacks never fire from here, while rollback below is still forwarded.
     */
    @Override
    public void cancelInstall() {

    }

    @Override
    public void abortInstall() {

    }

    @Override
    public void finishInstall() {

    }

    @Override
    public void rollback() {
        listener.rollback();
    }

    @Override
    public void userVisibleConfigBackup(Backup backup) {
        listener.userVisibleConfigBackup(backup);
    }

    @Override
    public void authorsMappingBackup(Backup backup) {
        listener.authorsMappingBackup(backup);
    }
}
