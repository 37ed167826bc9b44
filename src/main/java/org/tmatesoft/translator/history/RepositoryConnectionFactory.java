package org.tmatesoft.translator.history;

import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Opens SVN sessions with the credentials and settings of the caller. The caller closes each
 * session it gets. A failure to open one is reported as a TranslatorException.
 */
public interface RepositoryConnectionFactory {

    SVNRepository createRepository(SVNURL url) throws TranslatorException;
}
