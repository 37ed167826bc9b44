package com.tools.vcs.bridge.model;

import com.tools.vcs.bridge.core.RepositoryContext;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Reads settings from the Git configuration of a context's repository (its own config, the user's
 * and the system's).
 */
public class BridgeConfig {

    /**
     * Returns defaultValue when the setting is absent or is not a boolean (such as
     * core.autocrlf=input).
     */
    @SneakyThrows(TranslatorException.class)
    public boolean getBoolean(@NotNull RepositoryContext context, @NotNull String section, @NotNull String name, boolean defaultValue) {
        try {
            return context.getRepository().getConfig().getBoolean(section, name, defaultValue);
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }
}
