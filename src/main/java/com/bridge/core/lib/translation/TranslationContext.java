package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.shared.lib.core.errors.CoreException;
import lombok.SneakyThrows;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Git side of a translation: the repository, its refs and objects, and the SVN remotes and
 * options kept in its configuration.
 */
public class TranslationContext {

    /** Encoding of SVN paths when none is configured. */
    public static final String DEFAULT_PATH_ENCODING = "UTF-8";

    /** Prefix of the refs the translated SVN roots are written to. */
    public static final String SVN_REFS = "refs/svn/root/";

    @NotNull
    private final Repository repository;
    @NotNull
    private final SpecStore specStore;
    @NotNull
    private final RepositoryOptions options;
    @NotNull
    private final Map<SectionName, RepositoryProvider> providers = new HashMap<SectionName, RepositoryProvider>();
    @NotNull
    private final SvnAccess svnAccess = new SvnAccess(null);
    @Nullable
    private Object metadataStore;

    public TranslationContext(@NotNull Repository repository) {
        this.repository = repository;
        this.specStore = new SpecStore(repository.getConfig(), getFiles());
        this.options = new RepositoryOptions(repository.getConfig(), repository.getDirectory());
    }

    /** Opens the Git repository at the given Git directory. */
    @NotNull
    public static TranslationContext open(@NotNull File gitDir) throws CoreException {
        try {
            Repository repository = new RepositoryBuilder().setGitDir(gitDir).setMustExist(true).build();
            return new TranslationContext(repository);
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }

    @NotNull
    public Repository getRepository() {
        return repository;
    }

    public boolean isBare() {
        return repository.isBare();
    }

    @NotNull
    public RepositoryFiles getFiles() {
        return new RepositoryFiles(repository.getDirectory());
    }

    @NotNull
    public SpecStore getSpecStore() {
        return specStore;
    }

    @NotNull
    public SpecStore getRemotes() {
        return specStore;
    }

    @NotNull
    public RepositoryOptions getOptions() {
        return options;
    }

    @NotNull
    public RepositoryOptions getConfig() {
        return options;
    }

    /** Reads the configuration again, dropping the providers of the remotes read before. */
    public void reloadConfig() throws CoreException {
        try {
            repository.getConfig().load();
        } catch (Exception e) {
            throw CoreException.wrap(e);
        }
        specStore.reload();
        providers.clear();
    }

    @NotNull
    public RepositoryProvider getProvider(@NotNull TranslationSpec spec) {
        RepositoryProvider provider = providers.get(spec.getName());
        if (provider == null || provider.getSpec() != spec) {
            provider = new RepositoryProvider(this, spec);
            providers.put(spec.getName(), provider);
        }
        return provider;
    }

    @NotNull
    public RepositoryProvider getRepositoryProvider(@NotNull TranslationSpec spec) {
        return getProvider(spec);
    }

    /** Where the SVN sessions of this context come from. */
    @NotNull
    public SvnAccess getSvnAccess() {
        return svnAccess;
    }

    public void setAuthenticationManager(@Nullable ISVNAuthenticationManager authenticationManager) {
        svnAccess.getRepositoryPool().setAuthenticationManager(authenticationManager);
    }

    @Nullable
    public Object getMetadataStore() {
        return metadataStore;
    }

    public void setMetadataStore(@Nullable Object metadataStore) {
        this.metadataStore = metadataStore;
    }

    /** The object the ref points at, or null when there is no such ref. */
    @Nullable
    public SkipRecord resolveRef(@NotNull GitRef ref) throws CoreException {
        try {
            Ref found = repository.getRef(ref.asString());
            return found == null || found.getObjectId() == null ? null : SkipRecord.of(found.getObjectId());
        } catch (IOException e) {
            throw CoreException.wrap(e);
        }
    }

    @Nullable
    public SkipRecord readRef(@NotNull GitRef ref) throws CoreException {
        return resolveRef(ref);
    }

    @Nullable
    public SkipRecord findRef(@NotNull GitRef ref) throws CoreException {
        return resolveRef(ref);
    }

    /** The object the ref points at after following symbolic refs, or null. */
    @Nullable
    public SkipRecord resolveTarget(@NotNull GitRef ref) throws CoreException {
        return resolveRef(ref);
    }

    @NotNull
    public RevCommit getCommit(@NotNull SkipRecord commitId) throws CoreException {
        RevWalk walk = new RevWalk(repository);
        try {
            return walk.parseCommit(commitId.getId());
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } finally {
            walk.release();
        }
    }

    @NotNull
    public RevCommit parseCommit(@NotNull SkipRecord commitId) throws CoreException {
        return getCommit(commitId);
    }

    /** Writes the commit object and returns its id. */
    @NotNull
    public SkipRecord writeCommit(@NotNull CommitBuilder builder) throws CoreException {
        ObjectInserter inserter = repository.newObjectInserter();
        try {
            ObjectId id = inserter.insert(builder);
            inserter.flush();
            return SkipRecord.of(id);
        } catch (IOException e) {
            throw CoreException.wrap(e);
        } finally {
            inserter.release();
        }
    }

    /** The refs of the translated SVN roots (refs/svn/root/...). */
    @NotNull
    public List<GitRef> getSvnRefs() {
        List<GitRef> result = new ArrayList<GitRef>();
        for (GitRef ref : getGitRefs()) {
            if (ref.startsWith(SVN_REFS)) {
                result.add(ref);
            }
        }
        return result;
    }

    /** Every ref of the repository. */
    @NotNull
    public List<GitRef> getGitRefs() {
        List<GitRef> result = new ArrayList<GitRef>();
        for (String name : repository.getAllRefs().keySet()) {
            if (name.startsWith("refs/")) {
                result.add(GitRef.create(name));
            }
        }
        return result;
    }

    @NotNull
    public List<GitRef> getRefNames() throws CoreException {
        return getGitRefs();
    }

    /**
     * The refs that have revision mappings of their own. The revision map keeps commits by SVN
     * path under refs/svn/map, not by ref, so there are none: renaming a root's ref leaves its
     * mappings valid.
     */
    @NotNull
    public List<GitRef> getMappedRefs() throws CoreException {
        return new ArrayList<GitRef>();
    }

    /**
     * Fails when a remote's roots are not valid bindings (see {@link RootInfo#validate()}).
     */
    public void validate() throws CoreException {
        for (TranslationSpec spec : specStore.getPublicRemotes()) {
            for (RootInfo root : spec.getRoots()) {
                root.validate();
            }
        }
    }

    public void close() {
        svnAccess.dispose();
        repository.close();
    }
}
