/*
 * A daemon command named "test" that does nothing when executed and has no repository. Repository
 * detection goes through getTestRepositoryArea, which always throws a TranslatorException without
 * declaring it. Any code asking this command for its repository area therefore fails.
 * getRepositoryDaemonFile returns null, so no version checker is offered.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.util.TranslatorException;

public class TestCommand extends AbstractDaemonCommand {

    private static final String NAME = "test";
    private static final CommandSpec DESCRIPTOR = new CommandSpecBuilder().
            setName("test").
            build();

    @NotNull
    public static Tool createDescriptor() {
        Tool descriptor = ReflectiveCommandDescriptor.create(DESCRIPTOR, TestCommandArguments.class, TestCommand.class);
        return descriptor;
    }

    public TestCommand(@NotNull DaemonEnvironment environment, @NotNull TestCommandArguments arguments) {
        super(environment, arguments);
    }

    @Override
    protected BaseTranslator detectRepositoryArea() {
        return getTestRepositoryArea();
    }

    @Override
    public void execute() {
    }

    @Override
    @Nullable
    public VersionChecker getRepositoryDaemonFile() {
        return null;
    }

    @NotNull
    protected SvnRepository getTestRepositoryArea() {
        // TranslatorException is checked, so rethrowUnchecked lets it leave a method without a
        // throws clause; the leading throw tells the compiler the method never returns normally.
        throw rethrowUnchecked(TranslatorException.create("Repository is not available for daemon test"));
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
