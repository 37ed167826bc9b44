/*
 * Moves the directories and the single path that repository settings point to, from a source
 * directory into a target directory, and rewrites those settings to the new locations. relocate
 * needs both directories set. While it holds the repository config lock, it groups the settings
 * listed in supportedTypes by the folder they name, keeping only folders for which
 * FileUtils.getRelativePath from the source returns a path. It then moves either the whole source
 * directory or each folder separately. Last, it deletes the source directory if nothing is left in
 * it.
 */
package org.tmatesoft.translator.command;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.repository.RepositoryConfig;
import org.tmatesoft.translator.repository.SvnTranslatorRepository;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.TranslatorException;

public class WorkingCopyMover {

    /**
     * These are the seven setting kinds considered for relocation. PATH_LIST is relocated only
     * when it holds one path.
     */
    public static final Collection supportedTypes = Arrays.asList(
        CommandSpec.WORKING_DIRECTORY,
        CommandSpec.TEMP_DIRECTORY,
        CommandSpec.LOGS_DIRECTORY,
        CommandSpec.CACHE_DIRECTORY,
        CommandSpec.DAEMON_DIRECTORY,
        CommandSpec.PATH_LIST,
        CommandSpec.HOOKS_DIRECTORY
    );

    /**
     * Supplies the layout whose repository config is locked and whose settings are rewritten.
     */
    private final SvnTranslatorRepository config;

    /**
     * Set through the setters before relocate runs; relocate fails if either one is null.
     */
    private File sourceDir;
    private File targetDir;

    public WorkingCopyMover(@NotNull SvnTranslatorRepository config) {
        this.config = config;
    }

    public File getSourceDir() {
        return sourceDir;
    }

    public void setSourceDir(File sourceDir) {
        this.sourceDir = sourceDir;
    }

    public File getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(File targetDir) {
        this.targetDir = targetDir;
    }

    public void relocate() throws TranslatorException {
        if (getSourceDir() == null) {
            throw TranslatorException.create("Failed to update config file: source directory is not specified");
        }

        if (getTargetDir() == null) {
            throw TranslatorException.create("Failed to update config file: target directory is not specified");
        }

        final RepositoryConfig repositoryConfig = RepositoryConfig.resolveScope(config.getLayout());

        // The lock covers both the moves and the cleanup. The finally block releases it even when
        // a step throws.
        repositoryConfig.lock();

        try {
            moveGroups(repositoryConfig.getSettings(), supportedTypes);
            cleanSourceDir();
        } finally {
            repositoryConfig.unlock();
        }
    }

    /**
     * The source directory's own entry lists the settings that name the source folder itself. If
     * there is one, the whole directory is moved at once; if not, each folder is moved on its own.
     */
    private void moveGroups(GitSettings repository, Collection types) {
        final Map groupByFolder = groupByFolder(repository, types);

        // An empty map means no setting points inside the source, so nothing is moved.
        if (groupByFolder.isEmpty()) {
            return;
        }

        final List sourceGroup = (List) groupByFolder.get(getSourceDir());

        if (sourceGroup == null || sourceGroup.isEmpty()) {
            moveRemaining(repository, groupByFolder);
        } else {
            moveIfPossible(repository, groupByFolder);
        }
    }

    @NotNull
    private Map groupByFolder(GitSettings repository, Collection types) {
        final Map folderSpecs = new HashMap();

        for (Iterator i = types.iterator(); i.hasNext();) {
            final CommandSpec type = (CommandSpec) i.next();

            if (type == CommandSpec.PATH_LIST) {
                final String value = repository.getString(type);

                // a missing value or a list of several paths is not relocated
                if (value == null || value.contains(File.pathSeparator)) {
                    continue;
                }
            }

            final File folder = repository.getFile(type);

            // Settings that are unset, or whose folder gives no relative path from the source, are
            // left out of the map and never change.
            if (folder != null && FileUtils.getRelativePath(getSourceDir(), folder) != null) {
                List notificatorSpecs = (List) folderSpecs.get(folder);

                if (notificatorSpecs == null) {
                    notificatorSpecs = new ArrayList();
                    folderSpecs.put(folder, notificatorSpecs);
                }

                notificatorSpecs.add(type);
            }
        }

        return folderSpecs;
    }

    /**
     * Tries to move the whole source directory to the target in one step.
     */
    private void moveIfPossible(GitSettings repository, Map groupByFolder) {
        final boolean moved = FileUtils.move(getSourceDir(), getTargetDir());

        AppLogger.getLogger().info("Moved %s to %s", getSourceDir(), getTargetDir());

        // If the move worked, every folder already sits at its mapped place, so only the settings
        // are rewritten.
        if (moved) {
            moveAll(repository, groupByFolder);
        } else {
            // If the move failed, the source entry is dropped so the settings that name the source
            // folder keep their old value. The other folders are then moved one by one.
            groupByFolder.remove(getSourceDir());

            moveRemaining(repository, groupByFolder);
        }
    }

    /**
     * Rewrites settings only and moves no files. With source /a, target /b and folder /a/logs, the
     * relative path "logs" maps the setting to /b/logs.
     */
    private void moveAll(GitSettings repository, Map groupByFolder) {
        for (Iterator i = groupByFolder.entrySet().iterator(); i.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) i.next();
            final File folder = (File) entry.getKey();
            final List notificatorSpecs = (List) entry.getValue();

            final String relative = FileUtils.getRelativePath(getSourceDir(), folder);
            if (relative == null) {
                continue;
            }

            final File mapped = new File(getTargetDir(), relative);

            for (Iterator i1 = notificatorSpecs.iterator(); i1.hasNext();) {
                final CommandSpec notificatorSpec = (CommandSpec) i1.next();

                repository.setFile(notificatorSpec, mapped);
            }
        }
    }

    /**
     * Moves each folder to its mapped place separately, and updates its settings only when that
     * folder's move succeeds.
     */
    private void moveRemaining(GitSettings repository, Map groupByFolder) {
        for (Iterator i = groupByFolder.entrySet().iterator(); i.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) i.next();
            final File folder = (File) entry.getKey();
            final List notificatorSpecs = (List) entry.getValue();

            final String relative = FileUtils.getRelativePath(getSourceDir(), folder);
            if (relative == null) {
                continue;
            }

            final File mapped = new File(getTargetDir(), relative);

            // An existing destination is never overwritten. The folder stays where it is and its
            // settings keep the old path.
            if (mapped.exists()) {
                continue;
            }

            // A folder that does not exist counts as moved, so its settings are pointed at the new
            // location without touching the disk.
            boolean moved = true;

            if (folder.exists()) {
                moved = moveFile(folder, mapped);
            }

            // After a failed move the settings still name the old folder, which is still in place.
            if (moved) {
                for (Iterator i1 = notificatorSpecs.iterator(); i1.hasNext();) {
                    final CommandSpec notificatorSpec = (CommandSpec) i1.next();

                    repository.setFile(notificatorSpec, mapped);

                    AppLogger.getLogger().info("%s moved from %s to %s", notificatorSpec, folder, mapped);
                }
            }
        }
    }

    /**
     * Plain files are renamed with SVNFileUtil.rename, and directories are moved with
     * FileUtils.move, whose result is returned. Any Throwable is logged and turned into false, so
     * one failure does not stop the remaining folders.
     */
    private boolean moveFile(File source, File target) {
        // The destination's parents are created first, so mapping /a/x/y to /b/x/y works even when
        // /b/x does not exist yet.
        target.getParentFile().mkdirs();

        try {
            if (source.isFile()) {
                SVNFileUtil.rename(source, target);
            } else {
                return FileUtils.move(source, target);
            }
        } catch (Throwable error) {
            AppLogger.getLogger().info(error);

            return false;
        }

        return true;
    }

    /**
     * The source is deleted only when it is an empty directory, so anything that could not be
     * moved keeps it in place.
     */
    private void cleanSourceDir() {
        if (FileUtils.isEmptyDirectory(getSourceDir())) {
            SVNFileUtil.deleteAll(getSourceDir(), true);
        }
    }
}
