/*
 * Runs one repository sync through the context's engine as a queued task and hands each sync
 * message to an optional queue, while the inherited call ends the context afterwards even if the
 * sync throws.
 */
package org.tmatesoft.translator.daemon;

import java.util.concurrent.BlockingQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync.DelegatingSyncListener;
import org.tmatesoft.translator.sync.SyncMessage;
import org.tmatesoft.translator.sync.SyncMessageSink;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Feeds messages from the context queue into results. With null results, messages are still
 * consumed but dropped.
 */
class CollectingTask extends AbstractTask {
	
	@Nullable
	final BlockingQueue results;

	CollectingTask(CommitEditor context, @Nullable BlockingQueue results) {
		super(context);
		this.results = results;
	}
	
	protected Void collectResults() throws TranslatorException {
		DelegatingSyncListener listener = new DelegatingSyncListener(new SyncMessageSink() {
			public void accept(@NotNull SyncMessage message) {
				if (results != null) {
					// Uses add rather than put, so a full bounded queue throws
					// IllegalStateException here instead of making the sync wait.
					results.add(message);
				}
			}
		});

		// Messages reach the listener during this call, and the task's result is always null, so
		// callers get data only through results.
		context.engine.syncRepository(listener);
		return null;
	}

	@Override
	protected Object runTask() throws TranslatorException {
		return collectResults();
	}
	
}
