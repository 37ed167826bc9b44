/*
 * Extends the install arguments with six credential options (username, password, non-interactive,
 * trust-server-cert, private key and its passphrase) and typed getters for their parsed values.
 * Every option this class creates is placed in the default option group. Validation runs the
 * inherited checks first and then adds one cross-option rule.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Provides credentials options.
 *
 */
public class CredentialsOptions extends InstallArguments implements FileProvider {

    /**
     * Shared static definitions; valued options are read back through getOptionValue and flag
     * options through hasOption.
     */
    public static final Option usernameOption = Option.create("username", null, true, true);
    public static final Option passwordOption = Option.create("password", null, true, true);
    public static final Option nonInteractiveOption = Option.create("non-interactive", null, false, true);
    public static final Option trustServerCertOption = Option.create("trust-server-cert", null, false, true);
    public static final Option privateKeyOption = Option.create("private-key", null, true, true);
    public static final Option privateKeyPassphraseOption = Option.create("private-key-passphrase", null, true, true);

    public CredentialsOptions(@NotNull Invocation invocation) throws TranslatorException {
        super(invocation);
    }

    @NotNull
    @Override
    protected Option createOption(@NotNull String name, boolean optional) {
        // The group is always the default one, whatever the name or optional flag, so these
        // options are listed together.
        return createGroupedOption(name, optional, OptionGroup.DEFAULT.getName());
    }

    @Override
    protected void validateOptions() throws CommandException {
        // Inherited checks run first, so their errors are thrown before the rule below is tested.
        super.validateOptions();

        // Trust-server-cert is accepted only together with non-interactive; for example, passing
        // just the trust flag throws a CommandException naming both flags.
        if (isTrustServerCert() && !isNonInteractive()) {
            throw CommandException.create("Option %s requires %s", trustServerCertOption.getFlagName(), nonInteractiveOption.getFlagName());
        }
    }

    @Nullable
    public String getUsername() {
        return getOptionValue(usernameOption);
    }

    @Nullable
    public String getPassword() {
        return getOptionValue(passwordOption);
    }

    public boolean isNonInteractive() {
        return hasOption(nonInteractiveOption);
    }

    public boolean isTrustServerCert() {
        return hasOption(trustServerCertOption);
    }

    @Nullable
    public File getPrivateKeyFile() {
        final String privateKeyFilePath= getOptionValue(privateKeyOption);
        // No option gives null; otherwise the path string is wrapped without checking that it
        // exists, and a relative path is resolved against the working directory when the file is
        // used.
        return privateKeyFilePath == null ? null : new File(privateKeyFilePath);
    }

    @Nullable
    public String getPrivateKeyPassphrase() {
        return getOptionValue(privateKeyPassphraseOption);
    }
}
