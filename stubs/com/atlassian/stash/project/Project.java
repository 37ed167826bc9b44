// Stand-in for the host API's Project: a project that holds repositories.
package com.atlassian.stash.project;

public interface Project {
    Integer getId();

    String getKey();

    String getName();
}
