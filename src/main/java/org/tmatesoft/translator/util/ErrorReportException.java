/*
 * An exception that carries the repository root and the error report found there, with a message
 * naming that root.
 */
package org.tmatesoft.translator.util;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Stops a hook because the repository holds an error report from an earlier failed translation.
 */
public class ErrorReportException extends TranslatorException {

    @NotNull
    private final File repositoryRoot;
    @NotNull
    private final ChangeSet errorReport;

    public ErrorReportException(@NotNull File repositoryRoot, @NotNull ChangeSet errorReport) {
        // There is no cause: the stored report, not an exception, describes the earlier failure.
        super((Throwable) null, "Repository at '%s' has an error report", repositoryRoot);
        this.repositoryRoot = repositoryRoot;
        this.errorReport = errorReport;
    }

    @NotNull
    public File getRepositoryRoot() {
        return repositoryRoot;
    }

    @NotNull
    public ChangeSet getErrorReport() {
        return errorReport;
    }
}
