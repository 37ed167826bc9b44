// Stand-in for the host API's ProjectDeletionRequestedEvent: the event sent before a project is deleted; a listener may cancel it.
package com.atlassian.stash.event;

import com.atlassian.stash.project.Project;

public class ProjectDeletionRequestedEvent extends CancelableEvent {
    private final Project project;

    public ProjectDeletionRequestedEvent(Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
