/*
 * Turns layout-building events into console output, one stage at a time. Each stage follows the
 * same path: a started callback prints the stage message, and each progress callback overwrites a
 * progress line with a count, a percentage and a bar and marks progressPending. The completed
 * callback then goes through finishStage, which clears pending progress and rewrites the stage
 * line with " Done." appended. The peg and origin lookups have no progress line; their completion
 * replaces the last line with the detected location. The console and the single progressPending
 * flag are the only state, shared across all stages.
 */
package org.tmatesoft.translator.command;

import org.tmatesoft.translator.history.BranchLayoutBuilder;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutListener;
import org.tmatesoft.translator.history.ResolvedLocation;
import org.tmatesoft.translator.process.ConsoleReporter;

public class ProgressReporter implements LayoutListener {

  public static final String HISTORY_FETCH_MESSAGE = "Fetching SVN history...";
  public static final String LAYOUT_BUILD_MESSAGE = "Building branches layouts...";
  public static final String MAPPING_MESSAGE = "Generating SVN to Git mapping...";
  public static final String TREE_MESSAGE = "Growing trees...";
  public static final String BEARD_MESSAGE = "Combing beards...";
  public static final String PEG_MESSAGE = "Detecting peg location...";
  public static final String PEG_DETECTED_MESSAGE = "Peg location detected: %s";
  public static final String ORIGIN_MESSAGE = "Detecting project origin...";
  public static final String ORIGIN_DETECTED_MESSAGE = "Project origin detected: %s";

  private final ConsoleReporter console;

  /**
   * True once a progress line has been printed for the current stage and not yet cleared;
   * finishStage reads and resets it.
   */
  private boolean progressPending;

  public ProgressReporter(ConsoleReporter console) {
    this.console = console;
  }

  public void historyFetchStarted(HistoryFetcher fetcher) {
    console.println2(HISTORY_FETCH_MESSAGE);
  }

  public void historyEntryFetched(HistoryFetcher fetcher, long revision, long fetched, long total) {
    // The percentage and the bar both come from the console, so their range and rounding follow
    // ConsoleReporter. The %% in the format prints a literal percent sign, e.g. revision 120 at
    // progress 40 gives "r120 fetched |  40%  " followed by the bar.
    int progress = console.percentOf(fetched, total);
    String graph = console.progressBar(progress);

    console.printProgress("r%s fetched |  %s%%  %s", revision, progress, graph);

    progressPending = true;
  }

  public void historyFetchCompleted(HistoryFetcher fetcher) {
    finishStage(HISTORY_FETCH_MESSAGE);
  }

  public void layoutBuildingStarted(BranchLayoutBuilder builder) {
    console.println2(LAYOUT_BUILD_MESSAGE);
  }

  public void layoutBuilt(BranchLayoutBuilder builder, long builtLayouts, long totalLayouts) {
    int progress = console.percentOf(builtLayouts, totalLayouts);
    String graph = console.progressBar(progress);

    console.printProgress("layout %s of %s built |  %s%%  %s", builtLayouts, totalLayouts, progress, graph);

    progressPending = true;
  }

  public void layoutBuildingCompleted(BranchLayoutBuilder builder) {
    finishStage(LAYOUT_BUILD_MESSAGE);
  }

  public void configurationLayoutGenerationStarted() {
    console.println2(MAPPING_MESSAGE);
  }

  public void configurationLayoutGenerationCompleted() {
    // Unlike the other stages, the mapping stage is followed by an extra blank line.
    finishStage(MAPPING_MESSAGE);
    console.printNewLine();
  }

  public void pegLookupStarted() {
    console.println2(PEG_MESSAGE);
  }

  public void pegLookupCompleted(ResolvedLocation pegLocation) {
    // Meant to overwrite the line printed by pegLookupStarted, so nothing else should be printed
    // between the two calls.
    console.replaceLastLine(PEG_DETECTED_MESSAGE, pegLocation);
  }

  public void originLookupStarted() {
    console.println2(ORIGIN_MESSAGE);
  }

  public void originLookupCompleted(ResolvedLocation originLocation) {
    console.replaceLastLine(ORIGIN_DETECTED_MESSAGE, originLocation);
  }

  private void finishStage(String stageMessage) {
    // printProgress(null) is issued only when a progress line was printed during this stage, so a
    // stage that reported no progress goes straight to rewriting its start line.
    if (progressPending) {
      console.printProgress(null);
    }
    progressPending = false;
    // Relies on the stage message being the last line, e.g. "Growing trees..." becomes "Growing
    // trees... Done.".
    console.replaceLastLine(stageMessage + " Done.");
  }

  public void historyArrangementStarted(HistoryFetcher fetcher) {
    console.println2(TREE_MESSAGE);
  }

  public void historyEntryArranged(HistoryFetcher fetcher, long entriesArranged, long totalEntries) {
    int progress = console.percentOf(entriesArranged, totalEntries);
    String graph = console.progressBar(progress);

    console.printProgress("tree %s of %s grown |  %s%%  %s", entriesArranged, totalEntries, progress, graph);

    progressPending = true;
  }

  public void historyArrangementCompleted(HistoryFetcher fetcher) {
    finishStage(TREE_MESSAGE);
  }

  public void pathsDiscoveryStarted() {
    console.println2(BEARD_MESSAGE);
  }

  public void pathsDiscovered(long discoveredSourceRoots, long totalSourceRoots) {
    int progress = console.percentOf(discoveredSourceRoots, totalSourceRoots);
    String graph = console.progressBar(progress);

    console.printProgress("beard %s of %s combed |  %s%%  %s", discoveredSourceRoots, totalSourceRoots, progress, graph);

    progressPending = true;
  }

  public void pathsDiscoveryCompleted() {
    finishStage(BEARD_MESSAGE);
  }
}
