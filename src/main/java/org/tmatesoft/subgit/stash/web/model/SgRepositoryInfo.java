/*
 * Active Objects entity mapped to the SubGitRepository table, holding a repository id and an
 * installed date per row.
 */
package org.tmatesoft.subgit.stash.web.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("SubGitRepository")
public interface SgRepositoryInfo extends Entity {
    /**
     * NotNull makes this column, like the installed date, non-nullable in the generated schema.
     */
    @NotNull
    public Integer getRepositoryId();
    public void setRepositoryId(Integer repositoryId);

    @NotNull
    public Date getInstalled();
    public void setInstalled(Date installed);
}
