/*
 * Describes one command-line option or positional parameter and renders its usage and help text.
 * Instances are compared by identity, so the shared constants and the objects returned by a
 * command's option lookup act as keys for parsed values. appendUsage builds the usage form from
 * the names and a value placeholder supplied by Messages, and formatHelp adds a tab and the
 * localized description. NONE is a sentinel with empty names that parsers treat as an unrecognized
 * option.
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.Messages;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Command-line option with an optional short name (given after a single dash) and an optional long name
 * (given after a double dash).
 */
public class Option {

    /**
     * findOptionIn skips this instance explicitly, so its empty names never match, not even empty
     * option text.
     */
    public static final Option NONE = Option.create("", "", false);
    public static final Option ASYNC = Option.create("async", null, false);

    /**
     * Whether the option is followed by a value.
     */
    private boolean valueRequired;
    private String shortName;
    private String longName;
    private boolean visible;

    /**
     * Positional options are printed by their long name alone, without hyphens.
     */
    private boolean positional;

    /**
     * Shorthand for a non-positional, visible option.
     */
    public static Option create(@NotNull String longName, @Nullable String shortName, boolean valueRequired) {
        return create(longName, shortName, valueRequired, false, true);
    }

    /**
     * Non-positional option with explicit visibility.
     */
    public static Option create(@NotNull String longName, @Nullable String shortName, boolean valueRequired, boolean visible) {
        return create(longName, shortName, valueRequired, false, visible);
    }

    public static Option create(@NotNull String longName, @Nullable String shortName, boolean valueRequired, boolean positional, boolean visible) {
        return new Option(longName, shortName, valueRequired, positional, visible);
    }

    /**
     * Accepts a null long name, which appendUsage and getFlagName both handle by falling back to
     * the short name.
     */
    private Option(@Nullable String longName, @Nullable String shortName, boolean valueRequired, boolean positional, boolean visible) {
        this.longName = longName;
        this.shortName = shortName;
        this.valueRequired = valueRequired;
        this.visible = visible;
        this.positional = positional;
    }

    public boolean isPositional() {
        return positional;
    }

    @NotNull
    public String formatHelp(@Nullable String language) {
        StringBuilder sb = new StringBuilder();
        appendUsage(sb, language);
        sb.append("\t");
        String description;
        try {
            description = getDescription(language);
        } catch (TranslatorException e) {
            // A missing description is logged and replaced by an empty string, so the help output
            // still lists the option.
            AppLogger.getLogger().info(e);
            description = "";
        }
        sb.append(description);
        return sb.toString();
    }

    @NotNull
    public String formatUsage(@Nullable String language) {
        StringBuilder sb = new StringBuilder();
        appendUsage(sb, language);
        return sb.toString();
    }

    /**
     * Examples: long 'help' with short 'h' renders '-h [--help]', long-only 'debug' renders
     * '--debug', and a positional option named 'path' renders 'path'. If Messages returns a
     * placeholder for the option, it follows after one space.
     */
    public void appendUsage(@NotNull StringBuilder sb, @Nullable String language) {
        String optionValue = Messages.getInstance().getOptionValue(language, this);

        if (isPositional()) {
            sb.append(getLongName());
        } else {
            if (getShortName() != null) {
                sb.append("-");
                sb.append(getShortName());
            }
            if (getLongName() != null) {
                if (getShortName() != null) {
                    sb.append(" [");
                }
                sb.append("--");
                sb.append(getLongName());
                if (getShortName() != null) {
                    sb.append("]");
                }
            }
        }
        if (optionValue != null) {
            sb.append(' ');
            sb.append(optionValue);
        }
    }

    @NotNull
    public String getDescription(@Nullable String language) throws TranslatorException {
        return Messages.getInstance().getOptionDescription(language, this);
    }

    @Nullable
    public String getLongName() {
        return longName;
    }

    @Nullable
    public String getShortName() {
        return shortName;
    }

    /**
     * Prefers the long form, e.g. '--debug'; only a short-only option yields a single-dash form
     * such as '-h'.
     */
    @NotNull
    public String getFlagName() {
        return getLongName() != null ? "--" + getLongName() : "-" + getShortName();
    }

    public boolean isValueRequired() {
        return valueRequired;
    }

    public boolean isVisible() {
        return visible;
    }
}
