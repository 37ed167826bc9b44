/*
 * Immutable TIME hint carrying a commit time, created by DateHintProvider.getAnnotation and read
 * back when entries, steps and lines are visited. DateHintProvider treats the value as seconds.
 */
package org.tmatesoft.translator.authors;

import org.tmatesoft.translator.graph.EntryKind;
import org.tmatesoft.translator.graph.Hint;

class TimestampValue implements Hint {

    private final long timestamp;

    TimestampValue(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public EntryKind getKind() {
        return EntryKind.TIME;
    }
}
