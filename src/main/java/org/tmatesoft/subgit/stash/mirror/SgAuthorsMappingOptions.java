package org.tmatesoft.subgit.stash.mirror;

/**
 * Which authors mappings a repository mirror uses, in order of precedence: the repository's own
 * authors file, the host's users (SVN user name equal to the host user name), the global authors
 * file of the add-on.
 */
public class SgAuthorsMappingOptions {

    private final boolean useGlobalMapping;
    private final boolean useStashUsers;
    private final boolean useLocalMapping;

    public SgAuthorsMappingOptions(boolean useGlobalMapping, boolean useStashUsers, boolean useLocalMapping) {
        this.useGlobalMapping = useGlobalMapping;
        this.useStashUsers = useStashUsers;
        this.useLocalMapping = useLocalMapping;
    }

    public boolean isUseGlobalMapping() {
        return useGlobalMapping;
    }

    public boolean isUseStashUsers() {
        return useStashUsers;
    }

    public boolean isUseLocalMapping() {
        return useLocalMapping;
    }
}
