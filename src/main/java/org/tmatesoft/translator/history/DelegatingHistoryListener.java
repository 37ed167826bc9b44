/*
 * Passes layout progress callbacks and cancellation checks on to two targets that are set
 * separately, so either can be replaced or silenced at any time. Every callback reads its target
 * when it runs, so a target set between events receives the next event. The class keeps only these
 * two references and transforms no arguments. Whatever a target throws reaches the caller
 * unchanged, because nothing here catches exceptions.
 */
package org.tmatesoft.translator.history;

import org.tmatesoft.translator.sync2.CancellationCheck;

// Forwards every callback to the configured delegate, if any.
public class DelegatingHistoryListener implements LayoutListener, CancellationCheck {
    /**
     * Both targets are optional and independent. While either is null, the matching calls do
     * nothing.
     */
    private LayoutListener delegate;
    private CancellationCheck cancelListener;

    /**
     * Passing null silences every layout event but leaves cancellation checks in place.
     */
    public void setListener(LayoutListener listener) {
        this.delegate = listener;
    }

    /**
     * Passing null means checkCancelled never signals cancellation.
     */
    public void setSettings(CancellationCheck cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Cancellation is decided entirely by the configured check; this class adds no state of its
     * own.
     */
    public void checkCancelled() {
        if (cancelListener != null) {
            // Nothing is caught here, so whatever the check throws to signal cancellation stops
            // the caller, as in HistoryFetcher.fetchHistory and rewriteCommits.
            cancelListener.checkCancelled();
        }
    }

    /**
     * HistoryFetcher.fetchHistory pairs this with historyFetchCompleted on every normal return,
     * even when the stored history already matches HEAD.
     */
    public void historyFetchStarted(HistoryFetcher fetcher) {
        if (delegate != null) {
            delegate.historyFetchStarted(fetcher);
        }
    }

    public void historyEntryFetched(HistoryFetcher fetcher, long revision, long count,
            long total) {
        if (delegate != null) {
            // The revision, count and total reach the delegate exactly as given; no range or order
            // is checked.
            delegate.historyEntryFetched(fetcher, revision, count, total);
        }
    }

    public void historyFetchCompleted(HistoryFetcher fetcher) {
        if (delegate != null) {
            delegate.historyFetchCompleted(fetcher);
        }
    }

    public void pegLookupStarted() {
        if (delegate != null) {
            delegate.pegLookupStarted();
        }
    }

    public void pegLookupCompleted(ResolvedLocation logEntry) {
        if (delegate != null) {
            delegate.pegLookupCompleted(logEntry);
        }
    }

    public void originLookupStarted() {
        if (delegate != null) {
            delegate.originLookupStarted();
        }
    }

    public void originLookupCompleted(ResolvedLocation origin) {
        if (delegate != null) {
            delegate.originLookupCompleted(origin);
        }
    }

    public void layoutBuildingStarted(BranchLayoutBuilder builder) {
        if (delegate != null) {
            delegate.layoutBuildingStarted(builder);
        }
    }

    public void layoutBuilt(BranchLayoutBuilder builder, long revision, long count) {
        if (delegate != null) {
            delegate.layoutBuilt(builder, revision, count);
        }
    }

    public void layoutBuildingCompleted(BranchLayoutBuilder builder) {
        if (delegate != null) {
            delegate.layoutBuildingCompleted(builder);
        }
    }

    public void configurationLayoutGenerationStarted() {
        if (delegate != null) {
            delegate.configurationLayoutGenerationStarted();
        }
    }

    public void configurationLayoutGenerationCompleted() {
        if (delegate != null) {
            delegate.configurationLayoutGenerationCompleted();
        }
    }

    /**
     * Fired only when fetchHistory actually fetched entries; the early return for an up-to-date
     * history skips the whole arrangement phase.
     */
    public void historyArrangementStarted(HistoryFetcher fetcher) {
        if (delegate != null) {
            delegate.historyArrangementStarted(fetcher);
        }
    }

    /**
     * HistoryFetcher.rewriteCommits passes its running copy counter, starting at 1, as revision
     * and the collector's base revision as count, and both are forwarded as they are.
     */
    public void historyEntryArranged(HistoryFetcher fetcher, long revision, long count) {
        if (delegate != null) {
            delegate.historyEntryArranged(fetcher, revision, count);
        }
    }

    public void historyArrangementCompleted(HistoryFetcher fetcher) {
        if (delegate != null) {
            delegate.historyArrangementCompleted(fetcher);
        }
    }

    public void pathsDiscoveryStarted() {
        if (delegate != null) {
            delegate.pathsDiscoveryStarted();
        }
    }

    /**
     * As with the other progress events, nothing is recorded here, so a delegate that needs totals
     * must keep them itself.
     */
    public void pathsDiscovered(long revision, long count) {
        if (delegate != null) {
            delegate.pathsDiscovered(revision, count);
        }
    }

    public void pathsDiscoveryCompleted() {
        if (delegate != null) {
            delegate.pathsDiscoveryCompleted();
        }
    }
}
