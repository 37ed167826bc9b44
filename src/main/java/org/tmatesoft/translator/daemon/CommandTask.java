/*
 * Runs one client command on the Daemon's pool, then, whether it succeeds or throws, decrements
 * runningCommands, closes the connection and requests an unforced shutdown. The decrement comes
 * before the shutdown request so the finished command is not counted against it.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.protocol.SocketConnection;

class CommandTask implements Runnable {
    final SocketConnection connection;
    final Packet response;
    final Daemon daemon;

    CommandTask(Daemon daemon, SocketConnection connection, Packet response) {
        this.daemon = daemon;
        this.connection = connection;
        this.response = response;
    }

    public void run() {
        try {
            daemon.executeCommand(connection, response);
        } finally {
            int commands = daemon.runningCommands.decrementAndGet();
            AppLogger.getLogger().info("Command completed, commands running: %s.", commands);
            connection.close2();
            daemon.requestShutdown(false);
        }
    }
}
