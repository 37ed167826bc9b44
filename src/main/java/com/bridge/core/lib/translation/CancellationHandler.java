package com.bridge.core.lib.translation;

import com.shared.lib.core.errors.CoreException;
import org.tmatesoft.translator.graph.ChangeKind;

/**
 * Asked between revisions whether a translation should stop (throws to stop it), and told of
 * its progress. NONE never stops and ignores the progress.
 */
public interface CancellationHandler {

    CancellationHandler NONE = new CancellationHandler() {
        public void checkCancelled() {
        }

        public void progressRange(long start, long end) {
        }

        public void progress(long revision, String path, boolean last, ChangeKind kind, long end) {
        }
    };

    void checkCancelled() throws CoreException;

    /** The revisions from start to end are about to be translated. */
    void progressRange(long start, long end);

    /** The revision at the path was translated (DEFAULT) or skipped; end is the last revision of the range. */
    void progress(long revision, String path, boolean last, ChangeKind kind, long end);
}
