package org.tmatesoft.translator.repository;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Import command of a Subversion repository on this machine: the SVN history is translated into
 * Git once; no hook and no daemon keep the two in sync afterwards.
 */
public class RepositoryPostRebuilder extends RepositoryRebuilder {

    public RepositoryPostRebuilder(@NotNull SvnTranslatorRepository repository) {
        super(repository);
    }

    @Override
    public void execute() throws TranslatorException {
        translate(false);
    }
}
