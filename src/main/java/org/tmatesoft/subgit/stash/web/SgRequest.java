/*
 * Classifies a servlet request by matching its path info against one pattern:
 * projects/KEY/repos/SLUG, then either /pull-requests/ID or /settings, then an optional trailing
 * action segment. Each getter rematches the path and returns one capture group, or null when the
 * path is missing or does not match. The is* predicates combine the repository or pull-request
 * test with a suffix test on the action.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class SgRequest {

  /**
   * Groups are 1 project key, 2 repository slug, 3 the pull-requests or settings segment, 4 pull
   * request number and 5 the optional action. For example,
   * "/projects/ABC/repos/my-repo/settings/poll" gives key ABC, slug my-repo, no pull request and
   * action "poll".
   */
  private static final Pattern REQUEST_PATTERN = Pattern.compile("^/?projects/([-a-zA-Z0-9+&@#%?=~_|!:,.;]*[-a-zA-Z0-9+&@#%=~_|])/repos/([-a-zA-Z0-9+&@#%?=~_|!:,.;]*[-a-zA-Z0-9+&@#%=~_|])(/pull-requests/([0-9]+)|/settings)/?([-a-zA-Z0-9+&@#%?=~_|!:,.;]*[-a-zA-Z0-9+&@#%=~_|])?/?");

  private final HttpServletRequest req;

  public SgRequest(HttpServletRequest req) {
    this.req = req;
  }

  /**
   * A null path is matched as the empty string, which the pattern never accepts because it
   * requires "projects/".
   */
  private boolean matches(Pattern pattern) {
    String requestUrl = req.getPathInfo();
    if (requestUrl == null) {
      requestUrl = "";
    }

    Matcher matcher = pattern.matcher(requestUrl);
    if (matcher.matches()) {
      return true;
    } else {
      return false;
    }
  }

  public boolean isRepositoryRequest() {
    return matches(REQUEST_PATTERN);
  }

  public boolean isPullRequestRequest() {
    return getPullRequestId() != null;
  }

  public String getProjectKey() {
    String requestUrl = req.getPathInfo();
    if (requestUrl == null) {
      return null;
    }

    Matcher matcher = REQUEST_PATTERN.matcher(requestUrl);
    if (matcher.matches()) {
      String projectKey = matcher.group(1);
      return projectKey;
    }

    return null;
  }

  public String getRepositorySlug() {
    String requestUrl = req.getPathInfo();
    if (requestUrl == null) {
      return null;
    }

    Matcher matcher = REQUEST_PATTERN.matcher(requestUrl);
    if (matcher.matches()) {
      String repositorySlug = matcher.group(2);
      return repositorySlug;
    }

    return null;
  }

  /**
   * For a settings URL group 4 is null; parseLong(null) throws NumberFormatException, which is
   * swallowed, so the result is null. The same happens for digits beyond the long range.
   */
  public Long getPullRequestId() {
    String requestUrl = req.getPathInfo();
    if (requestUrl == null) {
      return null;
    }

    Matcher matcher = REQUEST_PATTERN.matcher(requestUrl);
    if (matcher.matches()) {
      String pullRequestIdStr = matcher.group(4);
      if (pullRequestIdStr == null || "".equals(pullRequestIdStr)) {
        pullRequestIdStr = null;
      }

      Long pullRequestId = null;
      try {
        pullRequestId = Long.parseLong(pullRequestIdStr);
      } catch (NumberFormatException e) {
        // no-op
      }

      return pullRequestId;
    }

    return null;
  }

  public String getAction() {
    String requestUrl = req.getPathInfo();
    if (requestUrl == null) {
      return null;
    }

    Matcher matcher = REQUEST_PATTERN.matcher(requestUrl);
    if (matcher.matches()) {
      // Group 5 is null when no trailing segment follows, and that null is returned as is.
      String action = matcher.group(5);
      if (!"".equals(action)) {
        return action;
      }
    }

    return null;
  }

  /**
   * Suffix tests mean any action ending in ".zip" counts, such as "logs.zip". The poll,
   * parseAuthors and merge checks work the same way, and merge additionally needs a pull-request
   * URL.
   */
  public boolean isLogRequest() {
    return isRepositoryRequest() && getAction() != null && getAction().endsWith(".zip");
  }

  public boolean isPollRequest() {
    return isRepositoryRequest() && getAction() != null && getAction().endsWith("poll");
  }

  public boolean isParseAuthorsRequest() {
    return isRepositoryRequest() && getAction() != null && getAction().endsWith("parseAuthors");
  }

  public boolean isMergePullRequestRequest() {
    return isPullRequestRequest() && getAction() != null && getAction().endsWith("merge");
  }
}
