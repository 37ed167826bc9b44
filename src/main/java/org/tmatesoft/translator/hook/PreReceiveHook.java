/*
 * Pre-receive hook. It reads ref updates from standard input and refuses a push with no ref lines
 * or with any ref under refs/svn. It then copies quarantined objects into the repository's object
 * directory and runs the generic daemon exchange, with the ref lines as request input. After a
 * successful exchange it prints a conflicts, license or error-report message and logs refs created
 * outside the layout.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.shared.git.core.util.PathUtil;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.DaemonClient;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.CommandLineBuilder;
import org.tmatesoft.translator.process.CommandSpec;
import org.tmatesoft.translator.process.CommandSpecBuilder;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.process.ReflectiveCommandDescriptor;
import org.tmatesoft.translator.process.Tool;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.sync2.CommitBatch;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.TranslatorException;
import org.tmatesoft.translator.util.TranslatorMessageException;

public class PreReceiveHook extends RepositoryHook
{

    public static final String COMMAND = "pre-receive";

    private static final CommandSpec DESCRIPTION = new CommandSpecBuilder().setName(COMMAND).build();

    @NotNull
    public static Tool factory() {
        return ReflectiveCommandDescriptor.create(DESCRIPTION, HookArgs.class, PreReceiveHook.class);
    }

    public PreReceiveHook(@NotNull ProcessContext environment, @NotNull HookArgs arguments) {
        super(environment, arguments);
    }

    @Override
    protected void doExecute() throws TranslatorException {
        // The ref list is parsed from standard input once and cached in RepositoryHook. The
        // filter, the packet builder and the layout check all reuse that list, since the stream
        // cannot be read twice.
        List refs = getRefDeltas();
        if (refs.isEmpty()) {
            String noRefsMessage = ConsoleReporter.buildNoRefsMessage();
            // Throwing here ends the hook before any daemon contact.
            throw new TranslatorMessageException(noRefsMessage);
        }
        // Any ref under refs/svn rejects the whole push, even when other refs are fine.
        List rejected = filterRefDeltas(refs, "refs/svn/");
        if (!rejected.isEmpty()) {
            String rejectedMessage = ConsoleReporter.buildRejectedRefsMessage(rejected);
            throw new TranslatorMessageException(rejectedMessage);
        }

        // The copy must happen before super.doExecute, because the daemon reads the objects from
        // the main object directory during the exchange.
        shareQuarantinedObjects();
        super.doExecute();

        try {
            // Message printing runs only when the exchange succeeded. Its failures are logged and
            // do not fail the hook.
            printPreReceiveHookMessage(getErrorReport());
        } catch (Throwable th) {
            AppLogger.getLogger().info(th, "Failed to print pre-receive hook message");
        }

        detectLayoutUpdate();
    }

    /**
     * Git keeps the pushed objects in a quarantine directory, seen only by the hook's own process,
     * until pre-receive accepts them; the daemon that translates them reads the repository's
     * object directory, so they are copied there (objects of a refused push stay as garbage).
     */
    private void shareQuarantinedObjects() throws TranslatorException {
        String quarantine = System.getenv("GIT_QUARANTINE_PATH");
        // Git sets this variable only while a push is quarantined; when it is absent, the objects
        // are already in place.
        if (quarantine == null) {
            return;
        }
        final Path from = Paths.get(quarantine);
        final Path to = new File(((HookArgs) getArguments()).getRepositoryInfo().getGitDir(), "objects").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            // Only regular files are copied. The relative path keeps each object in the same
            // subdirectory under objects, and existing targets are skipped rather than
            // overwritten.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Path target = to.resolve(from.relativize(file));
                if (!Files.exists(target)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(file, target);
                }
            }
        } catch (IOException e) {
            // I/O failures become a TranslatorException, which execute reports through its generic
            // error path.
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * location is set only when detectRepositoryArea opened the Git location, so nothing is
     * recorded during setup. Only ref creations outside the current layout are recorded, in the
     * hook's log with the absolute repository path.
     */
    private void detectLayoutUpdate() {
        GitLocation location = getLocation();
        if (location == null) {
            return;
        }

        RepositoryLayout layout = location.getGitSettings().getLayout();

        List newRefs = new ArrayList();
        for (RefUpdate2 refDelta : (List<RefUpdate2>) getRefDeltas()) {
            // Only ref creations count; updates or deletions of unmapped refs are not logged.
            if (refDelta.isCreate() && !layout.isMapped(refDelta.getRef())) {
                newRefs.add(refDelta);
            }
        }

        if (!newRefs.isEmpty()) {
            String repositoryPath = ((HookArgs) getArguments()).getRepositoryPath().getAbsolutePath();
            AppLogger.getLogger().info("Refs created outside the layout in '%s': %s", repositoryPath, newRefs);
        }
    }

    private List filterRefDeltas(@NotNull List refs, @NotNull String prefix) {
        List filtered = new ArrayList();
        if (prefix.endsWith("/")) {
            // One trailing slash is removed before matching, so "refs/svn/" becomes "refs/svn".
            prefix = prefix.substring(0, prefix.length() - "/".length());
        }

        for (RefUpdate2 refDelta : (List<RefUpdate2>) refs) {
            if (PathUtil.isUnder(refDelta.getRef().getName(), prefix, true)) {
                filtered.add(refDelta);
            }
        }

        return filtered;
    }

    private void printPreReceiveHookMessage(ChangeSet errorReport) {
        String message = null;
        if (isTranslationEnabled()) {
            // One-way mirrors skip the conflicts lookup, so they can only show a license message.
            if (!getRepositoryOptions().getMirrorType().isOneWay()) {
                message = getConflictsMessage();
            }
            if (message == null) {
                message = getLicenseViolationsMessage();
            }
        } else {
            if (errorReport != null) {
                message = ConsoleReporter.buildErrorReportMessage(getRepositoryRoot(), errorReport);
            }
        }
        if (message != null) {
            getConsole().printErrorMessage(message);
        }
    }

    private String getConflictsMessage() {
        GitLocation location = getLocation();
        // location is null when the repository area came from the setup layout, and no conflicts
        // message is built then.
        if (location != null) {
            List refs = location.listRefs();
            if (!refs.isEmpty()) {
                List outOfSyncRefs = new ArrayList();
                for (CommitBatch commit : (List<CommitBatch>) refs) {
                    outOfSyncRefs.addAll(commit.getItems());
                }
                return ConsoleReporter.buildUnsyncedMessage(outOfSyncRefs);
            }
        }
        return null;
    }

    @Override
    @NotNull
    protected Packet buildCommandPacket() {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommand(COMMAND);
        builder.addArgument(DaemonClient.toUnixPath(getRepositoryRoot()));
        builder.addArgument(DaemonClient.toUnixPath(((HookArgs) getArguments()).getRepositoryInfo().getGitDir()));
        // The parsed ref updates are joined back into lines and sent as the request's input.
        builder.setInput(RefUpdate2.joinLines(getRefDeltas()));
        return Packet.fromRequest(builder.build());
    }

}
