package org.tmatesoft.translator.history;

/**
 * Receives the progress of layout discovery: fetching and arranging the SVN history, resolving
 * the peg and origin locations, building the branch layout, discovering paths and generating the
 * configuration.
 */
public interface LayoutListener {

    void historyFetchStarted(HistoryFetcher fetcher);

    /**
     * Called per fetched log entry; count entries of total are fetched so far.
     */
    void historyEntryFetched(HistoryFetcher fetcher, long revision, long count, long total);

    void historyFetchCompleted(HistoryFetcher fetcher);

    void pegLookupStarted();

    void pegLookupCompleted(ResolvedLocation peg);

    void originLookupStarted();

    void originLookupCompleted(ResolvedLocation origin);

    void layoutBuildingStarted(BranchLayoutBuilder builder);

    /**
     * Called per processed revision; count revisions of total are processed so far.
     */
    void layoutBuilt(BranchLayoutBuilder builder, long count, long total);

    void layoutBuildingCompleted(BranchLayoutBuilder builder);

    void configurationLayoutGenerationStarted();

    void configurationLayoutGenerationCompleted();

    void historyArrangementStarted(HistoryFetcher fetcher);

    /**
     * Called per arranged history entry; count entries of total are arranged so far.
     */
    void historyEntryArranged(HistoryFetcher fetcher, long count, long total);

    void historyArrangementCompleted(HistoryFetcher fetcher);

    void pathsDiscoveryStarted();

    /**
     * Called per examined directory; count directories of total are examined so far.
     */
    void pathsDiscovered(long count, long total);

    void pathsDiscoveryCompleted();
}
