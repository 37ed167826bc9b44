package org.tmatesoft.translator.sync2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.RefChange;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.refs.RefSnapshot;

/**
 * The unsynced commits moved aside by one fetch, under one batch name (a number, counting up).
 */
public class CommitBatch {

    /** Orders batches by number; names that are no numbers come after, by name. */
    public static final Comparator<CommitBatch> COMPARATOR = new Comparator<CommitBatch>() {
        public int compare(CommitBatch b1, CommitBatch b2) {
            long n1 = b1.getNumber();
            long n2 = b2.getNumber();
            if (n1 != n2) {
                return n1 < 0 ? 1 : n2 < 0 ? -1 : n1 < n2 ? -1 : 1;
            }
            return b1.name.compareTo(b2.name);
        }
    };

    @NotNull
    private final String name;
    @NotNull
    private final List<ChangeSet> items;

    public CommitBatch(@NotNull String name, @NotNull List<ChangeSet> items) {
        this.name = name;
        this.items = Collections.unmodifiableList(new ArrayList<ChangeSet>(items));
    }

    /**
     * A new batch of the Git commits the snapshot shows SVN does not have, numbered after the
     * existing batches; null when there are none.
     */
    @Nullable
    public static CommitBatch create(@NotNull RefSnapshot snapshot, @NotNull List<CommitBatch> existing) {
        long last = 0;
        for (CommitBatch batch : existing) {
            last = Math.max(last, batch.getNumber());
        }
        String name = String.valueOf(last + 1);
        List<ChangeSet> items = new ArrayList<ChangeSet>();
        for (Map.Entry<RefName, RefChange> entry : snapshot.getChanges().entrySet()) {
            if (entry.getValue().getNewId() != null) {
                items.add(new ChangeSet(name, entry.getKey().getName(), entry.getValue().getNewId()));
            }
        }
        return items.isEmpty() ? null : new CommitBatch(name, items);
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public List<ChangeSet> getItems() {
        return items;
    }

    /** Sets the error of the last attempt to send the batch on each of its commits. */
    public void setError(@Nullable String error) {
        for (ChangeSet item : items) {
            item.setError(error);
        }
    }

    /** Takes the error and resolution of each commit from its note. */
    public void load(@NotNull ResolutionNote note) {
        for (ChangeSet item : items) {
            item.readFrom(note);
        }
    }

    /** Writes the notes of a newly detected batch. */
    public void save(@NotNull ResolutionNote note, @NotNull PersonIdent ident) {
        writeNotes(note, ident, "Unsynced changes detected: batch " + name);
    }

    /** Writes the notes again after the batch changed. */
    public void update(@NotNull ResolutionNote note, @NotNull PersonIdent ident) {
        writeNotes(note, ident, "Unsynced changes updated: batch " + name);
    }

    private void writeNotes(@NotNull ResolutionNote note, @NotNull PersonIdent ident, @NotNull String message) {
        for (ChangeSet item : items) {
            item.writeTo(note);
        }
        note.commit(ident, message);
    }

    /** The batch number, -1 when the name is none. */
    private long getNumber() {
        try {
            return Long.parseLong(name);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommitBatch)) return false;
        CommitBatch that = (CommitBatch) o;
        return name.equals(that.name) && items.equals(that.items);
    }

    @Override
    public int hashCode() {
        return 31 * name.hashCode() + items.hashCode();
    }

    @Override
    public String toString() {
        return "unsynced batch " + name + " (" + items.size() + (items.size() == 1 ? " commit)" : " commits)");
    }
}
