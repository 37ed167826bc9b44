/*
 * Serves help and configuration texts from three resource bundles (commands, options, config),
 * loaded once into a shared instance, and reads whole classpath resources into byte arrays. Every
 * text lookup goes through lookupWithReplacements, which fetches a string, treats a missing, blank
 * or unreadable entry as null, and substitutes ${...} placeholders by regex. Program name, full
 * name and host are always substituted, plus ${value} or ${sectionId} when a caller supplies a
 * value. Command and option texts are found by composing keys from the command name, the option
 * names and fixed suffixes, trying more specific keys first.
 */
package org.tmatesoft.translator.util;

import com.shared.lib.core.errors.CoreException;
import org.tmatesoft.translator.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.Option;

public class Messages {

    /**
     * Base names for ResourceBundle.getBundle, resolved by the standard bundle lookup for the
     * default locale.
     */
    public static final String COMMANDS_BUNDLE_NAME = "org.tmatesoft.translator.client.commands";
    public static final String OPTIONS_BUNDLE_NAME = "org.tmatesoft.translator.client.options";
    public static final String CONFIG_BUNDLE_NAME = "org.tmatesoft.translator.client.config";

    /**
     * Absolute classpath paths (leading '/') meant for readResource, which resolves them from the
     * classpath root rather than from this class's package.
     */
    public static final String AUTHORS_SAMPLE_PATH = "/org/tmatesoft/translator/repository/scripts/samples/authors";
    public static final String CREDENTIAL_HELPER_SAMPLE_PATH = "/org/tmatesoft/translator/repository/scripts/samples/credentialHelper";

    /**
     * Built during class initialization, so a missing bundle surfaces as a
     * MissingResourceException when the class is first used. The constructor only stores the
     * bundles, so it does not touch DEFAULT_REPLACEMENTS, which is initialized after this field.
     */
    private static final Messages INSTANCE = new Messages(
        ResourceBundle.getBundle(COMMANDS_BUNDLE_NAME),
        ResourceBundle.getBundle(OPTIONS_BUNDLE_NAME),
        ResourceBundle.getBundle(CONFIG_BUNDLE_NAME));

    public static Messages getInstance() {
        return INSTANCE;
    }

    /**
     * Regex patterns, not literal text: '$', '{' and '}' are escaped so that String.replaceAll
     * matches the literal placeholder such as "${programName}".
     */
    private static final String PROGRAM_NAME_REGEX = "\\$\\{programName\\}";
    private static final String PROGRAM_FULL_NAME_REGEX = "\\$\\{programFullName\\}";
    private static final String PROGRAM_HOST_REGEX = "\\$\\{programHost\\}";
    private static final String VALUE_REGEX = "\\$\\{value\\}";
    private static final String VALUE_PLACEHOLDER_REGEX = "\\$\\{value\\}";
    private static final String SECTION_ID_REGEX = "\\$\\{sectionId\\}";

    private static final String PREVIEW_SUFFIX = ".preview";
    private static final String DESCRIPTION_SUFFIX = ".description";
    private static final String VALUE_SUFFIX = ".value";
    private static final String VALUES_SUFFIX = ".values";
    private static final String VALUE_KEY_SUFFIX = ".value";
    private static final String SECTION_ID_SUFFIX = ".section.id";
    private static final String HEADER_SUFFIX = ".header";

    /**
     * Maps each placeholder pattern to its replacement text for every looked-up string; the values
     * are read from ProductVersion once, when this class initializes.
     */
    private static final Map DEFAULT_REPLACEMENTS = new HashMap() {
        {
            put(PROGRAM_NAME_REGEX, ProductVersion.getInstance().getScriptName());
            put(PROGRAM_FULL_NAME_REGEX, ProductVersion.getInstance().getReadableName());
            put(PROGRAM_HOST_REGEX, ProductVersion.getInstance().getHost());
        }
    };

    /**
     * Returns DEFAULT_REPLACEMENTS itself when value is null, so the extra placeholder stays as
     * literal text in the result. Otherwise it returns a fresh copy with one more entry, leaving
     * the shared map unchanged. The returned map must not be modified, since it may be the shared
     * one.
     */
    @NotNull
    private static Map withReplacement(@NotNull String regex, @Nullable String value) {
        if (value == null) {
            return DEFAULT_REPLACEMENTS;
        }

        Map replacements = new HashMap();
        replacements.putAll(DEFAULT_REPLACEMENTS);
        replacements.put(regex, value);
        return replacements;
    }

    private final ResourceBundle commandsBundle;
    private final ResourceBundle optionsBundle;
    private final ResourceBundle configBundle;

    public Messages(ResourceBundle commandsBundle, ResourceBundle optionsBundle, ResourceBundle configBundle) {
        this.commandsBundle = commandsBundle;
        this.optionsBundle = optionsBundle;
        this.configBundle = configBundle;
    }

    /**
     * Returns null when the resource is not found, or when FileUtils.copy fails with a
     * CoreException, which is logged at info level.
     */
    public byte[] readResource(String resourcePath) {
        InputStream in = getClass().getResourceAsStream(resourcePath);
        if (in == null) {
            return null;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            FileUtils.copy(in, out);
            return out.toByteArray();
        } catch (CoreException e) {
            AppLogger.getLogger().info(e);
            return null;
        }
    }

    /**
     * Prefers "<command>.values" and falls back to "<command>.value"; for command "cmd" that is
     * "cmd.values", then "cmd.value". A null command yields the bare keys ".values" and ".value".
     */
    @Nullable
    public String getCommandValue(@Nullable String commandName) {
        String valuesKey = commandName == null ? VALUES_SUFFIX : commandName + VALUES_SUFFIX;
        String values = lookup(commandsBundle, valuesKey);

        String valueKey = commandName == null ? VALUE_SUFFIX : commandName + VALUE_SUFFIX;
        return values == null ? lookup(commandsBundle, valueKey) : values;
    }

    /**
     * True only when "<command>.value" is missing or blank; the ".values" key that getCommandValue
     * prefers is not consulted here.
     */
    public boolean hasNoValue(@Nullable String commandName) {
        String valueKey = commandName == null ? VALUE_SUFFIX : commandName + VALUE_SUFFIX;
        return lookup(commandsBundle, valueKey) == null;
    }

    /**
     * Looks up "<command>.preview" with ${value} replaced by getCommandValue's result, or left as
     * is when that is null. A missing or blank preview raises CommandException.
     */
    @NotNull
    public String getPreview(@Nullable String commandName) throws CommandException {
        String currentValue = getCommandValue(commandName);

        String previewKey = commandName == null ? PREVIEW_SUFFIX : commandName + PREVIEW_SUFFIX;
        String preview = lookupWithReplacements(commandsBundle, previewKey,
            withReplacement(VALUE_REGEX, currentValue));

        if (preview == null) {
            throw CommandException.create("No preview found for command '%s'.", commandName);
        } else {
            return preview;
        }
    }

    /**
     * Uses "<command>.description" the same way. When it is missing or blank, it falls back to
     * getPreview; if the preview is also missing, the failure is rethrown as a TranslatorException
     * with the original as cause.
     */
    @NotNull
    public String getDescription(@Nullable String commandName) throws TranslatorException {
        String currentValue = getCommandValue(commandName);

        String descriptionKey = commandName == null ? DESCRIPTION_SUFFIX : commandName + DESCRIPTION_SUFFIX;
        String description = lookupWithReplacements(commandsBundle, descriptionKey,
            withReplacement(VALUE_REGEX, currentValue));

        if (description == null) {
            // fall back to the preview
            try {
                return getPreview(commandName);
            } catch (TranslatorException e) {
                throw TranslatorException.create(e,
                    "Neither preview nor description found for command '%s'", commandName);
            }
        } else {
            return description;
        }
    }

    /**
     * Tries keys from most to least specific and returns the first non-blank one. For command
     * "cmd" and an option with long name "path" and short name "p", that is "cmd.path.value", then
     * "path.value", then "p.value". A null command or short name drops the matching key.
     */
    @Nullable
    public String getOptionValue(@Nullable String commandName, Option option) {
        List keysToLookup = new ArrayList();
        if (commandName != null) {
            keysToLookup.add(commandName + "." + option.getLongName() + VALUE_KEY_SUFFIX);
        }
        keysToLookup.add(option.getLongName() + VALUE_KEY_SUFFIX);
        if (option.getShortName() != null) {
            keysToLookup.add(option.getShortName() + VALUE_KEY_SUFFIX);
        }

        for (String key : (List<String>)keysToLookup) {
            String result = lookup(optionsBundle, key);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Same key order as getOptionValue but without the ".value" suffix, and each candidate gets
     * ${value} replaced by the option's value. Throws when none of the keys has non-blank text.
     */
    @NotNull
    public String getOptionDescription(@Nullable String commandName, Option option) throws TranslatorException {
        String currentValue = getOptionValue(commandName, option);

        List keysToLookup = new ArrayList();
        if (commandName != null) {
            keysToLookup.add(commandName + "." + option.getLongName());
        }
        keysToLookup.add(option.getLongName());
        if (option.getShortName() != null) {
            keysToLookup.add(option.getShortName());
        }

        for (String key : (List<String>)keysToLookup) {
            String result = lookupWithReplacements(optionsBundle, key,
                withReplacement(VALUE_REGEX, currentValue));
            if (result != null) {
                return result;
            }
        }
        throw TranslatorException.create("No description found for option '%s'.",
            option.getLongName());
    }

    /**
     * Returns the "<section>.header" text, or an empty string when it is missing or blank, so
     * callers never get null.
     */
    public String getSectionHeader(String sectionName) {
        String headerKey = sectionName + HEADER_SUFFIX;
        String result = lookup(configBundle, headerKey);
        if (result == null) {
            return "";
        }

        return result;
    }

    /**
     * The section text is stored under the bare section name. Its ${sectionId} placeholder is
     * filled from "<section>.section.id" when that exists, and is otherwise left literal. Missing
     * text gives an empty string.
     */
    @NotNull
    public String getSectionText(@NotNull String sectionName) {
        String sectionId = getSectionId(sectionName);

        String result = lookupWithReplacements(configBundle, sectionName,
            Messages.withReplacement(SECTION_ID_REGEX, sectionId));
        if (result == null) {
            return "";
        }

        return result;
    }

    @Nullable
    public String getSectionId(@NotNull String sectionName) {
        String sectionIdKey = sectionName + SECTION_ID_SUFFIX;
        return lookup(configBundle, sectionIdKey);
    }

    /**
     * The key is "<section>.<key>" from the spec; for example, section "core" and key "path" give
     * "core.path". ${sectionId} is filled as in getSectionText, and missing text gives "".
     */
    @NotNull
    public String getSectionDescription(CommandSpec cmdSpec) {
        String sectionId = getSectionId(cmdSpec.getSection().getName());

        String key = cmdSpec.getSection().getName() + "." + cmdSpec.getKey();
        String result = lookupWithReplacements(configBundle, key,
            Messages.withReplacement(SECTION_ID_REGEX, sectionId));
        if (result == null) {
            return "";
        }
        return result;
    }

    @Nullable
    private static String lookup(ResourceBundle bundle, String key) {
        return lookupWithReplacements(bundle, key, DEFAULT_REPLACEMENTS);
    }

    /**
     * MissingResourceException is the ordinary no-such-key case and is not logged. Any other
     * failure, such as the ClassCastException getString throws for a non-string value, is logged
     * and also yields null.
     */
    @Nullable
    private static String lookupWithReplacements(ResourceBundle bundle, String key, Map replacements) {
        try {
            return applyReplacements(bundle.getString(key), replacements);
        } catch (MissingResourceException e) {
            return null;
        } catch (Exception e) {
            AppLogger.getLogger().info(e);
            return null;
        }
    }

    /**
     * Blank or whitespace-only entries count as absent, so an empty entry behaves like a missing
     * key for every caller; getPreview, for example, then throws. Each map key is applied with
     * String.replaceAll in the map's iteration order, which HashMap leaves unspecified.
     */
    private static String applyReplacements(String str, Map replacements) {
        if (str == null) {
            return null;
        }

        if (str.trim().length() == 0) {
            return null;
        }

        String result = str;
        for (Map.Entry entry : (Set<Map.Entry>)replacements.entrySet()) {
            result = result.replaceAll((String) entry.getKey(), (String) entry.getValue());
        }
        return result;
    }
}
