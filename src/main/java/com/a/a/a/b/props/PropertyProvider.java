/*
 * Maps a file name and its current properties to the properties it should have. IDENTITY returns
 * base.asMap() unchanged, while implementations such as AutoPropertyProvider and PropertyRules add
 * or override entries.
 */
package com.a.a.a.b.props;

import com.tools.vcs.bridge.core.RepositoryContext;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNProperties;

/**
 * 属性修改规则
 */
public interface PropertyProvider {
    Map getProperties(@NotNull RepositoryContext context, @NotNull String filename, @NotNull SVNProperties base);

    PropertyProvider IDENTITY = new PropertyProvider() {
        public Map getProperties(@NotNull RepositoryContext context, @NotNull String filename, @NotNull SVNProperties base) {
            return base.asMap();
        }
    };
}
