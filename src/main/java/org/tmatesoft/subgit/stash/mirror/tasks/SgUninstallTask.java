/*
 * Uninstalls the mirror for a global, project or repository scope as a task run under an escalated
 * security context. isRunnable and isApplicableFor decide whether the task may run. runSecurely
 * first runs the base task, then removes on-disk data for a repository scope, then clears stored
 * settings for any scope. The SgUninstallTaskParameters flags decide how much is removed, and both
 * default to keeping settings and logs.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import org.tmatesoft.translator.util.FileUtils;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.util.Operation;

import java.io.File;
import java.util.Collection;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.sync2.BaseTranslator;

public class SgUninstallTask extends SgMirrorTask {

    /**
     * Supplies the repository lookup, the repository directory and the per-scope settings used
     * below.
     */
    final SgMirrorService mirrorService;

    public SgUninstallTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long priority, Object displayMessage, SgMirrorService mirrorService, EscalatedSecurityContext security) {
        super(scheduler, name, scope, priority, displayMessage, security);
        this.mirrorService = mirrorService;
    }

    @Override
    public boolean isRunnable() {
        if (getScope().isGlobal() || getScope().isProject()) {
            return super.isRunnable();
        }

        // Repository scope is runnable only while the repository exists and layout.getConfigFile() is
        // readable. Any throwable during the check counts as not runnable.
        try {
            // The && short-circuits, so the repository lookup only runs when the base task is
            // runnable, and the lookup runs inside the escalated context.
            return super.isRunnable() && runSecurely(new Operation<Boolean, RuntimeException>() {
                @Override
                public Boolean perform() {
                    // A repository that no longer exists yields null here, which makes the task
                    // not runnable.
                    Repository repository = mirrorService.getRepositoryService().getById(getScope().getRepositoryId());
                    if (repository == null) {
                        return false;
                    } else {
                        File dir = mirrorService.getApplicationPropertiesService().getRepositoryDir(repository);
                        BaseTranslator layout = RepositoryLayout.forDirectory(dir);

                        return SgFileUtil.isFileExistsAndReadable(layout.getConfigFile());
                    }
                }
            });
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean isApplicableFor(SgSettingsSnapshot snapshot) {
        // Base rules apply first, and the scope checks below can only narrow them.
        if (!super.isApplicableFor(snapshot)) {
            return false;
        }

        if (getScope().isProject() || getScope().isRepository()) {
            if (getScope().isRepository()) {
                SgMirrorStage stage = snapshot.get(SgMirrorOption.STAGE);
                // For example, stage INSTALLED or PAUSED is accepted, and any stage not listed
                // here makes a repository-scope uninstall not applicable.
                return stage == SgMirrorStage.LEGACY || stage == SgMirrorStage.NO_LICENSE
                    || stage == SgMirrorStage.INSTALLED || stage == SgMirrorStage.CONFIGURED
                    || stage == SgMirrorStage.PAUSED || stage == SgMirrorStage.UNKNOWN;
            }

            return true;
        }

        // Only a global scope reaches this point, so a global uninstall is never applicable.
        return false;
    }

    @Override
    protected SgUninstallTaskParameters getParameters() {
        // A parameters object of any other type, or null, fails instanceof and falls back to
        // DEFAULT.
        if (super.getParameters() instanceof SgUninstallTaskParameters) {
            return (SgUninstallTaskParameters) super.getParameters();
        }

        return SgUninstallTaskParameters.DEFAULT;
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot snapshot) {
        // The base run happens before any deletion.
        super.runSecurely(snapshot);

        if (getScope().isRepository()) {
            File dir = snapshot.get(SgMirrorOption.REPOSITORY_PATH);
            // Without a stored repository path there is nothing to remove on disk, but settings
            // are still cleared below.
            if (dir != null) {
                deleteFiles(RepositoryLayout.forDirectory(dir));
            }
        }

        // This runs for every scope, not only a repository scope.
        deleteSettings();
    }

    private void deleteSettings() {
        if (getParameters().isDeleteSettings()) {
            SgSettings settings = mirrorService.createSettings(getScope());
            for (SgSetting option : (Collection<SgSetting>) SgMirrorOption.all()) {
                // Each known option is set to null in the settings created for this task's scope.
                settings.set(option, null);
            }
        }
    }

    private void deleteFiles(BaseTranslator layout) {
        File dataDir = layout.getSubgitDir();
        if (getParameters().isDeleteLogs()) {
            // With deleteLogs set, the whole data directory goes, logs included.
            FileUtils.delete(dataDir);
        } else {
            // delete everything in the data directory except the one file the layout keeps
            File[] files = dataDir.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read, and then
            // nothing is deleted here.
            if (files != null) {
                for (File file : files) {
                    // File.equals compares abstract paths, so an entry is kept only if its path
                    // matches getLogsDir() exactly.
                    if (!file.equals(layout.getLogsDir())) {
                        FileUtils.delete(file);
                    }
                }
            }
        }

        // The "svn" directory under the root is deleted whatever the deleteLogs flag says.
        File workingDir = new File(layout.getRootDir(), "svn");
        FileUtils.delete(workingDir);
    }
}
