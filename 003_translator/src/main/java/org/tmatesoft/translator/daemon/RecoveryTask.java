package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Runs a full sync with a no-op listener, so recovery reports no progress. It always yields null.
 */
class RecoveryTask extends AbstractTask {
    final CommitEditor owner;

    private RecoveryTask(CommitEditor commitEditor) {
        super(commitEditor);
        this.owner = commitEditor;
    }

    protected Void runRecovery() throws TranslatorException {
        owner.engine.sync(SyncListener.NO_OP);
        return null;
    }

    @Override
    protected Object runTask() throws TranslatorException {
        return runRecovery();
    }
}
