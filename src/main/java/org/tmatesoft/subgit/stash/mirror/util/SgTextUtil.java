/*
 * Shortens Subversion error messages for display, reads text files into normalized strings, and
 * parses such strings as Git-style config; SgRepositoryFilter chains the last two to read config
 * files. Failures become an empty string or null rather than exceptions.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import com.shared.lib.core.errors.CoreException;
import org.tmatesoft.translator.util.FileUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.BlobBasedConfig;
import org.eclipse.jgit.lib.Config;
import org.tmatesoft.subgit.stash.mirror.SgException;

public class SgTextUtil {

    /**
     * Matches messages beginning with "svn: E<digits>:"; group 2 holds only the rest of the first
     * line, so "svn: E123: Authorization failed\nmore" yields "Authorization failed".
     */
    private static final Pattern SVN_GENERIC_ERROR_REGEXP = Pattern.compile(
            "^(svn: E[0-9]+:)\\s*([^\n]*).*$", Pattern.DOTALL | Pattern.MULTILINE);

    /**
     * For a blocked commit, group 2 keeps everything from "Commit blocked" to the end, so
     * multi-line hook output is preserved.
     */
    private static final Pattern SVN_PRE_COMMIT_ERROR_REGEXP = Pattern.compile(
            "^(svn: E[0-9]+:)\\s+(Commit\\sblocked.*)$", Pattern.DOTALL | Pattern.MULTILINE);

    public static String formatErrorMessage(Throwable throwable) {
        boolean condition = isSubversionErrorMessage(throwable.getMessage());
        String text = formatErrorMessage(throwable.getMessage());

        // Subversion errors and SgException messages are shown without a stack trace; anything
        // else gets its message followed by the trace.
        if (condition || throwable instanceof SgException) {
            return text;
        }

        StringWriter buffer = new StringWriter();
        PrintWriter writer = new PrintWriter(buffer);

        if (null != throwable.getMessage()) {
            writer.printf("%s : \n", throwable.getMessage());
        }
        throwable.printStackTrace(writer);
        writer.flush();

        return buffer.toString();
    }

    public static String formatErrorMessage(String message) {
        if (message == null) {
            return "NullPointerException";
        }

        // The pre-commit pattern is tried first because the generic one would also match and cut
        // the text at the first newline.
        Matcher matcher = SVN_PRE_COMMIT_ERROR_REGEXP.matcher(message);
        if (matcher.matches()) {
            return matcher.group(2);
        }

        matcher = SVN_GENERIC_ERROR_REGEXP.matcher(message);
        if (matcher.matches()) {
            return matcher.group(2);
        }

        return message;
    }

    private static boolean isSubversionErrorMessage(String message) {
        return message != null && SVN_GENERIC_ERROR_REGEXP.matcher(message).matches();
    }

    public static String loadTextFileContents(File file) {
        try {
            // CRLF is replaced before a lone CR so a Windows line ending becomes one newline, not
            // two; trimming drops a trailing newline, which lets a UUID file compare equal.
            return new String(FileUtils.readBytes(file), "UTF-8")
                    .replace("\t", "    ")
                    .replace("\r\n", "\n")
                    .replace("\r", "\n")
                    .trim();
        } catch (UnsupportedEncodingException e) {
            return "";
        } catch (CoreException e) {
            return "";
        }
    }

    public static Config loadGitConfig(String contents) {
        try {
            return new BlobBasedConfig(null, contents.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (ConfigInvalidException e) {
            return null;
        }
    }
}
