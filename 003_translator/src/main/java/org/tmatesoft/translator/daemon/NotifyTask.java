package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Dispatches the context queue to SyncListener.DEFAULT. finishTask still runs if dispatch throws.
 */
class NotifyTask extends AbstractTask {
	
	NotifyTask(CommitEditor context) {
		super(context);
	}
	
	protected Void notifyListeners() throws TranslatorException {
		context.queue.dispatch(SyncListener.DEFAULT, null);
		return null;
	}

	@Override
	protected Object runTask() throws TranslatorException {
		return notifyListeners();
	}
	
}
