/*
 * Combined listener for the whole translator lifecycle. On top of the callbacks inherited from
 * ConfigureListener and SyncListener, it adds events for initialisation, location detection,
 * per-revision translation, backups and restores, trial licences, licence violations and
 * installation outcomes. EMPTY is a shared instance that ignores every call.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.crypto.RegistrationData;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.util.ChangeSet;

public interface TranslatorListener extends ConfigureListener, SyncListener {

    public static final TranslatorListener EMPTY = new EmptyTranslatorListener();

    public void onInit();
    public void onToggle(boolean enable);

    public void startConfigure();

    public void startLocationsDetection();
    /**
     * The list of detected configurations is raw, so implementations receive it without an element
     * type.
     */
    public void finishLocationsDetection(List configurations);

    /**
     * Success and abort both receive the error log file, so a listener can point the user to it
     * either way.
     */
    public void finishConfigure(File errorLog);
    public void abortConfigure(File errorLog);

    public void detectedRepository(@NotNull LaunchConfiguration config);
    public void startRevisionTranslation(LaunchConfiguration config, Direction direction, long revision);
    public void resetErrorState(ChangeSet changeSet);

    public void startLocationSync(@NotNull LaunchConfiguration config, @NotNull LocationOptions options, @NotNull File lockLocation);
    public void onFinish();

    public void repositoryBackup(Backup backup);
    public void finishTranslation(long revision, LaunchConfiguration config);
    public void restoreBackup(Backup backup);
    public void onFileReady(File dumpFile);
    public void warnOnFailedDelete(@NotNull File file);

    public void registerTrialLicense(RegistrationData registration, Date startTime, Date endTime);
    /**
     * Receives every licence error collected, rather than only the first one.
     */
    public void violateLicense(List<Throwable> errors);
    
    public void cancelInstall();
    public void abortInstall();
    public void finishInstall();

    /**
     * Paired with the install outcome callbacks; no arguments say what was undone.
     */
    public void rollback();

}
