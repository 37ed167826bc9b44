/*
 * Execution context for a command run inside the daemon for one client connection. Console,
 * platform, setUp and tearDown are passed to the wrapped process context, while the daemon's
 * shared state and the client's socket are returned directly. sendMessage wraps text in a MESSAGE
 * packet on that socket. The client's exchange loop hands such packets to its listener without
 * ending the request, so progress can be sent any number of times before the final reply.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.ExecutionContext;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.PacketType;
import org.tmatesoft.translator.protocol.SocketConnection;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

public class DaemonEnvironment implements MessageSender, ExecutionContext {

  private final ProcessContext context;
  private final Daemon daemonContext;
  /**
   * The socket of the client that sent this request; progress messages and the reply travel over
   * it.
   */
  private final SocketConnection connection;

  public DaemonEnvironment(@NotNull ProcessContext context, @NotNull Daemon daemonContext, @NotNull SocketConnection connection) {
    this.context = context;
    this.daemonContext = daemonContext;
    this.connection = connection;
  }

  @NotNull
  public ConsoleReporter getConsole() {
    return context.getConsole();
  }

  @NotNull
  public PlatformEnvironment getPlatform() {
    return context.getPlatform();
  }

  public void setUp() {
    context.setUp();
  }

  public void tearDown() {
    context.tearDown();
  }

  @NotNull
  public Daemon getDaemonContext() {
    return daemonContext;
  }

  /**
   * Turns this daemon into the shared one for the daemon home directory: it starts polling the
   * repositories that home lists.
   */
  public void startSharedDaemon(@NotNull File directory) {
    daemonContext.startSyncMonitor(directory);
  }

  @NotNull
  public SocketConnection getConnection() {
    return connection;
  }

  public void sendMessage(@NotNull String text) {
    // A failed send is only logged and not thrown, so the command that produces the progress keeps
    // running.
    final Packet progressPacket = Packet.fromArgs(PacketType.MESSAGE, new String[]{text});
    try {
      getConnection().send(progressPacket);
    } catch (TranslatorException e) {
      AppLogger.getLogger().info(e, "Failed to send progress packet " + progressPacket);
    }
  }

}
