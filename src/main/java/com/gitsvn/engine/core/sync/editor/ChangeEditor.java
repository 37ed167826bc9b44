package com.gitsvn.engine.core.sync.editor;

import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.TranslationContext;
import org.eclipse.jgit.lib.FileMode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNPropertyValue;

/**
 * The property part of an editor chain: svn:executable and svn:special become the file's Git
 * mode; other properties have no Git counterpart and are left out.
 */
public class ChangeEditor {

    @NotNull
    private final EditorState state;

    public ChangeEditor(@NotNull EditorState state, @NotNull TranslationContext context, @NotNull RepositoryProvider provider,
                        boolean modernMergeOptions, boolean autoMergeBase, boolean mapAllBranches, boolean translateTrueBranches) {
        this.state = state;
    }

    public void changeFileProperty(@NotNull String path, @NotNull String name, @Nullable SVNPropertyValue value) {
        if ("svn:executable".equals(name)) {
            state.setFileMode(path, FileMode.EXECUTABLE_FILE, value != null);
        } else if ("svn:special".equals(name)) {
            state.setFileMode(path, FileMode.SYMLINK, value != null);
        }
    }
}
