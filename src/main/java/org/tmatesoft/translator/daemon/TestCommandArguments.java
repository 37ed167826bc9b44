/*
 * Argument holder for the test command: it ignores the invocation and reports the name "test",
 * matching TestCommand's spec.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.Invocation;

public class TestCommandArguments implements Arguments {
    public TestCommandArguments(@NotNull Invocation invocation) { }

    @Override
    public String getName() {
        return "test";
    }
}
