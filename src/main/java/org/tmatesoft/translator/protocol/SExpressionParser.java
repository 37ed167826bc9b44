/*
 * Writes and reads the text format used by packets: parenthesized lists of string atoms. An atom
 * is either a bare token of characters other than parentheses, colon and whitespace, or a
 * length-prefixed string "n:" followed by exactly n characters, and each written atom ends with a
 * space. parse builds an SExpression tree, keeping open lists on a stack, and stops as soon as the
 * outermost list closes, so any later data stays unread in the reader. Truncated or unbalanced
 * input raises "Malformed data.".
 */
package org.tmatesoft.translator.protocol;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

public class SExpressionParser {

    private static final char LENGTH_SEPARATOR = ':';
    private static final char OPEN_PAREN = '(';
    private static final char CLOSE_PAREN = ')';
    private static final int READ_CHUNK_SIZE = 8192;

    public static void writeString(@NotNull String value, @NotNull Appendable out) throws IOException {
        // Values that are not plain tokens get a length prefix: "a b" is written as "3:a b " and
        // an empty string as "0: ". The length counts Java chars, matching what readChars
        // consumes.
        if (!isToken(value)) {
            out.append(Integer.toString(value.length()));
            out.append(LENGTH_SEPARATOR);     
        }
        out.append(value).append(' ');
    }

    public static void writeOpen(@NotNull Appendable out) throws IOException {
        out.append(OPEN_PAREN);
    }

    public static void writeClose(@NotNull Appendable out) throws IOException {
        out.append(CLOSE_PAREN);
    }

    @NotNull
    public SExpression parse(String expression)
            throws org.tmatesoft.translator.util.TranslatorException {
        return parse(new StringReader(expression));
    }

    @NotNull
    public SExpression parse(@NotNull Reader data)
            throws org.tmatesoft.translator.util.TranslatorException {
        try {
            // The pushback wrapper lets one character of lookahead be returned before an atom is
            // read.
            return parseTuples(new PushbackReader(data));
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    private SExpression parseTuples(@NotNull PushbackReader data)
            throws IOException, org.tmatesoft.translator.util.TranslatorException {
        SExpression parsedTuples = null;
        final Stack tuples = new Stack();
        while (true) {
            final int ch = data.read();
            if (ch < 0) {
                break;
            }
            if (isOpenParen(ch)) {
                final SExpression child = new SExpression();
                // The first list becomes the root and has no parent; later lists are appended to
                // the enclosing one.
                if (!tuples.isEmpty()) {
                    final SExpression parent = (SExpression) tuples.peek();
                    parent.getChildren().add(child);
                }
                tuples.push(child);

            } else if (isCloseParen(ch)) {
                if (!tuples.isEmpty()) {
                    // Closing the outermost list ends parsing at once, leaving following
                    // characters unread.
                    parsedTuples = (SExpression) tuples.pop();
                    if (tuples.isEmpty()) {
                        break;
                    }
                } else {
                    // A closing parenthesis with no open list is malformed.
                    throwMalformed();
                }

            } else {
                // The lookahead character is returned so readToken sees the whole atom.
                data.unread(ch);
                final SExpression tuple = readToken(data);
                // For "(a )", the atom "a" is added, then the space before ")" yields null and
                // nothing is added.
                if (tuple != null) {
                    final SExpression parent = (SExpression) tuples.peek();
                    parent.getChildren().add(tuple);
                }
            }
        }
        // Reaching end of stream with lists still open, or before any list closes, is malformed.
        if (parsedTuples == null || !tuples.isEmpty()) {
            System.out.println("result: " + parsedTuples);
            System.out.println("tuples:" + tuples);
            throwMalformed();
        }

        return parsedTuples;
    }

    @Nullable
    private SExpression readToken(@NotNull PushbackReader data)
            throws IOException, org.tmatesoft.translator.util.TranslatorException {
        // End of stream inside an open list is malformed here.
        skipWhitespace(data);
        final int length;
        StringBuffer value = new StringBuffer();
        int ch = data.read();
        while (isTokenChar(ch)) {
            value.append((char)ch);
            ch = data.read();
        }
        // A token that runs into end of stream is malformed, since a complete expression must
        // still close.
        if (ch < 0) {
            throwMalformed();
        }
        if (isLengthSeparator(ch)) {
            // For "3:a b", the prefix "3" is read, then exactly three characters "a b"; those
            // characters may include spaces, parentheses or colons.
            length = parseLength(value);
            value = readChars(data, length);

        } else {
            data.unread(ch);
            // An empty value here means a parenthesis came next, so no atom is produced.
            if (value.length() == 0) {
                return null;
            }
        }
        return new SExpression(value.toString());
    }

    private void skipWhitespace(@NotNull PushbackReader data)
            throws IOException, org.tmatesoft.translator.util.TranslatorException {
        int ch;
        do {
            ch = data.read();
        } while (Character.isWhitespace(ch));
        if (ch < 0) {
            throwMalformed();
        }
        data.unread(ch);
    }

    private int parseLength(@NotNull StringBuffer length)
            throws org.tmatesoft.translator.util.TranslatorException {
        try {
            // A negative or non-numeric prefix, and an empty one such as ":x", are malformed.
            final int result = Integer.parseInt(length.toString());
            if (result >= 0) {
                return result;
            }
        } catch (NumberFormatException e) {
            org.tmatesoft.translator.log.AppLogger.getLogger().info(e);
        }
        throwMalformed();
        // Unreachable, since throwMalformed always throws; it only satisfies the compiler.
        return -1;
    }

    @NotNull
    private StringBuffer readChars(@NotNull Reader data, int length)
            throws IOException, org.tmatesoft.translator.util.TranslatorException {
        // The buffer is capped at 8192 chars, so a large declared length allocates nothing up
        // front; a length of 20000 takes at least three reads.
        final char[] buffer = new char[Math.min(length, READ_CHUNK_SIZE)];
        final StringBuffer result = new StringBuffer(buffer.length);
        for (int charsLeft = length; charsLeft > 0;) {
            final int operationSize = data.read(buffer, 0, Math.min(charsLeft, buffer.length));
            if (operationSize < 0) {
                throwMalformed();
            }
            result.append(buffer, 0, operationSize);
            charsLeft -= operationSize;
        }
        return result;
    }

    private void throwMalformed()
            throws org.tmatesoft.translator.util.TranslatorException {
        throw TranslatorException.create("Malformed data.");
    }

    private static boolean isTokenChar(int ch) {
        // The check ch >= 0 keeps end of stream (-1) from counting as a token character.
        return !isCloseParen(ch) && !isOpenParen(ch) && !isLengthSeparator(ch) && !Character.isWhitespace(ch) && ch >= 0;
    }

    private static boolean isLengthSeparator(int ch) {
        return ch == LENGTH_SEPARATOR;
    }

    private static boolean isOpenParen(int ch) {
        return ch == OPEN_PAREN;
    }

    private static boolean isCloseParen(int ch) {
        return ch == CLOSE_PAREN;
    }

    private static boolean isToken(@NotNull String value) {
        // Empty and whitespace-only strings are not tokens, so they are always written with a
        // length prefix.
        if (value.trim().length() == 0)
            return false;

        for (int i=0; i < value.length(); i++) {
            if (!isTokenChar(value.charAt(i)))
                return false;
        }
        return true;
    }
}
