/*
 * Exposes REST POST endpoints that schedule a named mirror command for repositories through the
 * task scheduler. One endpoint targets a single repository by project key and slug after checking
 * that the caller administers it; the other two take an SVN repository UUID or a posted sync
 * description and schedule the command for every repository whose directory SgRepositoryFilter
 * accepts. Each endpoint runs the scheduling inside securityService.withPermission with
 * REPO_ADMIN, and any exception escaping it is logged and answered with 500.
 */
package org.tmatesoft.subgit.stash.mirror.rest;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.PermissionValidationService;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.util.Operation;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import com.atlassian.stash.util.PageRequestImpl;
import com.sun.jersey.spi.resource.Singleton;

import java.io.File;
import java.util.Iterator;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.tmatesoft.subgit.stash.mirror.SgException;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTask;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskState;
import org.tmatesoft.subgit.stash.mirror.tasks.SgMirrorScope;
import org.tmatesoft.subgit.stash.mirror.util.SgLoggerFactory;
import org.tmatesoft.subgit.stash.mirror.util.SgRepositoryFilter;

/**
 * Registered as a single shared instance at the resource root; the constructor only stores its
 * collaborators.
 */
@Singleton
@Path("/")
public class SgMirrorRestService {
    private final Logger log;

    private final SgTaskScheduler taskScheduler;

    private final RepositoryService repositoryService;
    private final SecurityService securityService;
    private final PermissionValidationService permissionValidationService;
    private final ApplicationPropertiesService applicationPropertiesService;

    public SgMirrorRestService(ApplicationPropertiesService applicationPropertiesService, RepositoryService repositoryService, SecurityService securityService, PermissionValidationService permissionValidationService, SgTaskScheduler taskScheduler, SgLoggerFactory loggerFactory) {
        this.repositoryService = repositoryService;
        this.securityService = securityService;
        this.permissionValidationService = permissionValidationService;
        this.applicationPropertiesService = applicationPropertiesService;
        this.log = loggerFactory.getLogger("rest");
        this.taskScheduler = taskScheduler;
    }

    @AnonymousAllowed
    @POST
    @Path("projects/{projectKey}/repos/{repositorySlug}")
    public Response runCommand(@PathParam("projectKey") final String projectKey, @PathParam("repositorySlug") final String repositorySlug, @QueryParam("command") final String command) {
        log.info("REST request received: " + projectKey + "/" + repositorySlug + " : " + command);
        // A missing or empty command is answered with 204 and schedules nothing.
        if (command == null || command.isEmpty()) {
            return Response.noContent().build();
        }
        try {
            // The caller must administer the repository; only then is the command run as admin.
            Repository repository = repositoryService.getBySlug(projectKey, repositorySlug);
            // An unknown repository yields 404 before any permission check.
            if (repository == null) {
                return Response.status(404).build();
            }
            permissionValidationService.validateForRepository(repository, Permission.REPO_ADMIN);
            return (Response) securityService.withPermission(Permission.REPO_ADMIN, "REST command").call(new Operation() {
                public Response perform() {
                    return scheduleCommand(projectKey, repositorySlug, command);
                }
            });
        } catch (Throwable e) {
            // Failures, including a failed permission check or an exception from the lookup, are
            // only logged here and fall through to the 500 below.
            log.info(e.getMessage(), e);
        }
        return Response.serverError().build();
    }

    @AnonymousAllowed
    @POST
    @Path("svnUUID/{svnUUID}")
    public Response runCommandForUUID(@PathParam("svnUUID") final String svnUUID, @QueryParam("command") String command) {
        // Unlike runCommand, a blank command defaults to sync instead of producing 204.
        if (command == null || "".equals(command.trim())) {
            command = "sync"; // empty or null command (?command=) equals to sync
        }
        log.info("REST request received: " + svnUUID + " : " + command);
        log.info("command: " + command);

        // The command is trimmed, so " sync " schedules sync; the UUID-only info built below has
        // no revision and no affected paths.
        final String cmdName = command.trim();
        // The command default is applied before this check, so an empty UUID still returns 204
        // after the defaulted command is logged.
        if (svnUUID == null || svnUUID.isEmpty()) {
            return Response.noContent().build();
        }
        try {
            return (Response) securityService.withPermission(Permission.REPO_ADMIN, "REST command").call(new Operation() {
                public Response perform() {
                    return scheduleCommand(SgSvnSyncInfo.forUUID(svnUUID), cmdName);
                }
            });
        } catch (Throwable e) {
            log.info(e.getMessage(), e);
        }
        return Response.serverError().build();
    }

    @AnonymousAllowed
    @POST
    @Path("sync")
    @Consumes({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response runSync(@QueryParam("command") String command, final SgSvnSyncInfo info) {
        log.info("REST request received: " + info);

        if (command == null || "".equals(command.trim())) {
            command = "sync"; // empty or null command (?command=) equals to sync
        }
        log.info("command: " + command);

        final String cmdName = command.trim();

        try {
            return (Response) securityService.withPermission(Permission.REPO_ADMIN, "REST command").call(new Operation() {
                public Response perform() {
                    return scheduleCommand(info, cmdName);
                }
            });
        } catch (Throwable e) {
            log.info(e.getMessage(), e);
        }
        return Response.serverError().build();
    }

    /**
     * Walks all repositories ten per page, asks the filter whether each one mirrors the given SVN
     * data, and schedules the command for each match. Returns 204 when no schedule call completed
     * and 200 otherwise.
     */
    final Response scheduleCommand(SgSvnSyncInfo info, String command) {
        PageRequest pageRequest = new PageRequestImpl(0, 10);

        int scheduledMirrors = 0;
        do {
            Page page = repositoryService.findAll(pageRequest);

            for (Iterator repoIt = page.getValues().iterator(); repoIt.hasNext(); ) {
                Repository repository = (Repository) repoIt.next();

                File repositoryDir = applicationPropertiesService.getRepositoryDir(repository);
                SgMirrorScope scope = SgMirrorScope.forRepository(repository);
                boolean shouldSync;
                try {
                    shouldSync = SgRepositoryFilter.shouldSync(repositoryDir, info, log);
                } catch (Throwable ex) {
                    log.info(ex.getMessage(), ex);
                    log.info("didn't manage to figure out sync-info applicability, assuming applicable");

                    // A repository whose applicability cannot be determined is treated as
                    // matching, so the command is scheduled rather than skipped.
                    shouldSync = true;
                }
                if (shouldSync) {
                    try {
                        log.info("scheduling '" + command + "' for [" + scope + "]");
                        // -1 and null are passed as the remaining scheduling arguments, the same
                        // values used by the single-repository path.
                        SgTask task = taskScheduler.schedule(scope, command, -1, null);
                        if (task != null && task.getState() != SgTaskState.REJECTED) {
                            log.info("'" + command + "' scheduled for [" + scope + "]");
                        } else {
                            log.info("'" + command + "' rejected for [" + scope + "]");
                        }
                        // The counter rises for any call that returned without SgException,
                        // rejected and null tasks included, so a run where every task is rejected
                        // still gives 200.
                        scheduledMirrors++;
                    } catch (SgException e) {
                        log.error(e.getMessage(), e);
                    }
                } else {
                    // Repositories the filter rejects are only logged.
                    log.info("[" + scope + "] SVN uuid or modified paths are not synced by this repository");
                }
            }
            // Example: 25 repositories are read as pages of 10, 10 and 5; the loop stops once a
            // page reports it is the last.
            pageRequest = page.getIsLastPage() ? null : page.getNextPageRequest();
        } while (pageRequest != null);

        if (scheduledMirrors == 0) {
            return Response.noContent().build();
        }
        return Response.ok().build();
    }

    /**
     * Schedules the command for one repository: 404 when it is missing or has no id, 200 when a
     * task is returned in any state but REJECTED, and 500 for a rejected or null task or an
     * SgException.
     */
    final Response scheduleCommand(@PathParam("projectKey") String projectKey, @PathParam("repositorySlug") String repositorySlug, @QueryParam("command") String command) {
        Repository repository = repositoryService.getBySlug(projectKey, repositorySlug);
        if (repository == null || repository.getId() == null) {
            return Response.status(404).build();
        }

        SgMirrorScope scope = SgMirrorScope.forRepository(repository);
        try {
            SgTask task = taskScheduler.schedule(scope, command, -1, null);
            if (task != null && task.getState() != SgTaskState.REJECTED) {
                return Response.ok().build();
            }
        } catch (SgException e) {
            return Response.serverError().build();
        }
        return Response.serverError().build();
    }
}
