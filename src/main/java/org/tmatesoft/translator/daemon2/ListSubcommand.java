/*
 * Prints each repository path registered in the shared daemon config that resolves to a
 * repository. A problem with one entry is reported as an error and does not stop the loop. An
 * entry for which the locator returns null is neither printed nor reported.
 */
package org.tmatesoft.translator.daemon2;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.TranslatorException;

public class ListSubcommand extends DaemonSubcommand {
    protected ListSubcommand(DaemonCommand command) {
        super(command);
    }

    @Override
    public void execute() {
        ConsoleReporter console = getCommand().getConsole();

        DaemonHome daemonHome = getDaemonHome();
        DaemonConfig config = new DaemonConfig(daemonHome.getConfigFile());

        List<File> repos = config.getRepositories();
        for (File repo: repos) {
            String repoPresentation = repo.getAbsolutePath().replace(File.separatorChar, '/');
            // Missing paths and empty directories are reported here and are never passed to the
            // locator.
            if (!repo.exists() || FileUtils.isEmptyDirectory(repo)) {
                console.printError("no repository at '%s': path does not exist or is an empty directory", repoPresentation);
                continue;
            }
            try {
                Object repoSync = RepositoryLocator.find(repo);
                if (repoSync != null) {
                    console.println2(repoPresentation);
                }
            } catch (Exception e) {
                AppLogger.getLogger().info(e);
                console.printError("no repository at '%s': %s", repoPresentation, e.getMessage());
            }
        }

    }
}
