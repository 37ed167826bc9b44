/*
 * Parses authors files into AuthorsFile mappings and writes them back in the same line form. The
 * file overloads open and close the stream and hand it to the stream overload, which matches each
 * remaining line against LINE. write emits each entry's toString, which LINE reads back; comments
 * and blank lines are not kept.
 */
package com.translation.core.api.mapping.authors;

import com.bridge.core.lib.translation.SearchOrder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes authors files: one "svnName = Full Name &lt;email&gt;" per line; blank lines and
 * lines starting with '#' are skipped.
 */
public final class AuthorsFiles {

    /**
     * Splits the line at its first '=' and takes the text inside the final <...> as the email, the
     * text between as the full name; only spaces may follow '>'. For example "dev = A B <x>" gives
     * "dev", "A B" and "x"; an empty full name or email passes.
     */
    private static final Pattern LINE = Pattern.compile("^\\s*(.+?)\\s*=\\s*(.*?)\\s*<([^>]*)>\\s*$");

    private AuthorsFiles() {
    }

    @NotNull
    public static AuthorsFile read(@NotNull File file, @Nullable String encoding) throws MappingException {
        return read(file, null, encoding);
    }

    /** Reads the file; a missing file fails with a FileNotFoundException as the cause. */
    @NotNull
    public static AuthorsFile read(@NotNull File file, @Nullable SearchOrder fallback, @Nullable String encoding) throws MappingException {
        try {
            InputStream in = new FileInputStream(file);
            try {
                // Parse errors are MappingExceptions, not IOExceptions, so they pass the catch
                // below unchanged.
                return read(in, fallback, encoding);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new MappingException("Failed to read authors file '" + file + "': " + e.getMessage(), e);
        }
    }

    @NotNull
    public static AuthorsFile read(@NotNull InputStream in, @Nullable SearchOrder fallback, @Nullable String encoding) throws MappingException {
        List<AuthorEntry> entries = new ArrayList<AuthorEntry>();
        try {
            // A null encoding means UTF-8; an unknown name fails as an IOException. The caller
            // owns the stream and closes it.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding == null ? "UTF-8" : encoding));
            // Blank and comment lines are counted too, so an error names the line's real place in
            // the file.
            int number = 0;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                number++;
                String trimmed = line.trim();
                if (trimmed.length() == 0 || trimmed.startsWith("#")) {
                    continue;
                }
                Matcher matcher = LINE.matcher(trimmed);
                if (!matcher.matches()) {
                    throw new MappingException("Line " + number + " of the authors file is not 'svn_name = Full Name <email>': " + line);
                }
                // The pattern already strips spaces around the names; "< x >" gives the email "x".
                entries.add(new AuthorEntry(matcher.group(1), matcher.group(2), matcher.group(3).trim()));
            }
        } catch (IOException e) {
            throw new MappingException("Failed to read authors file: " + e.getMessage(), e);
        }
        return new AuthorsFile(entries, fallback);
    }

    public static void write(@NotNull AuthorsFile authors, @NotNull File file, @Nullable String encoding) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding == null ? "UTF-8" : encoding);
        try {
            for (AuthorEntry entry : authors) {
                writer.write(entry.toString());
                writer.write('\n');
            }
        } finally {
            writer.close();
        }
    }
}
