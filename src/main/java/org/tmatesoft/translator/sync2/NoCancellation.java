/*
 * Do-nothing check used as CancellationCheck.NONE; calling it never interrupts work.
 */
package org.tmatesoft.translator.sync2;

final class NoCancellation implements CancellationCheck {

    public void checkCancelled() {
        // NOOP
    }
}
