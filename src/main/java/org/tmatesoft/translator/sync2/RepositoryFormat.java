/*
 * Wraps an integer repository format number kept as a single line in a format file. read parses
 * the first line of an existing file and treats a missing file as format 0. It turns unreadable or
 * non-numeric content into a TranslatorException. write does the reverse: it deletes the file for
 * format 0, and otherwise creates parent directories and writes the number followed by a newline.
 * Formats compare and order by their number, and isCurrent checks against the static CURRENT
 * value, which setCurrent can replace.
 */
package org.tmatesoft.translator.sync2;

import lombok.SneakyThrows;
import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

import com.shared.lib.core.errors.CoreException;
import org.tmatesoft.translator.util.FileUtils;

public class RepositoryFormat implements Comparable {

    /**
     * Mutable static; isCurrent reads it on each call, so a later setCurrent changes every
     * subsequent result.
     */
    public static RepositoryFormat CURRENT = ProductVersion.getInstance().getRepositoryFormatObject();
    
    public static void setCurrent(@NotNull RepositoryFormat format) {
        CURRENT = format;
    }
    
    @NotNull
    @SneakyThrows
    public static RepositoryFormat read(@NotNull File formatFile) {
        try {
            if (formatFile.isFile()) {
                byte[] bytes = FileUtils.readBytes(formatFile);
                // Decoded with the platform default charset.
                String content = new String(bytes);
                String line = firstLine(content);
                // Reached for content made only of newlines, which split turns into an empty
                // array; an empty file instead yields one empty line and fails in parseInt below.
                if (line == null) {
                    throw formatError(null, formatFile);
                }
                // trim tolerates surrounding spaces and a trailing carriage return, so "3\r\n"
                // reads as 3; content like "3 4" or "abc" throws NumberFormatException, which
                // becomes a format error.
                int value = Integer.parseInt(line.trim());
                return new RepositoryFormat(value);
            }
            // A missing path, or one that is a directory, counts as format 0.
            return new RepositoryFormat(0);
        } catch (CoreException e) {
            throw formatError(e, formatFile);
        } catch (NumberFormatException e) {
            throw formatError(e, formatFile);
        }
    }
    
    private final int value;

    public RepositoryFormat(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RepositoryFormat that = (RepositoryFormat) o;

        if (value != that.value) return false;

        return true;
    }

    public int hashCode() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }

    @SneakyThrows
    public void write(@NotNull File formatFile) {
        // Format 0 is stored as the absence of the file, mirroring read, so writing 0 removes any
        // existing file.
        if (value == 0) {
            try {
                FileUtils.deleteFile(formatFile);
            } catch (CoreException e) {
                throw TranslatorException.wrap(e);
            }
            return;
        }
        File parent = formatFile.getParentFile();
        FileUtils.mkdirs(parent);
        try {
            FileUtils.writeBytes(formatFile, (String.valueOf(getValue()) + "\n").getBytes());
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Difference of the two numbers, for example 5 against 3 gives 2; a null argument counts as
     * older and gives 1.
     */
    public int diff(@Nullable RepositoryFormat more) {
        if (more == null) {
            return 1;
        }
        return value - more.value;
    }

    public boolean isCurrent() {
        return CURRENT.equals(this);
    }

    public boolean supersedes(@NotNull RepositoryFormat older) {
        return false;
    }
    
    @Nullable
    private static String firstLine(@NotNull String content) {
        String[] lines = content.split("\n");
        return lines == null || lines.length == 0 ? null : lines[0];
    }

    @NotNull
    private static TranslatorException formatError(@Nullable Throwable cause, @NotNull File formatFile) {
        String message = String.format("Unable to read repository format file '%s': it's content should be a single number.", formatFile);
        return cause == null ? TranslatorException.create(message) : TranslatorException.create(cause, message);
    }

    /**
     * Casts its argument, so comparing with a non-RepositoryFormat throws ClassCastException,
     * while null goes through diff and yields 1.
     */
    public int compareTo(Object o) {
        return diff((RepositoryFormat) o);
    }
}
