/*
 * Reads named entries out of jar files as strings, where each name is a path with a leading slash,
 * such as "/a/b.txt" for the jar entry "a/b.txt". readEntriesFromJars runs readEntries on one
 * reader per jar and merges the results by position. readEntries and openEntryStream both scan a
 * jar once, from front to back, through findEntry and matchSelectedEntries. openEntryStream hands
 * the caller a stream positioned at the match.
 */
package org.tmatesoft.translator.sync2;

import com.shared.git.core.util.ResultUnwrapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.util.TranslatorException;

public class JarEntryReader {

    @NotNull
    public static String[] readEntriesFromJars(@NotNull List jarFiles, String... entries) {
        // No names means an empty array, and no jar is opened.
        if (entries == null || entries.length == 0) {
            return new String[0];
        }

        // values from later jars replace those found earlier; stops once as many values as names were found
        int ix = 0;
        String[] result = new String[entries.length];
        for (Iterator iterator = jarFiles.iterator(); iterator.hasNext();) {
            // The check runs before each jar, so once every position has a value the remaining
            // jars are not opened; for example, two names both found in the first jar give ix 2,
            // and the second jar is skipped.
            if (ix == entries.length) {
                return result;
            }

            File jarFile = (File) iterator.next();
            JarEntryReader reader = new JarEntryReader(jarFile);
            String[] read = reader.readEntries(entries);
            for (int i = 0; i < read.length; i ++) {
                String s = read[i];
                if (s != null) {
                    // A position is counted only the first time it is filled, so a replacement
                    // from a later jar never pushes ix past the number of names.
                    if (result[i] == null) {
                        ix ++;
                    }
                    result[i] = s;
                }
            }
        }
        return result;
    }

    private final File file;

    public JarEntryReader(File file) {
        this.file = file;
    }

    @SneakyThrows
    @Nullable
    public InputStream openEntryStream(@NotNull String path) {
        // On a match the stream is returned open, positioned at that entry's data, and the caller
        // must close it. On no match, or on an IOException, both streams are closed here.
        InputStream svnFile = null;
        JarInputStream inputStream = null;
        try {
            svnFile = SVNFileUtil.openFileForReading(getFile());
            inputStream = new JarInputStream(svnFile);
            ZipEntry match = findEntry(inputStream, path);
            if (match == null) {
                SVNFileUtil.closeFile(inputStream);
                SVNFileUtil.closeFile(svnFile);
                return null;
            }
            return inputStream;
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            SVNFileUtil.closeFile(inputStream);
            SVNFileUtil.closeFile(svnFile);
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    @NotNull
    public String[] readEntries(String... entries) {
        if (entries == null || entries.length == 0) {
            return new String[0];
        }
        String[] result = new String[entries.length];

        JarInputStream inputStream = null;
        InputStream svnFile = null;
        try {
            svnFile = SVNFileUtil.openFileForReading(getFile());
            inputStream = new JarInputStream(svnFile);

            while (true) {
                // Each pass resumes after the previously read entry, so the loop reads the jar
                // once. If a name occurs twice in the jar, the later entry's content wins.
                ZipEntry match = findEntry(inputStream, entries);
                if (match == null) {
                    return result;
                }

                int ix = indexOf(entries, entryPath(match));
                // findEntry matches on the same slash-prefixed name that indexOf searches for, so
                // ix points at a requested position here.
                ResultUnwrapper.check(ix != -1);
                result[ix] = SVNFileUtil.readFile(inputStream);
            }
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } finally {
            // Closing happens on every exit, including the return from inside the loop.
            SVNFileUtil.closeFile(inputStream);
            SVNFileUtil.closeFile(svnFile);
        }
    }

    private int indexOf(@NotNull String[] array, @NotNull String s) {
        for (int i = 0; i < array.length; i++) {
            // Returns the first match, so if a name is listed twice, only its first position is
            // ever filled and the other stays null.
            if (array[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    @NotNull
    private String entryPath(@NotNull ZipEntry entry) {
        // Jar entry names carry no leading slash, and the prefix makes them comparable with the
        // requested names.
        return "/" + entry.getName();
    }

    @Nullable
    private ZipEntry findEntry(@NotNull JarInputStream stream, String... entries) throws IOException {
        // Entries skipped here are consumed, and they can't be revisited without reopening the
        // jar.
        do {
            ZipEntry nextEntry = stream.getNextEntry();
            if (nextEntry == null) {
                return null;
            }
            String entryName = nextEntry.getName();
            if (matchSelectedEntries(entryName, entries)) {
                return nextEntry;
            }
        } while (true);
    }

    private boolean matchSelectedEntries(@NotNull String entryName, String... selectedEntries) {
        for (String selected : selectedEntries) {
            if (selected.equals("/" + entryName)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    private File getFile() {
        return file;
    }
}
