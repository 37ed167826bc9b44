/*
 * Runs a Daemon on a background thread and a DaemonClient in the same JVM, joined through a server
 * socket on a local address with a system-chosen port. startDaemon registers the test and shutdown
 * command descriptors, starts the thread and waits until the pid file holds the daemon's info.
 * createClient builds its config with that pid file as home. The test sends a shutdown, then
 * checks that the thread ended, the pid file is gone and the output reports success. Console
 * output from both sides goes to one shared buffer.
 */
package org.tmatesoft.translator.daemon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.command.ShutdownReporter;
import org.tmatesoft.translator.process.CommandRegistry;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The daemon's socket protocol, client and server in one process: requests are answered by
 * exactly one result packet, and the shutdown request stops the daemon.
 */
public class DaemonProtocolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final PlatformEnvironment platform = PlatformEnvironment.forCurrentPlatform();
    /**
     * Both streams of the console reporter write here, so out collects normal and error output
     * alike.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ConsoleReporter console = new ConsoleReporter(new PrintStream(out, true), new PrintStream(out, true));

    @Test
    public void shutdownRequestStopsDaemon() throws Exception {
        File pidFile = new File(tmp.getRoot(), "daemon.pid");
        Thread daemon = startDaemon(pidFile);

        // Asks for the shutdown with a limit of 10000 ms; the result is checked only after the
        // join below.
        boolean stopped = createClient(pidFile).shutdown(false, 10000, new ShutdownReporter(console, false, false));

        // Waits up to 10 s; if the thread is still running after that, the isAlive check fails the
        // test.
        daemon.join(10000);
        assertTrue(stopped);
        assertFalse(daemon.isAlive());
        // The daemon removes its pid file as it stops.
        assertFalse(pidFile.exists());
        assertTrue(out.toString(), out.toString().contains("SHUTDOWN SUCCESSFUL"));
    }

    private Thread startDaemon(File pidFile) throws Exception {
        ServerSocket socket = new ServerSocket();
        // Address reuse is set before bind, since the option is only defined to take effect then.
        socket.setReuseAddress(true);
        // accept on this socket gives up after 500 ms with a SocketTimeoutException instead of
        // blocking indefinitely.
        socket.setSoTimeout(500);
        // Port 0 lets the system pick a free port; getLocalPort below reads the actual one.
        socket.bind(new InetSocketAddress(SubGitDaemon.findLocalAddress(), 0));
        DaemonInfo info = new DaemonInfo(platform.getPid(), socket.getLocalPort(), socket.getInetAddress().getAddress(), platform.getUserName());

        CommandRegistry registry = new CommandRegistry();
        registry.register(TestCommand.createDescriptor());
        registry.register(ShutdownCommand.createDescriptor());
        // The deadline argument is one minute from now.
        Daemon daemon = new Daemon(info, pidFile, socket, System.currentTimeMillis() + 60000, 0, new ProcessContext(console, platform), registry);

        Thread thread = new Thread(daemon);
        thread.start();
        // Blocks up to 10 s until the pid file holds the daemon's info, so the client cannot start
        // looking for the daemon too early.
        new PidFile(pidFile).waitForDaemonInfo(System.currentTimeMillis() + 10000, CancellationCheck.NONE);
        return thread;
    }

    private DaemonClient createClient(File pidFile) {
        JvmConfigBuilder builder = new JvmConfigBuilder();
        builder.setHome(pidFile);
        builder.setExecutable("lib");
        return new DaemonClient(builder.build(), tmp.getRoot(), platform, CancellationCheck.NONE, "test client");
    }
}
