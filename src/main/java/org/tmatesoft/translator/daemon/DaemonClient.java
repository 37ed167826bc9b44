/*
 * Client side of the daemon protocol: each request goes over a fresh socket to a background JVM
 * whose pid, port, address and user come from a pid file under the configured home.
 * acquireConnection holds the pid file lock while it drops a stale descriptor, launches the daemon
 * when none is valid, connects and reads the version packet the daemon sends first. exchange then
 * sends one request and hands MESSAGE packets to an optional listener until a final packet
 * arrives, which checkResponse turns into success or an exception. shutdown repeats its request
 * with growing delays while the daemon answers busy, and can kill the process on timeout.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.command.ClassPath;
import org.tmatesoft.translator.command.RevisionListener;
import org.tmatesoft.translator.sync.MessageDispatcher;
import org.tmatesoft.translator.sync.SyncListener;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandLine;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.DaemonInfo;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.process.PidFile;
import org.tmatesoft.translator.process.SharedFileLock;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketListener;
import org.tmatesoft.translator.protocol.PacketType;
import org.tmatesoft.translator.protocol.SocketConnection;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TranslatorMessageException;

public class DaemonClient {

  /**
   * Used as a socket read timeout, where zero means reads block without limit.
   */
  private static final int NO_TIMEOUT = 0;

  /**
   * Connect timeout for every socket this client opens; it is separate from the read timeout.
   */
  private static final int CONNECT_TIMEOUT_MS = 1000;
  /**
   * Ten minutes (10 * 60 * 1000 = 600000 ms), used by launchDaemon whenever the configured launch
   * timeout is zero or negative.
   */
  public static final int DEFAULT_LAUNCH_TIMEOUT_MS = 10 * 60 * 1000;

  /**
   * Name used in error messages when the caller passes none.
   */
  public static final String CLIENT_NAME = "client";

  @NotNull
  public static String toUnixPath(@NotNull File file) {
    // On Windows, C:\work\repo becomes C:/work/repo, so the paths sent in requests always use
    // forward slashes.
    return file.getAbsolutePath().replace(File.separatorChar, '/');
  }

  @NotNull
  public static DaemonClient open(@NotNull File workingDirectory, @NotNull PlatformEnvironment platformEnvironment, @Nullable String clientName) throws TranslatorException {
    // The client works on the root of the repository that encloses workingDirectory, not on the
    // directory passed in.
    final BaseTranslator repositoryContext = RepositoryLocator.find(workingDirectory);
    final JvmConfig config = ConfigLoader.load(repositoryContext).getLocation();
    return new DaemonClient(config, repositoryContext.getRootDir(), platformEnvironment, CancellationCheck.NONE, clientName);
  }

  private static final String COMMAND_START = "start";
  private static final String COMMAND_SHUTDOWN = "shutdown";
  private static final String COMMAND_FETCH = "fetch";
  private static final String COMMAND_PUSH = "push";
  private static final String COMMAND_TEST = "test";

  @NotNull
  private final String clientName;

  @NotNull
  private final PlatformEnvironment processManager;

  @NotNull
  private final File workingDirectory;

  /**
   * Checked before each blocking step, so a cancelled operation stops between network round trips;
   * the constructor makes it non-null.
   */
  @NotNull
  private CancellationCheck progressMonitor;

  /**
   * Built lazily by getPidFile from the configured home directory.
   */
  private PidFile pidFile;

  @NotNull
  private JvmConfig config;

  public DaemonClient(@NotNull JvmConfig config,
                      @NotNull File workingDirectory,
                      @NotNull PlatformEnvironment processManager,
                      @Nullable CancellationCheck progressMonitor,
                      @Nullable String clientName) {
    this.config = config;
    this.processManager = processManager;
    this.workingDirectory = workingDirectory;
    // A null monitor or name is replaced by CancellationCheck.NONE or CLIENT_NAME, which keeps
    // both fields non-null.
    this.progressMonitor = progressMonitor == null ? CancellationCheck.NONE : progressMonitor;
    this.clientName = clientName == null ? CLIENT_NAME : clientName;
  }

  /**
   * Main class that launchDaemon starts in the new JVM; a subclass may override it to launch
   * another class.
   */
  protected Class getDaemonClass() {
    return SubGitDaemon.class;
  }

  public void start() throws TranslatorException {
    // The start request carries the working directory as its only argument, and any reply other
    // than OK becomes an exception.
    final Packet request = buildStartRequest();
    final Packet response = exchange(request, null);
    checkResponse(request, response);
  }

  /**
   * Returns true when the daemon accepted the shutdown, was killed, or was not running. Returns
   * false when a kill failed or an unforced request got an unexpected reply. Cancellation and an
   * unforced timeout throw.
   */
  public boolean shutdown(boolean forceTermination, long timeoutMillis, @Nullable RevisionListener revisionListener) throws TranslatorException {
    if (revisionListener == null) {
      revisionListener = RevisionListener.EMPTY;
    }

    revisionListener.onStart();
    // A descriptor whose process fails isDaemonValid is reported as not running and its pid file
    // deleted, so nothing is left to shut down.
    DaemonInfo daemonInfo = readDaemonInfo();

    if (daemonInfo.isValid()) {
      if (!isDaemonValid(daemonInfo)) {
        revisionListener.reportNotRunning(daemonInfo.getPid());
        getPidFile().deletePidFile();
        daemonInfo = null;
      }
    } else {
      // -1 stands for no known pid, because the descriptor read was not valid.
      revisionListener.reportNotRunning(-1);
    }

    if (daemonInfo != null && daemonInfo.isValid()) try {
      // This holds the start time of the shutdown attempt, and delta below is measured from it.
      long timeElapsed = System.currentTimeMillis();

      // Wait between busy retries: 1000 ms, then 2000, 3000, 4000 and 5000. It stays at 5000
      // because it only grows while below 5000.
      long delay = 1000;
      final int pid = daemonInfo.getPid();
      final Packet request = Packet.build(COMMAND_SHUTDOWN, null, new String[0]);

      while (true) {
        getProgressMonitor().checkCancelled();

        // Each retry opens a new connection, and the daemon's version packet is read before the
        // request is sent.
        final SocketConnection connection = connect(daemonInfo, NO_TIMEOUT);

        try {
          final ProductVersion daemonVersion = readVersion(connection);

          if (daemonVersion != null) {
            AppLogger.getLogger().info("Daemon version is '%s-%s'.", daemonVersion.getVersion(), daemonVersion.getBuildNumber());
          }

          getProgressMonitor().checkCancelled();
          connection.send(request);
          revisionListener.reportShutdownRequest(pid);

          final Packet response = connection.receive();

          // WARNING means the daemon is busy. With timeoutMillis = 30000, a busy reply at 31000 ms
          // elapsed reports a timeout, while a timeoutMillis of zero or less retries without
          // limit.
          if (response != null && response.getCommand2() == PacketType.WARNING) {
            final long now = System.currentTimeMillis();
            final long delta = now - timeElapsed;

            if (timeoutMillis > 0 && delta > timeoutMillis) {
              revisionListener.reportTimeout(pid);

              if (forceTermination) {
                return killDaemon(daemonInfo, revisionListener);
              } else {
                throw TranslatorError.create("Timeout exceeded waiting for the daemon shutdown;\ndaemon is busy performing translation, try again later.");
              }
            } else {
              revisionListener.reportBusy(pid, delay);
              getProgressMonitor().checkCancelled();

              try {
                // An interrupt only cuts this sleep short; the loop carries on with the next
                // attempt.
                Thread.sleep(delay);
              } catch (InterruptedException e) {
                // ignore
              }

              if (delay < 5000) {
                delay += 1000;
              }
            }
          } else if (response != null && response.getCommand2() == PacketType.OK) {
            revisionListener.reportExitRequested(pid);

            return true;
          } else if (forceTermination) {
            return killDaemon(daemonInfo, revisionListener);
          } else {
            // readMessageText gives null for blank text, and that null is then formatted into the
            // error message.
            final String s = response == null ? "unknown error" : readMessageText(response);
            revisionListener.reportError(pid, TranslatorError.create("Error occurred when trying to shutdown daemon: %s.", s));
            return false;
          }
        } finally {
          connection.close2();
        }
      }
    } finally {
      revisionListener.onStop();
    }

    // Reached only when no valid running daemon was found, which counts as a successful shutdown.
    revisionListener.onStop();

    return true;
  }

  public void fetch(@Nullable SyncListener listener) throws TranslatorException {
    // Without a listener the forwarder stays null, and exchange then drops the daemon's progress
    // messages.
    MessageForwarder messageForwarder = null;

    if (listener != null) {
      final MessageDispatcher dispatcher = new MessageDispatcher(listener);
      messageForwarder = new MessageForwarder(dispatcher);
    }

    final Packet request = buildFetchRequest();
    final Packet response = exchange(request, messageForwarder);
    checkResponse(request, response);
  }

  public void fetchAndReset() throws TranslatorException {
    // Sends the same fetch request with the ASYNC option and no listener, so progress messages are
    // discarded.
    final Packet request = buildFetchRequestWithOption();
    final Packet response = exchange(request, null);
    checkResponse(request, response);
  }

  public void push(@Nullable SyncListener listener) throws TranslatorException {
    MessageForwarder messageForwarder = null;

    if (listener != null) {
      final MessageDispatcher dispatcher = new MessageDispatcher(listener);
      messageForwarder = new MessageForwarder(dispatcher);
    }

    final Packet request = buildPushRequest();
    final Packet response = exchange(request, messageForwarder);
    checkResponse(request, response);
  }

  public void pushAndReset() throws TranslatorException {
    // Sends the same push request with the ASYNC option and no listener, so progress messages are
    // discarded.
    final Packet request = buildPushRequestWithOption();
    final Packet response = exchange(request, null);
    checkResponse(request, response);
  }

  private boolean killDaemon(@NotNull DaemonInfo daemonInfo, @NotNull RevisionListener revisionListener) {
    // The result depends only on whether the platform kill call for the descriptor's pid succeeds.
    if (getProcessManager().kill(daemonInfo.getPid())) {
      revisionListener.reportKilled(daemonInfo.getPid());
      return true;
    } else {
      revisionListener.reportKillFailed(daemonInfo.getPid());
      return false;
    }
  }

  /**
   * Тупой менеджер соединений, открывающий всегда новое соединение.
   */
  @NotNull
  public Packet exchange(@NotNull Packet request, @Nullable PacketListener listener) throws TranslatorException {
    // The configured launch timeout is passed because acquireConnection may have to start the
    // daemon first.
    final SocketConnection connection = acquireConnection(getConfig().getLaunchTimeout());
    try {
      getProgressMonitor().checkCancelled();

      connection.send(request);

      while (true) {
        getProgressMonitor().checkCancelled();
        final Packet response = connection.receive();
        // MESSAGE packets are progress output and the loop continues; the first packet of any
        // other type, or null, ends the exchange and is returned, and the socket is closed in
        // either case.
        if (response == null || response.getCommand2() != PacketType.MESSAGE) {
          return response;
        }
        if (listener != null) {
          listener.onPacket(response);
        }
      }
    } finally {
      connection.close2();
    }
  }

  /**
   * Checks that server response is not {@code null}, that it has packet type
   * {@link PacketType#OK} and throws {@link TranslatorException}
   * with proper error message otherwise.
   *
   * @param response received response
   */
  public void checkResponse(@NotNull Packet request, @Nullable Packet response)
      throws TranslatorException {
    if (response == null) {
      throw TranslatorException.create("%s failed to read daemon response", getClientName());
    } else if (response.getCommand2() == PacketType.WARNING) {
      final String error = readWarningText(response);
      throw new TranslatorMessageException(error);
    } else if (response.getCommand2() == PacketType.ERROR) {
      throw TranslatorException.create(readMessageText(response));
    } else if (response.getCommand2() == PacketType.SKIP) {
      // SKIP means the daemon refused the request; the message names the request's command and
      // this client.
      throw TranslatorException.create("'%s' packet sent by %s has been rejected by the daemon", request.getCommandName(), getClientName());
    } else if (response.getCommand2() != PacketType.OK) {
      throw TranslatorException.create("%s received packet of unknown type '%s'", getClientName(), response.getCommand2());
    }
  }

  /**
   * Lets the checked TranslatorException escape without a throws clause.
   */
  @SneakyThrows
  public void testConnection(@NotNull ConsoleReporter console, int timeout) {
    long testBeginTime = System.currentTimeMillis();

    try {
      // Here timeout is the launch timeout, so this test may start a new daemon through
      // acquireConnection.
      SocketConnection connection = acquireConnection(timeout);
      if (connection == null) {
        throw TranslatorException.create("Failed to open socket");
      }

      try {
        console.println2("Opened connection:");

        DaemonInfo daemonInfo = readDaemonInfo();
        if (daemonInfo != null && daemonInfo.isValid()) {
          console.println2("pid  = %s", daemonInfo.getPid());
          console.println2("port = %s", daemonInfo.getPort());
        } else {
          throw TranslatorException.create("Failed to read pid file");
        }

      } finally {
        connection.close2();
      }
    } finally {
      // Whatever happened above, a daemon named by a valid descriptor is killed and the pid file
      // deleted, and the total elapsed time is printed last.
      try {
        DaemonInfo daemonInfo = readDaemonInfo();
        if (!daemonInfo.isValid()) {
          AppLogger.getLogger().info("Daemon generated invalid descriptor %s", daemonInfo);
        }
        if (daemonInfo.isValid()) {
          getProcessManager().kill(daemonInfo.getPid());
        }
      } catch (TranslatorException e) {
        AppLogger.getLogger().info(e);
      }

      getPidFile().deletePidFile();

      long testEndTime = System.currentTimeMillis();

      console.println2("Total test time: %s milliseconds", testEndTime - testBeginTime);
    }
  }

  @NotNull
  private Packet buildStartRequest() {
    final CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(COMMAND_START);
    builder.addArgument(toUnixPath(getWorkingDirectory()));
    return Packet.fromRequest(builder.build());
  }

  @NotNull
  private Packet buildFetchRequest() {
    final CommandLineBuilder builder = new CommandLineBuilder();

    builder.setCommand(COMMAND_FETCH);
    builder.addArgument(toUnixPath(getWorkingDirectory()));

    return Packet.fromRequest(builder.build());
  }

  @NotNull
  private Packet buildPushRequest() {
    final CommandLineBuilder builder = new CommandLineBuilder();

    builder.setCommand(COMMAND_PUSH);
    builder.addArgument(toUnixPath(getWorkingDirectory()));

    return Packet.fromRequest(builder.build());
  }

  @NotNull
  private Packet buildFetchRequestWithOption() {
    final CommandLineBuilder builder = new CommandLineBuilder();

    builder.setCommand(COMMAND_FETCH);
    builder.addArgument(toUnixPath(getWorkingDirectory()));
    // Same as buildFetchRequest plus the ASYNC option.
    builder.addOption(Option.ASYNC);

    return Packet.fromRequest(builder.build());
  }

  @NotNull
  private Packet buildPushRequestWithOption() {
    final CommandLineBuilder builder = new CommandLineBuilder();

    builder.setCommand(COMMAND_PUSH);
    builder.addArgument(toUnixPath(getWorkingDirectory()));
    // Same as buildPushRequest plus the ASYNC option.
    builder.addOption(Option.ASYNC);

    return Packet.fromRequest(builder.build());
  }

  @NotNull
  private SocketConnection connect(@NotNull DaemonInfo daemonInfo, int timeout) throws TranslatorException {
    try {
      // The address bytes and port come from the descriptor. CONNECT_TIMEOUT_MS bounds the
      // connect, while timeout becomes the read timeout.
      final Socket s = createSocket(daemonInfo.getPort(),
          daemonInfo.getAddress(), CONNECT_TIMEOUT_MS, timeout);
      return new SocketConnection(s);
    } catch (IOException e) {
      throw TranslatorException.wrap(e);
    }
  }

  @NotNull
  private SocketConnection acquireConnection(int launchTimeout) throws TranslatorException {
    SharedFileLock fileLock = null;

    try {
      // The lock is held through reading the descriptor, launching and connecting, and the finally
      // block releases it even when these steps throw.
      fileLock = getPidFile().getLock();

      DaemonInfo daemonInfo = readDaemonInfo();
      // A descriptor whose daemon fails isDaemonValid is treated as absent, so the next step
      // launches a new daemon.
      if (daemonInfo.isValid() && !isDaemonValid(daemonInfo)) {
        getPidFile().deletePidFile();
        daemonInfo = null;
      }

      if (daemonInfo == null || !daemonInfo.isValid()) {
        daemonInfo = launchDaemon(launchTimeout);
      }

      if (daemonInfo.isValid() && 1 > NO_TIMEOUT) {
        getProgressMonitor().checkCancelled();
        try {
          final SocketConnection connection = connect(daemonInfo, NO_TIMEOUT);
          final ProductVersion daemonVersion;
          try {
            // The daemon sends its version first, so reading it here leaves the connection ready
            // for the caller's request. A failed read closes the socket before the exception is
            // rethrown.
            daemonVersion = readVersion(connection);
          } catch (TranslatorException e) {
            connection.close2();
            throw e;
          }
          if (daemonVersion != null) {
            AppLogger.getLogger().info("Daemon version is '%s-%s'.", daemonVersion.getVersion(), daemonVersion.getBuildNumber());
          }
          return connection;
        } catch (TranslatorException e) {
          throw TranslatorException.wrap(e, "Failed to open connection to the daemon '%s'.", daemonInfo);
        }
      } else {
        throw TranslatorException.create("Failed to open connection to the daemon '%s'.", daemonInfo);
      }
    } finally {
      AppLogger.getLogger().info("About to release lock: %s", fileLock);
      if (fileLock != null) {
        fileLock.release();
      }
    }
  }

  /**
   * Checks by pid file if daemon is alive, if not, then tries to open socket;
   * if socket opened, then sends worthless request to the daemon to ensure
   * that the service is alive and answers to requests. If daemon was launched
   * on behalf of currently working user, then it is concluded that original
   * daemon was killed and the new one was started, and immediatelly returns
   * <b>false</b> since invalidity of original daemon is certain.
   *
   * @param daemonInfo info about daemon.
   * @return true if the daemon is valid
   */
  private boolean isDaemonValid(@NotNull DaemonInfo daemonInfo) {
    // A live pid is enough. Otherwise, a descriptor written by the current user means that daemon
    // is gone. For another user's daemon, the socket is probed by reading the version and sending
    // a test packet, and any failure counts as invalid.
    if (getProcessManager().isRunning(daemonInfo.getPid())) {
      return true;
    }

    final String daemonUser = daemonInfo.getUser();
    if (daemonUser != null && daemonUser.equals(getProcessManager().getUserName())) {
      AppLogger.getLogger().info("Daemon was launched on behalf of current user: %s", daemonUser);
      return false;
    }

    SocketConnection connection = null;
    boolean result = false;
    try {
      connection = connect(daemonInfo, NO_TIMEOUT);
      if (connection != null) {
        readVersion(connection);
        sendTestPacket(connection);
        result = true;
      }
    } catch (TranslatorException e) {
      AppLogger.getLogger().info(e, "Failed to open connection to daemon: %s", daemonInfo);
      return false;
    } finally {
      if (connection != null) try {
        connection.close2();
      } catch (Throwable e) {
        AppLogger.getLogger().info(e);
      }
    }

    return result;
  }

  /**
   * Sent only to probe the daemon; no reply is read.
   */
  private void sendTestPacket(@NotNull SocketConnection connection) throws TranslatorException {
    final CommandLineBuilder builder = new CommandLineBuilder();
    builder.setCommand(COMMAND_TEST);
    connection.send(Packet.fromRequest(builder.build()));
  }

  @NotNull
  private Socket createSocket(int port,
                              byte[] address,
                              int connectTimeout,
                              int readTimeout) throws IOException {
    final Socket socket = new Socket();
    // A read timeout of zero makes reads block without limit, as with NO_TIMEOUT.
    socket.setSoTimeout(readTimeout);
    socket.setReuseAddress(true);
    // InetAddress.getByAddress accepts a raw 4-byte IPv4 or 16-byte IPv6 address.
    socket.connect(new InetSocketAddress(InetAddress.getByAddress(address), port), connectTimeout);
    return socket;
  }

  @NotNull
  private ProductVersion readVersion(@NotNull SocketConnection connection) throws TranslatorException {
    return ProductVersion.fromVersionPacket(connection.receive());
  }

  protected CommandLine buildLaunchCommand(long deadline) {
    final CommandLineBuilder builder = new CommandLineBuilder();
    // The daemon gets the working directory and an absolute deadline in epoch milliseconds as
    // options.
    builder.addOptionWithValue(SubGitDaemon.svnOption, getWorkingDirectory().getAbsolutePath());
    builder.addOptionWithValue(SubGitDaemon.limitOption, String.valueOf(deadline));
    return builder.build();
  }

  @NotNull
  private DaemonInfo launchDaemon(int launchTimeout) throws TranslatorException {
    getProgressMonitor().checkCancelled();

    // Delete daemon's old descriptor just in case
    getPidFile().deletePidFile();

    final File workingDirectory = getWorkingDirectory();
    final String classpath = getClasspath();
    // With launchTimeout 0 the timeout is 600000 ms, so the deadline is now + 600000. The daemon
    // receives this deadline, and the wait below uses it too.
    final int timeout = launchTimeout <= 0 ? DEFAULT_LAUNCH_TIMEOUT_MS : launchTimeout;
    final long deadline = System.currentTimeMillis() + timeout;
    final CommandLine arguments = buildLaunchCommand(deadline);

    final List<String> options = new ArrayList<String>();

    for (String option : (List<String>) getConfig().getOptions()) {
      // Options without a leading dash become system properties: foo=bar is passed as -Dfoo=bar,
      // while -Xmx512m is kept as it is.
      if (!option.startsWith("-")) {
        option = "-D" + option;
      }
      options.add(option);
    }

    AppLogger.getLogger().info("Launching daemon, classpath: %s\njava options: %s\nworking directory: %s\nlaunch timeout: %s\narguments: %s",
        classpath, options, workingDirectory, timeout, arguments);

    // A successful start only means the process was launched. The daemon's descriptor is then
    // awaited up to the same deadline, with cancellation still checked.
    final boolean launched = getProcessManager().startJavaClass(workingDirectory, options, getDaemonClass(), arguments.getAllArguments(), classpath);

    if (!launched) {
      throw TranslatorException.create("Failed to launch daemon process.");
    }

    getProgressMonitor().checkCancelled();

    return getPidFile().waitForDaemonInfo(deadline, getProgressMonitor());
  }

  private String getClasspath() {
    final String executableName = getConfig().getExecutableName();
    // The classpath is built from the working directory and the configured executable name.
    final ClassPath cp = ClassPath.parse(getWorkingDirectory(), executableName);
    return cp.asString();
  }

  @Nullable
  private static String readMessageText(@NotNull Packet response) {
    // Text is read at index path {1, 0} of the packet; blank text counts as none and gives null.
    final String text = response.getString(new int[] {1, 0});
    if (text != null && text.trim().length() == 0) {
      return null;
    }
    return text;
  }

  @Nullable
  private static String readWarningText(@NotNull Packet response) {
    // Same reading as readMessageText, at index path {1, 0}; blank warning text gives null.
    final String text = response.getString(new int[] {1, 0});
    if (text != null && text.trim().length() == 0) {
      return null;
    }
    return text;
  }

  @NotNull
  private PlatformEnvironment getProcessManager() {
    return processManager;
  }

  @NotNull
  private JvmConfig getConfig() {
    return config;
  }

  @NotNull
  private PidFile getPidFile() throws TranslatorException {
    // Created on first use and reused afterwards, so every read, lock and delete goes through the
    // same PidFile object.
    if (this.pidFile == null) {
      this.pidFile = new PidFile((getConfig().getHome()));
    }
    return pidFile;
  }

  @NotNull
  protected DaemonInfo readDaemonInfo() throws TranslatorException {
    // The descriptor and the pid file path are logged on every read.
    DaemonInfo daemonInfo = getPidFile().readDaemonInfo();

    AppLogger.getLogger().info("Daemon info %s from file '%s'", daemonInfo, getPidFile().getPidFile());

    return daemonInfo;
  }

  @NotNull
  protected File getWorkingDirectory() {
    return workingDirectory;
  }

  @NotNull
  private CancellationCheck getProgressMonitor() {
    return progressMonitor;
  }

  @NotNull
  private String getClientName() {
    return clientName;
  }

}
