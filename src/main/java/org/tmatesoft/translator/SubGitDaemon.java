/*
 * Launches a per-repository daemon and holds the launch pieces shared with SharedDaemon and
 * DaemonLaunchArgs. execute locates the repository named by the svn option, loads its launch
 * configuration, logs into its work directory and prepares temp directories. launchDaemon binds a
 * server socket to one local address on a free port and records pid, port, address and user in a
 * DaemonInfo. It then starts a non-daemon thread running Daemon, which is given the deadline, the
 * idle timeout, the environment and the registry of daemon commands.
 */
package org.tmatesoft.translator;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.daemon.Daemon;
import org.tmatesoft.translator.daemon.FetchCommand2;
import org.tmatesoft.translator.daemon.JvmConfig;
import org.tmatesoft.translator.daemon.PostReceiveCommand;
import org.tmatesoft.translator.daemon.PreCommitCommand;
import org.tmatesoft.translator.daemon.PreReceiveCommand;
import org.tmatesoft.translator.daemon.PushCommand;
import org.tmatesoft.translator.daemon.ShutdownCommand;
import org.tmatesoft.translator.daemon.StartCommand;
import org.tmatesoft.translator.daemon.StartSharedDaemonCommand;
import org.tmatesoft.translator.daemon.TestCommand;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.Application;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.TranslatorException;

public class SubGitDaemon extends Application {
    public static final Option svnOption = Option.create("svn", null, true);
    public static final Option limitOption = Option.create("limit", null, true);
    public static final Option sharedDaemonOption = Option.create("shared-daemon", null, true);

    /**
     * Passed to findOptionIn by DaemonLaunchArgs.createOption as the set of accepted launch
     * options.
     */
    static final List allOptions = Arrays.asList(svnOption, limitOption, sharedDaemonOption);

    /**
     * Accept timeout set on the server socket: 5 * 1000 = 5000 ms per blocking accept.
     */
    public static final int SOCKET_TIMEOUT = 5 * 1000;

    /**
     * Built in initialize and passed to every Daemon created by launchDaemon.
     */
    private CommandRegistry processFactory;

    public static void main(String[] args) {
        // No exit is called here, so the JVM keeps running for as long as the non-daemon thread
        // started by launchDaemon runs.
        new SubGitDaemon().run(args);
    }

    @Override
    protected void initialize() {
        processFactory = new CommandRegistry();
        processFactory.register(PreCommitCommand.describe());
        processFactory.register(PreReceiveCommand.describe());
        processFactory.register(PostReceiveCommand.describe());
        processFactory.register(TestCommand.createDescriptor());
        processFactory.register(StartCommand.createDescriptor());
        processFactory.register(StartSharedDaemonCommand.createDescriptor());
        processFactory.register(ShutdownCommand.createDescriptor());
        processFactory.register(FetchCommand2.describe());
        processFactory.register(PushCommand.describe());
    }

    @NotNull
    protected DaemonLaunchArgs applySystemProperties(@NotNull CommandLine commandLine) throws TranslatorException {
        return new DaemonLaunchArgs(commandLine);
    }

    protected int execute(@NotNull DaemonLaunchArgs launchArgs) throws TranslatorException {
        getPlatform().setInteractive(launchArgs.hasConsole());

        File file = launchArgs.getSvnRepository();
        BaseTranslator translator = RepositoryLocator.find(file);
        LaunchConfiguration configuration = translator.openRepository(getPlatform()).loadRepositoryInfo();
        String daemonName = "daemon";
        Level level = Level.ALL;
        AppLogger.configureConsoleLogger("daemon", launchArgs.hasDebug() ? level : null);
        // The file logger needs the work directory from the loaded configuration, so locating and
        // loading the repository must come first.
        AppLogger.configureFileLogger("daemon", configuration.getWorkDirectory(), level, true, true);
        AppLogger.getLogger().logSystemProperties();

        // The executable is resolved against the repository file given on the command line.
        getPlatform().prepareTempDirs(translator.getTmpDirectory(), configuration.getLocation().resolveExecutable(file));

        launchDaemon(configuration.getLocation(), launchArgs.getLaunchDeadline());

        return 0;
    }

    protected void launchDaemon(JvmConfig config, long launchDeadline) throws TranslatorException {
        AppLogger.getLogger().info("Launching daemon.");
        // The socket is bound before DaemonInfo is built because the info carries the bound port
        // and address.
        ServerSocket socket = createServerSocket();
        int localPort = socket.getLocalPort();
        AppLogger.getLogger().info("Daemon socket opened for port: %s.", localPort);

        int pid = getPlatform().getPid();
        AppLogger.getLogger().info("Daemon process pid obtained: %s.", pid);

        File home = config.getHome();
        // Raw bytes of the address the socket was bound to, which findLocalAddress chose.
        byte[] address = socket.getInetAddress().getAddress();
        DaemonInfo info = new DaemonInfo(pid, localPort, address, getPlatform().getUserName());
        // The timeout is 0 when a shared daemon home is configured. Otherwise seconds become
        // milliseconds, e.g. 30 becomes 30000.
        long timeoutMillis;
        if (config.getDaemonHomeFile() != null) {
            timeoutMillis = 0;
        } else {
            timeoutMillis = config.getTimeout() * 1000L;
        }
        Daemon daemon = new Daemon(info, home, socket, launchDeadline, timeoutMillis, getEnvironment(), processFactory);
        // When the info reports itself invalid, the bound socket is closed before throwing, so the
        // port is released.
        if (info.isValid()) {
            File parentFile = home.getParentFile();
            AppLogger.getLogger().info("Daemon (%s) at (%s).", info, parentFile);
            Thread thread = new Thread(daemon, getClass().getSimpleName());
            // A non-daemon thread keeps the JVM alive after main returns.
            thread.setDaemon(false);
            thread.start();
        } else {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw TranslatorException.create("Cannot start daemon at port '%s'.", localPort);
        }
    }

    @Override
    protected void reportParseFailure(@NotNull Throwable error, @NotNull CommandLine commandLine) {
        getConsole().printError("Failed to parse command line %s", commandLine);
        String message = ConsoleReporter.formatErrorChain(error);
        getConsole().printError(message);
        AppLogger.getLogger().info(error, "Failed to parse command line %s", commandLine);
    }

    protected void reportCommandFailure(@NotNull Throwable error, @NotNull DaemonLaunchArgs launchArgs) {
        // Names the repository path from the svn option so the console shows which daemon failed.
        getConsole().printError("Unexpected error occurred for daemon assigned to svn repository '%s'", launchArgs.getSvnRepository());
        String message = ConsoleReporter.formatErrorChain(error);
        getConsole().printError(message);
        AppLogger.getLogger().info(error, "Failed to run daemon");
    }

    private ServerSocket createServerSocket() throws TranslatorException {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            AppLogger.getLogger().info("Server socket instance created.");

            InetAddress address = findLocalAddress();
            AppLogger.getLogger().info("Local loopback address found: %s.", address);

            // Port 0 lets the operating system pick any free port; the chosen port is read back
            // with getLocalPort.
            InetSocketAddress socketAddress = new InetSocketAddress(address, 0);

            // Address reuse is set before bind, which ServerSocket requires for it to take effect.
            socket.setReuseAddress(true);
            socket.setSoTimeout(SOCKET_TIMEOUT);

            AppLogger.getLogger().info("Trying to use a free port for address '%s'.", address.getHostAddress());

            socket.bind(socketAddress);
            return socket;
        } catch (IOException e) {
            // The socket is closed if any step after its creation fails, and the original
            // IOException is wrapped.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            throw TranslatorException.wrap(e);
        }
    }

    public static InetAddress findLocalAddress() throws TranslatorException {
        // The TreeSet orders addresses by AddressComparator and drops any that it ranks as equal;
        // the first in that order is returned, so the chosen address depends entirely on the
        // comparator.
        Collection<InetAddress> collection = new TreeSet<InetAddress>(new AddressComparator());
        Object found = null;

        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
            AppLogger.getLogger().info("List of network interfaces obtained.");
        } catch (SocketException e) {
            throw TranslatorException.wrap(e);
        }

        // A null enumeration is treated as having no interfaces, which ends in the exception
        // below.
        if (networkInterfaces != null) {
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface ni = networkInterfaces.nextElement();
                AppLogger.getLogger().info("Network interface: %s", ni);

                Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    AppLogger.getLogger().info("Processing address: %s", address);
                    collection.add(address);
                }
            }
        }

        // Thrown when no interface has any address at all.
        if (collection.isEmpty()) {
            throw TranslatorException.create("Cannot locate local network address");
        }

        return collection.iterator().next();
    }

    @Override
    protected void reportCommandFailure(Throwable error, Arguments arguments) {
        reportCommandFailure(error, (DaemonLaunchArgs) arguments);
    }

    @Override
    protected int execute(Arguments arguments) throws TranslatorException {
        return execute((DaemonLaunchArgs) arguments);
    }

    @Override
    protected Arguments parseCommand(CommandLine commandLine) throws TranslatorException {
        return applySystemProperties(commandLine);
    }
}
