/*
 * Stops the shared daemon while holding the home's lock. It runs the runner's shutdown with a 30
 * second timeout and a console shutdown reporter. Any Throwable is rethrown as a
 * TranslatorException, and the lock is released in every case.
 */
package org.tmatesoft.translator.daemon2;

import org.tmatesoft.translator.command.RevisionListener;
import org.tmatesoft.translator.command.ShutdownReporter;
import org.tmatesoft.translator.daemon.StartDaemonCommand;
import org.tmatesoft.translator.process.SharedFileLock;
import org.tmatesoft.translator.util.TranslatorException;

public class StopSubcommand extends DaemonSubcommand {
    protected StopSubcommand(DaemonCommand command) {
        super(command);
    }

    @Override
    public void execute() throws TranslatorException {
        StartDaemonCommand command = createRunner();

        // This is the same lock file that StartSubcommand takes, so a stop and a start in the same
        // home cannot run at the same time.
        SharedFileLock lock = acquireLock();
        try{
            boolean notRunning = command.shutdown(true, 30000L, createWaiter());
            if (notRunning)
                return;
        } catch (Throwable e) {
            throw TranslatorException.wrap(e);
        } finally {
            lock.release();
        }
    }

    private RevisionListener createWaiter() {
        // Same as the waiter in StartSubcommand except that the third argument is true here.
        return new ShutdownReporter(getCommand().getConsole(), true, true, "background shared daemon process");
    }
}
