/*
 * Keeps file and directory trees recoverable. backup records each path once, either copying it
 * aside or noting that it was absent. restore later puts every recorded path back, while delete
 * instead drops the copies and keeps the current files. Both walk a snapshot of the entries and
 * remove an entry only when its work succeeded, so failures stay for a later call. All disk work
 * goes through copy.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.SgException;

public class SgBackup {

    /**
     * Maps each backed-up path to its copy, or to null when the path did not exist at backup time,
     * which restore treats as "delete it".
     */
    private final Map backupFiles = new HashMap();

    public void backup(File primary) {
        backup(primary, null);
    }

    public void backup(File primary, File backupTarget) {
        if (primary != null) {
            backup(
                    primary.toPath(),
                    backupTarget != null ? backupTarget.toPath() : null);
        }
    }

    public void backup(Path primary, Path backupTarget) {
        if (primary == null) return;
        // The first backup of a path wins; later calls, even with another target, are ignored, so
        // restore returns the state from the first call.
        if (backupFiles.containsKey(primary)) return;
        if (Files.exists(primary, LinkOption.NOFOLLOW_LINKS)) {
            if (backupTarget != null) {
                try {
                    // Clears whatever already sits at the target by deleting its tree; a missing
                    // target ends the walk quietly.
                    copy(backupTarget, null, true);
                } catch (IOException e) {
                    throw new SgException(
                            "Failed to back up, cannot delete " +
                                    "file '" + backupTarget + "'");
                }
            }
            Path target = backupTarget != null
                    ? backupTarget : getBackupPath(primary);
            try {
                copy(primary, target, false);
                backupFiles.put(primary, target);
            } catch (IOException e) {
                throw new SgException(
                        "Failed to back up file " +
                                "'" + primary + "'");
            }
        } else {
            // Recording null lets restore remove anything later created at this path.
            backupFiles.put(primary, null);
        }
    }

    public void restore() {
        // Iterates a copy of the keys because entries are removed inside the loop. The current
        // tree is deleted before the backup is moved back, so no stale files survive, and the
        // entry is removed only after both steps succeed.
        for (Object object : new HashSet<Path>(backupFiles.keySet())) {
            Path primary = (Path) object;
            Path target = (Path) backupFiles.get(primary);
            try {
                if (target == null) copy(primary, null, true);
                else {
                    copy(primary, null, true);
                    copy(target, primary, true);
                }
                backupFiles.remove(primary);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public void delete() {
        // Removes each backup copy but leaves the primaries as they are now; entries whose copy
        // cannot be deleted stay recorded.
        for (Object object : new HashSet<Path>(backupFiles.keySet())) {
            Path primary = (Path) object;
            Path target = (Path) backupFiles.get(primary);
            if (target != null) {
                try {
                    copy(target, null, true);
                    backupFiles.remove(primary);
                } catch (IOException e) {
                    // ignore
                }
            } else {
                backupFiles.remove(primary);
            }
        }
    }

    /**
     * Walks source. With a target and clean false, each file is copied to the same relative path
     * under target. With a target and clean true, files are moved atomically instead. With no
     * target and clean true, files are deleted. Directories are created under target first and,
     * when cleaning, deleted from source after their contents. A single file as source maps
     * straight onto target, since its relative path is empty.
     */
    private static void copy(final Path source, final Path target, final boolean clean) throws IOException {
        Files.walkFileTree(source, new FileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                if (target != null) {
                    Path newDir = source.relativize(dir);
                    Files.createDirectories(target.resolve(newDir));
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path newFile = source.relativize(file);
                if (target == null && clean) {
                    Files.deleteIfExists(file);
                } else if (clean) {
                    Files.move(file, target.resolve(newFile),
                            StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } else if (target != null) {
                    Files.copy(file, target.resolve(newFile),
                            StandardCopyOption.REPLACE_EXISTING);
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
                // Ends the walk without throwing when the source itself is missing; other failures
                // are reported as errors.
                if (file.equals(source) && exc instanceof NoSuchFileException) {
                    return FileVisitResult.TERMINATE;
                }
                throw exc;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (clean) Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static Path getBackupPath(Path file) {
        int num = 0;
        Path result;
        do {
            // Tries name.bak, then name.1.bak, name.2.bak and so on; for "repo" with repo.bak
            // present, the result is repo.1.bak.
            String postfix = (num > 0 ? ("." + num) : "") + ".bak";
            result = file.resolveSibling(file.getFileName() + postfix);
            num += 1;
        } while (Files.exists(result, LinkOption.NOFOLLOW_LINKS));
        return result;
    }
}
