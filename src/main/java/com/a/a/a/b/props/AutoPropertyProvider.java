/*
 * Computes a file's Subversion properties by laying the auto-properties that SVNKit options assign
 * to its name over the existing properties. Any name matched by the ignore patterns is left out.
 * create uses default SVNKit options; createForFile builds them from the given directory.
 */
package com.a.a.a.b.props;

import com.tools.vcs.bridge.core.RepositoryContext;
import com.tools.vcs.bridge.core.match.PropertyFilter;
import com.tools.vcs.bridge.model.PatternList;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.ISVNOptions;

/**
 * 基于SVN配置文件的自动属性提供者
 */
public class AutoPropertyProvider implements PropertyProvider {
    @NotNull
    public static AutoPropertyProvider create(@NotNull PatternList ignorePatterns) {
        return new AutoPropertyProvider(new DefaultSVNOptions(), ignorePatterns);
    }

    @NotNull
    public static AutoPropertyProvider createForFile(@NotNull File dir, @NotNull PatternList ignorePatterns) {
        DefaultSVNOptions svnOptions = new DefaultSVNOptions(dir, true);
        return new AutoPropertyProvider(svnOptions, ignorePatterns);
    }

    private final ISVNOptions svnOptions;
    private final PatternList ignorePatterns;

    public AutoPropertyProvider(@NotNull ISVNOptions svnOptions, PatternList ignorePatterns) {
        this.svnOptions = svnOptions;
        this.ignorePatterns = ignorePatterns;
    }

    @NotNull
    public Map getProperties(@NotNull RepositoryContext ctx, @NotNull String filename, @NotNull SVNProperties base) {
        // base is turned into a map first, and the auto-properties found for the filename are
        // merged over it.
        return mergeAutoProperties(base.asMap(), svnOptions.applyAutoProperties(new File(filename), null));
    }

    @NotNull
    private Map mergeAutoProperties(@NotNull Map props, @Nullable Map autoProps) {
        // With no auto-properties, the map from base.asMap() is returned as is; otherwise the
        // result is a new HashMap.
        if (autoProps == null || autoProps.size() == 0) {
            return props;
        }

        // Copying first leaves the input map untouched. An auto-property overwrites a base
        // property of the same name; for example, base svn:eol-style LF with auto svn:eol-style
        // native gives native.
        Map mergedProps = new HashMap(props);
        putAutoProperties(mergedProps, autoProps);
        return mergedProps;
    }

    private void putAutoProperties(@NotNull Map props, @NotNull Map autoProps) {
        for (Iterator it = autoProps.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            // An ignored name is never added from the auto-properties, but a base value under that
            // name stays in the result.
            if (isIgnored(key)) {
                continue;
            }

            props.put(key, SVNPropertyValue.create(value));
        }
    }

    private boolean isIgnored(@NotNull String propName) {
        return PropertyFilter.isIgnored(propName, ignorePatterns);
    }
}
