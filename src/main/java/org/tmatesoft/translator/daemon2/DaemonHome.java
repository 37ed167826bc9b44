/*
 * Describes the layout of a shared daemon directory: the config file, the lock file, and the log,
 * tmp and lib directories, all resolved under one root. The getters only compute paths and create
 * nothing. open validates a directory that has already been set up. The constructor followed by
 * createDirectories builds a new setup, or leaves an existing one as it is.
 */
package org.tmatesoft.translator.daemon2;

import org.tmatesoft.translator.util.FileUtils;

import java.io.File;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonHome {
    private File directory;

    /**
     * Needs an existing directory that holds a regular, readable "config" file; a missing config
     * gives the "not configured" error.
     */
    public static DaemonHome open(@NotNull File directory) throws TranslatorException {
        boolean isDir = directory.isDirectory();
        File configFile = new DaemonHome(directory).getConfigFile();
        boolean isFile = configFile.isFile();
        boolean isValidDirectory = isDir && isFile;
        if(isValidDirectory){
            if(!configFile.canRead())
                throw TranslatorError.create("Configuration file '%s' is present, but not readable.", configFile);
            return new DaemonHome(directory);
        }

        throw TranslatorError.create("'%s' is not a configured scheduler directory.", directory);
    }

    public DaemonHome(@NotNull File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    public File getLogDir() {
        return new File(getDirectory(), "log");
    }

    public File getTmpDir() {
        return new File(getDirectory(), "tmp");
    }

    public File getLockFile() {
        return new File(getDirectory(), "shared-daemon.lock");
    }

    public File getConfigFile() {
        return new File(getDirectory(), "config");
    }

    public File getLibDir() {
        return new File(getDirectory(), "lib");
    }

    @SneakyThrows
    public void createDirectories() {
        if (getDirectory().exists() && !getDirectory().isDirectory())
            throw TranslatorError.create("'%s' is a file, expected to be a directory.", getDirectory());
        if (!getDirectory().exists()) {
            try {
                FileUtils.mkdirs(getDirectory());
            } catch (com.shared.lib.core.errors.CoreException e) {
                throw TranslatorException.wrap(e);
            }
        }

        if (getConfigFile().exists() && !getConfigFile().isFile())
            throw TranslatorError.create("'%s' is a directory, expected to be a file.", getConfigFile());
        if (!getConfigFile().exists()) {
            // The config file path does not exist yet, so DaemonConfig treats it as the file
            // itself and not as a directory.
            DaemonConfig config = new DaemonConfig(getConfigFile());
            config.initialize();
        }
    }
}
