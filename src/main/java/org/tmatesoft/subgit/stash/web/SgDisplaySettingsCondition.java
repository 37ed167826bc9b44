/*
 * Web-fragment condition for the SubGit settings item of a repository. The item is hidden when the
 * context has no repository and shown for a repository the metadata service reports as empty. Any
 * other repository shows it only when the repository manager returns a status whose kind is not
 * COMPLETED_UNINSTALL; no status, or a status without a kind holder, hides it.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.plugin.web.Condition;
import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.repository.RepositoryMetadataService;

import java.util.Map;

public class SgDisplaySettingsCondition implements Condition {

    private final RepositoryMetadataService repositoryMetadataService;
    private final SgRepositoryManager repositoryManager;

    public SgDisplaySettingsCondition(RepositoryMetadataService repositoryMetadataService, SgRepositoryManager repositoryManager) {
        this.repositoryMetadataService = repositoryMetadataService;
        this.repositoryManager = repositoryManager;
    }

    public void init(Map<String, String> params) {
    }

    public boolean shouldDisplay(Map<String, Object> context) {
        Repository repository = (Repository) context.get("repository");
        if (repository == null) {
            return false;
        }

        // Empty repositories get the settings before any status lookup.
        if (repositoryMetadataService.isEmpty(repository)) {
            return true;
        }

        SgMessage repositoryStatus = repositoryManager.getRepositoryStatus(repository);
        if (repositoryStatus != null && repositoryStatus.getStatus() != null) {
            return repositoryStatus.getStatus().getKind() != SgStatus.Kind.COMPLETED_UNINSTALL;
        }

        return false;
    }

}
