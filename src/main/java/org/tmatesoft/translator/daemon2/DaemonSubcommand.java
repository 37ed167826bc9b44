/*
 * Base class for daemon subcommands. It holds the owning command and a DaemonHome that
 * DaemonCommand sets through setDaemonHome before execute. The helper methods read that home, so
 * they cannot run before it is set. Each helper builds a new DaemonConfig, which reloads the file
 * from disk.
 */
package org.tmatesoft.translator.daemon2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.StartDaemonCommand;
import org.tmatesoft.translator.process.SharedFileLock;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class DaemonSubcommand {

    private final DaemonCommand command;
    private DaemonHome daemonHome;

    protected DaemonSubcommand(@NotNull DaemonCommand command) {
        this.command = command;
    }

    protected DaemonCommand getCommand() {
        return command;
    }

    public abstract void execute() throws TranslatorException;

    /**
     * When true, DaemonCommand creates the home before execution; when false, the home must
     * already exist.
     */
    public boolean isBackground() {
        return false;
    }

    public void setDaemonHome(DaemonHome daemonHome) {
        this.daemonHome = daemonHome;
    }

    protected DaemonHome getDaemonHome() {
        return daemonHome;
    }

    protected StartDaemonCommand createRunner() {
        DaemonConfig config = new DaemonConfig(getDaemonHome().getConfigFile());
        // The command's environment is cast to CancellationCheck, so it has to implement that
        // interface.
        return new StartDaemonCommand(config.getStorage(),
            getDaemonHome().getDirectory(), getCommand().getPlatform(),
            (CancellationCheck) getCommand().getEnvironment(), "shared-daemon");
    }

    protected SharedFileLock acquireLock() throws TranslatorException {
        // The lock file inside the home lets start and stop take the same lock.
        return SharedFileLock.acquire(getDaemonHome().getLockFile());
    }

    protected DaemonConfig getConfig() {
        return new DaemonConfig(getDaemonHome().getConfigFile());
    }
}
