package org.tmatesoft.subgit.stash.mirror.tasks;

/**
 * Both IDs default to 0, so an untouched builder yields the global scope. build reads the current
 * values, so setters can be called in any order.
 */
public class SgMirrorScope$Builder {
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
    public SgMirrorScope$Builder setRepositoryId(int repositoryId) {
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
    public SgMirrorScope$Builder setProjectId(int projectId) {
        this.projectId = projectId;
        return this;
    }

    public SgMirrorScope build() {
        return new SgMirrorScope(this);
    }
}
