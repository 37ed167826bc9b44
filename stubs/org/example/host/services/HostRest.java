// Stand-in for the host's REST API: the project, repository, branch and pull-request actions at the host's paths.
package org.example.host.services;

import com.atlassian.stash.i18n.KeyedMessage;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.pull.PullRequest;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.PersonIdent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves, for a signed-in user, with JSON bodies as the host takes them:
 * <pre>
 * POST   /rest/api/1.0/projects                                  {"key", "name"}
 * DELETE /rest/api/1.0/projects/KEY
 * POST   /rest/api/1.0/projects/KEY/repos                        {"name"}
 * PUT    /rest/api/1.0/projects/KEY/repos/SLUG                   {"name", "project": {"key"}} (rename, move)
 * DELETE /rest/api/1.0/projects/KEY/repos/SLUG
 * POST   /rest/api/1.0/projects/KEY/repos/SLUG/pull-requests     {"fromRef": {"id"}, "toRef": {"id"}}
 * POST   /rest/api/1.0/projects/KEY/repos/SLUG/pull-requests/ID/merge
 * POST   /rest/branch-utils/1.0/projects/KEY/repos/SLUG/branches {"name", "startPoint"}
 * DELETE /rest/branch-utils/1.0/projects/KEY/repos/SLUG/branches {"name"}
 * </pre>
 * A refused action answers 409 with the messages of its refusal.
 */
public final class HostRest {
    private static final Pattern PATH = Pattern.compile(
            "/rest/(api|branch-utils)/1\\.0/projects(?:/([^/]+)(?:/repos(?:/([^/]+)(?:/(pull-requests|branches)(?:/(\\d+)/merge)?)?)?)?)?");

    private HostRest() {
    }

    public static void serve(HttpExchange exchange, HostRepositories repositories, HostUsers users) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        boolean found = m.matches();
        String bytes = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only sign-in is checked here, whereas the host also checks the user's project or
        // repository permission for each action.
        if (!users.isAuthenticated()) {
            send(exchange, 401, error("Authentication required"));
            return;
        }
        Project project = found && m.group(2) != null ? repositories.getProjectService().getByKey(m.group(2)) : null;
        Repository repository = project != null && m.group(3) != null ? repositories.getBySlug(project.getKey(), m.group(3)) : null;
        if (!found || (m.group(2) != null && project == null) || (m.group(3) != null && repository == null)) {
            send(exchange, 404, error("Not found: " + exchange.getRequestURI().getPath()));
            return;
        }
        String route = exchange.getRequestMethod() + " " + m.group(1) + (m.group(2) == null ? "" : " project")
                + (m.group(3) == null ? "" : " repo") + (m.group(4) == null ? "" : " " + m.group(4)) + (m.group(5) == null ? "" : " merge");
        try {
            JSONObject body = bytes.trim().isEmpty() ? new JSONObject() : new JSONObject(bytes);
            switch (route) {
                case "POST api":
                    Project created = repositories.createProject(body.getString("key"), body.optString("name", body.getString("key")));
                    send(exchange, 201, new JSONObject().put("id", created.getId()).put("key", created.getKey()).put("name", created.getName()));
                    break;
                case "DELETE api project":
                    refusal(exchange, repositories.deleteProject(project));
                    break;
                case "POST api project":
                    send(exchange, 201, json(repositories.createRepository(project, body.getString("name"))));
                    break;
                case "PUT api project repo":
                    JSONObject to = body.optJSONObject("project");
                    Project target = to == null ? project : repositories.getProjectService().getByKey(to.getString("key"));
                    if (target == null) {
                        send(exchange, 404, error("No project " + to.getString("key")));
                    } else {
                        send(exchange, 200, json(repositories.updateRepository(repository, body.optString("name", repository.getName()), target)));
                    }
                    break;
                case "DELETE api project repo":
                    refusal(exchange, repositories.deleteRepository(repository));
                    break;
                case "POST api project repo pull-requests":
                    PullRequest pullRequest = repositories.createPullRequest(repository,
                            body.getJSONObject("fromRef").getString("id"), body.getJSONObject("toRef").getString("id"));
                    send(exchange, 201, new JSONObject().put("id", pullRequest.getId()));
                    break;
                case "POST api project repo pull-requests merge":
                    // No version query parameter is read here, whereas the host's merge resource
                    // takes the pull request's version and refuses the merge when it is out of
                    // date.
                    pullRequest = repositories.getById(repository.getId(), Long.parseLong(m.group(5)));
                    StashUser user = users.getCurrentUser();
                    if (pullRequest == null) {
                        send(exchange, 404, error("No pull request " + m.group(5)));
                    } else {
                        refusal(exchange, repositories.mergePullRequest(pullRequest, new PersonIdent(user.getDisplayName(), user.getEmailAddress())));
                    }
                    break;
                case "POST branch-utils project repo branches":
                    repositories.createBranch(repository, body.getString("name"), body.getString("startPoint"));
                    send(exchange, 201, new JSONObject().put("name", body.getString("name")));
                    break;
                case "DELETE branch-utils project repo branches":
                    repositories.deleteBranch(repository, body.getString("name"));
                    send(exchange, 204, null);
                    break;
                default:
                    send(exchange, 405, error("Not allowed: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()));
            }
        } catch (JSONException | IllegalArgumentException e) {
            send(exchange, 400, error(e.getMessage()));
        }
    }

    private static JSONObject json(Repository repository) {
        return new JSONObject().put("id", repository.getId()).put("slug", repository.getSlug()).put("name", repository.getName())
                .put("project", new JSONObject().put("key", repository.getProject().getKey()));
    }

    /** 204 when nothing refused the action, else 409 with the refusal's messages. */
    private static void refusal(HttpExchange exchange, List<KeyedMessage> messages) throws IOException {
        JSONArray errors = new JSONArray();
        for (KeyedMessage message : messages) {
            errors.put(new JSONObject().put("message", message.getLocalisedMessage()));
        }
        send(exchange, messages.isEmpty() ? 204 : 409, messages.isEmpty() ? null : new JSONObject().put("errors", errors));
    }

    private static JSONObject error(String message) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", String.valueOf(message))));
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
