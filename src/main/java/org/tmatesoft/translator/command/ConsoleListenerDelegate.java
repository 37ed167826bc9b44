/*
 * Adapts translator events to an InstallReporter that writes to a console, so code that speaks the
 * TranslatorListener interface gets install-style console output. The constructor builds one
 * reporter from the console and arguments, and every callback then forwards to it, mostly with the
 * same arguments but often under a different method name. Several events reach the reporter with a
 * fixed "import" operation label instead of their own data. Two callbacks, registerTrialLicense
 * and cancelInstall, do nothing. InstallListenerAdapter performs the mapping in the opposite
 * direction, from install events to translator callbacks.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.crypto.RegistrationData;
import org.tmatesoft.translator.process.ConsoleReporter;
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

/**
 * Forwards translator events to an install reporter.
 *
 */
public class ConsoleListenerDelegate implements  TranslatorListener {

    /**
     * The single reporter behind every callback; it is built once per delegate, so all events
     * share the same console and install arguments.
     */
    private final InstallReporter listener;

    public ConsoleListenerDelegate(ConsoleReporter console, InstallArguments arguments) {
        listener = new InstallReporter(console, arguments);
    }

    @Override
    public void onToggle(boolean later) {
        // The toggle event becomes the reporter's notice about an SVN repository found before
        // install, and the later flag is passed through unchanged.
        listener.detectedSvnRepositoryBeforeInstall(later);
    }

    @Override
    public void onInit() {
        listener.startInstall();
    }

    @Override
    public void startConfigure() {
        listener.startConfigure();
    }

    @Override
    public void gitRepositoryServiceDetected(HookHost hookHost) {
        listener.gitRepositoryServiceDetected(hookHost);
    }

    @Override
    public void defaultSharedOptionValueDetected(boolean yesIsDefault, String father, String dir, String yes, String no) {
        listener.defaultSharedOptionValueDetected(yesIsDefault, father, dir, yes, no);
    }

    @Override
    public void startLocationsDetection() {
        listener.startLocationsDetection();
    }

    @Override
    public void finishLocationsDetection(List locations) {
        listener.finishLocationsDetection(locations);
    }

    @Override
    public void finishConfigure(File dir) {
        listener.finishConfigure(dir);
    }

    @Override
    public void abortConfigure(File dir) {
        listener.abortConfigure(dir);
    }

    @Override
    public void detectedRepository(@NotNull LaunchConfiguration environment) {
        // A detected repository is reported as detected locations, with the launch configuration
        // handed over as is.
        listener.detectedLocations(environment);
    }

    @Override
    public void resetErrorState(@Nullable ChangeSet reporter) {
        // The change set may be null; it is passed on as the previous errors of the "import"
        // operation, and whatever null means is left to the reporter.
        listener.reportPreviousErrors(reporter, "import");
    }

    @Override
    public void startRevisionTranslation(@NotNull LaunchConfiguration environment, Direction direction, long revision) {
        listener.startTranslation(environment, direction, revision);
    }

    @Override
    public void startLocationSync(@NotNull LaunchConfiguration environment, @NotNull LocationOptions options, @NotNull File progress) {
        listener.startLocationSync(environment, options, progress);
    }

    @Override
    public void startTranslation(@NotNull TranslationStart event) {
        listener.startTranslation(event);
    }

    @Override
    public void onProgressRange(@NotNull ProgressRange progress) {
        listener.onProgressRange(progress);
    }

    @Override
    public void onTranslation(@NotNull CommitTranslation info) {
        listener.onTranslation(info);
    }

    @Override
    public void onSkipCommit(@NotNull SkipCommit skip) {
        listener.onSkipCommit(skip);
    }

    @Override
    public void startConflictResolution(@NotNull UnsyncedCommitsStart event) {
        listener.startConflictResolution(event);
    }

    @Override
    public void doneConflictResolution(@NotNull UnsyncedCommitsDone event) {
        listener.doneConflictResolution(event);
    }

    @Override
    public void doneTranslation(@NotNull TranslationDone event) {
        listener.doneTranslation(event);
    }

    @Override
    public void syncDone(@NotNull SyncCompleted event) {
        listener.syncDone(event);
    }

    @Override
    public void failedTranslation(TranslationDone event, Throwable error) {
        listener.failedTranslation(event, error);
    }

    @Override
    public void onFinish() {
        // onFinish ends the reporter's location sync; InstallListenerAdapter maps
        // finishLocationSync back to onFinish, so the two names pair up across the adapters.
        listener.finishLocationSync();
    }

    @Override
    public void repositoryBackup(Backup backup) {
        listener.repositoryBackup(backup);
    }

    @Override
    public void finishTranslation(long time, LaunchConfiguration environment) {
        // Only the elapsed time reaches the reporter; the launch configuration is dropped and the
        // success is always labelled "import".
        listener.reportSuccess("import", time);
    }

    @Override
    public void restoreBackup(Backup backup) {
        listener.restoreBackup(backup);
    }

    @Override
    public void onFileReady(File reportFile) {
        listener.warnOnFailedGitRepositoryImport(reportFile);
    }

    @Override
    public void warnOnFailedDelete(@NotNull File file) {
        listener.warnOnFailedToDeleteErrorReport(file);
    }

    /**
     * Trial license registration produces no console output through this delegate.
     */
    @Override
    public void registerTrialLicense(RegistrationData data, Date start, Date end) {
        // do nothing
    }

    @Override
    public void violateLicense(List violations) {
        listener.violateLicense(violations);
    }

    /**
     * Cancellation is not reported here; the other terminal install events, abort and finish, are
     * forwarded below.
     */
    @Override
    public void cancelInstall() {
        // do nothing
    }

    @Override
    public void abortInstall() {
        // An aborted install is reported as an interruption of the "import" operation.
        listener.reportInterrupted("import");
    }

    @Override
    public void finishInstall() {
        listener.reportFailed("import");
    }

    @Override
    public void rollback() {
        // Rollback is forwarded unchanged, keeping console output in step with undo performed
        // elsewhere.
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
