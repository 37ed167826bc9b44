/*
 * Holds the start and end of a time range in seconds, with -1 meaning unset. The setters ignore
 * zero and negative values, so such a value never replaces a stored time.
 */
package org.tmatesoft.translator.authors;

import org.tmatesoft.translator.graph.EntryKind;
import org.tmatesoft.translator.graph.HintState;

class DateRangeState implements HintState {

    private long startTime = -1;
    private long endTime = -1;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        // A later positive start replaces an earlier one, so the last accepted value wins.
        if (startTime > 0) {
            this.startTime = startTime;
        }
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        if (endTime > 0) {
            this.endTime = endTime;
        }
    }

    @Override
    public EntryKind getKind() {
        return EntryKind.TIME;
    }
}
