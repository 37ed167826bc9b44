package org.tmatesoft.subgit.stash.mirror.tasks;

import org.tmatesoft.translator.i.g;

/**
 * Holds the last range message. reset() clears it, so progress reads 100 until a new range
 * arrives.
 */
class SgSyncTask$ProgressRange {
    private g rangeMessage;

    public void setRangeMessage(g rangeMessage) {
        this.rangeMessage = rangeMessage;
    }

    public void reset() {
        setRangeMessage(null);
    }

    /**
     * Truncated percentage of revision within [b(), c()). An empty range or a revision outside it
     * gives 100. For example, b()=100, c()=300 and revision 150 give 25.
     */
    public int computeProgress(long revision) {
        if (rangeMessage == null) {
            return 100;
        }

        long range = rangeMessage.c() - rangeMessage.b();
        if (range <= 0) {
            return 100;
        }

        long offset = revision - rangeMessage.b();
        if (offset < 0 || offset >= range) {
            return 100;
        }

        return (int)(offset / (double)range * 100);
    }

    public long getTotal() {
        return rangeMessage != null ? rangeMessage.c() : -1;
    }
}
