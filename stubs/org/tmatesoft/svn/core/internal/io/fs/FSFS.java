// Stands in for the SVN library's class FSFS.
package org.tmatesoft.svn.core.internal.io.fs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;

/**
 * Facts about an FSFS repository read from its files on disk: db/format (format number and
 * shard size), db/current (youngest revision), and where revision, revision-property and
 * transaction files live.
 */
public class FSFS {

    private final File dbDir;
    private int dbFormat = -1;
    private int maxFilesPerDirectory;

    /** The repository directory (the one holding "db"). */
    public FSFS(@NotNull File repositoryRoot) {
        this.dbDir = new File(repositoryRoot, "db");
    }

    /**
     * Reads db/format: the format number on the first line, and "layout sharded N" (N revisions
     * per directory) or "layout linear" after it.
     */
    public void readDBFormat() throws SVNException {
        List<String> lines = readLines(new File(dbDir, "format"));
        try {
            dbFormat = Integer.parseInt(lines.get(0).trim());
        } catch (RuntimeException e) {
            throw error("Format file '" + new File(dbDir, "format") + "' does not start with a number");
        }
        maxFilesPerDirectory = 0;
        for (String line : lines.subList(1, lines.size())) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 3 && "layout".equals(words[0]) && "sharded".equals(words[1])) {
                maxFilesPerDirectory = Integer.parseInt(words[2]);
            }
        }
    }

    public int getDBFormat() throws SVNException {
        ensureFormat();
        return dbFormat;
    }

    /** Revisions per shard directory, or 0 for a linear layout. */
    public long getMaxFilesPerDirectory() {
        return maxFilesPerDirectory;
    }

    /** The youngest revision: the first number in db/current. */
    public long getYoungestRevision() throws SVNException {
        List<String> lines = readLines(new File(dbDir, "current"));
        try {
            return Long.parseLong(lines.get(0).trim().split("\\s+")[0]);
        } catch (RuntimeException e) {
            throw error("Corrupt file '" + new File(dbDir, "current") + "'");
        }
    }

    public File getDBRevsDir() {
        return new File(dbDir, "revs");
    }

    public File getRevisionPropertiesRoot() {
        return new File(dbDir, "revprops");
    }

    /** The file of a revision not yet written; its shard directory is created if needed. */
    public File getNewRevisionFile(long revision) {
        return shardFile(getDBRevsDir(), revision);
    }

    /** The revision-properties file of a revision not yet written; its shard directory is created if needed. */
    public File getNewRevisionPropertiesFile(long revision) {
        return shardFile(getRevisionPropertiesRoot(), revision);
    }

    /** The directory of a transaction in progress, db/transactions/NAME.txn. */
    public File getTransactionDir(String transactionName) {
        return new File(new File(dbDir, "transactions"), transactionName + ".txn");
    }

    private File shardFile(File root, long revision) {
        try {
            ensureFormat();
        } catch (SVNException e) {
            maxFilesPerDirectory = 0;
        }
        if (maxFilesPerDirectory <= 0) {
            return new File(root, Long.toString(revision));
        }
        File shard = new File(root, Long.toString(revision / maxFilesPerDirectory));
        shard.mkdirs();
        return new File(shard, Long.toString(revision));
    }

    private void ensureFormat() throws SVNException {
        if (dbFormat < 0) {
            readDBFormat();
        }
    }

    @NotNull
    private static List<String> readLines(File file) throws SVNException {
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            if (lines.isEmpty()) {
                throw error("Empty file '" + file + "'");
            }
            return lines;
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Cannot read '" + file + "': " + e), e);
        }
    }

    private static SVNException error(String message) {
        return new SVNException(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, message));
    }
}
