/*
 * Serves author lookups from an authors file and rereads the file whenever its modification time
 * changes. The current TimestampedMapper sits in an AtomicReference. Each lookup checks that
 * mapper for staleness, reloads if needed and delegates to it. A failed reload keeps the previous
 * mapper; before any successful load, that mapper delegates straight to the fallback.
 */
package org.tmatesoft.translator.config;

import com.shared.lib.core.errors.CoreException;
import com.translation.core.api.mapping.authors.AuthorsFile;
import com.translation.core.api.mapping.authors.AuthorsFiles;
import com.bridge.core.lib.translation.SearchOrder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;

public class CachedAuthorsMapper implements SearchOrder {

    @NotNull
    final File authorsFile;
    @Nullable
    private final String encoding;
    @Nullable
    private final SearchOrder fallback;
    @NotNull
    private final AtomicReference<TimestampedMapper> current;

    public CachedAuthorsMapper(@NotNull File authorsFile, @Nullable String encoding, @Nullable SearchOrder fallback) {
        this.authorsFile = authorsFile;
        this.encoding = encoding;
        this.fallback = fallback;
        // The seed mapper has timestamp 0 and so stays stale. If this first read fails, every
        // later lookup retries the load.
        this.current = new AtomicReference<TimestampedMapper>(reload(new TimestampedMapper(this, fallback, 0)));
    }

    @Nullable
    @Override
    public String getShortName(@NotNull PersonIdent ident) {
        TimestampedMapper mapper = currentMapper();
        AppLogger.getLogger().info("Fetching short name for '%s' from '%s'", ident, authorsFile);
        return mapper.delegate.getShortName(ident);
    }

    @Nullable
    @Override
    public PersonIdent getPersonIdent(@Nullable String name, @NotNull String email, @NotNull Date date) {
        return currentMapper().delegate.getPersonIdent(name, email, date);
    }

    private TimestampedMapper currentMapper() {
        TimestampedMapper mapper = current.get();
        if (mapper.isStale()) {
            TimestampedMapper reloaded = reload(mapper);
            current.set(reloaded);
            return reloaded;
        }
        return mapper;
    }

    private TimestampedMapper reload(@NotNull TimestampedMapper old) {
        try {
            // The time is taken before the file is read. A change made while the file is being
            // read therefore leaves a different time on the file and triggers another reload.
            long lastModified = authorsFile.lastModified();
            AuthorsFile reader = AuthorsFiles.read(authorsFile, fallback, encoding);
            return new TimestampedMapper(this, reader, lastModified);
        } catch (CoreException error) {
            // A missing file is not logged, while other read errors are; in both cases the old
            // mapper is kept.
            if (!(error.getCause() instanceof FileNotFoundException)) {
                AppLogger.getLogger().info(error, "Failed to load authors file at '%s'", authorsFile);
            }
            return old;
        }
    }
}
