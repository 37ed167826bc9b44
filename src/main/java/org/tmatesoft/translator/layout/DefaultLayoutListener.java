/*
 * Each start or completion callback writes a fixed info line through the shared log helper. The
 * fetcher and builder arguments are never read, and only the peg and origin results reach a
 * message.
 */
package org.tmatesoft.translator.layout;

import org.tmatesoft.translator.history.BranchLayoutBuilder;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutListener;
import org.tmatesoft.translator.history.ResolvedLocation;
import org.tmatesoft.translator.log.AppLogger;

/**
 * The listener used when no other is set: logs the start and end of each phase of layout
 * discovery and ignores per-entry progress.
 */
public class DefaultLayoutListener implements LayoutListener {

    /**
     * Forwards to the application logger's info call with format arguments, so messages use %s
     * placeholders, as the peg and origin callbacks do.
     */
    private static void log(String message, Object... args) {
        AppLogger.getLogger().info(message, args);
    }

    public void historyFetchStarted(HistoryFetcher fetcher) {
        log("history fetch started");
    }

    /**
     * Empty body: the revision, count and total are dropped, so a long history leaves no log line
     * per entry.
     */
    public void historyEntryFetched(HistoryFetcher fetcher, long revision, long count, long total) {
    }

    public void historyFetchCompleted(HistoryFetcher fetcher) {
        log("history fetch completed");
    }

    public void pegLookupStarted() {
        log("peg lookup started");
    }

    public void pegLookupCompleted(ResolvedLocation peg) {
        // The peg is formatted by ResolvedLocation.toString, giving a line such as "peg lookup
        // completed: /project/trunk@12".
        log("peg lookup completed: %s", peg);
    }

    public void originLookupStarted() {
        log("origin lookup started");
    }

    public void originLookupCompleted(ResolvedLocation origin) {
        log("origin lookup completed: %s", origin);
    }

    public void layoutBuildingStarted(BranchLayoutBuilder builder) {
        log("branches layout building started");
    }

    /**
     * Also empty, like the count and total callbacks for history arrangement and path discovery.
     */
    public void layoutBuilt(BranchLayoutBuilder builder, long count, long total) {
    }

    public void layoutBuildingCompleted(BranchLayoutBuilder builder) {
        log("branches layout building completed");
    }

    public void configurationLayoutGenerationStarted() {
        log("configuration generation started");
    }

    public void configurationLayoutGenerationCompleted() {
        log("configuration generation completed");
    }

    public void historyArrangementStarted(HistoryFetcher fetcher) {
        log("history arrangement started");
    }

    public void historyEntryArranged(HistoryFetcher fetcher, long count, long total) {
    }

    public void historyArrangementCompleted(HistoryFetcher fetcher) {
        log("history arrangement completed");
    }

    public void pathsDiscoveryStarted() {
        log("paths discovery started");
    }

    public void pathsDiscovered(long count, long total) {
    }

    public void pathsDiscoveryCompleted() {
        log("paths discovery completed");
    }
}
