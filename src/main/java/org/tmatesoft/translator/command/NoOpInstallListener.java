/*
 * Implements every TranslatorListener callback with an empty body, so any event sent to it,
 * including failures and license violations, is dropped without output or logging. It holds no
 * state, so one instance can take any number of calls in any order. Wrapped in
 * InstallListenerAdapter, it turns every forwarded install event into nothing as well.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.crypto.RegistrationData;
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
 * Listener that ignores all events.
 *
 */
public class NoOpInstallListener implements TranslatorListener {
    public void onInit() {

    }

    @Override
    public void onToggle(boolean later) {
        // do nothing
    }

    @Override
    public void startConfigure() {

    }

    @Override
    public void gitRepositoryServiceDetected(HookHost hookHost) {

    }

    @Override
    public void defaultSharedOptionValueDetected(boolean yesIsDefault, String father, String dir, String yes, String no) {

    }

    @Override
    public void startLocationsDetection() {

    }

    @Override
    public void finishLocationsDetection(List locations) {

    }

    @Override
    public void finishConfigure(File dir) {

    }

    @Override
    public void abortConfigure(File dir) {

    }

    /**
     * InstallListenerAdapter routes detectedLocations here, so detected launch configurations are
     * discarded.
     */
    public void detectedRepository(@NotNull LaunchConfiguration environment) {
    }

    /**
     * The third argument is the same value that other listeners name revision.
     */
    @Override
    public void startRevisionTranslation(LaunchConfiguration environment, Direction direction, long iteration) {
    }

    /**
     * The change set is ignored, so null is accepted with no effect; ConsoleListenerDelegate
     * instead reports previous errors from it.
     */
    @Override
    public void resetErrorState(ChangeSet reporter) {

    }

    public void startLocationSync(@NotNull LaunchConfiguration environment, @NotNull LocationOptions options, @NotNull File repositoryLoc) {
    }

    /**
     * Receives the single-event overload; the adapter's three-argument start goes to
     * startRevisionTranslation above.
     */
    public void startTranslation(@NotNull TranslationStart event) {
    }

    public void onProgressRange(@NotNull ProgressRange eventRange) {
    }

    public void onTranslation(@NotNull CommitTranslation info) {
    }

    public void onSkipCommit(@NotNull SkipCommit skip) {
    }

    public void startConflictResolution(@NotNull UnsyncedCommitsStart event) {
    }

    public void doneConflictResolution(@NotNull UnsyncedCommitsDone event) {
    }

    public void doneTranslation(@NotNull TranslationDone event) {
    }

    @Override
    public void syncDone(@NotNull SyncCompleted event) {

    }

    /**
     * The failure and its throwable are dropped without logging.
     */
    @Override
    public void failedTranslation(TranslationDone event, Throwable th) {
        // do nothing
    }

    /**
     * Reached from InstallListenerAdapter.finishLocationSync; in ConsoleListenerDelegate the same
     * call ends the location sync report.
     */
    public void onFinish() {
    }

    @Override
    public void repositoryBackup(Backup backup) {
        // do nothing
    }

    /**
     * Elapsed time and configuration are both ignored, so no success line is printed, unlike the
     * console delegate's report under the import label.
     */
    @Override
    public void finishTranslation(long time, LaunchConfiguration configuration) {

    }

    @Override
    public void restoreBackup(Backup backup) {

    }

    /**
     * The failed-import report file is not announced, so its path never reaches the user through
     * this listener.
     */
    @Override
    public void onFileReady(File file) {
        // do nothing
    }

    @Override
    public void warnOnFailedDelete(@NotNull File file) {
        // do nothing
    }

    @Override
    public void registerTrialLicense(RegistrationData data, Date start, Date end) {
        // do nothing
    }

    /**
     * License violations produce no output with this listener.
     */
    @Override
    public void violateLicense(List violations) {
        // do nothing
    }

    /**
     * Cancel, abort and finish are all empty here, so the install outcome is not reported through
     * this listener; InstallCommand reports it through its own InstallReporter.
     */
    @Override
    public void cancelInstall() {
        // do nothing
    }

    @Override
    public void abortInstall() {
        // do nothing
    }

    @Override
    public void finishInstall() {
        // do nothing
    }

    /**
     * A completed undo leaves no trace through this listener.
     */
    @Override
    public void rollback() {
        // do nothing
    }

    @Override
    public void userVisibleConfigBackup(Backup backup) {
        // do nothing
    }

    @Override
    public void authorsMappingBackup(Backup backup) {
        // do nothing
    }
}
