package org.tmatesoft.translator.config;

/**
 * Settings named in messages to the user.
 */
public final class ConfigOptions {

    /** Whether the mirror is shared by several users. */
    public static final OptionKey SHARED_OPTION = new OptionKey(CommandSpec.create(ConfigStore.PREFIX, "shared"));
    /** The translation direction of a location. */
    public static final OptionKey TRANSLATION_DIRECTION = new OptionKey(CommandSpec.TRANSLATION_DIRECTION);

    private ConfigOptions() {
    }
}
