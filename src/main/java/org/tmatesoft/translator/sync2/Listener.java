/*
 * Callback for a listing of commit batches and for single change sets; NONE is an implementation
 * that ignores both calls.
 */
package org.tmatesoft.translator.sync2;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface Listener {
    Listener NONE = new Listener() {
        @Override
        public void onListing(@NotNull List<CommitBatch> entries) {
        }

        @Override
        public void onEntry(@NotNull ChangeSet entry) {
        }
    };

    public void onListing(@NotNull List<CommitBatch> entries);

    public void onEntry(@NotNull ChangeSet entry);
}
