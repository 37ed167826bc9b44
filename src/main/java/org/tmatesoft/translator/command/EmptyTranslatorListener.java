/*
 * No-op TranslatorListener behind TranslatorListener.EMPTY. Every configuration, detection, sync,
 * backup, licensing and install callback has an empty body, so the events, files and errors passed
 * in are discarded and callers need no null check. The class holds no state, so the single shared
 * instance can be handed to any number of operations at once.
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
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.TranslationStart;
import org.tmatesoft.translator.sync.UnsyncedCommitsDone;
import org.tmatesoft.translator.sync.UnsyncedCommitsStart;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.HookHost;
import org.tmatesoft.translator.util.ChangeSet;

final class EmptyTranslatorListener implements TranslatorListener {

    public void onInit() {
    }

    public void onToggle(boolean enable) {
    }

    public void startConfigure() {
    }

    public void gitRepositoryServiceDetected(HookHost service) {
    }

    /**
     * The detected old and new option values and the tip are dropped, so nothing reaches the user
     * about a migrated shared option.
     */
    public void defaultSharedOptionValueDetected(boolean migrate, String name, String oldValue, String newValue, String tip) {
    }

    public void startLocationsDetection() {
    }

    /**
     * The raw list of detected configurations is ignored.
     */
    public void finishLocationsDetection(List configurations) {
    }

    public void finishConfigure(File errorLog) {
    }

    public void abortConfigure(File errorLog) {
    }

    public void detectedRepository(@NotNull LaunchConfiguration config) {
    }

    public void startRevisionTranslation(LaunchConfiguration config, Direction direction, long revision) {
    }

    /**
     * The change set is not inspected, and no error state is cleared here.
     */
    public void resetErrorState(ChangeSet changeSet) {
    }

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
     * The error is swallowed; a caller that relies on the listener to surface a failed translation
     * gets no report when EMPTY is used.
     */
    public void failedTranslation(TranslationDone event, Throwable error) {
    }

    public void onFinish() {
    }

    /**
     * Only the notification is ignored; the backup itself is neither read nor changed here.
     */
    public void restoreBackup(Backup backup) {
    }

    public void finishTranslation(long pushedRevision, LaunchConfiguration config) {
    }

    public void repositoryBackup(Backup backup) {
    }

    /**
     * The dump file is not touched; whoever created it still owns it.
     */
    public void onFileReady(File dumpFile) {
    }

    /**
     * A file that could not be deleted stays on disk and goes unreported.
     */
    public void warnOnFailedDelete(@NotNull File file) {
    }

    public void registerTrialLicense(RegistrationData registration, Date startTime, Date endTime) {
    }

    /**
     * Licence violation errors are discarded rather than shown or rethrown.
     */
    public void violateLicense(List<Throwable> errors) {
    }

    public void cancelInstall() {
    }

    public void abortInstall() {
    }

    public void finishInstall() {
    }

    public void rollback() {
    }

    /**
     * Declared by one of the super-interfaces; ignored like every other callback.
     */
    @Override
    public void userVisibleConfigBackup(Backup backup) {
    }

    @Override
    public void authorsMappingBackup(Backup backup) {
    }

}
