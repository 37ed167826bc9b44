/*
 * Holds the editors one SVN revision is driven through, together with the layout, canceller, path
 * store, flags and root-mapped marker they share. The three editors are set after construction.
 * Each getter throws IllegalStateException until its setter has run, so all three must be set
 * before an EditorWrapper starts the edit.
 */
package com.gitsvn.engine.core.sync.editor;

import com.bridge.core.lib.translation.CancellationHandler;
import com.bridge.core.lib.translation.EditorContext;
import com.gitsvn.engine.core.model.PathStore;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.EnumSet;
import java.util.Set;

/**
 * The editors one SVN revision is driven through: directories, properties and file texts, with
 * the flags the chain was built with. {@link EditorWrapper} makes it an SVN editor.
 */
public class EditorChain {

    @NotNull
    private final EditorContext layout;
    @NotNull
    private final CancellationHandler canceller;
    @NotNull
    private final PathStore paths;
    /**
     * Starts empty; being a set, adding a flag twice keeps a single entry.
     */
    @NotNull
    private final Set<EditorFlag> flags = EnumSet.noneOf(EditorFlag.class);
    @Nullable
    private ChangeEditor changeEditor;
    @Nullable
    private DeltaEditor deltaEditor;
    @Nullable
    private DirectoryEditor directoryEditor;
    /**
     * False until setRootMapped is called.
     */
    private boolean rootMapped;

    public EditorChain(@NotNull EditorContext layout, @NotNull CancellationHandler canceller, @NotNull PathStore paths) {
        this.layout = layout;
        this.canceller = canceller;
        // Shared with the wrapper, which pushes each opened, added or deleted path here.
        this.paths = paths;
    }

    @NotNull
    public EditorContext getLayout() {
        return layout;
    }

    @NotNull
    public CancellationHandler getCanceller() {
        return canceller;
    }

    /** The paths the edit went through, in order. */
    @NotNull
    public PathStore getPaths() {
        return paths;
    }

    public void addFlag(@NotNull EditorFlag flag) {
        flags.add(flag);
    }

    public boolean hasFlag(@NotNull EditorFlag flag) {
        return flags.contains(flag);
    }

    /** True when the project URL itself is a root whose ref exists. */
    public boolean isRootMapped() {
        return rootMapped;
    }

    public void setRootMapped(boolean rootMapped) {
        this.rootMapped = rootMapped;
    }

    @NotNull
    public ChangeEditor getChangeEditor() {
        // Fails with "The editor chain has no change editor" when none was set.
        return require(changeEditor, "change");
    }

    public void setChangeEditor(@NotNull ChangeEditor changeEditor) {
        this.changeEditor = changeEditor;
    }

    @NotNull
    public DeltaEditor getDeltaEditor() {
        return require(deltaEditor, "delta");
    }

    public void setDeltaEditor(@NotNull DeltaEditor deltaEditor) {
        this.deltaEditor = deltaEditor;
    }

    @NotNull
    public DirectoryEditor getDirectoryEditor() {
        return require(directoryEditor, "directory");
    }

    public void setDirectoryEditor(@NotNull DirectoryEditor directoryEditor) {
        this.directoryEditor = directoryEditor;
    }

    /**
     * Returns the editor unchanged, or throws IllegalStateException naming the missing one;
     * "delta" gives "The editor chain has no delta editor".
     */
    @NotNull
    private static <T> T require(@Nullable T editor, @NotNull String name) {
        if (editor == null) {
            throw new IllegalStateException("The editor chain has no " + name + " editor");
        }
        return editor;
    }
}
