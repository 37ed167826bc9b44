/*
 * A daemon thread that serializes translation for one repository. It is fed by Git hook calls
 * (preReceive, postReceive) and Subversion transaction notifications (addTransaction). Callers and
 * the run loop share a SyncQueueState guarded by this object's monitor, handing off through wait
 * and notifyAll. Each loop pass waits for pending work, copies the state and briefly waits for the
 * copied transactions to finish. It then runs one sync, saves any failure as a ChangeSet in the
 * data directory, subtracts the copy and may ask the daemon to shut down when idle.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.io.fs.FSFS;
import org.tmatesoft.svn.core.internal.wc.SVNFileType;
import org.tmatesoft.translator.config.ConfigOptions;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.SyncMode;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.repository.RepositorySync;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TranslatorMessageException;

public class SyncWorker extends Thread implements SyncQueue {

    // how long translation waits for Subversion transactions to be installed
    private static final long TRANSLATION_TIMEOUT_MS = 10 * 1000L;
    /**
     * With the 10 s translation timeout this gives at most 100 polls of the transaction
     * directories.
     */
    private static final long POLL_INTERVAL_MS = 100L;
    /**
     * Read by SyncQueueState.isPostReceiveTimedOut to decide when unanswered pre-receives are
     * reset.
     */
    public static final long POST_RECEIVE_TIMEOUT_MS = 30 * 1000L;
    /**
     * While idle, the loop wakes at least this often to check the post-receive timeout and to
     * release the Git lock.
     */
    private static final long IDLE_WAIT_MS = 5000L;

    private RepositorySync repositoryContext;
    private Daemon controller;
    private SyncQueueState state;
    /**
     * A separate lock used only for the start handshake, so start can wait without holding the
     * queue monitor that run needs.
     */
    private final Object monitor = new Object();
    /**
     * Guarded by monitor; set once by the worker thread on its first loop pass.
     */
    private boolean started;

    public SyncWorker(@NotNull Daemon controller, @NotNull RepositorySync repositoryContext) {
        // The thread is named after the repository's absolute root path.
        super(repositoryContext.getRootDir().getAbsolutePath());
        // A daemon thread, so it does not keep the JVM alive on its own.
        setDaemon(true);
        this.state = new SyncQueueState();
        this.repositoryContext = repositoryContext;
        this.controller = controller;
    }

    @NotNull
    private LaunchConfiguration getSettings() {
        return repositoryContext.getConfig();
    }

    @Override
    public void onTranslationStarted(@NotNull SyncListener listener) {
    }

    @Override
    public synchronized void addTransaction(@NotNull String revision) throws TranslatorMessageException {

        // When a saved ChangeSet marks Subversion as not writable, the transaction is dropped with
        // only a log entry.
        if (!isRepositoryEnabled()) {
            AppLogger.getLogger().info("Failed to add transaction '%s': Subversion repository disabled by error report", revision);
            return;
        }

        // Waits while a Git push holds the lock. wait releases this monitor so hooks and the run
        // loop can proceed, and notifyAll after a lock release or a recorded error wakes it to
        // recheck.
        while (state.isLocked()) {
            try {
                wait();
            } catch (InterruptedException e) {
                AppLogger.getLogger().info(e);
            }

            //double check whether we are still alive and did not receive an error while waiting
            if (!isRepositoryEnabled()) {
                return;
            }
            ChangeSet changeSet = getError();
            if (changeSet != null && !changeSet.isSvnWritable()) {
                return;
            }
        }

        File rootDir = repositoryContext.getRootDir();
        List<File> denied = repositoryContext.getContext().getNonWritableSvnFiles();
        // checkPermissions always throws for a non-empty list, rejecting the transaction before it
        // is queued.
        if (!denied.isEmpty()) {
            checkPermissions(denied);
        }


        //ensure all future revision properties and files are created before translation begins
        prepareRevisionFiles(rootDir);

        // notifyAll wakes the run loop, which sees pending work once a transaction is queued.
        state.addTransaction(revision);
        notifyAll();
    }

    private void checkPermissions(@NotNull List<File> denied) throws TranslatorMessageException {
        if (denied.isEmpty()) {
            return;
        }
        // Uses the JVM's user.name property, falling back to "unknown", because the message names
        // the account that lacks write access.
        String username = System.getProperty("user.name", "unknown");

        StringBuilder reason = new StringBuilder();
        reason.append("ERROR:\n");
        reason.append("\tNot enough permissions; some files are not writable for user '");
        reason.append(username);
        reason.append("':\n");
        for (File file : denied) {
            reason.append("\t");
            reason.append(file.getAbsolutePath());
            reason.append('\n');
        }
        reason.append('\n');
        reason.append("TO RECOVER:\n");
        reason.append("\t  A) Make sure Subversion and Git servers are ran on behalf of the same user\n");
        reason.append("\tOR\n");
        reason.append("\t  B) Make sure the servers are ran on behalf of the users belonging to the same group\n");
        reason.append("\t     and 'core.shared' option is set to true in SubGit configuration file:\n");
        reason.append("\t     ").append(repositoryContext.getBaseTranslator().getConfigFile()).append('\n');
        reason.append('\n');
        reason.append("\tFix this problem and then push your commits once again.\n");

        throw new TranslatorMessageException(reason.toString());
    }

    private void prepareRevisionFiles(@NotNull File rootDir) {
        try {
            FSFS fsfs = new FSFS(rootDir);
            // Counts the queued transactions plus the one being added. With a sharded layout, one
            // revision file and one revprop file are requested per shard-size step down from
            // youngest+toCreate. For example, youngest 999, two queued and shard size 2 request
            // revisions 1002 and 1000; shard size 1000 requests only 1002.
            long toCreate = state.transactions.size() + 1;
            long maxFilesPerDir;
            long youngest;
            try {
                fsfs.readDBFormat();
                maxFilesPerDir = fsfs.getMaxFilesPerDirectory();
                // A non-positive value means an unsharded layout, where nothing is prepared.
                if (maxFilesPerDir <= 0) {
                    //layout is not sharded
                    return;
                }
                youngest = fsfs.getYoungestRevision();

            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            }
            for (; toCreate > 0; toCreate -= maxFilesPerDir) {
                fsfs.getNewRevisionFile(youngest + toCreate);
                fsfs.getNewRevisionPropertiesFile(youngest + toCreate);
            }
        } catch (Throwable t) {
            // Any failure, including a checked TranslatorException, propagates unchanged even
            // though the method declares no exceptions.
            throw rethrowUnchecked(t);
        }
    }


    @Override
    public synchronized void preReceive(List accepted, @NotNull SyncListener listener) throws TranslatorMessageException {

        // If a saved ChangeSet forbids Git writes, the method returns without counting the push or
        // taking the lock.
        boolean allowByError = canPush();
        if (!allowByError) {
            return;
        }
        boolean svnTxInProgress = state.hasTransactions();
        // Pushes are refused while Subversion transactions are queued, so the two directions never
        // translate at the same time.
        if (svnTxInProgress) {
            throw new TranslatorMessageException("Subversion to Git translation is in progress;\n" +
                    "please pull new changes in a few moments and then push your commits once again.");
        }

        // Counts the push and, on the first one, takes the Git lock that makes addTransaction
        // wait.
        state.incrementPreReceiveCount();

        List<File> denied = repositoryContext.getContext().getNonWritableGitFiles();
        if (!denied.isEmpty()) {
            // On a permission failure, the finally block undoes the count, which can release the
            // lock, and the exception rejects the push.
            try {
                checkPermissions(denied);
            } finally {
                state.decrementPreReceiveCount();
            }
        }
    }

    @Override
    public synchronized void postReceive() {
        // Ignored when it would exceed the pre-receive count; notifyAll wakes the run loop to
        // translate.
        state.incrementPostReceiveCount();

        notifyAll();
    }

    public void run() {

        while (true) {
            SyncQueueState snapshot;
            synchronized (this) {
                // Runs on every pass but only has an effect the first time, which unblocks start.
                signalStarted();
                while (!state.hasPendingWork()) {
                    try {
                        wait(IDLE_WAIT_MS);
                    } catch (InterruptedException e) {
                        // An interrupt only restarts the wait; the loop has no exit.
                        continue;
                    }
                    if (state.isPostReceiveTimedOut()) {
                        AppLogger.getLogger().info("Post-receive timeout, state: %s", state);
                        // no activity for certain timeout; reset
                        state.bumpPostReceiveCount();
                    }
                    // Releasing the lock wakes addTransaction callers blocked on it.
                    boolean idle = state.releaseLockIfIdle();
                    if (idle) {
                        notifyAll();
                    }
                }
                //there are transactions ready or a post-receive event has been received
                snapshot = state.copy();
                AppLogger.getLogger().info("Snapshot before translation: %s", snapshot);
            }

            // Polling and sync happen outside the monitor so hook calls are not blocked during
            // translation.
            snapshot = waitForTransactions(snapshot, TRANSLATION_TIMEOUT_MS);
            try {
                // A direction mismatch throws here and is reported the same way as a failed sync.
                checkDirection(snapshot);
                repositoryContext.sync(SyncListener.NO_OP);
            } catch (Throwable e) {
                AppLogger.getLogger().info(e);
                LaunchConfiguration settings = getSettings();
                SyncMode syncMode = settings.getSyncMode();
                boolean svn;
                boolean git;
                // Chooses the canPush (git) and canImport (svn) flags saved with the error.
                // SVN_SAFE gives canImport only and GIT_SAFE gives canPush only. Other modes give
                // canImport when the snapshot held Subversion transactions, otherwise canPush.
                switch (syncMode) {
                    case SVN_SAFE:
                        svn = true;
                        git = false;
                        break;
                    case GIT_SAFE:
                        svn = false;
                        git = true;
                        break;
                    default:
                        svn = snapshot.hasTransactions();
                        git = !svn;
                        break;
                }
                reportError (e, git, svn);
            } finally {
                SyncQueueState current;
                synchronized (this) {
                    AppLogger.getLogger().info("State after translation: %s", state);
                    // Subtracting only the snapshot keeps hook calls and transactions that arrived
                    // during translation for the next pass.
                    state.subtract(snapshot);
                    AppLogger.getLogger().info("State after subtraction of pre-translation snapshot: %s", state);
                    //allow new pre-receive requests
                    try {
                        if (false) {
                            throw (TranslatorException) null;
                        }
                        boolean lockIsReleased = state.releaseLockIfIdle();
                        // A recorded error also wakes addTransaction waiters so they recheck and
                        // return.
                        if (lockIsReleased || getError() != null) {
                            notifyAll();
                        }
                    } catch (TranslatorException e) {
                        AppLogger.getLogger().info(e);
                    }
                    // Taken under the lock so the idle check below sees a consistent state after
                    // the monitor is released.
                    current = state.copy();
                }


                controller.checkLicense();

                // An idle queue asks the daemon for a non-forced shutdown with the IDLE reason.
                if (current.isIdle()) {
                    AppLogger.getLogger().info("Queue state is idle: %s", current);
                    controller.requestShutdown(false, ShutdownReason.IDLE);
                }
            }
        }
    }

    private void checkDirection(@NotNull SyncQueueState snapshot) throws TranslatorException {
        Direction direction = repositoryContext.getConfig().getDirection();
        // Without a configured direction, both directions are allowed.
        if (direction == null) {
            return;
        }
        // Queued Subversion transactions mean SVN_TO_GIT; otherwise GIT_TO_SVN. This method throws
        // only when the configured direction differs from that runtime direction.
        Direction runtimeDirection = snapshot.hasTransactions() ? Direction.SVN_TO_GIT : Direction.GIT_TO_SVN;

        if (direction == runtimeDirection) {
            return;
        }

        throw TranslatorException.create("Translation for direction %s failed because of %s option.", runtimeDirection.getName(), ConfigOptions.TRANSLATION_DIRECTION.getName());
    }

    /**
     * @return queue snapshot with the transactions that have been installed, or the given snapshot on timeout
     */
    @NotNull
    private SyncQueueState waitForTransactions(@NotNull SyncQueueState snapshot, long timeoutMs) {
        // Polls every 100 ms and treats a transaction as finished once its transaction directory
        // is no longer a directory. Returns as soon as any finish, holding only those. For
        // example, with snapshot {a, b}, if a's directory vanishes first the result holds {a}; b
        // stays queued because subtract removes only a.
        if (!snapshot.hasTransactions()) {
            AppLogger.getLogger().info("State has no queued transactions.");
            return snapshot;
        }
        File svnRoot = repositoryContext.getRootDir();
        FSFS fsfs = new FSFS(svnRoot);
        Set<String> seek =  new HashSet<String>();
        seek.addAll(snapshot.getTransactions());
        long waited = 0;

        while (seek.size() > 0 && waited < timeoutMs) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                AppLogger.getLogger().info(e);
                //proceed
            }
            // Counts sleeps only, so an interrupted sleep still adds a full interval and the real
            // wait can be shorter or longer than the timeout.
            waited += POLL_INTERVAL_MS;
            Collection<String> detectedCompletions = new HashSet<String>();
            for (Iterator<String> iterator = seek.iterator(); iterator.hasNext(); ) {
                String txn = iterator.next();
                File txnDir = fsfs.getTransactionDir(txn);
                SVNFileType fileType = SVNFileType.getType(txnDir);
                if (fileType != SVNFileType.DIRECTORY) {
                    iterator.remove();
                    detectedCompletions.add(txn);
                }
            }
            if (!detectedCompletions.isEmpty()) {
                AppLogger.getLogger().info("Detected fixed transactions: %s", detectedCompletions);
                return snapshot.withTransactions(detectedCompletions);
            }
        }
        AppLogger.getLogger().info("Timeout while waiting for installed transactions: %s milliseconds", waited);
        // On timeout the full snapshot is returned, so all its transactions are removed from the
        // queue after the sync.
        return snapshot;

    }

    @Override
    public synchronized boolean isIdle() {
        return state.isIdle();
    }

    @Nullable
    protected ChangeSet getError() {
        LaunchConfiguration settings = getSettings();
        File dataDirectory = settings.getDataDirectory();
        return ChangeSet.load(dataDirectory);
    }

    private void awaitStart() {
        synchronized (monitor) {
            // Interrupts are logged and the wait resumes until the worker has signalled.
            while (!started) {
                try {
                    monitor.wait();
                } catch (InterruptedException e) {
                    AppLogger.getLogger().info(e);
                }
            }
        }
    }
    private void signalStarted() {
        //signal we are running
        synchronized (monitor) {
            if (!started) {
                started = true;
                monitor.notify();
            }
        }
    }


    @Override
    public void cancel() {

    }

    @Override
    public void onTranslationFinished(@NotNull SyncListener listener) {

    }

    @Override
    public void close() {
    }

    /**
     * Git pushes reach this queue through the hooks; a push request has nothing to add.
     */
    @Override
    public void push(@NotNull SyncListener listener) {
    }

    @Override
    public void fetchAndReset() {
    }



    private boolean isRepositoryEnabled() {
        ChangeSet changeSet = getError();
        // Subversion-side work is allowed when no error is recorded or the record marks Subversion
        // writable.
        boolean enabled = changeSet == null || changeSet.isSvnWritable();
        return enabled;
    }

    private boolean canPush() {
        ChangeSet changeSet = getError();
        // Git pushes are allowed when no error is recorded or the record marks Git writable.
        boolean canPush = changeSet == null || changeSet.isGitWritable();
        return canPush;
    }

    @Override
    public void start() {
        super.start();
        awaitStart();
    }

    protected void reportError(@NotNull Throwable e, boolean canPush, boolean canImport) {
        LaunchConfiguration settings = getSettings();
        // Logs are archived under the data directory's parent, and the ChangeSet is saved into the
        // data directory, where getError reads it back to gate later pushes and transactions.
        File file = settings.getDataDirectory().getParentFile();
        AppLogger logger = AppLogger.getLogger();
        File logsDir = logger.archiveLogs(file, "sync");

        ChangeSet changeSet = ChangeSet.create(e, logsDir, canPush, canImport);
        changeSet.save(settings.getDataDirectory());

    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler accepts throwing
        // any Throwable; the RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
