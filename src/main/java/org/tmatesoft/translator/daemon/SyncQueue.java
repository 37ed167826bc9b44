package org.tmatesoft.translator.daemon;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TranslatorMessageException;

/**
 * Hook entry points: preReceive before a Git push, postReceive after it, and addTransaction for
 * each Subversion transaction name.
 */
public interface SyncQueue {

    void preReceive(List accepted, @NotNull SyncListener listener) throws TranslatorException;

    void postReceive();

    void addTransaction(String revision) throws TranslatorMessageException;

    void onTranslationStarted(@NotNull SyncListener listener) throws TranslatorException;
    void cancel() throws TranslatorException;
    void onTranslationFinished(@NotNull SyncListener listener) throws TranslatorException;
    void close() throws TranslatorException;

    /**
     * Sends the commits waiting on the Git side to SVN, reporting progress to the listener.
     */
    void push(@NotNull SyncListener listener) throws TranslatorException;

    /**
     * Schedules the same work as push without waiting for it.
     */
    void fetchAndReset() throws TranslatorException;

    void start();

    boolean isIdle();
}
