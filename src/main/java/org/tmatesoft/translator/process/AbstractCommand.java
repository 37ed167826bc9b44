/*
 * Turns the raw argument list of an Invocation into option values, positional arguments and an
 * optional subcommand, then calls the subclass's configure step unless the help flag is present.
 * Hyphen-prefixed arguments are resolved through the subclass hook createOption, with
 * unknownOption as the fallback, and an Option.NONE result is rejected as an unknown option.
 * Subclasses usually implement createOption with findOptionIn, which searches the common options
 * from getAllOptions plus any extras, and they declare subcommands through getCommands.
 * createOption, getCommands and configure all run inside the base constructor, before any subclass
 * field initializers have run.
 */
package org.tmatesoft.translator.process;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractCommand implements Arguments {

    /**
     * Flags common to every command; none of them takes a value, so each is stored with a null
     * value and tested only by presence.
     */
    public static final Option helpOption = Option.create("help", "h", false);
    public static final Option debugOption = Option.create("debug", null, false);
    public static final Option consoleOption = Option.create("console", null, false);

    /**
     * Default option set that findOptionIn searches before any extra options; subclasses widen it
     * by overriding getAllOptions.
     */
    private static final List<Option> allOptions = Arrays.asList(helpOption, debugOption, consoleOption);

    private final Invocation arguments;
    /**
     * Keyed by Option instance, and Option does not override equals, so lookups need the same
     * object that createOption returned. A flag is stored with a null value, which is why
     * hasOption checks the key rather than the value.
     */
    private final Map<Option, String> optionValues;
    /**
     * Arguments that are neither options, option values nor the subcommand, kept in command-line
     * order.
     */
    private final List<String> positionalArgs;

    private Option subcommand;

    protected AbstractCommand(@NotNull Invocation arguments) throws TranslatorException {
        this.arguments = arguments;
        this.optionValues = new HashMap<Option, String>();
        this.positionalArgs = new ArrayList<String>();

        parse(arguments);

        if (!hasHelp()) {
            // configuration is skipped when help was requested
            configure();
        }
    }

    /**
     * Maps option text, with its hyphens already removed, to an Option; longName is true for the
     * double-dash form. A null result is replaced by unknownOption, and Option.NONE makes parsing
     * fail.
     */
    @NotNull
    protected abstract Option createOption(@NotNull String name, boolean longName);

    protected abstract void configure() throws TranslatorException;

    @NotNull
    public Invocation getArguments() {
        return arguments;
    }

    @Nullable
    public String getName() {
        return getArguments().getCommand();
    }

    @Nullable
    public String getOptionValue(@NotNull Option option) {
        return optionValues.get(option);
    }

    public boolean hasOption(@NotNull Option option) {
        return optionValues.containsKey(option);
    }

    @NotNull
    protected List<String> getPositionalArgs() {
        return positionalArgs;
    }

    /**
     * Always throws, building the message from the option's usage text.
     */
    public void missingOption(Option option) throws CommandException {
        throw CommandException.create("Missing option: %s", option.formatUsage(getName()));
    }

    @NotNull
    protected Collection<Option> getAllOptions() {
        return allOptions;
    }

    @NotNull
    public String getWorkingDir() {
        return getArguments().getInput();
    }

    /**
     * Walks the arguments once, left to right. Example with commands install and uninstall and a
     * value-taking option -o: 'install -o out a b' yields subcommand install, value 'out' for -o,
     * and positional arguments 'a' and 'b'.
     */
    private void parse(@NotNull Invocation invocation) throws CommandException {
        List<String> args = invocation.getArguments();

        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i).trim();

            Option option = findOption(arg);
            if (option == null) {
                // Only the first non-option argument can become the subcommand, and findCommand
                // throws if it is not a known command name instead of treating it as positional.
                if (!getCommands().isEmpty() && getSubcommand() == null) {
                    // reference not to command option, but to actual subcommand
                    setSubcommand(findCommand(arg));
                } else {
                    addPositionalArg(arg);
                }
            } else if (option == Option.NONE) 
            	throw CommandException.create("Unknown option '%s'", arg);
            else {
                // here: option is not null && != Option.NONE => proper option may have value

                String optionValue = null;
                // The next argument is taken verbatim as the value even if it starts with a
                // hyphen, so '-o -x' stores '-x' for -o.
                if (option.isValueRequired()) {
                    // here: option may expect value => advance argument
                    if (i + 1 >= args.size()) {
                        throw CommandException.create("Option '%s' needs value.", arg);
                    }

                    optionValue = args.get(i + 1).trim();
                    // advance argument counter
                    i++;
                }

                // Repeating an option overwrites its earlier value, so the last occurrence wins.
                setOptionValue(option, optionValue);
            }
        }

        // When commands are declared a subcommand is mandatory, even if only --help was given.
        if (getSubcommand() == null && !getCommands().isEmpty())
            throw CommandException.create("No subcommand has been specified.");
        }

    @Nullable
    private Option findOption(@NotNull String s) {
        final boolean longName;
        final String optionText;
        // The double-dash test must come first because every double-dash argument also starts with
        // a single dash. A bare '-' or '--' yields empty option text, which is still passed to
        // createOption.
        if (s.startsWith("--")) {
            longName = true;
            optionText = s.substring("--".length());
        } else if (s.startsWith("-")) {
            longName = false;
            optionText = s.substring("-".length());
        } else {
            // short/long arg names should have hyphen prefix, so treat anything else as non-option
            return null;
        }

        Option option = createOption(optionText, longName);
        if (option == null) option = unknownOption(optionText, longName);

        return option;
    }

    /**
     * Helper for createOption implementations: it returns the first option whose long or short
     * name, chosen by longName, equals the text. A short name never matches a double-dash
     * argument, and a long name never matches a single-dash one.
     */
    @NotNull
    protected Option findOptionIn(@NotNull String optionText, boolean longName, @Nullable Collection<Option> extraOptions) {
        Collection<Option> allOptions = new ArrayList<Option>(getAllOptions());
        if (extraOptions != null) {
            allOptions.addAll(extraOptions);
        }

        for (Option option : allOptions) {
            if (option == Option.NONE) {
                // cannot consider anyone but proper option here
                continue;
            }

            boolean equal = false;
            if (longName && option.getLongName() != null) {
                equal = option.getLongName().equals(optionText);
            } else if (!longName && option.getShortName() != null) {
                equal = option.getShortName().equals(optionText);
            }

            if (equal) {
                // we found matching option
                return option;
            }
        }

        // No match falls back to unknownOption, so the result is never null.
        return unknownOption(optionText, longName);
    }

    @NotNull
    protected Option findCommand(@NotNull String commandText) throws CommandException {
        // Subcommands are matched by exact long name only; short names are ignored.
        for (Option option : getCommands()) {
            // find all commands by long name only
            if (commandText.equals(option.getLongName())) {
                // we found matching command descriptor
                return option;
            }
        }

        // Joins the known names with commas, giving for example "Unknown command 'foo', should be
        // one of 'install, uninstall'."; with a single command the message names just that one.
        if (getCommands().size() > 1) {
            StringBuffer sb = new StringBuffer();
            for (Iterator<Option> iterator = getCommands().iterator(); iterator.hasNext();) {
                Option cmd = iterator.next();
                sb.append(cmd.getLongName());
                if (iterator.hasNext()) {
                    sb.append(", ");
                }
            }
            throw CommandException.create("Unknown command '%s', should be one of '%s'.", commandText, sb);
        } else {
            throw CommandException.create("Unknown command '%s', only '%s' is supported.", commandText, getCommands().get(0).getLongName());
        }
    }

    /**
     * Default result for unmatched option text. Because parse rejects Option.NONE as unknown, a
     * subclass that wants to accept extra options overrides this.
     */
    @NotNull
    protected Option unknownOption(@NotNull String optionText, boolean longName) { return Option.NONE; }

    private void setOptionValue(@NotNull Option option, @Nullable String optionValue) {
        optionValues.put(option, optionValue);
    }

    private void addPositionalArg(@NotNull String arg) {
        positionalArgs.add(arg);
    }

    private void setSubcommand(@NotNull Option subcommand) {
        this.subcommand = subcommand;
    }

    @Nullable
    public Option getSubcommand() {
        return subcommand;
    }

    /**
     * An empty list means the command has no subcommands, so parse sends every non-option argument
     * to the positional list.
     */
    protected List<Option> getCommands() {
        return Collections.emptyList();
    }

    public boolean hasDebug() {
        return hasOption(debugOption);
    }

    public boolean hasConsole() {
        return hasOption(consoleOption);
    }

    public boolean hasHelp() {
        return hasOption(helpOption);
    }

    @NotNull
    protected List<File> getPositionalFiles() {
        List<String> paths = getPositionalArgs();
        List<File> files = new ArrayList<File>();
        for (String path : paths) {
            // Each path is wrapped as given; relative paths are not resolved against
            // getWorkingDir.
            files.add(new File(path));
        }

        return files;
    }
}
