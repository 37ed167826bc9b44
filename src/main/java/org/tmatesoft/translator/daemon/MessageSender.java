/*
 * Defines a callback that hands a single text message to an implementation.
 */
package org.tmatesoft.translator.daemon;

public interface MessageSender {
    void sendMessage(String message);
}
