/*
 * Splits a pre-commit invocation's two arguments into a repository root file and a transaction
 * name. PreCommitCommand reads them to locate the repository and to queue the transaction.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.process.Arguments;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.util.TranslatorException;

public class PreCommitArguments implements Arguments {

    private final File repositoryRoot;
    private final String transactionName;

    public PreCommitArguments(@NotNull Invocation daemonDescriptor) throws TranslatorException {
        List performances = daemonDescriptor.getArguments();
        // Exactly two arguments, in order: repository root, then transaction name.
        if (performances.size() != 2) {
            throw TranslatorException.create("Invalid arguments for pre-commit hook %s.", performances);
        }

        // The path is only wrapped in a File. Nothing checks here that it exists, and a relative
        // path stays relative.
        this.repositoryRoot = new File((String) performances.get(0));
        // Kept as the raw argument string, with no parsing.
        this.transactionName = (String) performances.get(1);
    }

    /**
     * Taken from the command spec rather than the invocation, unlike HookArguments.
     */
    @Nullable
    public String getName() {
        return PreCommitCommand.preCommitDescriptor.getName();
    }

    /**
     * Package-private, read by PreCommitCommand.detectRepositoryArea.
     */
    @NotNull
    final File getRepositoryRoot() {
        return repositoryRoot;
    }

    @NotNull
    final String getTransactionName() {
        return transactionName;
    }

}
