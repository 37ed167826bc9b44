// Stand-in for the host's repository, project, metadata and pull-request services: in memory, each repository a bare Git repository.
package org.example.host.services;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.project.ProjectService;
import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.pull.PullRequestService;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryMetadataService;
import com.atlassian.stash.repository.RepositoryService;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * Projects and repositories of the host. Repository N lives as a bare Git repository in
 * {@code <repositoriesDir>/N}. There are no pull requests.
 */
public class HostRepositories implements RepositoryService, RepositoryMetadataService, PullRequestService {
    private final File repositoriesDir;
    private final Map<Integer, Project> projects = new TreeMap<Integer, Project>();
    private final Map<Integer, Repository> repositories = new TreeMap<Integer, Repository>();
    private final ProjectService projectService = new Projects();

    public HostRepositories(File repositoriesDir) {
        this.repositoriesDir = repositoriesDir;
    }

    public ProjectService getProjectService() {
        return projectService;
    }

    /** Adds a project, or returns the one with this key. */
    public synchronized Project createProject(String key, String name) {
        Project project = projectService.getByKey(key);
        if (project == null) {
            project = new SimpleProject(projects.size() + 1, key, name);
            projects.put(project.getId(), project);
        }
        return project;
    }

    /** Adds a repository and creates its bare Git repository unless it exists on disk. */
    public synchronized Repository createRepository(Project project, String name) throws IOException {
        String slug = name.toLowerCase().replaceAll("[^a-z0-9_.-]+", "-");
        Repository repository = getBySlug(project.getKey(), slug);
        if (repository == null) {
            repository = new SimpleRepository(repositories.size() + 1, slug, name, project);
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

    public PullRequest getById(int repositoryId, long pullRequestId) {
        return null;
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
}
