/*
 * Prints one console line per layout phase, with the time the phase took. Each *Started callback
 * prints a label with no newline and pushes the current time onto the timestamps stack. The
 * matching *Completed callback pops that time and ends the line with "ok. (Nms)". The per-entry
 * callbacks print nothing, so a phase shows as a single line however many entries it handles.
 */
package org.tmatesoft.translator.core.layout;

import java.util.Stack;

import org.tmatesoft.translator.history.BranchLayoutBuilder;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutListener;
import org.tmatesoft.translator.history.ResolvedLocation;

final class ConsoleProgressListener implements LayoutListener {

    /**
     * Holds start times as Long values boxed from currentTimeMillis. It is a stack so that a phase
     * started inside another pairs its completion with its own start time: the last one started is
     * the first one stopped.
     */
    private final Stack timestamps = new Stack();

    private void startTimer() {
        timestamps.push(System.currentTimeMillis());
    }

    /**
     * Returns the milliseconds since the most recent unmatched startTimer; for example, a push at
     * 1000 and a stop at 1250 gives 250. A completion with no pending start returns 0 instead of
     * failing on an empty stack.
     */
    private long stopTimer() {
        if (!timestamps.isEmpty()) {
            return System.currentTimeMillis() - (Long) timestamps.pop();
        }
        return 0L;
    }

    public void historyFetchStarted(HistoryFetcher fetcher) {
        System.out.printf("fetching history...");
        startTimer();
    }

    /**
     * Does nothing, so the fetch line stays unbroken between its label and the "ok" that
     * historyFetchCompleted prints.
     */
    public void historyEntryFetched(HistoryFetcher fetcher, long svnRevision, long gitRevision, long firstRevision) {
    }

    public void historyFetchCompleted(HistoryFetcher fetcher) {
        System.out.printf("ok. (%sms)\n", stopTimer());
    }

    public void pegLookupStarted() {
        System.out.printf("checking peg location...");
        startTimer();
    }

    public void pegLookupCompleted(ResolvedLocation peg) {
        System.out.printf("ok. (%sms)\n", stopTimer());
    }

    public void originLookupStarted() {
        System.out.printf("following origin location...");
        startTimer();
    }

    public void originLookupCompleted(ResolvedLocation origin) {
        // Besides the elapsed time, prints the resolved origin location on the same line.
        System.out.printf("ok. (%sms) : %s\n", stopTimer(), origin);
    }

    public void layoutBuildingStarted(BranchLayoutBuilder detector) {
        System.out.printf("buidling branches layout...");
        startTimer();
    }

    public void layoutBuilt(BranchLayoutBuilder detector, long firstSvnRevision, long firstGitRevision) {
    }

    public void layoutBuildingCompleted(BranchLayoutBuilder detector) {
        System.out.printf("ok. (%sms)\n", stopTimer());
    }

    public void configurationLayoutGenerationStarted() {
        System.out.printf("generating configuration...");
        startTimer();
    }

    public void configurationLayoutGenerationCompleted() {
        System.out.printf("ok. (%sms)\n", stopTimer());
    }

    public void historyArrangementStarted(HistoryFetcher fetcher) {
        System.out.printf("rearraning history...");
        startTimer();
    }

    public void historyEntryArranged(HistoryFetcher fetcher, long gitRevision, long remappedRevision) {
    }

    public void historyArrangementCompleted(HistoryFetcher fetcher) {
        System.out.printf("ok. (%sms)\n", stopTimer());
    }

    public void pathsDiscoveryStarted() {
        System.out.printf("discovering known paths...");
        startTimer();
    }

    public void pathsDiscovered(long firstSvnRevision, long firstGitRevision) {
    }

    public void pathsDiscoveryCompleted() {
        System.out.printf("ok. (%sms)\n", stopTimer());
    }
}
