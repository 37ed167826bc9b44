// Stand-in for the host's repository, project, metadata and pull-request services: in memory, each repository a bare Git repository.
package org.example.host.services;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.stash.event.ProjectDeletionRequestedEvent;
import com.atlassian.stash.event.RepositoryDeletionRequestedEvent;
import com.atlassian.stash.event.RepositoryModifiedEvent;
import com.atlassian.stash.event.branch.BranchCreatedEvent;
import com.atlassian.stash.event.branch.BranchDeletedEvent;
import com.atlassian.stash.event.pull.PullRequestMergedEvent;
import com.atlassian.stash.i18n.KeyedMessage;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.project.ProjectService;
import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.pull.PullRequestRef;
import com.atlassian.stash.pull.PullRequestService;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.RefChangeType;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryMetadataService;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.scm.git.event.GitPullRequestMergeRequestedEvent;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import com.atlassian.stash.util.PageRequestImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Projects and repositories of the host. Repository N lives as a bare Git repository in
 * {@code <repositoriesDir>/N}. The actions whose events plug-ins listen for publish them: a
 * deletion or a merge goes ahead only when no listener cancels it.
 */
public class HostRepositories implements RepositoryService, RepositoryMetadataService, PullRequestService {
    private final File repositoriesDir;
    private final EventPublisher events;
    private final Map<Integer, Project> projects = new TreeMap<Integer, Project>();
    private final Map<Integer, Repository> repositories = new TreeMap<Integer, Repository>();
    private final Map<Integer, List<PullRequest>> pullRequests = new TreeMap<Integer, List<PullRequest>>();
    private final ProjectService projectService = new Projects();
    private int lastProjectId;
    private int lastRepositoryId;

    public HostRepositories(File repositoriesDir, EventPublisher events) {
        this.repositoriesDir = repositoriesDir;
        this.events = events;
    }

    public ProjectService getProjectService() {
        return projectService;
    }

    /** Adds a project, or returns the one with this key. */
    public synchronized Project createProject(String key, String name) {
        // A key already in use gives back the existing project here, whereas the host refuses to
        // create a second project with the same key.
        Project project = projectService.getByKey(key);
        if (project == null) {
            project = new SimpleProject(++lastProjectId, key, name);
            projects.put(project.getId(), project);
        }
        return project;
    }

    /** Adds a repository and creates its bare Git repository unless it exists on disk. */
    public synchronized Repository createRepository(Project project, String name) throws IOException {
        String slug = slugOf(name);
        // An existing slug in the project gives back that repository here, whereas the host
        // refuses to create a repository whose name clashes with one already in the project.
        Repository repository = getBySlug(project.getKey(), slug);
        if (repository == null) {
            repository = new SimpleRepository(++lastRepositoryId, slug, name, project);
            repositories.put(repository.getId(), repository);
        }
        File dir = getRepositoryDir(repository);
        if (!new File(dir, "HEAD").isFile()) {
            org.eclipse.jgit.lib.Repository git = new FileRepositoryBuilder().setGitDir(dir).setBare().build();
            git.create(true);
            git.close();
        }
        return repository;
    }

    private static String slugOf(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9_.-]+", "-");
    }

    public File getRepositoryDir(Repository repository) {
        return new File(repositoriesDir, String.valueOf(repository.getId()));
    }

    public synchronized Repository getBySlug(String projectKey, String slug) {
        for (Repository repository : repositories.values()) {
            if (repository.getProject().getKey().equalsIgnoreCase(projectKey) && repository.getSlug().equals(slug)) {
                return repository;
            }
        }
        return null;
    }

    public synchronized Repository getById(int id) {
        return repositories.get(id);
    }

    public synchronized Page<Repository> findAll(PageRequest pageRequest) {
        return ListPage.of(new ArrayList<Repository>(repositories.values()), pageRequest);
    }

    public synchronized Page<Repository> findByProjectKey(String projectKey, PageRequest pageRequest) {
        List<Repository> result = new ArrayList<Repository>();
        for (Repository repository : repositories.values()) {
            if (repository.getProject().getKey().equalsIgnoreCase(projectKey)) {
                result.add(repository);
            }
        }
        return ListPage.of(result, pageRequest);
    }

    /** A repository is empty while none of its refs points at an object. */
    public boolean isEmpty(Repository repository) {
        try {
            org.eclipse.jgit.lib.Repository git = new FileRepositoryBuilder().setGitDir(getRepositoryDir(repository)).setBare().build();
            try {
                for (Ref ref : git.getRefDatabase().getRefs(RefDatabase.ALL).values()) {
                    if (ref.getObjectId() != null) {
                        return false;
                    }
                }
                return true;
            } finally {
                git.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read repository " + repository.getSlug() + ": " + e.getMessage(), e);
        }
    }

    public synchronized PullRequest getById(int repositoryId, long pullRequestId) {
        List<PullRequest> list = pullRequests.get(repositoryId);
        return list != null && pullRequestId > 0 && pullRequestId <= list.size() ? list.get((int) pullRequestId - 1) : null;
    }

    /** Deletes the repository with its files unless a listener cancels; answers the listeners' messages. */
    public List<KeyedMessage> deleteRepository(Repository repository) throws IOException {
        RepositoryDeletionRequestedEvent event = new RepositoryDeletionRequestedEvent(repository);
        events.publish(event);
        if (!event.isCanceled()) {
            synchronized (this) {
                repositories.remove(repository.getId());
            }
            FileUtils.deleteDirectory(getRepositoryDir(repository));
        }
        return event.getCancelMessages();
    }

    /** Deletes the project with its repositories unless a listener cancels; answers the listeners' messages. */
    public List<KeyedMessage> deleteProject(Project project) throws IOException {
        ProjectDeletionRequestedEvent event = new ProjectDeletionRequestedEvent(project);
        events.publish(event);
        if (!event.isCanceled()) {
            // The repositories are deleted along with the project here, whereas the host refuses
            // to delete a project that still contains repositories.
            for (Repository repository : findByProjectKey(project.getKey(), new PageRequestImpl(0, Integer.MAX_VALUE)).getValues()) {
                synchronized (this) {
                    repositories.remove(repository.getId());
                }
                FileUtils.deleteDirectory(getRepositoryDir(repository));
            }
            synchronized (this) {
                projects.remove(project.getId());
            }
        }
        return event.getCancelMessages();
    }

    /** Gives the repository a new name (and so slug) and project, keeping its files. */
    public Repository updateRepository(Repository repository, String name, Project project) {
        Repository updated = new SimpleRepository(repository.getId(), slugOf(name), name, project);
        synchronized (this) {
            repositories.put(updated.getId(), updated);
        }
        events.publish(new RepositoryModifiedEvent(repository, updated));
        return updated;
    }

    /** Creates the branch (a name under refs/heads/ unless it is a full ref name) at the start point. */
    public void createBranch(Repository repository, String name, String startPoint) throws IOException {
        String refId = name.startsWith(Constants.R_REFS) ? name : Constants.R_HEADS + name;
        ObjectId start = resolve(repository, startPoint);
        if (start == null || resolve(repository, refId) != null) {
            throw new IllegalArgumentException(start == null ? "No such start point: " + startPoint : "Branch exists: " + refId);
        }
        updateRef(repository, refId, ObjectId.zeroId(), start);
        events.publish(new BranchCreatedEvent(this, repository, refChanges(refId, ObjectId.zeroId(), start, RefChangeType.ADD)));
    }

    public void deleteBranch(Repository repository, String name) throws IOException {
        String refId = name.startsWith(Constants.R_REFS) ? name : Constants.R_HEADS + name;
        ObjectId old = resolve(repository, refId);
        if (old == null) {
            throw new IllegalArgumentException("No such branch: " + refId);
        }
        updateRef(repository, refId, old, ObjectId.zeroId());
        events.publish(new BranchDeletedEvent(this, repository, refChanges(refId, old, ObjectId.zeroId(), RefChangeType.DELETE)));
    }

    /** Opens a pull request from one branch of the repository to another; ids count per repository. */
    public synchronized PullRequest createPullRequest(Repository repository, String fromRefId, String toRefId) throws IOException {
        // Neither a pull request between the same two branches nor one from a branch to itself is
        // refused here, whereas the host allows only one open pull request for a given source and
        // target and rejects identical source and target.
        if (resolve(repository, fromRefId) == null || resolve(repository, toRefId) == null) {
            throw new IllegalArgumentException("No such branch: " + (resolve(repository, fromRefId) == null ? fromRefId : toRefId));
        }
        List<PullRequest> list = pullRequests.computeIfAbsent(repository.getId(), k -> new ArrayList<PullRequest>());
        list.add(new SimplePullRequest(list.size() + 1, new SimpleRef(repository.getId(), fromRefId), new SimpleRef(repository.getId(), toRefId)));
        return list.get(list.size() - 1);
    }

    /**
     * Merges the pull request's source into its target with a merge commit by the given person,
     * unless the merge conflicts or a listener cancels; answers the messages of the refusal.
     */
    public List<KeyedMessage> mergePullRequest(PullRequest pullRequest, PersonIdent person) throws IOException {
        // Pull requests here carry no state, version or permission check, so the same pull request
        // can be merged again, whereas the host merges only an open pull request at its current
        // version for a user allowed to merge.
        Repository repository = pullRequest.getToRef().getRepository();
        ObjectId from = resolve(repository, pullRequest.getFromRef().getId());
        ObjectId to = resolve(repository, pullRequest.getToRef().getId());
        ObjectId merge;
        org.eclipse.jgit.lib.Repository git = open(repository);
        try {
            ResolveMerger merger = (ResolveMerger) MergeStrategy.RESOLVE.newMerger(git, true);
            if (!merger.merge(to, from)) {
                String text = "The pull request has conflicts";
                return Collections.singletonList(new KeyedMessage("pull-request.conflicts", text, text));
            }
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(merger.getResultTreeId());
            commit.setParentIds(to, from);
            commit.setAuthor(person);
            commit.setCommitter(person);
            commit.setMessage("Merge pull request #" + pullRequest.getId() + " from " + pullRequest.getFromRef().getDisplayId() + "\n");
            ObjectInserter inserter = git.newObjectInserter();
            merge = inserter.insert(commit);
            inserter.flush();
            inserter.release();
        } finally {
            git.close();
        }
        GitPullRequestMergeRequestedEvent event = new GitPullRequestMergeRequestedEvent(pullRequest, merge.name());
        events.publish(event);
        if (!event.isCanceled()) {
            updateRef(repository, pullRequest.getToRef().getId(), to, merge);
            events.publish(new PullRequestMergedEvent(this, pullRequest, refChanges(pullRequest.getToRef().getId(), to, merge, RefChangeType.UPDATE)));
        }
        return event.getCancelMessages();
    }

    /** One ref changed from one object to another (the zero id where there is none). */
    static List<RefChange> refChanges(final String refId, final ObjectId from, final ObjectId to, final RefChangeType type) {
        return Collections.<RefChange>singletonList(new RefChange() {
            public String getRefId() {
                return refId;
            }

            public String getFromHash() {
                return from.name();
            }

            public String getToHash() {
                return to.name();
            }

            public RefChangeType getType() {
                return type;
            }
        });
    }

    private org.eclipse.jgit.lib.Repository open(Repository repository) throws IOException {
        return new FileRepositoryBuilder().setGitDir(getRepositoryDir(repository)).setBare().build();
    }

    private ObjectId resolve(Repository repository, String revision) throws IOException {
        org.eclipse.jgit.lib.Repository git = open(repository);
        try {
            return git.resolve(revision);
        } finally {
            git.close();
        }
    }

    private void updateRef(Repository repository, String refId, ObjectId from, ObjectId to) throws IOException {
        org.eclipse.jgit.lib.Repository git = open(repository);
        try {
            RefUpdate update = git.updateRef(refId);
            update.setExpectedOldObjectId(from);
            update.setNewObjectId(to);
            update.setForceUpdate(true);
            RefUpdate.Result result = to.equals(ObjectId.zeroId()) ? update.delete() : update.update();
            if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FAST_FORWARD && result != RefUpdate.Result.FORCED) {
                throw new IOException("Cannot update " + refId + ": " + result);
            }
        } finally {
            git.close();
        }
    }

    private class Projects implements ProjectService {
        public Project getByKey(String projectKey) {
            synchronized (HostRepositories.this) {
                for (Project project : projects.values()) {
                    if (project.getKey().equalsIgnoreCase(projectKey)) {
                        return project;
                    }
                }
                return null;
            }
        }

        public Project getById(int id) {
            synchronized (HostRepositories.this) {
                return projects.get(id);
            }
        }

        public Page<Project> findAll(PageRequest pageRequest) {
            synchronized (HostRepositories.this) {
                return ListPage.of(new ArrayList<Project>(projects.values()), pageRequest);
            }
        }
    }

    private static final class SimpleProject implements Project {
        private final int id;
        private final String key;
        private final String name;

        SimpleProject(int id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;
        }

        public Integer getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    private static final class SimpleRepository implements Repository {
        private final int id;
        private final String slug;
        private final String name;
        private final Project project;

        SimpleRepository(int id, String slug, String name, Project project) {
            this.id = id;
            this.slug = slug;
            this.name = name;
            this.project = project;
        }

        public Integer getId() {
            return id;
        }

        public String getSlug() {
            return slug;
        }

        public String getName() {
            return name;
        }

        public Project getProject() {
            return project;
        }

        @Override
        public String toString() {
            return project.getKey() + "/" + slug;
        }
    }

    private static final class SimplePullRequest implements PullRequest {
        private final long id;
        private final PullRequestRef fromRef;
        private final PullRequestRef toRef;

        SimplePullRequest(long id, PullRequestRef fromRef, PullRequestRef toRef) {
            this.id = id;
            this.fromRef = fromRef;
            this.toRef = toRef;
        }

        public long getId() {
            return id;
        }

        public PullRequestRef getFromRef() {
            return fromRef;
        }

        public PullRequestRef getToRef() {
            return toRef;
        }
    }

    /** A branch of a pull request; its repository and latest commit are read when asked for. */
    private final class SimpleRef implements PullRequestRef {
        private final int repositoryId;
        private final String id;

        SimpleRef(int repositoryId, String id) {
            this.repositoryId = repositoryId;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getDisplayId() {
            return org.eclipse.jgit.lib.Repository.shortenRefName(id);
        }

        public String getLatestChangeset() {
            try {
                ObjectId commit = resolve(getRepository(), id);
                return commit == null ? null : commit.name();
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + id + ": " + e.getMessage(), e);
            }
        }

        public Repository getRepository() {
            return HostRepositories.this.getById(repositoryId);
        }
    }
}
