/*
 * Wraps a CommandSpec so that messages can name a setting; getName and toString both give the
 * spec's string form.
 */
package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;

/**
 * A setting of one location as named in messages: "section.subsection.key".
 */
public class OptionKey {

    @NotNull
    private final CommandSpec spec;

    public OptionKey(@NotNull CommandSpec spec) {
        this.spec = spec;
    }

    @NotNull
    public CommandSpec getSpec() {
        return spec;
    }

    @NotNull
    public String getName() {
        return spec.toString();
    }

    @Override
    public String toString() {
        return getName();
    }
}
