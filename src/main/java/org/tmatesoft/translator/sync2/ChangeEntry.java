package org.tmatesoft.translator.sync2;

import com.bridge.core.lib.translation.RevisionEntry;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A changed path of a revision found by a scan, with the path and revision it was copied from.
 */
public class ChangeEntry extends RevisionEntry {

    @Nullable
    private final String copyPath;
    private final long copyRevision;

    public ChangeEntry(@NotNull String path, long revision, @Nullable String copyPath, long copyRevision) {
        super(path, revision, null);
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
    }

    @Nullable
    public String getCopyPath() {
        return copyPath;
    }

    public long getCopyRevision() {
        return copyRevision;
    }
}
