/*
 * Walks the mirror hierarchy top-down. A global bootstrap collects every project with an id and
 * key, a project bootstrap collects that project's repositories that SgRepositoryFilter
 * recognizes, and a repository bootstrap reads the mirror stage. runSecurely gathers these results
 * and applies the global defaults. postRunSecurely then submits a bootstrap for each child with
 * the same parameters, or, for a repository, schedules a "sync" or "upgrade" task. The childScopes
 * and stage fields carry results from runSecurely to postRunSecurely, so the two must run in that
 * order on the same instance.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.EscalatedSecurityContext;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import com.atlassian.stash.util.PageRequestImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsEditor;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgFileUtil;
import org.tmatesoft.subgit.stash.mirror.util.SgRepositoryFilter;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;
import org.tmatesoft.translator.config.PasswordEncoder;
import org.tmatesoft.translator.util.Messages;

public class SgBootstrapTask extends SgMirrorTask {

    private final SgMirrorService mirrorService;

    private final SgBootstrapSchedule schedule;

    private SgMirrorStage stage;

    /**
     * A raw Set holding SgMirrorScope values; it stays null until runSecurely fills it for global
     * or project scope.
     */
    private Set childScopes;

    protected SgBootstrapTask(SgTaskScheduler scheduler, String name, SgMirrorScope scope, long creationTime,
                              Object parameters, SgMirrorService mirrorService, EscalatedSecurityContext context) {
        super(scheduler, name, scope, creationTime, parameters, context);
        this.mirrorService = mirrorService;
        // Only an SgBootstrapSchedule parameter enables scheduling and cancellation; with any
        // other parameter, schedule is null and repository bootstraps schedule nothing.
        if (getParameters() instanceof SgBootstrapSchedule) {
            schedule = (SgBootstrapSchedule) super.getParameters();
        } else {
            schedule = null;
        }
    }

    public boolean shouldCancel(SgTask newlySubmittedTask) {
        // A scheduled bootstrap gives way to a newly submitted task that is still PENDING; an
        // unscheduled bootstrap is not cancelled here.
        return schedule != null && newlySubmittedTask.getState() == SgTaskState.PENDING;
    }

    protected void runSecurely(SgSettingsSnapshot snapshot) {
        super.runSecurely(snapshot);

        SgMirrorScope scope = getScope();

        if (scope.isGlobal()) {
            mirrorService.setLogLevel(snapshot.get(SgMirrorOption.LOG_LEVEL));
            childScopes = collectProjects();
        } else if (scope.isProject()) {
            childScopes = collectRepositories(scope);
        } else if (scope.isRepository()) {
            stage = snapshot.get(SgMirrorOption.STAGE);
        }

        // This runs for every scope, but only the global branch edits anything; the editor is
        // saved in all cases.
        initDefaultSettings(scope, snapshot);
    }

    /**
     * For global scope, this sizes four executor pools from the snapshot and fills in the default
     * domain if none is stored. It also moves the legacy authors and home-directory passwd files
     * to their shared locations, and seeds an encoded authors file when none is readable.
     */
    private void initDefaultSettings(SgMirrorScope scope, SgSettingsSnapshot systemSettings) {
        SgSettingsEditor editor = systemSettings.editor();

        if (scope.isGlobal()) {
            SgSchedulerOptions schedulerOptions = systemSettings.get(SgMirrorOption.SCHEDULER_OPTIONS);
            getScheduler().setExecutorPoolSize("core", schedulerOptions.getMaxRunnersCount());
            getScheduler().setExecutorPoolSize("pushes", systemSettings.get(SgMirrorOption.PUSHES_POOL_SIZE));
            getScheduler().setExecutorPoolSize("global", systemSettings.get(SgMirrorOption.GLOBAL_POOL_SIZE));
            getScheduler().setExecutorPoolSize("projects", systemSettings.get(SgMirrorOption.PROJECTS_POOL_SIZE));
            String domain = systemSettings.get(SgMirrorOption.CORE_DEFAULT_DOMAIN, scope.getSettingsType());
            // The domain is looked up only when no value is stored for this scope's settings type,
            // so an existing domain is kept.
            if (domain == null) {
                editor.set(SgMirrorOption.CORE_DEFAULT_DOMAIN, mirrorService.getAuthorsService().findDefaultDomain());
            }

            File legacyAuthorsFile = mirrorService.getAuthorsService().getLegacyGlobalAuthorsFile();
            File globalAuthorsFile = mirrorService.getAuthorsService().getGlobalAuthorsFile();
            File legacySvnpwdFile = new File(mirrorService.getApplicationPropertiesService().getHomeDir(), "subgit/passwd");
            File svnpwdFile = new File(mirrorService.getApplicationPropertiesService().getDataDir(), "subgit/passwd");

            // The copies run before the readability check below, so a migrated authors file stops
            // the seeded one from being written.
            copyLegacyFileToShared(legacyAuthorsFile, globalAuthorsFile);
            copyLegacyFileToShared(legacySvnpwdFile, svnpwdFile);

            if (!SgFileUtil.isFileExistsAndReadable(globalAuthorsFile)) {
                String authorsContent = Messages.getInstance().getSectionText("authors");
                // A missing "authors" section falls back to an empty string before encoding.
                authorsContent = PasswordEncoder.encode(authorsContent != null ? authorsContent : "");

                try {
                    mirrorService.writeTextFileContents(globalAuthorsFile, authorsContent);
                } catch (SgException se) {
                    getLogger().error(se.getMessage(), se);
                }
            }
        }

        editor.save();
    }

    /**
     * Copies only when the legacy file is readable and the target is not, so an existing shared
     * file is left alone. Copy errors are logged at info level and otherwise ignored.
     */
    private void copyLegacyFileToShared(File legacyAuthorsFile, File sharedAuthorsFile) {
        if (SgFileUtil.isFileExistsAndReadable(legacyAuthorsFile) && !SgFileUtil.isFileExistsAndReadable(sharedAuthorsFile)) {
            getLogger().info("copying legacy file from: " + legacyAuthorsFile.toPath());
            getLogger().info("to: " + sharedAuthorsFile.toPath());
            try {
                Files.copy(legacyAuthorsFile.toPath(), sharedAuthorsFile.toPath());
            } catch (IOException e) {
                getLogger().info(e.getMessage(), e);
            }
        }
    }

    protected void postRunSecurely(SgSettingsSnapshot snapshot) {
        SgMirrorScope scope = getScope();

        if (scope.isGlobal() && childScopes != null) {
            for (SgMirrorScope childScope : (Set<SgMirrorScope>) childScopes) {
                // Each child gets its own bootstrap with this task's parameters, so a schedule
                // object is passed down to every project and repository.
                getScheduler().bootstrap(childScope, -1, getParameters());
            }
        } else if (scope.isProject() && childScopes != null) {
            for (SgMirrorScope childScope : (Set<SgMirrorScope>) childScopes) {
                getScheduler().bootstrap(childScope, -1, getParameters());
            }
        } else if (scope.isRepository()) {
            if (stage == SgMirrorStage.INSTALLED) {
                // Sync is scheduled only for installed mirrors with a positive fetch interval and
                // a schedule; each takes the next staggered time slot.
                if (snapshot.get(SgMirrorOption.SVN_FETCH_INTERVAL) > 0 && schedule != null) {
                    schedule("sync", schedule.nextTime(snapshot));
                }
            } else if (stage == SgMirrorStage.LEGACY && schedule != null) {
                // A legacy-stage mirror gets an "upgrade" task instead, again only when a schedule
                // exists.
                schedule("upgrade", schedule.nextTime(snapshot));
            }
        }
    }

    /**
     * Pages through the project's repositories 50 at a time, skipping those without an id, until
     * the last page or a null next request. It returns an empty set when the project is missing or
     * has no key.
     */
    private Set collectRepositories(SgMirrorScope projectScope) {
        Set result = new HashSet();

        Project project = mirrorService.getProjectService().getById(projectScope.getProjectId());
        if (project != null && project.getKey() != null) {
            PageRequest request = new PageRequestImpl(0, 50);

            do {

                Page page = mirrorService.getRepositoryService().findByProjectKey(project.getKey(), request);
                for (Repository repository : (Iterable<Repository>) page.getValues()) {
                    if (repository.getId() == null) {
                        continue;
                    }

                    if (isInterestingRepository(repository)) {
                        result.add(SgMirrorScope.forRepository(repository));
                        getLogger().info("repository [R-" + repository.getId() + "] considered interesting", repository.getId());
                    } else {
                        getLogger().info("repository [R-" + repository.getId() + "] will not be bootstrapped, not a mirror", repository.getId());
                    }
                }

                if (page.getIsLastPage()) {
                    break;
                }

                request = page.getNextPageRequest();
            } while (request != null);
        }

        return result;
    }

    private boolean isInterestingRepository(Repository repository) {
        if (repository == null) {
            return false;
        }

        try {
            // Any failure while resolving or inspecting the repository directory counts as not
            // interesting and is logged at info level, so one bad repository does not stop the
            // rest.
            return SgRepositoryFilter.isRelatedToSubGit(mirrorService.getApplicationPropertiesService().getRepositoryDir(repository));
        } catch (Throwable se) {
            getLogger().info(se.getMessage(), se);
            return false;
        }
    }

    /**
     * Pages through all projects 50 at a time in the same way as collectRepositories; projects
     * missing an id or a key are skipped.
     */
    private Set collectProjects() {
        Set result = new HashSet();

        PageRequest request = new PageRequestImpl(0, 50);

        do {
            Page page = mirrorService.getProjectService().findAll(request);
            for (Project project : (Iterable<Project>) page.getValues()) {
                if (project.getId() == null || project.getKey() == null) {
                    continue;
                }

                result.add(SgMirrorScope.forProject(project));
            }

            if (page.getIsLastPage()) {
                break;
            }

            request = page.getNextPageRequest();
        } while (request != null);

        return result;
    }

}
