/*
 * Shared base for Git-side hooks. It chooses the repository area: the setup layout when its run
 * config file exists, otherwise the opened Git location's Svn config. It skips the daemon request
 * when no pushed ref concerns the configured layouts, and fails with ErrorReportException when a
 * stored error report marks Git as not writable. Ref updates come from standard input, are parsed
 * once and are cached.
 */
package org.tmatesoft.translator.hook;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.ProcessContext;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.GitLocation;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.ErrorReportException;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class RepositoryHook extends HookBase
{

    /**
     * Null until getRefDeltas first parses standard input.
     */
    private List refDeltas = null;
    @Nullable
    private GitLocation location = null;

    protected RepositoryHook(@NotNull ProcessContext environment, @NotNull HookArgs arguments) {
        super(environment, arguments);
    }

    @Override
    @NotNull
    protected BaseTranslator detectRepositoryArea() {
        RepositoryLayout setup = RepositoryLayout.forDirectory(((HookArgs) getArguments()).getRepositoryInfo().getGitDir());
        // When the run config file exists, the setup layout is used and location stays null, which
        // later turns off the conflicts lookup and the layout logging.
        if (FileUtils.isFile(setup.getRunConfigFile())) {
            return setup;
        }
        location = GitLocation.open(((HookArgs) getArguments()).getRepositoryInfo(), getPlatform());
        return location.getSvnConfig();
    }

    @Override
    protected void doExecute() throws TranslatorException {
        if (!hasInterestingRefs()) {
            AppLogger.getLogger().info("Skipping sync request: refs are out of repository layout");
            return;
        }
        super.doExecute();
    }

    /**
     * Returns true when there are no ref lines, or when any ref is zero, lies under refs/subgit/,
     * or is mapped by any configured layout. For example, a push touching only a ref that no
     * layout maps returns false, and the request is skipped.
     */
    private boolean hasInterestingRefs() {
        if (getRefDeltas().isEmpty()) {
            return true;
        }

        for (RefUpdate2 refDelta : (List<RefUpdate2>) getRefDeltas()) {
            if (refDelta.isZero()) {
                return true;
            }
            if (refDelta.getRef().getName().startsWith("refs/subgit/")) {
                return true;
            }
            for (LocationOptions location : (Set<LocationOptions>) getRepositoryOptions().getReferences()) {
                if (location.getLayout().isMapped(refDelta.getRef())) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void handleErrorReport(@NotNull ChangeSet errorReport) throws ErrorReportException {
        // Only Git writability matters here. A report with Git writable but Svn closed passes this
        // check, and isTranslationEnabled then stops the daemon call instead.
        if (!errorReport.isGitWritable()) {
            throw new ErrorReportException(getRepositoryRoot(), errorReport);
        }
    }

    @NotNull
    protected List getRefDeltas() {
        if (refDeltas == null) {
            refDeltas = parseRefDeltas();
        }
        return refDeltas;
    }

    @NotNull
    protected List parseRefDeltas() {
        return RefUpdate2.parseStream(System.in);
    }

    @Nullable
    protected GitLocation getLocation() {
        return location;
    }
}
