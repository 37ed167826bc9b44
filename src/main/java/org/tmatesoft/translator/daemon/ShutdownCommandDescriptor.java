/*
 * Argument holder for the shutdown command: it reads nothing from the invocation and reports the
 * shutdown name.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.Invocation;

public class ShutdownCommandDescriptor implements Arguments {

    public ShutdownCommandDescriptor(Invocation invocation) {
    }

    @Override
    public String getName() {
        return ShutdownCommand.SHUTDOWN_NAME;
    }
}
