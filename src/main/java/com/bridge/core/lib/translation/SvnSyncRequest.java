package com.bridge.core.lib.translation;

import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;


/**
 * Sets up (or updates) a remote of the translated repository: its project location, its layout
 * and its translation flags. run() stores them in the repository's configuration.
 */
public class SvnSyncRequest {

    @NotNull
    private final TranslationContext context;
    @NotNull
    private final PathMapping mapping;
    @NotNull
    private final EditorContext layout;
    @NotNull
    private final SectionName section;
    @Nullable
    private final SyncFlags flags;
    private boolean force;
    private boolean incremental = true;
    @NotNull
    private CancellationHandler canceller = CancellationHandler.NONE;

    SvnSyncRequest(@NotNull TranslationContext context, @NotNull PathMapping mapping, @NotNull EditorContext layout,
                   @NotNull SectionName section, @Nullable SyncFlags flags) {
        this.context = context;
        this.mapping = mapping;
        this.layout = layout;
        this.section = section;
        this.flags = flags;
    }

    /** Replaces a remote already set up with another location; without it that is refused. */
    public void setForce(boolean force) {
        this.force = force;
    }

    /** False makes the next fetch translate the whole history again, not only the new revisions. */
    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public void setCanceller(@Nullable CancellationHandler canceller) {
        this.canceller = canceller == null ? CancellationHandler.NONE : canceller;
    }

    public void run() throws CoreException {
        canceller.checkCancelled();
        TranslationSpec existing = context.getSpecStore().findSpec(section);
        if (existing != null && !force && !existing.getUrl().equals(mapping.getLocation())) {
            throw new CoreException("SVN remote '" + section + "' already translates " + existing.getUrl()
                    + ", not " + mapping.getLocation());
        }
        context.getSpecStore().addSpec(new TranslationSpec(section, mapping.getLocation(), layout));
        if (flags != null) {
            context.getOptions().setSyncFlags(section, flags);
        }
        if (!incremental) {
            context.getOptions().setFetchedRevision(section, -1);
        }
    }
}
