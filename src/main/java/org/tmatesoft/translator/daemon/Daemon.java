/*
 * Runs a background server that claims and guards its pid file, accepts client sockets and runs
 * each command on a thread pool while counting work in flight. handleConnection sends the version
 * packet, reads the command packet and hands it to a CommandTask; executeAsync wraps background
 * jobs such as license checks in an AsyncTask. Each finished task decrements runningCommands and
 * calls requestShutdown, which, unless the pid file is lost, stops the daemon only when no other
 * command is running and all sync queues and the sync monitor are idle. Sync queues are created
 * lazily per absolute work-tree path and shared under this object's monitor.
 */
package org.tmatesoft.translator.daemon;

import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.process.SharedFileLock;
import org.tmatesoft.translator.process.Task;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketType;
import org.tmatesoft.translator.protocol.SocketConnection;
import org.tmatesoft.translator.sync2.RepositoryLocation;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TranslatorMessageException;

public class Daemon implements Runnable {
    /**
     * System property holding the minimal license check interval in milliseconds;
     * getLicenseCheckInterval accepts values from 0 to one hour.
     */
    public static final String licenseCheckIntervalProperty = "subgit.licenseCheckMinimalInterval";

    public static final String fetchedRefsMessage = "fetched refs:";
    public static final String unsyncedCommitsMessage = "unsynced commits:";
    public static final String syncingUnsyncedMessage = "Trying to synchronize unsynced commits:";
    public static final String gitToSvnMessage = "translating Git commits to SVN revisions...";
    public static final String svnToGitMessage = "translating SVN revisions to Git commits...";

    /**
     * Milliseconds to wait before retrying an IDLE shutdown that was blocked by another shutdown
     * attempt or by running commands.
     */
    public static final long shutdownRetryDelay = 1500;

    /**
     * One hour in milliseconds: both the default and the upper bound of the license check
     * interval.
     */
    private static final long maxLicenseCheckInterval = 60 * 60 * 1000;

    /**
     * Delay in milliseconds of the first shutdown check, scheduled right after the pid file is
     * written.
     */
    private static final int pidLockTimeout = 60 * 1000;
    /**
     * Idle threads above the core pool size end after ten minutes.
     */
    private static final int threadKeepAlive = 10 * 60 * 1000;
    private static final int corePoolSize = 4;

    private final CommandRegistry commandDispatcher;

    private final DaemonInfo pidInfo;
    private final PidFile pidFile;
    private final long pidFileTimeout;
    private final ProcessContext settings;

    private final long idleShutdownDelay;

    private ServerSocket serverSocket;
    private ExecutorService executor;

    private ShutdownHook shutdownHook;

    /**
     * Maps an absolute work-tree path to its started SyncQueue; read and written only under this
     * object's monitor.
     */
    private final Map syncQueues;
    /**
     * Commands and async tasks that have started but not finished; incremented before work reaches
     * the pool and decremented in the task's finally block, so requestShutdown can refuse while
     * work is in flight.
     */
    final AtomicInteger runningCommands;
    /**
     * One permit, taken with tryAcquire, so concurrent shutdown requests are rejected or
     * rescheduled instead of waiting.
     */
    private final Semaphore shutdownLock = new Semaphore(1);

    /**
     * Time of the last started license check; zero at start so the first check runs.
     */
    private final AtomicLong lastLicenseCheck;
    private final Semaphore licenseCheckLock;

    /**
     * Stamped when a client connects or when an idle daemon decides to stay up; exposed through
     * getLastActivity.
     */
    private final AtomicLong lastActivity;

    private final ShutdownScheduler shutdownScheduler;
    private PollingScheduler syncMonitor;

    public Daemon(@NotNull DaemonInfo pidInfo, @NotNull File pidFile, @NotNull ServerSocket serverSocket, long pidFileTimeout, long idleShutdownDelay, @NotNull ProcessContext settings, @NotNull CommandRegistry commandDispatcher) throws TranslatorException {
        this.commandDispatcher = commandDispatcher;
        this.pidInfo = pidInfo;
        this.pidFile = new PidFile(pidFile);
        this.pidFileTimeout = pidFileTimeout;
        this.serverSocket = serverSocket;
        this.settings = settings;
        this.syncQueues = new HashMap();

        this.runningCommands = new AtomicInteger(0);

        this.idleShutdownDelay = idleShutdownDelay;

        this.lastLicenseCheck = new AtomicLong(0);
        this.licenseCheckLock = new Semaphore(1);

        this.lastActivity = new AtomicLong(0);

        this.shutdownScheduler = new ShutdownScheduler(this);
    }

    @NotNull
    public PidFile getPidFile() {
        return pidFile;
    }

    @NotNull
    public ProcessContext getSettings() {
        return settings;
    }

    @NotNull
    public PlatformEnvironment getServerConfig() {
        return getSettings().getPlatform();
    }

    /**
     * Starts sync monitor.
     */
    public synchronized PollingScheduler startSyncMonitor(File daemonHome) {
        // Created and started once; later calls return the existing monitor and ignore daemonHome.
        if (syncMonitor == null) {
            syncMonitor = new PollingScheduler(this, daemonHome);
            syncMonitor.start();
        }
        return syncMonitor;
    }

    /**
     * Returns (create, if necessary) sync queue for specified repositorySync.
     *
     * @param location work tree location
     * @return sync queue for specified directory
     */
    public synchronized SyncQueue obtainSyncQueue(@NotNull RepositoryLocation location) {
        // Keyed by absolute path so relative and absolute forms of one directory share a queue;
        // the monitor ensures each path gets a single started queue.
        String path = location.getDirectory().getAbsolutePath();

        if (!syncQueues.containsKey(path)) {
            SyncQueue queue = createSyncQueue(location);
            // The queue is started before it is published in the map.
            queue.start();
            syncQueues.put(path, queue);
            AppLogger.getLogger().info("Added new sync queue for repositorySync %s", path);
            AppLogger.getLogger().info("Total count of sync queues: %s", syncQueues.size());
        }

        return (SyncQueue) syncQueues.get(path);
    }

    @NotNull
    private SyncQueue createSyncQueue(@NotNull RepositoryLocation location) {
        return location.createQueueFor(this);
    }

    /**
     * True only when every sync queue is idle and the sync monitor, if started, is idle too; with
     * no queues and no monitor the daemon counts as idle.
     */
    private synchronized boolean isIdle() {
        for (Iterator iterator = syncQueues.values().iterator(); iterator.hasNext(); ) {
            SyncQueue queue = (SyncQueue) iterator.next();
            if (!queue.isIdle()) {
                return false;
            }
        }
        if (syncMonitor != null && !syncMonitor.isIdle()) {
            return false;
        }
        return true;
    }

    /**
     * Closing the socket makes a blocked accept in serveClients throw, which ends the accept loop;
     * the field is cleared so a second call does nothing.
     */
    private void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                AppLogger.getLogger().info(ex);
            }
            serverSocket = null;
        }
    }

    /**
     * Serves clients until the accept loop exits, then closes the logger whatever the reason.
     */
    public void run() {
        AppLogger.getLogger().info("Daemon thread started");
        try {
            serveClients();
        } finally {
            AppLogger.getLogger().close();
        }
    }

    /**
     * Claims the pid file, registers the exit hook and schedules the first shutdown check, then
     * loops accepting clients. Before each connection, and after each accept timeout, it rereads
     * the pid file and shuts down at once if the file is unreadable or holds other info. It exits
     * on an accept I/O error, such as the socket being closed by requestShutdown, or when the pool
     * rejects a task.
     */
    private void serveClients() {
        DaemonInfo daemonInfo;
        try {
            // Writes this daemon's info and reads it back; a null or different result means
            // another process owns the pid file, so the daemon quits without serving.
            daemonInfo = getPidFile().writePidFile(getPidInfo(), pidFileTimeout);
            if (daemonInfo == null || !daemonInfo.equals(getPidInfo())) {
                AppLogger.getLogger().info("Cannot read pid file back from '%s', exiting.", getPidFile().getPidFile());
                return;
            }
            if (daemonInfo != null) {
                registerShutdownHook(daemonInfo);
            }
        } catch (TranslatorException ex) {
            AppLogger.getLogger().info(ex, "Cannot write pid file to '%s', exiting.", getPidFile().getPidFile());
            return;
        }
        scheduleShutdownCheck();    // initialize native library
        // Loads and initializes the JNA Native class up front; a failure is only logged.
        initNativeLibrary(Native.class);
        while (true) {
            Socket clientSocket = null;
            try {
                // If the server socket has a timeout, accept throws SocketTimeoutException and
                // clientSocket stays null, so the pid file is still rechecked periodically with no
                // clients.
                clientSocket = serverSocket.accept();
            } catch (SocketTimeoutException ex) {
                // no client connected within the timeout
            } catch (IOException ex) {
                AppLogger.getLogger().info(ex);
                return;
            }
            // pid file might be gone or now belong to another daemon
            if (!getPidFile().isPidFileReadable() || !daemonInfo.equals(getPidFile().readDaemonInfo())) {
                // NO_PID_FILE skips the lock, connection and idle checks, and with force the
                // daemon stops at once.
                requestShutdown(true, ShutdownReason.NO_PID_FILE);
                return;
            } else if (clientSocket == null) {
                continue;
            }
            recordActivity();
            try {
                handleConnection(clientSocket);
            } catch (TranslatorException ex) {
                AppLogger.getLogger().info(ex);
            } catch (RejectedExecutionException ex) {
                AppLogger.getLogger().info(ex);
                // A rejected task means the pool no longer takes work, so serving stops.
                return;
            }
        }
    }

    private DaemonInfo getPidInfo() {
        return pidInfo;
    }

    /**
     * Returns set of all current sync queue directories.
     *
     * @return set of directories
     */
    public synchronized Set getSyncDirectories() {
        // Returns a fresh snapshot so callers can iterate without holding the daemon's monitor;
        // order follows the HashMap's iteration order.
        Set dirs = new LinkedHashSet();
        for (Iterator iterator = syncQueues.keySet().iterator(); iterator.hasNext(); ) {
            String path = (String) iterator.next();
            dirs.add(new File(path).getAbsoluteFile());
        }
        return dirs;
    }

    /**
     * The hook deletes the pid file on JVM exit if it still names this daemon.
     */
    private void registerShutdownHook(DaemonInfo daemonInfo) {
        shutdownHook = new ShutdownHook(this, daemonInfo);
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Called during shutdown after the pid file has been deleted, so the hook does not run on
     * exit.
     */
    private void unregisterShutdownHook() {
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            shutdownHook = null;
        }
    }

    /**
     * Deletes the pid file only when its current contents equal this daemon's info, so a file
     * rewritten by another daemon is left in place; ShutdownHook relies on this check too.
     */
    final void deletePidFile() {
        PidFile pidFile = getPidFile();
        DaemonInfo daemonInfo = pidFile.readDaemonInfo();
        AppLogger.getLogger().info("Daemon info %s from file '%s'", pidInfo, pidFile.getPidFile());
        if (getPidInfo() != null && daemonInfo != null && daemonInfo.equals(getPidInfo())) {
            pidFile.deletePidFile();
        }
    }

    /**
     * Counts the connection as a running command before the handshake so a concurrent shutdown
     * sees it. If sending the version packet or receiving the command fails, the count is undone,
     * the connection closed, a shutdown attempted and the error rethrown; otherwise the
     * CommandTask owns the connection and the count from here on.
     */
    private void handleConnection(@NotNull Socket socket) throws TranslatorException {
        SocketConnection connection = new SocketConnection(socket);
        int commands = runningCommands.incrementAndGet();
        AppLogger.getLogger().info("Command started, commands running: %s.", commands);
        Packet commandName;
        try {
            sendClientEnvironment(connection);
            commandName = connection.receive();
        } catch (Throwable ex2) {
            commands = runningCommands.decrementAndGet();
            AppLogger.getLogger().info(ex2, "Command failed, commands running: %s.", commands);
            connection.close2();
            requestShutdown(false);
            throw TranslatorException.wrap(ex2);
        }
        CommandTask commandTask = new CommandTask(this, connection, commandName);
        getExecutor().execute(commandTask);
    }

    private void sendClientEnvironment(@NotNull SocketConnection connection) throws TranslatorException {
        ProductVersion version = ProductVersion.getInstance();
        connection.send(version.toVersionPacket());
    }

    void executeCommand(@NotNull SocketConnection connection, @NotNull Packet packet) {
        String commandName = packet.getCommandName();
        // Default reply when the command is unknown or yields no task: SKIP with the command name.
        Packet resultPacket = Packet.fromArgs(PacketType.SKIP, new String[] {commandName});
        try {
            if (commandDispatcher.hasCommand(packet.getCommandName())) {
                Arguments command = commandDispatcher.createCommand(packet);
                DaemonEnvironment env = new DaemonEnvironment(getSettings(), this, connection);
                Task task = commandDispatcher.executeCommand(env, command);
                // A null task means there is nothing to run, so the SKIP reply stands.
                if (task != null) {
                    task.execute();
                    resultPacket = Packet.fromArgs(PacketType.OK, new String[] {commandName});
                }
            }
        } catch (TranslatorMessageException ex) {
            // Message exceptions become a WARNING carrying only the message; any other throwable
            // becomes an ERROR packet built from the exception.
            resultPacket = Packet.fromArgs(PacketType.WARNING, new String[] {ex.getMessage()});
        } catch (Throwable ex) {
            resultPacket = Packet.fromException(PacketType.ERROR, ex);
        } finally {
            try {
                // A reply is sent on every path; a send failure is only logged, since CommandTask
                // closes the connection afterwards.
                connection.send(resultPacket);
            } catch (TranslatorException ex) {
                AppLogger.getLogger().info(ex);
            }
            // shutdown is done from client task
        }
    }

    /**
     * Counts the task before submitting it so shutdown checks see it; AsyncTask decrements the
     * count when the task ends.
     */
    protected void executeAsync(@NotNull Runnable task) {
        int commands = runningCommands.incrementAndGet();
        AppLogger.getLogger().info("Async command scheduled, commands running: %s.", commands);
        AsyncTask asyncTask = new AsyncTask(this, task);
        getExecutor().execute(asyncTask);
    }

    /**
     * Checks for license updates.
     */
    public void checkLicense() {
        // tryAcquire makes overlapping calls return at once instead of queuing.
        if (!licenseCheckLock.tryAcquire()) {
            AppLogger.getLogger().info("Skipping license check request; license check is already in progress");
            return;
        }
        try {
            long millisTime = System.currentTimeMillis();
            // With the default one-hour interval, a last check at T and a call at T + 1,000,000 ms
            // differ by less than 3,600,000, so nothing runs; Math.abs also suppresses a check
            // when the clock moved back by less than the interval.
            if (Math.abs(millisTime - lastLicenseCheck.get()) < getLicenseCheckInterval()) {
                return; // too often
            }
            Set dirs = getSyncDirectories();
            LicenseChecker checker = new LicenseChecker(dirs, getServerConfig(), false);
            // The check runs on the pool as a counted async task, and the timestamp is stored only
            // after submission returns.
            executeAsync(checker);
            lastLicenseCheck.set(millisTime);
        } finally {
            licenseCheckLock.release();
        }
    }

    /**
     * Schedules the first shutdown check one minute after startup.
     */
    private void scheduleShutdownCheck() {
        long delay = pidLockTimeout;
        getShutdownScheduler().scheduleShutdown(delay, true);
    }

    /**
     * Class.forName with initialize set to true runs the class's static initialization.
     */
    private static void initNativeLibrary(Class clazz) {
        try {
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (Throwable ex) {
            AppLogger.getLogger().info(ex);
        }
    }

    /**
     * Shortcut with reason UNKNOWN, used when a task finishes.
     */
    public boolean requestShutdown(boolean force) {
        return requestShutdown(force, ShutdownReason.UNKNOWN);
    }

    /**
     * Returns true when the daemon stopped or scheduled a delayed stop. Unless the reason is
     * NO_PID_FILE it needs the pid file lock (waived for SHUTDOWN_COMMAND), no running commands
     * (at most one for SHUTDOWN_COMMAND) and idle sync queues; blocked IDLE requests retry after
     * shutdownRetryDelay. Example: the last CommandTask ends, runningCommands drops to 0, queues
     * are idle and idleShutdownDelay is 300000, so a stop is scheduled in 300000 ms; with a delay
     * of 0 the daemon stops at once.
     */
    public boolean requestShutdown(boolean force, ShutdownReason reason) {
        boolean acquired = shutdownLock.tryAcquire();    // only allow one attempt to shutdown at a time
        if (!acquired && !force && reason == ShutdownReason.IDLE) {
            AppLogger.getLogger().info("Shutdown is in progress; next shutdown attempt is scheduled in %d milliseconds.", shutdownRetryDelay);
            getShutdownScheduler().scheduleShutdown(shutdownRetryDelay, false);
            return false;
        } else if (!acquired) {
            AppLogger.getLogger().info("Skipping daemon shutdown request: shutdown is in progress.");
            return false;
        }
        AppLogger.getLogger().info("Executing daemon shutdown request, the reason is %s.", reason);
        try {
            // Holding the monitor keeps new sync queues from being created while idleness is
            // checked.
            synchronized (this) {
                SharedFileLock pidFileLock = null;
                try {
                    // A null lock counts as failure to lock; any lock taken is released in the
                    // finally block below.
                    pidFileLock = getPidFile().tryGetLock();
                    if (reason != ShutdownReason.NO_PID_FILE) {
                        if (pidFileLock == null && reason != ShutdownReason.SHUTDOWN_COMMAND) {
                            AppLogger.getLogger().info("Daemon failed to obtain lock on a pid file, will not shutdown unless forced.");
                            return false;
                        }
                        int localConnections = runningCommands.get();
                        // Example with a count of 1: SHUTDOWN_COMMAND proceeds, IDLE reschedules,
                        // and any other reason gives up.
                        if (localConnections <= 1 && reason == ShutdownReason.SHUTDOWN_COMMAND) {
                            AppLogger.getLogger().info("Force shutdown with single connection.");
                        } else if (localConnections > 0 && reason == ShutdownReason.IDLE) {
                            AppLogger.getLogger().info("There are %s open connections; next shutdown attempt is scheduled in %d milliseconds.", localConnections, shutdownRetryDelay);
                            getShutdownScheduler().scheduleShutdown(shutdownRetryDelay, false);
                            return false;
                        } else if (localConnections > 0) {
                            AppLogger.getLogger().info("Daemon will not shut down, there are %s open connections.", localConnections);
                            return false;
                        }
                        if (!isIdle()) {
                            AppLogger.getLogger().info("Daemon will not shut down, not all synchronization queues are idle.");
                            return false;
                        }
                    }
                    // force, a lost pid file or a zero idle delay stop the daemon now: the pool
                    // stops taking tasks, the pid file goes before the hook is dropped, and
                    // closing the server socket ends the accept loop.
                    boolean noDelay = force || reason == ShutdownReason.NO_PID_FILE || getIdleShutdownDelay() == 0;
                    if (noDelay) {
                        shutdownThreadPool();
                        deletePidFile();
                        unregisterShutdownHook();
                        AppLogger.getLogger().info("Pid file deleted, daemon will be shut down NOW.");
                        closeServerSocket();
                        AppLogger.getLogger().info("Server socket closed.");
                        return true;
                    } else if (getIdleShutdownDelay() > 0) {
                        AppLogger.getLogger().info("Daemon shutdown is scheduled in %d milliseconds.", getIdleShutdownDelay());
                        // true here means the stop was scheduled, not yet performed.
                        getShutdownScheduler().scheduleShutdown(getIdleShutdownDelay(), true);
                        return true;
                    } else {
                        // A negative delay keeps the daemon running; activity is stamped as if a
                        // client had just connected.
                        AppLogger.getLogger().info("Daemon will not shut down, it has been configured to remain idle.");
                        recordActivity();
                        return false;
                    }
                } finally {
                    // Runs on every return path inside the block, including early refusals.
                    if (pidFileLock != null && !pidFileLock.release()) {
                        AppLogger.getLogger().info("Failed to release pid file lock.");
                    }
                }
            }
        } finally {
            // Released after the monitor is left, so a later request can try again.
            shutdownLock.release();
        }
    }

    /**
     * Returns the stamped time so callers can reuse it.
     */
    public long recordActivity() {
        long millisTime = System.currentTimeMillis();
        lastActivity.set(millisTime);
        return millisTime;
    }

    public long getLastActivity() {
        return lastActivity.get();
    }

    private void shutdownThreadPool() {
        // shutdown lets already submitted tasks finish; clearing the field makes a later
        // getExecutor build a new pool.
        getExecutor().shutdown();
        AppLogger.getLogger().info("Thread pool shutdown scheduled.");
        executor = null;
    }

    @NotNull
    private ShutdownScheduler getShutdownScheduler() {
        return shutdownScheduler;
    }

    private long getIdleShutdownDelay() {
        return idleShutdownDelay;
    }

    @NotNull
    private synchronized ExecutorService getExecutor() {
        // SynchronousQueue hands each task straight to a thread, starting a new one whenever none
        // is free, so commands never wait in a queue; four core threads stay and extra ones end
        // after ten idle minutes.
        if (executor == null) {
            executor = new ThreadPoolExecutor(corePoolSize, Integer.MAX_VALUE, threadKeepAlive, TimeUnit.MILLISECONDS, new SynchronousQueue());
        }
        return executor;
    }

    /**
     * Returns the property in milliseconds when it parses as an int from 0 to one hour; a missing,
     * malformed or out-of-range value gives one hour. Example: "600000" gives 600000, while
     * "7200000" and "-1" give 3600000.
     */
    static long getLicenseCheckInterval() {
        String intervalString = System.getProperty(licenseCheckIntervalProperty);
        try {
            int interval = Integer.parseInt(intervalString);
            if (interval >= 0 && interval <= maxLicenseCheckInterval) {
                return interval;
            }
        } catch (NumberFormatException ex) {
            // missing or malformed property: use the default interval
        }
        return maxLicenseCheckInterval;
    }
}
