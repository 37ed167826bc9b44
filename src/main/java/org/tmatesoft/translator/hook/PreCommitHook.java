/*
 * Pre-commit hook on the Svn side. Its repository area is the Svn repository named by the first
 * argument, and the daemon receives a "pre-commit" request with that root and the commit message.
 * Afterwards the repository area's report file is rewritten or removed. When translation is
 * enabled, the file holds an out-of-sync refs list, or a license notice if there are no such refs.
 * When translation is disabled, it holds the error report description. When there is no message,
 * the file is deleted.
 */
package org.tmatesoft.translator.hook;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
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
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.CommitBatch;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitHook extends ErrorReportingHook
{

    public static final String COMMAND = "pre-commit";

    static final CommandSpec DESCRIPTION = new CommandSpecBuilder().setName(COMMAND).build();

    @NotNull
    public static Tool factory() {
        return ReflectiveCommandDescriptor.create(DESCRIPTION, PreCommitArgs.class, PreCommitHook.class);
    }

    public PreCommitHook(@NotNull ProcessContext environment, @NotNull PreCommitArgs arguments) {
        super(environment, arguments);
    }

    @NotNull
    protected SvnRepository getTargetArea() throws TranslatorException {
        return SvnRepository.forPath(((PreCommitArgs) getArguments()).getRepositoryRoot());
    }

    /**
     * The message update runs only after the daemon exchange returns normally. Its failures are
     * only logged, so they never fail the hook.
     */
    @Override
    protected void doExecute() throws TranslatorException {
        super.doExecute();
        try {
            updateMessage(getErrorReport());
        } catch (Throwable th) {
            AppLogger.getLogger().info(th, "Failed to update post-commit hook message");
        }
    }

    /**
     * With translation disabled and no error report, message stays null and the report file is
     * deleted.
     */
    private void updateMessage(ChangeSet errorReport) {
        String message = null;
        if (isTranslationEnabled()) {
            message = buildConflictsMessage();
            if (message == null) {
                message = getLicenseViolationsMessage();
            }
        } else {
            if (errorReport != null) {
                message = ConsoleReporter.buildErrorReportMessage(getRepositoryRoot(), errorReport);
            }
        }
        storeMessage(message);
    }

    /**
     * Only the first listed branch location is inspected. The items of all its commit batches are
     * merged into one list, and no batches give null.
     */
    private String buildConflictsMessage() {
        List locations = createRepository().listBranches(getRepositoryOptions());
        if (locations.size() >= 1) {
            GitLocation location = (GitLocation) locations.get(0);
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

    private void storeMessage(@Nullable String message) {
        // A null or whitespace-only message deletes the file, so an older message does not remain
        // in place.
        if (message == null || "".equals(message.trim())) {
            deleteMessageFile();
        } else {
            writeMessage(message);
        }
    }

    private void deleteMessageFile() {
        SVNFileUtil.deleteFile(getRepositoryArea().getReportFile());
    }

    private void writeMessage(String message) {
        if (message == null || "".equals(message.trim())) {
            return;
        }

        // The text is written to a unique temp file in the same directory and then renamed over
        // the final file, so a partly written file never takes the final name.
        File finalFile = getRepositoryArea().getReportFile();
        File tempFile = SVNFileUtil.createUniqueFile(finalFile.getParentFile(), "message", "tmp", false);
        try {
            SVNFileUtil.writeToFile(tempFile, message, "UTF-8");
            SVNFileUtil.deleteFile(finalFile);
            SVNFileUtil.rename(tempFile, finalFile);
        } finally {
            try {
                // After a successful rename the temp file is gone. The cleanup matters only when
                // writing failed, and its own failure is just logged.
                SVNFileUtil.deleteFile(tempFile);
            } catch (SVNException e) {
                AppLogger.getLogger().info(e);
            }
        }
    }

    @Override
    @NotNull
    protected Packet buildCommandPacket() {
        CommandLineBuilder builder = new CommandLineBuilder();
        builder.setCommand(COMMAND);
        // The root is sent as a Unix-style path and the commit message as given.
        builder.addArgument(DaemonClient.toUnixPath(((PreCommitArgs) getArguments()).getRepositoryRoot()));
        builder.addArgument(((PreCommitArgs) getArguments()).getCommitMessage());
        return Packet.fromRequest(builder.build());
    }

    @Override
    protected BaseTranslator detectRepositoryArea() throws TranslatorException {
        // Uses the Svn repository at the argument path instead of the Git layout detection in
        // RepositoryHook.
        return getTargetArea();
    }

}
