/*
 * An undo action that, when run, builds HookFiles from the source and target directories, the
 * platform's OS type, the launch configuration and the location options, and calls translate on
 * it. The five values are stored at construction, so the action can be registered in a
 * FileOperation and run later by runAll.
 */
package org.tmatesoft.translator.command.file;

import java.io.File;

import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.sync2.HookFiles;
import org.tmatesoft.translator.util.PlatformEnvironment;

public class TranslateAction implements undo {

    private final File target;
    private final PlatformEnvironment settings;
    private final File source;
    private final LaunchConfiguration repository;
    private final LocationOptions options;

    public TranslateAction(File source, File target, PlatformEnvironment settings,
                           LaunchConfiguration repository, LocationOptions options) {
        this.target = target;
        this.settings = settings;
        this.source = source;
        this.repository = repository;
        this.options = options;
    }

    public void execute() {
        // HookFiles is created only when the action runs, not in the constructor.
        HookFiles.create(source, target, settings.getOsType(), repository, options).translate();
    }
}
