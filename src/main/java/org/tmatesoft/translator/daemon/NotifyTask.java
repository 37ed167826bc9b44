package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Runs a full sync both ways with SyncListener.NO_OP. finishTask still runs if dispatch throws.
 */
class NotifyTask extends AbstractTask {
	
	NotifyTask(CommitEditor context) {
		super(context);
	}
	
	protected Void notifyListeners() throws TranslatorException {
		context.engine.pushRepository(SyncListener.NO_OP, null);
		return null;
	}

	@Override
	protected Object runTask() throws TranslatorException {
		return notifyListeners();
	}
	
}
