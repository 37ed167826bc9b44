/*
 * Binds a value to a config section, with an optional fallback section, and writes that pair into
 * a CommandSpec. apply uses the main section, applyOptional uses the fallback section, and
 * describe renders the pair for messages.
 */
package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractSetting {

    protected static final ConfigStore DUMMY = ConfigStore.of("dummy");

    private GitSettings owner;
    private ConfigStore section;
    private ConfigStore fallbackSection;
    private String value;

    public AbstractSetting(@NotNull GitSettings owner, @Nullable ConfigStore fallback, @NotNull ConfigStore section, @Nullable String value) {
        this.owner = owner;
        this.section = section;
        this.fallbackSection = fallback;
        this.value = value;
    }

    protected GitSettings getOwner() {
        return owner;
    }

    protected String getValue() {
        return value;
    }

    public CommandSpec apply(CommandSpec spec) {
        return spec.withSection(section.getName()).withValue(value);
    }

    /**
     * Returns null instead of a spec when no fallback section was given, so callers must check the
     * result.
     */
    protected CommandSpec applyOptional(CommandSpec spec) {
        if (fallbackSection != null) {
            return spec.withSection(fallbackSection.getName()).withValue(value);
        }
        return null;
    }

    /**
     * Example: section "svn" with value "origin" gives [svn "origin"], and a null value gives just
     * [svn].
     */
    @NotNull
    public String describe() {
        if (value != null) {
            return '[' + section.getName() + " \"" + value + "\"]";
        }
        return '[' + section.getName() + ']';
    }
}
