/*
 * Event pairing a skipped record with the RepositoryEvent that caused the skip; its source is that
 * event's source, and toString reports the record, the event's path and revision.
 */
package org.tmatesoft.translator.sync2;

import java.util.EventObject;

import com.bridge.core.lib.model.SkipRecord;
import org.jetbrains.annotations.NotNull;

public class SkipEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final SkipRecord skippedEntry;
    private final RepositoryEvent translator;

    public SkipEvent(@NotNull SkipRecord entry, @NotNull RepositoryEvent translator) {
        super(translator.getSource());
        this.skippedEntry = entry;
        this.translator = translator;
    }

    public SkipRecord getSkippedEntry() {
        return skippedEntry;
    }

    public RepositoryEvent getTranslator() {
        return translator;
    }

    @Override
    public String toString() {
        return "skip " + skippedEntry + " merged by " + translator.getPath() + " translated to r" + translator.getRevision();
    }
}
