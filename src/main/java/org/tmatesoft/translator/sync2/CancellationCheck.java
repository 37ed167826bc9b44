/*
 * Cancellation hook whose NONE constant is a shared do-nothing instance.
 */
package org.tmatesoft.translator.sync2;

public interface CancellationCheck {
    CancellationCheck NONE = new NoCancellation();
    void checkCancelled();
}
