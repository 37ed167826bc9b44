package org.tmatesoft.translator.command;

import org.tmatesoft.translator.process.Option;

/**
 * The option naming a registration key file: `--key FILE`.
 */
public final class RegistrationFileOption {

    public static final Option OPTION = Option.create("key", null, true);

    private RegistrationFileOption() {
    }
}
