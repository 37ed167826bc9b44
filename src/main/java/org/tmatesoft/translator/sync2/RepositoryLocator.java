/*
 * Decides which translator object stands behind a directory. An existing non-symlink directory is
 * first tried as a native repository. It is accepted when its config file exists, or when its svn
 * directory and a sibling format file both exist. Failing that, it is tried as a configured layout
 * directory that has a config file. A missing path or a symlink goes straight to
 * SvnRepository.forPath with none of these checks.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.setup.RepositoryLayout;
import org.tmatesoft.translator.util.FileUtils;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryLocator {
    
    @NotNull
    public static BaseTranslator find(@NotNull File anyRepositoryDir) throws TranslatorException {
        if (anyRepositoryDir.exists() && !FileUtils.isSymlink(anyRepositoryDir)) {
            // An existing path that is a regular file is rejected outright.
            if (!anyRepositoryDir.isDirectory()) {
                throw TranslatorException.create("'%s' is not a directory.", anyRepositoryDir);
            }
            
            // first, try and consider 'anyRepositoryDir' as some native repository location
            TranslatorException repositoryException = null;
            try {
                BaseTranslator repository = SvnRepository.forPath(anyRepositoryDir);
                File git = repository.getConfigFile();
                File svn = repository.getSvnDir();
                // The format file is looked for beside the svn directory, in that directory's
                // parent.
                File svnFormat = new File(svn.getParentFile(), "format");
                if (FileUtils.exists(git)
                        || FileUtils.exists(svn) && FileUtils.exists(svnFormat)){
                    return repository;
                }
            } catch (TranslatorException e) {
                // Kept rather than thrown so that the layout lookup still gets a chance; it is
                // rethrown only if that lookup also finds no config file.
                repositoryException = e;
            }
            
            BaseTranslator directory = RepositoryLayout.forDirectory(anyRepositoryDir);
            if (FileUtils.exists(directory.getConfigFile())) {
                return directory;
            } 
            
            if (repositoryException != null) {
                throw repositoryException;
            }
            throw TranslatorError.create("'%s' is not a valid configured location; %s configuration file is missing.", 
                    anyRepositoryDir, ProductVersion.getInstance().getReadableName());
        }
        
        return SvnRepository.forPath(anyRepositoryDir);
    }
}
