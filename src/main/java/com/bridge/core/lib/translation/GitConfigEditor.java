package com.bridge.core.lib.translation;

import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.eclipse.jgit.lib.StoredConfig;

import java.io.IOException;

/**
 * Edits the translation's own settings in a Git repository's config: the [svn] section.
 */
public class GitConfigEditor {

    static final String SECTION = "svn";
    static final String PATH_ENCODING = "pathnameencoding";

    @NotNull
    private final StoredConfig config;

    public GitConfigEditor(@NotNull StoredConfig config) {
        this.config = config;
    }

    /** Removes every setting of the [svn] section. */
    public void clear() {
        config.unsetSection(SECTION, null);
    }

    /** Sets the encoding of SVN paths; null or the default removes the setting. */
    public void setPathEncoding(@Nullable String encoding) {
        if (encoding == null || TranslationContext.DEFAULT_PATH_ENCODING.equalsIgnoreCase(encoding)) {
            config.unset(SECTION, null, PATH_ENCODING);
        } else {
            config.setString(SECTION, null, PATH_ENCODING, encoding);
        }
    }

    /** Writes the config file. */
    public void save() throws CoreException {
        try {
            config.save();
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }
}
