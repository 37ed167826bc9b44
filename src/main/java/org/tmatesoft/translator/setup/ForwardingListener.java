/*
 * Passes every progress, skip and repository event on to a wrapped tracker. It also records, in
 * the events list, each ref update that actually changes something, so a caller can read them
 * afterwards. Ref updates reach the tracker only when that tracker also handles events.
 */
package org.tmatesoft.translator.setup;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.sync2.EventHandler;
import org.tmatesoft.translator.sync2.ProgressTracker;
import org.tmatesoft.translator.sync2.RepositoryEvent;
import org.tmatesoft.translator.sync2.SkipEvent;

class ForwardingListener implements EventHandler, ProgressTracker {

    private final ProgressTracker delegate;
    /**
     * Raw list of RefUpdate2 objects that MirrorSync reads directly after a fetch; it grows for
     * the listener's lifetime and nothing here clears it.
     */
    final List events;

    public ForwardingListener(ProgressTracker source) {
        // A null source becomes ProgressTracker.NONE, so the forwarding methods below need no null
        // check.
        this.delegate = null == source ? ProgressTracker.NONE : source;
        this.events = new ArrayList();
    }

    public void onRefUpdate(RefUpdate2 update) {
        // Null and unchanged updates are not recorded, but the update, even a null one, is still
        // forwarded below.
        if (null != update && !update.isUnchanged()) {
            events.add(update);
        }
        if (this.delegate instanceof EventHandler) {
            ((EventHandler) this.delegate).onRefUpdate(update);
        }
    }

    @Override
    public void onSkip(@NotNull SkipEvent event) {
        this.delegate.onSkip(event);
    }

    @Override
    public void onProgress(long current, long total) {
        this.delegate.onProgress(current, total);
    }

    @Override
    public void onEvent(@NotNull RepositoryEvent event) {
        this.delegate.onEvent(event);
    }
}
