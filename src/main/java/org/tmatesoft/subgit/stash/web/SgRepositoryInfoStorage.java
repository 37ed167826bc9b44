/*
 * Keeps one Active Objects row of SgRepositoryInfo per repository id, holding the id and the
 * install date. Storing counts the matching rows first and creates a row only when there are none.
 * isInstalled uses the same count, and deletion removes every row that matches.
 */
package org.tmatesoft.subgit.stash.web;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.tmatesoft.subgit.stash.web.model.SgRepositoryInfo;

public class SgRepositoryInfoStorage {
    private final ActiveObjects ao;

    public SgRepositoryInfoStorage(ActiveObjects ao) {
        // Fails at construction with NullPointerException when ao is null.
        this.ao = Preconditions.checkNotNull(ao);
    }

    public void storeRepository(Integer id) {
        Preconditions.checkNotNull(id, "Repository ID must not be null");

        // A repeat call for an id that already has a row creates nothing, so INSTALLED keeps the
        // first date.
        if (getRepositoriesCount(id) < 1) {
            this.ao.create(SgRepositoryInfo.class, new DBParam("REPOSITORY_ID", id), new DBParam("INSTALLED", new Date()));
        }
    }

    private int getRepositoriesCount(Integer id) {
        return this.ao.count(SgRepositoryInfo.class, Query.select().where("REPOSITORY_ID = ?", id));
    }

    public boolean isInstalled(Integer id) {
        return getRepositoriesCount(id) > 0;
    }

    public List listRepositories() {
        // Returns every stored row as a fixed-size list backed by the array from find.
        return Arrays.asList(this.ao.find(SgRepositoryInfo.class));
    }

    public void deleteRepository(Integer id) {
        Preconditions.checkNotNull(id, "Repository ID must not be null");

        // Deletes all rows whose REPOSITORY_ID matches, so duplicate rows for the id go as well.
        this.ao.delete(this.ao.find(SgRepositoryInfo.class, Query.select().where("REPOSITORY_ID = ?", id)));
    }

}
