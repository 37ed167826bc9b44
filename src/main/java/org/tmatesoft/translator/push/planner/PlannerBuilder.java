/*
 * Collects the collaborators a planner needs through plain getters and setters. createPlanner
 * checks the required ones and hands the whole builder to a new PlannerContext, which backs the
 * returned SendPlanner. Values are stored exactly as given and nothing is copied here, so lists
 * passed to the setters stay shared with the caller.
 */
package org.tmatesoft.translator.push.planner;

import com.shared.git.core.util.ResultUnwrapper;
import com.bridge.core.lib.translation.SearchOrder;

import java.util.List;

import org.tmatesoft.translator.graph.CommitInfoReader;
import org.tmatesoft.translator.graph.RepositoryAccess;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory;

public class PlannerBuilder {

    private CommitInfoReader config;
    private RepositoryAccess repository;
    private SearchOrder authorMapper;
    private PlanStrategy strategy;
    /**
     * These are raw lists. PlannerContext casts their elements when it iterates them: filters to
     * CommitRule, commit handlers to Rule, path handlers to Rule, property handlers to Filter.
     * An element of the wrong type fails only at that moment.
     */
    private List commitFilters;
    private List commitHandlers;
    private List pathHandlers;
    private List propertyHandlers;
    private RepositoryLayout settings;
    private SvnAuthenticationManagerFactory cache;

    public CommitInfoReader getConfig() {
        return config;
    }

    public void setConfig(CommitInfoReader config) {
        this.config = config;
    }

    public RepositoryAccess getRepository() {
        return repository;
    }

    public void setRepository(RepositoryAccess repository) {
        this.repository = repository;
    }

    public SearchOrder getAuthorMapper() {
        return authorMapper;
    }

    public void setAuthorMapper(SearchOrder authorMapper) {
        this.authorMapper = authorMapper;
    }

    public PlanStrategy getStrategy() {
        return strategy;
    }

    public void setStrategy(PlanStrategy strategy) {
        this.strategy = strategy;
    }

    public List getCommitFilters() {
        return commitFilters;
    }

    public void setCommitFilters(List commitFilters) {
        this.commitFilters = commitFilters;
    }

    public List getPathHandlers() {
        return pathHandlers;
    }

    public void setPathHandlers(List pathHandlers) {
        this.pathHandlers = pathHandlers;
    }

    public List getCommitHandlers() {
        return commitHandlers;
    }

    public void setCommitHandlers(List commitHandlers) {
        this.commitHandlers = commitHandlers;
    }

    public List getPropertyHandlers() {
        return propertyHandlers;
    }

    public void setPropertyHandlers(List propertyHandlers) {
        this.propertyHandlers = propertyHandlers;
    }

    public RepositoryLayout getSettings() {
        return settings;
    }

    public void setSettings(RepositoryLayout settings) {
        this.settings = settings;
    }

    public SvnAuthenticationManagerFactory getCache() {
        return cache;
    }

    public void setCache(SvnAuthenticationManagerFactory cache) {
        this.cache = cache;
    }

    /**
     * Validation runs before the context is built, so a missing required value is reported here
     * rather than partway through planning.
     */
    public SendPlanner createPlanner() {
        validateFields();

        PlannerContext context = new PlannerContext(this);
        return new SendPlanner(context);
    }

    /**
     * Passes each required field to ResultUnwrapper.check. repository and cache are not among the
     * checked fields, so they may still be null when the planner is created.
     */
    private void validateFields() {
        ResultUnwrapper.check(config);
        ResultUnwrapper.check(authorMapper);
        ResultUnwrapper.check(strategy);
        // Only null-ness is checked, so empty lists pass this step.
        ResultUnwrapper.check(commitFilters);
        ResultUnwrapper.check(commitHandlers);
        ResultUnwrapper.check(pathHandlers);
        ResultUnwrapper.check(propertyHandlers);
        ResultUnwrapper.check(settings);
    }
}
