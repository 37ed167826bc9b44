/*
 * Works out where SVN access for a repository keeps its files: the repository location, the SVN
 * configuration directory taken from the launch configuration's remotes, and the spool directory
 * for DAV transfers. spoolDirectory serves both apply methods, which pass its result, possibly
 * null, to a DAV repository or a default repository pool and leave any other type untouched. All
 * methods are static and keep no state between calls.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepository;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.DefaultSVNRepositoryPool;
import org.tmatesoft.svn.core.wc.ISVNRepositoryPool;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.config.Section;
import org.tmatesoft.translator.util.TranslatorException;
import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.model.RepoLocation;

/**
 * Picks the DAV spool directory and the SVN configuration directory from the launch configuration.
 */
public class SpoolLocations {

    @NotNull
    public static RepoLocation resolveWithFile(@NotNull LaunchConfiguration configuration, @NotNull File source) {
        return loadOrUse(configuration.getCredentials(), source);
    }

    @NotNull
    @SneakyThrows
    public static RepoLocation loadOrUse(@Nullable RepoLocation credentials, @NotNull File source) {
        // Credentials already present in the configuration win; the file is read only when they
        // are null.
        if (credentials != null) {
            return credentials;
        }

        try {
            return RepoLocation.load(source);
        } catch (CoreException e) {
            // SneakyThrows lets this wrapped exception leave the method without a throws clause.
            throw TranslatorException.wrap(e);
        }
    }

    @Nullable
    public static File findConfigDirectory(@Nullable LaunchConfiguration config) {
        File configDirectory = null;
        
        if (config != null) {
            Set<LocationOptions> references = config.getReferences();
            if (references.size() > 0) {
                // Only the first reference in the set's iteration order is consulted; any further
                // references are ignored.
                LocationOptions reference = references.iterator().next();
                List<String> aliases = reference.getSvnOptions();
                List<Section> svnRemotes = config.getRemotes();
                for (Section section : svnRemotes) {
                    if (aliases.contains(section.getName())) {
                        // The first matching section that yields a directory wins. A match with no
                        // working directory that is not enabled sets nothing, so the scan goes on
                        // to later sections.
                        if (configDirectory == null) {
                            if (section.getWorkingDir() != null) {
                                configDirectory = section.getWorkingDir();
                            } else if (section.isEnabled()) {
                                configDirectory = SVNWCUtil.getDefaultConfigurationDirectory();
                            }
                        }
                    }
                }
            }
        }
        // Null when config is null, has no references, or no matching section produced a
        // directory.
        return configDirectory;
    }

    public static void applySpoolLocation(@NotNull SVNRepository repository, @NotNull AbstractRepository repo, @Nullable LaunchConfiguration config) {
        // Only DAV repositories take a spool location; other repository types are left as they
        // are.
        if (repository instanceof DAVRepository) {
            File spoolDirectory = spoolDirectory(repo, config);
            // apply spool location
            ((DAVRepository) repository).setSpoolLocation(spoolDirectory);
        }
    }

    public static void applySpoolLocationToPool(@NotNull ISVNRepositoryPool pool, @NotNull AbstractRepository repo, @Nullable LaunchConfiguration config) {
        // Pools of any other type keep their current spool setting.
        if (!(pool instanceof DefaultSVNRepositoryPool)) {
            return;
        }
        
        File spoolDirectory = spoolDirectory(repo, config);

        ((DefaultSVNRepositoryPool) pool).setSpoolLocation(spoolDirectory);
    }

    @Nullable
    public static File spoolDirectory(@NotNull AbstractRepository repo, @Nullable LaunchConfiguration config) {
        File directory = null;
        
        // A disabled repository still gets its tmp directory when the configuration asks for a
        // restart; disabled without restart, or with no config, gives null.
        boolean repositoryIsValid = repo.isEnabled();
        if (repositoryIsValid) {
            directory = repo.getLayout().getTmpDir();
        } else {
            if (config != null && config.isRestart()) {
                directory = repo.getLayout().getTmpDir();
            }
        }
        
        if (directory != null && !directory.isDirectory()) {
            // A directory that cannot be created is reported as null rather than as a missing
            // path.
            if (!directory.mkdirs()) {
                directory = null;
            }
        }
        
        return directory;
    }
}
