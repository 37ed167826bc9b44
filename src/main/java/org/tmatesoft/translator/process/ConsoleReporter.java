/*
 * Formats and writes the tool's console output: plain lines, "error: "-prefixed blocks, an
 * in-place yellow progress line, usage and help text, and multi-section failure reports built from
 * positional format templates. Instance methods write to the streams given to the constructor, or
 * to the Jansi ANSI console streams when none were given. Static builders return the same kinds of
 * text as strings, such as unsynced-commit recovery steps, registration notices and rejected-ref
 * lists, so callers can send them elsewhere. The only mutable instance state is the progress text
 * currently on screen, which printProgress uses to erase its previous output before drawing new
 * text.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.crypto.LicenseViolation;
import org.tmatesoft.translator.crypto.ViolationType;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

public class ConsoleReporter {

    /**
     * Number of cells in the bar drawn by progressBar; each cell stands for 10 percent.
     */
    private static final int BAR_WIDTH = 10;
    /**
     * Written before every line that printErrorBlock sends to the error stream.
     */
    private static final String ERROR_PREFIX = "error: ";
    private static final String INDENT = "    ";
    /**
     * Progress text currently shown, including INDENT, so the next printProgress call knows how
     * many columns to move back and erase; null when no progress line is on screen.
     */
    private String progressText;
    /**
     * Null when the no-argument constructor was used, in which case getOut and getErr fall back to
     * the ANSI console streams.
     */
    private final PrintStream out;
    private final PrintStream err;

    /**
     * Header printed before most failure reports; the arguments are %1$s readable product name,
     * %2$s host URL, %3$s full version description.
     */
    private static final String ERROR_REPORT_TEMPLATE = "" +
            "\n" +
            "%1$s ERROR REPORT (%3$s):\n" +
            "\n" +
            "You've received this message because %1$s (%2$s) is installed in your repository\n" +
            "and an error that needs to be dealt with has occurred in %1$s translation engine.\n";


    /**
     * Positional slots shared with WARNING_TEMPLATE: 1 message, 2 script, 3 install path, 4
     * readable name, 5 logs dir, 6 issue tracker, 7 Subversion state, 8 Git state, 9 recovery URL.
     * Slots the text does not use are ignored by String.format.
     */
    private static final String UNRECOVERABLE_TEMPLATE = "" +
            "UNRECOVERABLE ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            " \tSubversion: %7$s\n" +
            "\tGit       : %8$s\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFollow Error Recovery procedure described at\n" +
            "\t   %9$s\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";

    private static final String WARNING_TEMPLATE = "" +
            "WARNING:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            " \tSubversion: %7$s\n" +
            "\tGit       : %8$s\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFollow Error Recovery procedure described at\n" +
            "\t   %9$s\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";
    /**
     * Short form used by printErrorReport when the change set is only a warning: message,
     * Subversion state, Git state.
     */
    private static final String WARNING_SUMMARY_TEMPLATE = "" +
            "WARNING:\n" +
            " \t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            " \tSubversion: %2$s\n" +
            "\tGit       : %3$s\n";

    /**
     * Uses slots 1 to 6 of the shared layout; %2$s and %3$s form the uninstall command line shown
     * to the user.
     */
    private static final String TEMPORARY_ERROR_TEMPLATE = "" +
            "TEMPORARY ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            "\tBoth Git and Subversion repository are open for pushes or commits.\n" +
            "\tYour commit was not committed, but you may retry it.\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\t  A) Address the problem if possible and then retry commit\n" +
            "\tOR\n" +
            "\t  B) Run on the server\n" +
            "\t     $ %2$s uninstall %3$s\n" +
            "\n" +
            "\tIMPORTANT: As soon as %4$s is uninstalled, both Git and Subversion repositories\n" +
            "\t           will become open, but no synchronization will take place.\n" +
            "\n" +
            "TO REPORT:\n" +
            "\tReport an issue at %6$s\n" +
            "\tYou may find logs on the server at '%5$s'\n" +
            "\n" +
            "THANK YOU!";

    private static final String INVALID_SVN_CONFIG_TEMPLATE = "" +
            "UNRECOVERABLE ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            "\tInvalid Subversion repository configuration.\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFix Subversion repository configuration,\n" +
            "\tRun on the server:\n" +
            "\t   $ %2$s install %3$s\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";

    /**
     * %3$s is not referenced here: the command lines use a literal placeholder for the Subversion
     * repository path instead.
     */
    private static final String INVALID_GIT_CONFIG_TEMPLATE = "" +
            "UNRECOVERABLE ERROR:\n" +
            "\t%1$s\n" +
            "\n" +
            "CURRENT STATE:\n" +
            "\tInvalid git repository configuration.\n" +
            "\n" +
            "TO RECOVER:\n" +
            "\tFind Subversion repository linked to this Git repository on the server,\n" +
            "\tRun on that Subversion repository\n" +
            "\t  A) $ %2$s install --rebuild <subversion repository>\n" +
            "\tOR\n" +
            "\t  B) $ %2$s uninstall <subversion repository>\n" +
            "\n" +
            "\tIMPORTANT: as soon as %4$s is uninstalled, both Git and Subversion repositories\n" +
            "\t           will become open, but no synchronization will take place.\n" +
            "\n" +
            "TO REPORT:\n" +
            "\t1) Get error log from the server at\n" +
            "\t   '%5$s'\n" +
            "\n" +
            "\t2) Report an issue at %6$s\n" +
            "\n" +
            "THANK YOU!";

    public ConsoleReporter(final PrintStream out, final PrintStream err) {
        this.out = out;
        this.err = err;
    }

    /**
     * Writes to the ANSI console streams and turns ANSI rendering on; Ansi.setEnabled is static,
     * so this affects all Ansi output in the process.
     */
    public ConsoleReporter() {
        this.out = null;
        this.err = null;
        setColorEnabled(true);
    }

    public void print2(@NotNull String text) {
        getOut().print(text);
    }

    /**
     * Like println2 without the line break; when no arguments are given the pattern is printed as
     * is, so a literal '%' does not need escaping.
     */
    public void printf(@NotNull String pattern, Object... arguments) {
        String text = arguments == null || arguments.length <= 0 ? pattern : String.format(pattern, arguments);
        getOut().print(text);
    }

    /**
     * Goes through println2 with an empty pattern, so the output stream's own line separator is
     * used.
     */
    public void printNewLine() {
        println2("");
    }

    public void println2(@Nullable String pattern, Object... arguments) {
        printLine(0, pattern, arguments);
    }

    /**
     * Writes to the error stream, not the output stream, with a four-space indent before the
     * formatted text.
     */
    public void printIndentedLine(@Nullable String pattern, Object... arguments) {
        printErrorText(INDENT);
        printErrorFormatted(pattern, arguments);
    }

    /**
     * Writes to the output stream; the indent is printed first and the formatted text follows on
     * the same line.
     */
    public void printIndented(@Nullable String pattern, Object... arguments) {
        print2(INDENT);
        println2(pattern, arguments);
    }

    public void printError(@NotNull String pattern, Object... arguments) {
        printErrorBlock(0, pattern, arguments);
    }

    /**
     * Formats only when arguments are supplied, so a plain message containing '%' is printed
     * unchanged.
     */
    public void printLine(int indentLevel, @Nullable String pattern, Object... arguments) {
        final String text = arguments == null || arguments.length <= 0 ? pattern : String.format(pattern, arguments);
        getOut().println(text);
    }

    public void printRedErrorLine(@NotNull String line) {
        getErr().println(colorize(line, Ansi.Color.RED));
    }

    public void printRedLine(@NotNull String line) {
        getOut().println(colorize(line, Ansi.Color.RED));
    }

    /**
     * Formats the whole pattern once, then splits the result on newlines so every line gets its
     * own "error: " prefix. String.split drops trailing empty strings, so the final newline added
     * by formatErrorChain does not produce an empty prefixed line.
     */
    public void printErrorBlock(int indentLevel, @NotNull String pattern, Object... arguments) {
        final String text = arguments == null || arguments.length <= 0 ? pattern : String.format(pattern, arguments);
        final String[] lines = text.split("\n");
        for (String line : lines) {
            printErrorText(ERROR_PREFIX);
            // The line is passed without arguments so it is not formatted a second time; a '%'
            // produced by the first formatting cannot break it.
            printErrorFormatted(line);
        }
    }

    public void printErrorText(@NotNull String error) {
        getErr().print(error);
    }

    public void printErrorFormatted(@NotNull String pattern, Object... arguments) {
        final String text = arguments == null || arguments.length <= 0 ? pattern : String.format(pattern, arguments);
        getErr().println(text);
    }

    @NotNull
    private PrintStream getOut() {
        return out == null ? AnsiConsole.out() : out;
    }

    @NotNull
    private PrintStream getErr() {
        return err == null ? AnsiConsole.err() : err;
    }

    /**
     * Draws or clears a single-line progress indicator in place. When text from an earlier call is
     * on screen, the cursor first moves left by its length and the rest of the line is erased. A
     * non-null pattern is always passed through String.format, drawn in yellow and remembered; a
     * null pattern only erases the old text and forgets it. Example: after "    50%" is shown, a
     * call with "75%" moves back 7 columns, erases, and prints "    75%".
     */
    public void printProgress(@Nullable String pattern, Object... arguments) {
        Ansi ansi = Ansi.ansi();

        final String text;

        if (progressText != null) {
            ansi = ansi.cursorLeft(progressText.length()).eraseLine(Ansi.Erase.FORWARD);
        }

        if (pattern != null) {
            text = String.format(pattern, arguments);
            progressText = INDENT + text;
            getOut().print(ansi.fg(Ansi.Color.YELLOW).render(progressText).fg(Ansi.Color.DEFAULT));
        } else if (progressText != null){
            getOut().print(ansi);
            progressText = null;
        }
        // The progress text has no line break, so it would stay buffered without an explicit
        // flush.
        flushStreams();
    }

    /**
     * Formats the text, then moves the cursor up one line and 128 columns left to reach the start
     * of the previous line, erases it and prints the new text there.
     */
    public void replaceLastLine(final @NotNull String pattern, Object... arguments) {
        final String text = String.format(pattern, arguments);
        final String line = Ansi.ansi().cursorUp(1).cursorLeft(128).eraseLine(Ansi.Erase.FORWARD).render(text).toString();
        // The already formatted line is passed with no arguments so println2 does not interpret
        // '%' in it again.
        println2(line);
    }

    /**
     * The raw list is expected to hold CommandSpec objects; the cast fails with ClassCastException
     * for anything else. Commands with a null name or marked invisible are left out.
     */
    public void printUsage(@NotNull List list) throws CommandException {
        final ProductVersion productVersion = ProductVersion.getInstance();

        println2("usage: %s <command> [options] [args]", productVersion.getScriptName());
        printNewLine();
        println2("Available commands:");

        final StringBuilder builder = new StringBuilder();
        for (Object command : list) {
            final CommandSpec command1 = (CommandSpec) command;
            if (command1.getName() != null && command1.isVisible()) {
                // Each entry begins with a newline and a tab, so the joined text starts with a
                // blank line right after the "Available commands:" heading.
                builder.append("\n");
                builder.append("\t");
                command1.appendNameAndSummary(builder);
            }
        }

        println2(builder.toString());
        printNewLine();
        println2("Type '%s help <command>' for more information on a specific command.", productVersion.getScriptName());
        println2("Type '%s --version' to see the program version.", productVersion.getScriptName());
        printNewLine();
        println2("%s is a tool for a safe and smooth migration from Subversion to Git.", productVersion.getReadableName());
        println2("For additional information see http://%s/", productVersion.getHost());
    }

    public void printCommandHelp(@NotNull CommandSpec commandSpec) throws TranslatorException {
        final StringBuilder out = new StringBuilder();

        // CommandSpec writes its full help text into the builder, which is then printed as one
        // line block.
        commandSpec.appendHelp(out);

        println2(out.toString());
    }

    /**
     * The EAP notice is printed after the description only for builds flagged as EAP.
     */
    public void printVersion() {
        println2(ProductVersion.getInstance().getFullDescription());
        printEapWarning();
    }

    private void printEapWarning() {
        if (ProductVersion.getInstance().isEap()) {
            println2("This is an EAP build, which you may not like to use in production environment.");
        }
    }


    public void printAbout() {
        final ProductVersion productVersion = ProductVersion.getInstance();
        // The description is passed as an argument to "%s" rather than as the pattern, so a '%'
        // inside it is printed literally.
        println2("%s", productVersion.getFullDescription());
        printEapWarning();
        println2("  (c) Acme Labs 2012-2015 (http://%s/)", productVersion.getHost());
    }

    /**
     * formatErrorChain returns an empty string when no throwable in the chain has a usable
     * message, and then a generic text is shown instead.
     */
    public void printTranslatorError(@NotNull TranslatorException e) {
        final String errorMessage = formatErrorChain(e);

        printError(errorMessage.length() == 0 ? "Unknown error" : errorMessage);
    }

    /**
     * The chained message is printed only when non-empty; the follow-up lines then point the user
     * at the log file when one exists or say that no log could be written.
     */
    public void printUnexpectedError(@NotNull Throwable e, @Nullable File logFile) {
        final String errorMessage = formatErrorChain(e);

        if (errorMessage.length() != 0) {
            printError(errorMessage);
        }

        if (logFile != null) {
            printError("Unexpected error has occurred; please report along with the logs ('%s')", logFile.getAbsoluteFile());
            printError("  to %s, thank you!", ProductVersion.getInstance().getIssuesTrackerUrl());
        } else {
            printError("Unexpected error has occurred; please report to %s, thank you!", ProductVersion.getInstance().getIssuesTrackerUrl());
            printError("It was not possible to write logs.");
        }
    }

    /**
     * Collects the messages of a throwable and its causes into one text, one line per message
     * line, each followed by '\n'. Null or empty messages are skipped, as is a message equal to
     * the one directly before it in the chain, which hides wrappers that repeat their cause's
     * text. Example: Exception("x") caused by Exception("x\ny  ") gives "x\ny\n". A null throwable
     * gives "".
     */
    @NotNull
    public static String formatErrorChain(@Nullable Throwable throwable) {
        final List<String> messages = new ArrayList<String>();

        final Set<Throwable> visitedThrowables = new HashSet<Throwable>();
        String prevMessage = null;
        while (throwable != null) {
            final String message = throwable.getMessage();

            // prevMessage is compared with the raw message before splitting, so only whole
            // identical messages of adjacent throwables are suppressed here.
            if (message != null && message.length() != 0 && (prevMessage == null || !prevMessage.equals(message))) {
                final String[] splitMessage = message.split("\n");
                for (int i = 0; i < splitMessage.length; i++) {
                    final String message1 = splitMessage[i];
                    // Strips only trailing whitespace so that indentation at the start of each
                    // line survives.
                    messages.add(message1.replaceAll("\\s+$", ""));
                }
            }

            // Updated even when the message was skipped, so the comparison is always against the
            // directly preceding throwable.
            prevMessage = message;
            final Throwable cause = throwable.getCause();
            // stop when the cause chain loops back on itself
            if (visitedThrowables.contains(cause)) {
                break;
            }
            visitedThrowables.add(cause);
            throwable = cause;
        }

        // Multi-line messages can still repeat a line already produced by the previous throwable,
        // so adjacent equal lines are collapsed once more here.
        final List<String> messages1 = removeConsecutiveDuplicates(messages);

        final StringBuilder errorMessage = new StringBuilder();
        for (String message : messages1) {
            errorMessage.append(message).append('\n');
        }
        return errorMessage.toString();
    }

    /**
     * Prints to the error stream. A warning change set gets only the short summary with the two
     * access states; any other change set gets the report header followed by the
     * unrecoverable-error sections.
     */
    public void printErrorReport(@NotNull File translatorJar, @NotNull ChangeSet changeSet) {
        ProductVersion productVersion = ProductVersion.getInstance();
        final String readableName = productVersion.getReadableName();
        final String host = String.format("http://%s/", productVersion.getHost());
        final String fullDescription = productVersion.getFullDescription();
        final String scriptName = productVersion.getScriptName();
        final String errorType = changeSet.getMessage();
        final String installDirPath = translatorJar.getAbsolutePath();
        final String issueTrackerUrl = productVersion.getIssuesTrackerUrl();

        // Each repository's state is shown as "READ AND WRITE" or "READ ONLY" according to the
        // change set's writable flags.
        final String git = changeSet.isGitWritable() ? "READ AND WRITE" : "READ ONLY";
        final String svn = changeSet.isSvnWritable() ? "READ AND WRITE" : "READ ONLY";

        if (changeSet.isWarning()) {
            printErrorFormatted(WARNING_SUMMARY_TEMPLATE,
                    errorType, svn, git);
        } else {
            printErrorFormatted(ERROR_REPORT_TEMPLATE,
                    readableName, host, fullDescription);

            // When the change set carries no logs directory, it is looked up through the
            // Subversion repository resolved from the translator path.
            File logsDir = changeSet.getLogsDirectory();
            if (logsDir == null) {
                SvnRepository repository = SvnRepository.forAbsolutePath(translatorJar);
                logsDir = repository.getLogsDir();
            }
            final String logsDirPath = logsDir.getAbsolutePath();
            // Arguments follow the shared positional layout; install path, script and readable
            // name are passed even though this template prints only slots 1 and 5 to 9.
            printErrorFormatted(UNRECOVERABLE_TEMPLATE,
                    errorType, scriptName,
                    installDirPath, readableName, logsDirPath, issueTrackerUrl,
                    svn, git, recoveryUrl());
        }
    }

    /**
     * Builds the same text as the unrecoverable branch of printErrorReport, but with the WARNING
     * heading and without the report header, and returns it instead of printing. The change set's
     * warning flag is not consulted here.
     */
    public static String buildErrorReportMessage(@NotNull File translatorJar, @NotNull ChangeSet changeSet) {
        ProductVersion productVersion = ProductVersion.getInstance();
        final String readableName = productVersion.getReadableName();
        final String scriptName = productVersion.getScriptName();
        final String errorType = changeSet.getMessage();
        final String installDirPath = translatorJar.getAbsolutePath();
        final String issueTrackerUrl = productVersion.getIssuesTrackerUrl();

        final String git = changeSet.isGitWritable() ? "READ AND WRITE" : "READ ONLY";
        final String svn = changeSet.isSvnWritable() ? "READ AND WRITE" : "READ ONLY";

        File logsDir = changeSet.getLogsDirectory();
        if (logsDir == null) {
            SvnRepository repository = SvnRepository.forAbsolutePath(translatorJar);
            logsDir = repository.getLogsDir();
        }
        final String logsDirPath = logsDir.getAbsolutePath();
        return String.format(WARNING_TEMPLATE,
                errorType, scriptName,
                installDirPath, readableName, logsDirPath, issueTrackerUrl,
                svn, git, recoveryUrl());
    }

    /**
     * Built from the product host each time, so it always matches the host shown elsewhere in the
     * reports.
     */
    private static String recoveryUrl() {
        return "http://" + ProductVersion.getInstance().getHost() + "/book/#recovery";
    }

    /**
     * The optional message is printed with no arguments, so it is not treated as a format pattern.
     */
    public void printReportMessage(@Nullable String errorMessage) {
        final ProductVersion productVersion = ProductVersion.getInstance();
        final String readableName = productVersion.getReadableName();
        final String host = String.format("http://%s", productVersion.getHost());
        final String fullDescription = productVersion.getFullDescription();

        printErrorFormatted(ERROR_REPORT_TEMPLATE,
                readableName, host, fullDescription);

        if (errorMessage != null) {
            printErrorFormatted(errorMessage);
        }
    }

    /**
     * Reports a failure that left both repositories open and is safe to retry. Both the translator
     * path and the launch configuration may be null, and placeholders or derived paths are used in
     * their place.
     */
    public void printFailure(@Nullable File translatorJar, @Nullable LaunchConfiguration launchConfiguration,
                                    @NotNull String errorMessage) {

        final ProductVersion productVersion = ProductVersion.getInstance();
        final String readableName = productVersion.getReadableName();
        final String host = String.format("http://%s", productVersion.getHost());
        final String fullDescription = productVersion.getFullDescription();

        printErrorFormatted(ERROR_REPORT_TEMPLATE,
                readableName, host, fullDescription);

        final String scriptName = productVersion.getScriptName();
        final String svnDir;
        // Without a translator path, a literal placeholder is shown so the printed uninstall
        // command still reads as a template for the user to fill in.
        if (translatorJar == null) {
            svnDir = "SVN_REPOS_PATH";
        } else {
            svnDir = translatorJar.getAbsolutePath();
        }

        final String logsDirPath;
        // Without a launch configuration, the logs path is derived from the repository path:
        // "/srv/repo" becomes "/srv/repo/" plus the program name plus "/logs/". A path that
        // already ends in "/" gets no second slash.
        if (launchConfiguration == null) {
            String path = svnDir;
            if (!svnDir.endsWith("/")) {
                path += "/";
            }
            path += ProductVersion.getInstance().getProgramName();
            path += "/logs/";
            logsDirPath = path;
        } else {
            // With a launch configuration, its work directory path is shown as the log location
            // instead.
            logsDirPath = launchConfiguration.getWorkDirectory().getPath();
        }

        final String issueTrackerUrl = productVersion.getIssuesTrackerUrl();

        printErrorFormatted(TEMPORARY_ERROR_TEMPLATE,
                errorMessage, scriptName, svnDir, readableName, logsDirPath, issueTrackerUrl);
    }

    public void printInvalidSvnConfig(@NotNull File repository, @NotNull File configFile, @NotNull String errorMessage) {
        final ProductVersion productVersion = ProductVersion.getInstance();
        final String readableName = productVersion.getReadableName();
        final String host = String.format("http://%s", productVersion.getHost());
        final String fullDescription = productVersion.getFullDescription();

        printErrorFormatted(ERROR_REPORT_TEMPLATE,
                readableName, host, fullDescription);

        final String scriptName = productVersion.getScriptName();
        final String svnDir = repository.getAbsolutePath();
        final String issueTrackerUrl = productVersion.getIssuesTrackerUrl();

        // configFile fills slot 5, so the config file path appears in the line that the template
        // introduces as the error log location.
        printErrorFormatted(INVALID_SVN_CONFIG_TEMPLATE,
                errorMessage, scriptName, svnDir, readableName, configFile, issueTrackerUrl);
    }

    public void printInvalidGitConfig(@NotNull File repository, @NotNull File configFile, @NotNull String errorMessage) {
        final ProductVersion productVersion = ProductVersion.getInstance();
        final String readableName = productVersion.getReadableName();
        final String host = String.format("http://%s", productVersion.getHost());
        final String fullDescription = productVersion.getFullDescription();

        printErrorFormatted(ERROR_REPORT_TEMPLATE,
                readableName, host, fullDescription);

        final String scriptName = productVersion.getScriptName();
        final String svnDir = repository.getAbsolutePath();
        final String issueTrackerUrl = productVersion.getIssuesTrackerUrl();

        // Same argument order as the Subversion variant; svnDir fills %3$s, which this template
        // does not print.
        printErrorFormatted(INVALID_GIT_CONFIG_TEMPLATE,
                errorMessage, scriptName, svnDir, readableName, configFile, issueTrackerUrl);
    }

    public void printUnsyncedCommits(List commits) {
        printNewLine();
        println2(buildUnsyncedMessage(commits));
    }

    /**
     * Builds the recovery instructions for commits that were rolled back. The raw list must hold
     * sync2 ChangeSet objects. The wording switches between singular and plural on whether there
     * is exactly one commit, so an empty list reads as plural with no entries.
     */
    public static String buildUnsyncedMessage(List commits) {
        StringBuilder builder = new StringBuilder();
        if (commits.size() == 1) {
            builder.append("The following commit could not be synchronized with Subversion\n" +
                    "and has been rolled back:\n");
        } else {
            builder.append("The following commits could not be synchronized with Subversion\n" +
                    "and have been rolled back:\n");
        }
        for (Object commit1 : commits) {
            org.tmatesoft.translator.sync2.ChangeSet commit = (org.tmatesoft.translator.sync2.ChangeSet) commit1;
            builder.append("  ");
            // Shows a 7-character abbreviated commit id; the id's string form must be at least 7
            // characters long, or substring throws.
            builder.append(commit.getCommitId().toString().substring(0, 7));
            builder.append(": ");
            builder.append(commit.getOriginalRef());
            builder.append(" moved to ");
            builder.append(commit.getUnsyncedRef());
            builder.append("\n");
        }
        builder.append("\n").append("To recover from the out of sync state:\n");
        builder.append("\n").append("1. Fetch commit notes by running the following command in your working tree:\n");
        // Fetching the shared unsynced ref first gives the user the notes that the later "git show
        // --notes" commands read.
        builder.append("").append("  $ git fetch origin +").append(GitLocation.unsyncedRefName)
                .append(":").append(GitLocation.unsyncedRefName).append("\n");

        if (commits.size() == 1) {
            builder.append("\n").append("2. Fetch unsynced commit:\n");
        } else {
            builder.append("\n").append("2. Fetch unsynced commits:\n");
        }
        // only the first three commits and the last one are listed
        for (int i = 0; i < commits.size(); i++) {
            if (i < 3 || i == commits.size() - 1) {
                org.tmatesoft.translator.sync2.ChangeSet commit = (org.tmatesoft.translator.sync2.ChangeSet) commits.get(i);
                builder.append("  $ git fetch origin +").
                        append(commit.getUnsyncedRef()).append(":").append(commit.getUnsyncedRef()).append("\n");
                if (i == 2 && commits.size() > 4) {
                    builder.append("  ...\n");
                }
            }
        }

        if (commits.size() == 1) {
            builder.append("\n").append("3. Follow recovery instructions:\n");
        } else {
            builder.append("\n").append("3. Follow recovery instructions for each unsynced commit:\n");
        }
        // Uses the same selection of commits and ellipsis rule as the fetch list, so the two lists
        // line up entry for entry.
        for (int i = 0; i < commits.size(); i++) {
            if (i < 3 || i == commits.size() - 1) {
                org.tmatesoft.translator.sync2.ChangeSet commit = (org.tmatesoft.translator.sync2.ChangeSet) commits.get(i);
                builder.append("  $ git show --notes=subgit/unsynced ").append(commit.getUnsyncedRef()).append("\n");
                if (i == 2 && commits.size() > 4) {
                    builder.append("  ...\n");
                }
            }
        }
        return builder.toString();
    }

    @NotNull
    public static String buildRegistrationMessage(List licenseViolationList) {
        StringBuilder message1 = new StringBuilder();
        message1.append(String.format("\nYou've received this message because %s (http://%s/), is installed in your repository.\n",
                ProductVersion.getInstance().getReadableName(), ProductVersion.getInstance().getHost()));

        if (licenseViolationList.size() == 1 && ((LicenseViolation) licenseViolationList.get(0)).getType() == ViolationType.EAP_BUILD_EXPIRED) {
            message1.append(((LicenseViolation) licenseViolationList.get(0)).getMessage());
            message1.append("\n");
        } else {
            message1.append(String.format("Please read important information on %s registration:\n\n",
                    ProductVersion.getInstance().getReadableName()));

            for (Object aLicenseViolationList : licenseViolationList) {
                LicenseViolation violation = (LicenseViolation) aLicenseViolationList;
                message1.append(violation.getMessage()).append("\n");
            }
        }
        return message1.toString();
    }

    @NotNull
    public String buildKeyNotFoundMessage(List keys) {
        final StringBuilder builder = new StringBuilder();
        builder.append("Registration key file has not been found at the following locations:\n\n");
        for (Object key1 : keys) {
            File key = (File) key1;
            builder.append("  ").append(key).append('\n');
        }
        builder.append('\n');
        builder.append("You may specify registration key file location with the --key option.");
        return builder.toString();
    }

    @NotNull
    public static String buildNoRefsMessage() {
        return String.format("No changed refs detected:\n" +
                        "Please make sure STDIN is redirected into %s pre-receive hook",
                ProductVersion.getInstance().getProgramName());
    }

    @NotNull
    public static String buildRejectedRefsMessage(List list) {
        final StringBuilder builder = new StringBuilder();
        builder.append("Update of the following refs has been REJECTED:\n");
        for (Object aList : list) {
            RefUpdate2 refUpdate = (RefUpdate2) aList;
            final String refName = refUpdate.getRef().getName();
            builder.append("\t").append(refName).append("\n");
        }
        return builder.toString();
    }

    @NotNull
    public static String commitRejectedMessage() {
        // %1$s is used twice, so the single readable-name argument fills both places.
        return String.format("Commit rejected: %1$s installation is in progress.\n" +
                "Commits will be allowed as soon as %1$s installation is completed.", ProductVersion.getInstance().getReadableName());
    }

    @NotNull
    public static String pushRejectedMessage() {
        return String.format("Push rejected: %1$s installation is in progress.\n" +
                "Pushes will be allowed as soon as %1$s installation is completed.", ProductVersion.getInstance().getReadableName());
    }

    @NotNull
    public static String operationRejectedMessage() {
        return String.format("Operation rejected: %1$s installation is in progress.\n" +
                "Operations will be allowed as soon as %1$s installation is completed.", ProductVersion.getInstance().getReadableName());
    }

    /**
     * Sent to the error stream without format arguments, so the text is printed as is.
     */
    public void printErrorMessage(@NotNull String error) {
        printErrorFormatted(error);
    }

    /**
     * Changes the static Jansi setting, so it affects ANSI rendering for every reporter and caller
     * in the process, not only this instance.
     */
    public void setColorEnabled(boolean colorEnabled) {
        Ansi.setEnabled(colorEnabled);
    }

    /**
     * Prints a normalized repository path next to the directory, e.g. "    /trunk : /data/dir", or
     * "<root>" when the path is null or empty.
     */
    public void printPathMessage(@NotNull File privateDir, @Nullable String path) {
        final String displayPath = formatPath(path);
        printIndented("%s : %s", displayPath, privateDir);
    }

    /**
     * Filled cells are floor(progress * 10 / 100); values of 100 or more fill the bar. Example: 37
     * gives 3 '|' and 7 spaces, "[|||       ]"; 9 gives an empty bar.
     */
    public String progressBar(int progress) {
        final int i;
        if (progress >= 100) {
            i = BAR_WIDTH;
        } else {
            i = (int) Math.floor(((double)progress * BAR_WIDTH) / 100.0);
        }
        final StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int j = 0; j < i; j++) {
            builder.append('|');
        }
        for (int j = 0; j < BAR_WIDTH - i; j++) {
            builder.append(' ');
        }
        builder.append(']');
        return builder.toString();
    }

    /**
     * Any value at or above max gives 100; otherwise the ratio is truncated toward zero. Example:
     * value 1, max 3 gives 33. When max is 0 and value is 0, the first branch returns 100.
     */
    public int percentOf(long value, long max) {
        if (value >= max) {
            return 100;
        }
        return (int) (((double)value / max) * 100.0);
    }

    /**
     * Removes at most one leading and one trailing '/' and then puts back a single leading '/'.
     * Example: "/trunk/" gives "/trunk", "branches" gives "/branches", and "/", "" or null give
     * "<root>".
     */
    @NotNull
    public static String formatPath(@Nullable String path) {
        if (path != null) {
            if (path.startsWith("/")) {
                path = path.substring("/".length());
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
        }
        final String displayPath = path == null || path.length() == 0 ? "<root>" : "/" + path;
        return displayPath;
    }

    /**
     * Wraps the value in double quotes when it contains any character other than letters, digits,
     * '_', '-', '.', '/' or '\'; a space or ':' triggers quoting, and an empty string is returned
     * unquoted.
     */
    public static String quoteIfNeeded(String value) {
        boolean quote = false;
        for (char ch : value.toCharArray()) {
            if (!Character.isLetterOrDigit(ch) && '_' != ch && '-' != ch && '.' != ch && '/' != ch && '\\' != ch) {
                quote = true;
                break;
            }
        }
        if (quote) {
            return "\"" + value + "\"";
        }
        return value;
    }

    @NotNull
    private static List removeConsecutiveDuplicates(@NotNull List messages) {
        final List messages1 = new ArrayList(messages.size());
        String prevMessage = null;
        for (Object message2 : messages) {
            String message = (String) message2;
            if (prevMessage == null || !prevMessage.equals(message)) {
                messages1.add(message);
                prevMessage = message;
            }
        }
        return messages1;
    }

    /**
     * The foreground color is reset to default after the text, so color does not spill into later
     * output.
     */
    private static String colorize(@NotNull String line, Ansi.Color red) {
        return Ansi.ansi().fg(red).render(line).fg(Ansi.Color.DEFAULT).toString();
    }

    /**
     * Resolves the same streams the print methods use, so console-backed reporters flush the ANSI
     * console streams.
     */
    public void flushStreams() {
        flushStream(getOut());
        flushStream(getErr());
    }

    /**
     * Any failure while flushing, including unchecked errors, is logged at info level and
     * swallowed, so reporting continues when a stream is broken.
     */
    private void flushStream(@Nullable PrintStream stream) {
        try {
            if (stream != null) {
                stream.flush();
            }
        } catch (Throwable e1) {
            AppLogger.getLogger().info(e1);
        }
    }
}
