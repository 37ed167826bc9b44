/*
 * An undo action that, when run, creates HookFiles for one file with the platform's OS type and
 * the launch configuration, and calls init on it. Unlike the cleanup, sync and translate actions,
 * it uses the create overload with no target directory and no location options.
 */
package org.tmatesoft.translator.command.file;

import java.io.File;

import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.sync2.HookFiles;
import org.tmatesoft.translator.util.PlatformEnvironment;

public class InitAction implements undo {

    private final File file;
    private final PlatformEnvironment settings;
    private final LaunchConfiguration repository;

    public InitAction(File file, PlatformEnvironment settings, LaunchConfiguration repository) {
        this.file = file;
        this.settings = settings;
        this.repository = repository;
    }

    public void execute() {
        HookFiles.create(file, settings.getOsType(), repository).init();
    }

}
