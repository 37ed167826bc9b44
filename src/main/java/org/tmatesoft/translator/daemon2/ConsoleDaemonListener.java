/*
 * Reports shared daemon lifecycle and binary install events by printing them through a
 * ConsoleReporter. Install and upgrade messages share the headerPrinted flag, so a blank line is
 * printed before the first such message only. Starting and started messages are printed to normal
 * output with blank lines around them. Failure also goes to normal output, but interruption is
 * written through the error printing methods.
 */
package org.tmatesoft.translator.daemon2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.util.ProductVersion;

public class ConsoleDaemonListener implements DaemonStartListener {

    private final ConsoleReporter console;
    /**
     * Set after the first install or upgrade message, so later messages of that kind skip the
     * leading blank line.
     */
    private boolean headerPrinted;

    public ConsoleDaemonListener(@NotNull ConsoleReporter console) {
        this.console = console;
    }

    protected ConsoleReporter getConsole() {
        return console;
    }


    public void binariesInstalled(ProductVersion version) {
        if (!headerPrinted)
            console.printNewLine();

        // For example, a version whose getVersion is 1.2 and build number is 300 prints "(version
        // 1.2#300)".
        console.println2("%s binaries have been installed (version %s#%s).",
            version.getReadableName(), version.getVersion(), version.getBuildNumber());

        headerPrinted = true;
    }

    public void binariesUpgraded(ProductVersion oldVersion, ProductVersion newVersion) {
        if (!headerPrinted)
            console.printNewLine();

        // Old and new versions are joined by ">", for example "1.1#200 > 1.2#300"; the readable
        // name comes from the new version.
        console.println2("%s binaries have been upgraded (%s#%s > %s#%s).",
            newVersion.getReadableName(),
            oldVersion.getVersion(), oldVersion.getBuildNumber(),
            newVersion.getVersion(), newVersion.getBuildNumber());

        headerPrinted = true;
    }

    /**
     * Writes the blank lines and the red message through the error printing calls, unlike
     * onFailed, which uses normal output.
     */
    public void onInterrupted() {
        console.printProgress(null);
        console.printErrorFormatted("");
        console.printErrorFormatted("");
        console.printRedErrorLine("Start of background shared daemon process INTERRUPTED");
        console.printErrorFormatted("");
    }

    public void onFailed() {
        console.printProgress(null);
        console.printNewLine();
        console.printRedLine("Start of background shared daemon process FAILED");
        console.printNewLine();
    }

    public void onStarting() {
        console.printNewLine();
        console.println2("Starting background shared daemon process...");
    }

    public void onStarted(long pid) {
        console.printNewLine();
        console.println2("Background shared daemon process (pid %s) STARTED", pid);
        console.printNewLine();
    }
}
