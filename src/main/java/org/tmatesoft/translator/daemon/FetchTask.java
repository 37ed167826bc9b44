/*
 * Runs as a Callable that hands the stored list to owner.engine.pushRepository, with a listener
 * that copies each SyncMessage into the given BlockingQueue so another thread can follow progress.
 * With a null queue the messages are dropped. call only delegates to runFetch, and both yield
 * null.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.sync.DelegatingSyncListener;
import org.tmatesoft.translator.sync.SyncMessage;
import org.tmatesoft.translator.sync.SyncMessageSink;
import org.tmatesoft.translator.util.TranslatorException;

class FetchTask implements Callable {
    private final List items;
    final BlockingQueue sink;
    final CommitEditor owner;

    FetchTask(CommitEditor commitEditor, @NotNull List shaList, BlockingQueue sink) {
        this.owner = commitEditor;
        this.items = shaList;
        this.sink = sink;
    }

    public Void runFetch() throws TranslatorException {
        DelegatingSyncListener syncListener = new DelegatingSyncListener(new SyncMessageSink() {
            public void accept(@NotNull SyncMessage message) {
                if (sink != null) {
                    // add, unlike put, does not wait: a full bounded queue makes it throw
                    // IllegalStateException.
                    sink.add(message);
                }
            }
        });

        owner.engine.pushRepository(syncListener, items);
        return null;
    }

    public Object call() throws TranslatorException {
        return runFetch();
    }
}
