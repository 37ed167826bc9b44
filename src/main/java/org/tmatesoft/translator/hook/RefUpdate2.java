/*
 * Models one update line of the form old id, new id, ref name, and converts between that text and
 * objects. parseStream reads bytes up to end of stream and decodes each newline-terminated line as
 * UTF-8; parseLines splits a string on newlines. Both keep only the lines that parseLine accepts,
 * so malformed lines are dropped silently. joinLines writes updates back one per line through
 * toLine. The predicates classify an update by comparing its ids with SkipRecord.zero().
 */
package org.tmatesoft.translator.hook;

import org.tmatesoft.translator.util.TranslatorException;

import com.vcs.core.api.errors.InvalidRefException;
import com.bridge.core.lib.model.GitRef;
import com.vcs.core.api.git.RefParser;
import com.bridge.core.lib.model.SkipRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RefUpdate2 {
    
    private static final String ENCODING = "UTF-8";
    /**
     * Needs two 40-character lowercase hex ids separated by whitespace; everything after them,
     * spaces included, is taken as the ref name, and uppercase hex does not match.
     */
    private static final Pattern LINE_PATTERN = Pattern.compile("^([0-9a-f]{40})\\s+([0-9a-f]{40})\\s+(.+)$");

    @NotNull
    public static String joinLines(@NotNull List updates) {
        final StringBuilder builder = new StringBuilder();
        // The list is raw, so any element that is not a RefUpdate2 fails with ClassCastException.
        for (Iterator I = updates.iterator(); I.hasNext(); ) {
            final RefUpdate2 update = (RefUpdate2) I.next();
            builder.append(update.toLine()).append('\n');
        }
        return builder.toString();
    }

    @NotNull    
    public static List parseLines(@NotNull String input) {
        final List updates = new ArrayList();
        // Empty lines and trailing newlines produce no entries, since parseLine returns null for
        // them.
        for (String line : input.split("\n")) {
            final RefUpdate2 update = parseLine(line);
            if (update != null) {
                updates.add(update);
            }
        }
        return updates;
    }

    @NotNull
    @SneakyThrows
    public static List parseStream(InputStream stream) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        final List updates = new ArrayList();
        // Reads one byte at a time and does not close the stream. Only newline-terminated lines
        // are parsed; bytes still buffered at end of stream are discarded.
        while (true) {
            final int i;
            try {
                i = stream.read();
            } catch (IOException ioe) {
                throw org.tmatesoft.translator.util.TranslatorException.wrap(ioe, "Failed to parse hook input");
            }
            if (i < 0) {
                break;
            }
            if (i == '\n') {
                String line;

                try {
                    // Whole lines are buffered as bytes before decoding, so multi-byte UTF-8
                    // characters are never split. The platform default charset is used only if
                    // UTF-8 is unsupported.
                    line = new String(baos.toByteArray(), ENCODING);
                } catch (UnsupportedEncodingException ignore) {
                    line = new String(baos.toByteArray());
                } 

                final RefUpdate2 update = parseLine(line);
                if (update != null) {
                    updates.add(update);
                }

                baos.reset();
            } else {
                baos.write(i & 0xff);
            }
        }

        return updates;
    }

    @Nullable
    public static RefUpdate2 parseLine(String line) {
        // Trimming removes a trailing carriage return and surrounding whitespace before the
        // anchored match.
        line = line.trim();
        final Matcher m = LINE_PATTERN.matcher(line);
        if (m.find()) {
            final String o = m.group(1);
            final String n = m.group(2);
            final String r = m.group(3);

            final ObjectId oldId;
            final ObjectId newId;

            try {
                oldId = ObjectId.fromString(o);
                newId = ObjectId.fromString(n);
            } catch (InvalidObjectIdException e) {
                org.tmatesoft.translator.log.AppLogger.getLogger().info(e);
                return null;
            }

            try {
                // An id or ref name that fails to parse is logged and gives null rather than an
                // exception, so callers simply skip that line.
                return new RefUpdate2(RefParser.parse(r).getRef(),
                        SkipRecord.fromObjectId(oldId), SkipRecord.fromObjectId(newId));
            } catch (InvalidRefException e) {
                org.tmatesoft.translator.log.AppLogger.getLogger().info(e);
                return null;
            }
        } else {
            return null;
        }
    }

    @NotNull
    private final GitRef ref;
    @NotNull
    private final SkipRecord oldId;
    @NotNull
    private final SkipRecord newId;

    public RefUpdate2(@NotNull GitRef ref, @NotNull SkipRecord oldId, @NotNull SkipRecord newId) {
        this.ref = ref;
        this.oldId = oldId;
        this.newId = newId;
    }

    @NotNull
    public GitRef getRef() {
        return ref;
    }

    @NotNull
    public SkipRecord getOldId() {
        return oldId;
    }

    @NotNull
    public SkipRecord getNewId() {
        return newId;
    }

    public boolean isCreate() {
        // Both isCreate and isDelete are false when both ids are zero or both are nonzero.
        return SkipRecord.zero().equals(oldId) && !SkipRecord.zero().equals(newId);
    }

    public boolean isDelete() {
        return !SkipRecord.zero().equals(oldId) && SkipRecord.zero().equals(newId);
    }

    public boolean isUnchanged() {
        // Also true when both ids are zero; isZero narrows to that case.
        return newId.equals(oldId);
    }

    /**
     * Returns <code>true</code> if both old and new ids are zero.
     */
    public boolean isZero() {
        return isUnchanged() && SkipRecord.zero().equals(newId);
    }

    /**
     * All three fields take part, in step with hashCode.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final RefUpdate2 update = (RefUpdate2) o;

        if (!newId.equals(update.newId)) return false;
        if (!oldId.equals(update.oldId)) return false;
        if (!ref.equals(update.ref)) return false;

        return true;
    }

    public int hashCode() {
        int result;
        result = ref.hashCode();
        result = 31 * result + oldId.hashCode();
        result = 31 * result + newId.hashCode();
        return result;
    }

    @NotNull
    public String toLine() {
        // Uses the ref's name, matching the input line format; toString uses the ref's own string
        // form instead.
        return oldId + " " + newId + " " + ref.getName();
    }

    public String toString() {
        return oldId + " " + newId + " " + ref;
    }
    
}
