// Part of the stand-in for the SVN library: runs the Subversion command-line tools.
package org.tmatesoft.svn.core.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.svn.util.SVNLogType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs svn, svnmucc, svnadmin and svnlook, and reads their XML output and error messages.
 */
final class SVNCommandLine {

    private static final Pattern ERROR_LINE = Pattern.compile("^[a-z]+: (?:warning: )?[EW](\\d{6}): (.*)$", Pattern.MULTILINE);

    /** Reads the standard output of a tool while it runs. */
    interface OutputReader {
        void read(InputStream output) throws IOException, SVNException;
    }

    /** Exit code and error output of a finished tool. */
    static final class Result {
        final int exitCode;
        final String errors;

        Result(int exitCode, String errors) {
            this.exitCode = exitCode;
            this.errors = errors;
        }

        boolean isOk() {
            return exitCode == 0;
        }
    }

    private SVNCommandLine() {
    }

    /**
     * Runs the command with the extra environment, handing its output to the reader (or copying it
     * to out when there is no reader). Standard input is empty.
     */
    @NotNull
    static Result run(@NotNull List<String> command, @Nullable Map<String, String> environment,
                      @Nullable OutputStream out, @Nullable OutputReader reader) throws SVNException {
        return run(command, environment, out, reader, null);
    }

    /** Like the other run, with standard input read from the file when one is given. */
    @NotNull
    static Result run(@NotNull List<String> command, @Nullable Map<String, String> environment,
                      @Nullable OutputStream out, @Nullable OutputReader reader, @Nullable java.io.File input) throws SVNException {
        SVNDebugLog.getDefaultLog().logFine(SVNLogType.NETWORK, "running " + masked(command));
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("LC_ALL", "C.UTF-8");
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        if (input != null) {
            builder.redirectInput(input);
        }
        final Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR,
                    "Cannot run '" + command.get(0) + "' (the Subversion command-line tools are needed): " + e.getMessage()), e);
        }
        final ByteArrayOutputStream errors = new ByteArrayOutputStream();
        Thread errorReader = new Thread(new Runnable() {
            public void run() {
                copy(process.getErrorStream(), errors);
            }
        }, "svn-stderr");
        errorReader.setDaemon(true);
        errorReader.start();
        try {
            process.getOutputStream().close();
            IOException readError = null;
            if (reader != null) {
                try {
                    reader.read(process.getInputStream());
                } catch (IOException e) {
                    // output cut short: the tool's own error, if it failed, tells more
                    readError = e;
                }
            }
            copy(process.getInputStream(), out);
            int exitCode = process.waitFor();
            if (readError != null && exitCode == 0) {
                throw readError;
            }
            errorReader.join();
            String errorText = new String(errors.toByteArray(), StandardCharsets.UTF_8);
            if (exitCode != 0) {
                SVNDebugLog.getDefaultLog().logFine(SVNLogType.NETWORK, command.get(0) + " failed: " + errorText);
            }
            return new Result(exitCode, errorText);
        } catch (IOException e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, e), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.CANCELLED, "Interrupted"), e);
        } finally {
            process.destroy();
        }
    }

    /** The command with password values replaced by "***", for the log. */
    private static String masked(List<String> command) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < command.size(); i++) {
            boolean secret = i > 0 && ("--password".equals(command.get(i - 1)) || command.get(i).contains("password="));
            text.append(i > 0 ? " " : "").append(secret ? "***" : command.get(i));
        }
        return text.toString();
    }

    private static void copy(InputStream in, @Nullable OutputStream out) {
        byte[] buffer = new byte[16384];
        try {
            for (int read; (read = in.read(buffer)) >= 0; ) {
                if (out != null) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException ignored) {
            // the process has gone; its exit code tells what happened
        }
    }

    /**
     * The error of a failed tool. The code is chosen among those printed: authentication codes
     * first, then cancellation, then "not found", then the first other one.
     */
    @NotNull
    static SVNErrorMessage toError(@NotNull String errors) {
        Matcher matcher = ERROR_LINE.matcher(errors);
        SVNErrorCode chosen = null;
        int rank = 0;
        while (matcher.find()) {
            int code = Integer.parseInt(matcher.group(1));
            int codeRank;
            if (code == 170001 || code == 215000 || code == 215004) {
                codeRank = 5;
            } else if (code == 200015) {
                codeRank = 4;
            } else if (code == 160013 || code == 170000 || code == 160005) {
                codeRank = 3;
            } else if (code != 200009) {
                codeRank = 2;
            } else {
                codeRank = 1;
            }
            if (codeRank > rank) {
                rank = codeRank;
                chosen = codeRank == 3 ? SVNErrorCode.FS_NOT_FOUND : SVNErrorCode.getErrorCode(code);
            }
        }
        String message = errors.trim().replaceAll("(?m)^[a-z]+: (?:warning: )?[EW]\\d{6}: ", "").replaceAll("\\s*\\n\\s*", "; ");
        return SVNErrorMessage.create(chosen == null ? SVNErrorCode.UNKNOWN : chosen, message.isEmpty() ? "command failed" : message);
    }

    @NotNull
    static Document parseXml(@NotNull byte[] xml) throws SVNException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new SVNException(SVNErrorMessage.create(SVNErrorCode.IO_ERROR, "Cannot read tool output: " + e.getMessage()), e);
        }
    }

    /** The text of the first child element with the name, or null. */
    @Nullable
    static String childText(@NotNull Element element, @NotNull String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** Reads the &lt;property name="..."&gt; children of an element, decoding base64 values. */
    static void readProperties(@NotNull Element parent, @NotNull SVNProperties properties) {
        NodeList nodes = parent.getElementsByTagName("property");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element property = (Element) nodes.item(i);
            String text = property.getTextContent();
            if ("base64".equals(property.getAttribute("encoding"))) {
                byte[] bytes = Base64.getMimeDecoder().decode(text);
                properties.put(property.getAttribute("name"), SVNPropertyValue.create(bytes));
            } else {
                properties.put(property.getAttribute("name"), text);
            }
        }
    }
}
