package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Sends the waiting Git commits to SVN with a no-op listener, so recovery reports no progress. It
 * always yields null.
 */
class RecoveryTask extends AbstractTask {
    final CommitEditor owner;

    RecoveryTask(CommitEditor commitEditor) {
        super(commitEditor);
        this.owner = commitEditor;
    }

    protected Void runRecovery() throws TranslatorException {
        owner.engine.pushToSvn(SyncListener.NO_OP, null);
        return null;
    }

    @Override
    protected Object runTask() throws TranslatorException {
        return runRecovery();
    }
}
