/*
 * Reasons given to requestShutdown; they decide which checks apply and whether retries happen.
 */
package org.tmatesoft.translator.daemon;

public enum ShutdownReason {
    UNKNOWN, SHUTDOWN_COMMAND, IDLE, NO_PID_FILE
}
