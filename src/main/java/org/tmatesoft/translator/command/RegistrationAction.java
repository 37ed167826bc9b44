/*
 * Holds the inputs of a registration step on one repository: a key file, a parsed key, a verbosity
 * and the invocation. They are set through setters that return the action, so calls can be
 * chained. validateRegistration turns a configured key file into the registration key.
 * buildPermissionError formats the error for a caller without enough rights, with a retry hint
 * built from the invocation.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.crypto.RegistrationData;
import org.tmatesoft.translator.crypto.RegistrationException;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.util.OsType;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class RegistrationAction {

    /**
     * Fixed at construction; the platform, root dir and translator getters all read from it.
     */
    private final AbstractRepository repository;

    private File registrationFile;
    private RegistrationData registrationKey;
    private int verbosity;
    private Invocation process;

    public RegistrationAction(@NotNull AbstractRepository repository) {
        this.repository = repository;
        // -1 stands for "not set" until setVerbosity is called.
        verbosity = -1;
    }

    public int getVerbosity() {
        return verbosity;
    }

    public RegistrationAction setVerbosity(int verbosity) {
        this.verbosity = verbosity;
        return this;
    }

    /**
     * Implemented by subclasses to return the instance that the setters and validateRegistration
     * hand back for chaining.
     */
    protected abstract RegistrationAction self();

    @NotNull
    public AbstractRepository getRepository() {
        return repository;
    }

    @NotNull
    public PlatformEnvironment getConfig() {
        return repository.getEnvironment();
    }

    @NotNull
    public File getRepositoryRoot() {
        return repository.getRootDir();
    }

    @NotNull
    public BaseTranslator getRepositoryUrl() {
        return repository.getTranslator();
    }

    public File getRegistrationFile() {
        return registrationFile;
    }

    public RegistrationAction setRegistrationFile(File registrationFile) {
        this.registrationFile = registrationFile;
        return self();
    }

    public RegistrationData getRegistrationKey() {
        return registrationKey;
    }

    public RegistrationAction setRegistrationKey(RegistrationData registrationKey) {
        this.registrationKey = registrationKey;
        return self();
    }

    public Invocation getProcess() {
        return process;
    }

    public RegistrationAction setProcess(Invocation process) {
        this.process = process;
        return self();
    }

    /**
     * Does nothing when no file is set, so a key set directly is kept. Otherwise a read failure, a
     * null key or a key without an id each raise a TranslatorError naming the file, and the stored
     * key is replaced only after all three checks pass.
     */
    protected RegistrationAction validateRegistration() throws TranslatorException {
        if (getRegistrationFile() != null) {
            RegistrationData key;
            try {
                key = RegistrationData.fromFile(getRegistrationFile());
            } catch (RegistrationException ex) {
                throw TranslatorError.create(ex, "Failed to read a registration key from '%s'.", getRegistrationFile());
            }
            if (key == null) {
                throw TranslatorError.create("Invalid registration key at '%s'.", getRegistrationFile());
            }
            if (key.getKeyId() == null) {
                throw TranslatorError.create("Invalid registration key at '%s'.", getRegistrationFile());
            }
            setRegistrationKey(key);
        }
        return self();
    }

    /**
     * The target names the file when one is set, e.g. "a registration key '/tmp/k'".
     */
    protected TranslatorException buildPermissionError() {
        String target;
        if (getRegistrationFile() == null) {
            target = "a registration key";
        } else {
            target = "a registration key '" + getRegistrationFile() + "'";
        }

        String hint;
        // The sudo hint needs an invocation to repeat and a non-Windows OS; in every other case
        // the user is asked to retry as administrator.
        if (getProcess() != null && getConfig().getOsType() != OsType.WINDOWS) {
            hint = String.format("Type `sudo %s %s`", ProductVersion.getInstance().getScriptName(), getProcess());
        } else {
            hint = String.format("Please retry as system administrator.");
        }

        // With no invocation the message reads "Not enough permissions to process a registration
        // key;" followed by the hint on a new line.
        String action = getProcess() == null ? "process" : getProcess().getCommand();
        return TranslatorError.create("Not enough permissions to %s %s;\n%s", action, target, hint);
    }

}
