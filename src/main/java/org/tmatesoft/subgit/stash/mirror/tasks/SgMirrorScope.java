package org.tmatesoft.subgit.stash.mirror.tasks;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScope;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsType;

/**
 * Mirror scope is an identifier of project or repository mirror belongs to. Can be global
 * itself (when both {@code projectId} and {@code repositoryId} are {@code 0} or less), limited
 * to project (when {@code projectId} is greater than {@code 0} and {@code repositoryId} is
 * {@code 0} or less), or limited to repository (when {@code repositoryId} is greater than {@code 0}).
 * Each scope maps to its own settings type, see {@link #getSettingsType()}.
 */
public class SgMirrorScope extends SgTaskScope {

    /**
     * Built with both IDs left at 0, so it is global.
     */
    private static final SgMirrorScope GLOBAL_SCOPE = SgMirrorScope.builder().build();
    private static final String SEPARATOR = "_";

    private final int repositoryId;
    private final int projectId;
    private final String id;

    public static SgMirrorScope global() {
        return GLOBAL_SCOPE;
    }

    public static SgMirrorScope forProject(Project project) {
        return SgMirrorScope.builder()
                .setProjectId(project.getId())
                .build();
    }

    public static SgMirrorScope forProjectId(int projectId) {
        return SgMirrorScope.builder()
                .setProjectId(projectId)
                .build();
    }

    public static SgMirrorScope forRepository(Repository repository) {
        // A repository without an ID gets 0 and therefore yields a project scope, not a repository
        // scope.
        int repoId = (repository.getId() != null ? repository.getId() : 0);
        return SgMirrorScope.builder()
                .setProjectId(repository.getProject().getId())
                .setRepositoryId(repoId)
                .build();
    }

    /*internal*/ SgMirrorScope(Builder builder) {
        this.projectId = builder.projectId;
        this.repositoryId = builder.repositoryId;
        // Fields are assigned before toString runs, because the string is derived from them. Both
        // are final, so the cached id stays valid.
        this.id = toString();
    }

    public String getId() {
        return id;
    }

    /**
     * Is {@code true} if this scope is global (independent from projects and repositories) scope,
     * {@code false} otherwise (either for project or for repository).
     * @return whether this scope is global or not
     * @see #isProject()
     * @see #isRepository()
     */
    public boolean isGlobal() {
        // Negative IDs count the same as 0.
        return repositoryId <= 0 && projectId <= 0;
    }

    /**
     * Is {@code true} if this scope is project-only scope, {@code false} otherwise (either for global or for repository).
     * @return whether this scope is project-only or not
     * @see #isGlobal()
     * @see #isRepository()
     */
    public boolean isProject() {
        return !isGlobal() && repositoryId <= 0;
    }

    /**
     * Is {@code true} if this scope is repository-level scope, {@code false} otherwise (either for global or for project).
     * @return whether this scope is repository-level or not
     * @see #isGlobal()
     * @see #isProject()
     */
    public boolean isRepository() {
        // A positive repositoryId alone is enough: projectId 0 with repositoryId 5 is a repository
        // scope, "R_0_5".
        return !isGlobal() && !isProject();
    }

    /**
     * Gets repository ID or {@code 0} if scope is not tied to at least repository level.
     * @return repository ID
     */
    public int getRepositoryId() {
        return repositoryId;
    }

    /**
     * Gets project ID or {@code 0} if scope is not tied to at least project level.
     * @return project ID
     */
    public int getProjectId() {
        return projectId;
    }

    public SgSettingsType getSettingsType() {
        if (isRepository()) return SgMirrorOption.REPOSITORY;
        if (isProject()) return SgMirrorOption.PROJECT;
        return SgMirrorOption.GLOBAL;
    }

    /**
     * Gets parent scope in the hierarchy, i.e. parent of {@code repository} scope is a {@code project} scope
     * with the same project ID as this scope has, parent of {@code project} scope is the {@link #global()}
     * scope, and parent of {@code global} scope is {@code null}.
     * @return parent task scope of this scope or {@code null} if this scope is {@link #global()}.
     */
    @Override
    public SgMirrorScope parent() {
        if (isGlobal()) return null;
        if (isProject()) return GLOBAL_SCOPE;
        // The parent is a new project scope instance with the same project ID. It is equal to, but
        // not identical to, other instances.
        if (isRepository()) return forProjectId(getProjectId());
        return null;
    }

    /**
     * Scopes are treated as hierarchical sets of projects and repositories, so a global scope includes all projects and
     * repositories, every project scope includes all scopes with the same project ID, and a repository scope includes
     * only the scope with the same project and repository IDs.
     * @param scope scope to check inclusion
     * @return whether current scope includes given scope
     * @see #isGlobal()
     * @see #isProject()
     * @see #isRepository()
     */
    @Override
    public boolean includes(SgTaskScope scope) {
        // Requires the exact same class, so subclasses and other scope types are never included.
        if (scope == null || scope.getClass() != getClass()) return false;

        SgMirrorScope mirrorScope = (SgMirrorScope) scope;
        if (isGlobal()) return true;
        // A project scope includes itself and every repository scope with its project ID.
        if (isProject()) return mirrorScope.projectId == projectId;
        if (isRepository()) return mirrorScope.projectId == projectId && mirrorScope.repositoryId == repositoryId;

        return false;
    }

    @Override
    public String toString() {
        if (isGlobal()) {
            return "G";
        } else if (isProject()) {
            return "P" + SEPARATOR + projectId;
        }
        // Examples: "G", "P_3", "R_3_17".
        return "R" + SEPARATOR + projectId + SEPARATOR + repositoryId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SgMirrorScope that = (SgMirrorScope) o;

        return repositoryId == that.repositoryId && projectId == that.projectId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal scopes hash alike.
        return 31 * repositoryId + projectId;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Both IDs default to 0, so an untouched builder yields the global scope. build reads the current
     * values, so setters can be called in any order.
     */
    public static class Builder {
        int repositoryId;
        int projectId;

        /**
         *
         * @param repositoryId (optional) repository ID (positive) or {@code 0} if mirror scope should be limited to project
         * @return {@code this}
         * @see #setProjectId(int)
         * @see SgMirrorScope#getRepositoryId()
         * @see SgMirrorScope#isRepository()
         * @see SgMirrorScope#isProject()
         * @see SgMirrorScope#getProjectId()
         */
        public Builder setRepositoryId(int repositoryId) {
            this.repositoryId = repositoryId;
            return this;
        }

        /**
         *
         * @param projectId (optional) project ID (positive) or {@code 0} if mirror scope should be global, i.e. across all projects
         * @return {@code this}
         * @see #setRepositoryId(int)
         * @see SgMirrorScope#getProjectId()
         * @see SgMirrorScope#isGlobal()
         * @see SgMirrorScope#isProject()
         * @see SgMirrorScope#getRepositoryId()
         */
        public Builder setProjectId(int projectId) {
            this.projectId = projectId;
            return this;
        }

        public SgMirrorScope build() {
            return new SgMirrorScope(this);
        }
    }
}
