/*
 * Web-fragment condition that shows its item only when the render context holds a Repository under
 * the "repository" key and the repository manager reports SubGit as installed there. A missing key
 * or a value of any other type hides the item.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.plugin.web.Condition;
import com.atlassian.stash.repository.Repository;

import java.util.Map;

public class IsSubGitInstalledCondition implements Condition {

    private static final String REPOSITORY = "repository";

    private final SgRepositoryManager repositoryManager;

    public IsSubGitInstalledCondition(SgRepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    public void init(Map<String, String> params) {
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        Object repository = context.get(REPOSITORY);
        if (repository instanceof Repository) {
            return repositoryManager.isSubGitInstalled((Repository) repository);
        }
        return false;
    }

}
