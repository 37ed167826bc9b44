/*
 * Pairs a last and a fetched revision number with a list of entries, and derives from the two
 * numbers whether an update exists and how far apart they are.
 */
package org.tmatesoft.translator.sync2;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the last and the fetched revision together with the fetched entries.
 */
public class FetchStatus {
  final long last;
  final long fetched;
  private final List entries;

  public FetchStatus(long last, long fetched, List entries) {
    this.last = last;
    this.fetched = fetched;
    this.entries = entries;
  }

  public boolean isUpdated() {
    // A last of zero never counts as updated; otherwise last=7 and fetched=5 gives true, and
    // last=5 and fetched=5 gives false.
    return last == 0 ? false : last > fetched;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("<fetched=").append(fetched).append("; last=").append(last).append('>');
    return builder.toString();
  }

  @NotNull
  public List getEntries() {
    return entries;
  }

  public long getLast() {
    return last;
  }

  public long getFetched() {
    return fetched;
  }

  public long getDelta() {
    // The difference is unsigned, so last=5 and fetched=8 also gives a delta of 3.
    return Math.abs(last - fetched);
  }
}
