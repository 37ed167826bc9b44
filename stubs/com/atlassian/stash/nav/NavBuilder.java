// Stand-in for the host API's NavBuilder: builds URLs of the host's pages from its base URL.
package com.atlassian.stash.nav;

import com.atlassian.stash.project.Project;
import com.atlassian.stash.repository.Repository;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class NavBuilder {
    private final String baseUrl;

    /** baseUrl is the absolute URL of the host, e.g. http://localhost:7990 (no trailing slash). */
    public NavBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public PluginServlets pluginServlets() {
        return new PluginServlets("/plugins/servlet");
    }

    public Login login() {
        return new Login("/login");
    }

    public Addons addons() {
        return new Addons("/plugins/servlet/upm");
    }

    public ProjectNav project(Project project) {
        return new ProjectNav("/projects/" + project.getKey());
    }

    public Repo repo(Repository repository) {
        return new Repo("/projects/" + repository.getProject().getKey() + "/repos/" + repository.getSlug());
    }

    /** A URL path of the host; relative URLs start with '/', absolute ones with the base URL. */
    public class Builder {
        protected final String path;

        Builder(String path) {
            this.path = path;
        }

        public String buildRelative() {
            return path;
        }

        public String buildAbsolute() {
            return baseUrl + path;
        }
    }

    public class PluginServlets extends Builder {
        PluginServlets(String path) {
            super(path);
        }

        /** Appends the components, each URL-encoded. */
        public Builder path(String... components) {
            StringBuilder result = new StringBuilder(path);
            for (String component : components) {
                result.append('/').append(URLEncoder.encode(component, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            return new Builder(result.toString());
        }
    }

    public class Login extends Builder {
        Login(String path) {
            super(path);
        }

        /** The login page that returns to the given URL afterwards. */
        public Builder next(String url) {
            return new Builder(path + "?next=" + URLEncoder.encode(url, StandardCharsets.UTF_8));
        }
    }

    public class Addons extends Builder {
        Addons(String path) {
            super(path);
        }

        public Builder manage() {
            return new Builder(path);
        }
    }

    public class ProjectNav extends Builder {
        ProjectNav(String path) {
            super(path);
        }

        public Builder createRepo() {
            return new Builder(path + "/repos?create");
        }
    }

    public class Repo extends Builder {
        Repo(String path) {
            super(path);
        }

        public ListCommits commits() {
            return new ListCommits(path + "/commits");
        }
    }

    public class ListCommits extends Builder {
        ListCommits(String path) {
            super(path);
        }

        @Override
        public String toString() {
            return buildRelative();
        }
    }
}
