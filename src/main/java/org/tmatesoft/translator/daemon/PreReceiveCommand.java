/*
 * Handles the pre-receive hook through the daemon, reading the pushed ref updates from the hook
 * input. A push made of one update to a special command ref becomes a fetch request instead of a
 * normal update. The fetch-sync ref waits on translation with progress reporting, the fetch-async
 * ref cancels the connection, and any other push goes to `preReceive` with the refs and a progress
 * reporter built from the environment and the repository options.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.RefUpdate2;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.util.TranslatorException;

public class PreReceiveCommand extends HookCommand {

    /**
     * Both command refs are built under this prefix and compared by exact name, so other refs
     * under it are handled as ordinary updates.
     */
    private static final String commandPrefix = "refs/subgit/command/";

    private static final String fetchSyncRef = commandPrefix + "fetch-sync";
    private static final String fetchAsyncRef = commandPrefix + "fetch-async";

    private static final CommandSpec preReceiveDescriptor = new CommandSpecBuilder()
            .setName("pre-receive")
            .build();

    @NotNull
    public static Tool describe() {
        return ReflectiveCommandDescriptor.create(preReceiveDescriptor, HookArguments.class, PreReceiveCommand.class);
    }

    public PreReceiveCommand(@NotNull DaemonEnvironment environment, @NotNull HookArguments arguments) {
        super(environment, arguments);
    }

    @Override
    public void execute() throws TranslatorException {
        SyncQueue queue = createConnectionFor(getLocation());

        List refs = getRefs();
        // The environment is cast to `MessageSender`, so it must implement that type for progress
        // to be reported.
        ProgressReporter progressReporter = new ProgressReporter((MessageSender) getEnvironment(), getRepositoryOptions());

        if (isFetchSync(refs)) {
            queue.onTranslationStarted(progressReporter);
        } else if (isFetchAsync(refs)) {
            queue.cancel();
        } else {
            queue.preReceive(refs, progressReporter);
        }
    }

    @NotNull
    private List getRefs() {
        return ((HookArguments) getArguments()).getLines();
    }

    private boolean isFetchSync(@Nullable List refs) {
        return matchesRef(refs, fetchSyncRef);
    }

    private boolean isFetchAsync(@Nullable List refs) {
        return matchesRef(refs, fetchAsyncRef);
    }

    private boolean matchesRef(@Nullable List refs, @NotNull String fetchSync) {
        // The match holds only for a list of exactly one update. Pushing fetch-sync together with
        // another ref gives two entries, so both go through `preReceive` as ordinary updates, and
        // an empty or null list never matches.
        if (refs != null && refs.size() == 1) {
            String name = ((RefUpdate2) refs.get(0)).getRef().getName();
            return fetchSync.equals(name);
        }

        return false;
    }

}
