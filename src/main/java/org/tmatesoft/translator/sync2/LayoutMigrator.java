/*
 * Moves a Git repository's translation state from the layout stored in its single public remote
 * spec to a layout supplied by the caller. migrate() opens the repository lazily and returns early
 * when there is no remote or the two layouts are equal. Otherwise it checks that the roots keep
 * their local ref names, copies refs, then copies revision mappings and cache files, deletes the
 * old ones and saves the remote spec with the new layout. Each copy stage deletes what it already
 * created if it fails, and the repository is closed in a finally block. Old refs are matched to
 * new ones by local ref name across the two layouts.
 */
package org.tmatesoft.translator.sync2;

import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RefUpdates;
import com.bridge.core.lib.model.RevisionRecord;
import com.bridge.core.lib.model.SkipRecord;
import com.translation.engine.core.model.RangeBound;
import com.translation.engine.core.model.RevisionRange;
import com.bridge.core.lib.translation.EditorContext;
import org.tmatesoft.translator.util.FileUtils;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.translation.TranslationSpec;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import lombok.SneakyThrows;

import org.tmatesoft.translator.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Lazily filled fields cache the repository, its stored layout and the current path; only the
 * repository is released when migrate() ends.
 */
public class LayoutMigrator {

    private final File directory;
    /**
     * The layout to migrate to; it is compared against targetConfig, which holds the layout read
     * from the repository.
     */
    private final EditorContext sourceConfig;

    /**
     * Read from the single remote spec on first use and treated as the old layout throughout.
     */
    private EditorContext targetConfig;
    /**
     * Opened on first use by any helper, then closed and cleared by closeRepository in migrate's
     * finally block.
     */
    private TranslationContext repository;
    private String currentPath;
    /**
     * Records that loading already ran, so a null path is not loaded again on every call.
     */
    private boolean pathLoaded;

    public LayoutMigrator(@NotNull File directory, @NotNull RepositoryLayout sourceLayout) {
        // The layout's reverse mapping becomes the layout to migrate to.
        this(directory, sourceLayout.getReverseMapping());
    }

    public LayoutMigrator(@NotNull File directory, @NotNull EditorContext sourceConfig) {
        this.directory = directory;
        this.sourceConfig = sourceConfig;
    }

    public void migrate() {
        try {
            // With no public remote there is no stored layout to compare, so nothing changes; more
            // than one remote makes getTargetConfig throw.
            if (getRemoteConfigs().size() == 0) {
                return;
            }
            if (getTargetConfig().equals(getSourceConfig())) {
                return;
            }
            // The check runs before any ref is touched, so an incompatible layout fails with the
            // repository unchanged.
            checkCompatibility();
            migrateLayout();
        } finally {
            // Runs after success, early return and failure alike, so the lazily opened repository
            // is released.
            closeRepository();
        }
    }

    @NotNull
    private File getDirectory() {
        return directory;
    }

    @NotNull
    private EditorContext getSourceConfig() {
        return sourceConfig;
    }

    @NotNull
    private EditorContext getTargetConfig() {
        if (targetConfig == null) {
            targetConfig = createTargetConfig();
        }
        return targetConfig;
    }

    @NotNull
    private TranslationContext getRepository() {
        if (repository == null) {
            repository = openRepository();
        }
        return repository;
    }

    @Nullable
    private String getCurrentPath() {
        // Without the flag, a provider that returns null would be queried again on every call.
        if (currentPath == null && !pathLoaded) {
            currentPath = loadCurrentPath();
            pathLoaded = true;
        }
        return currentPath;
    }

    private void closeRepository() {
        if (repository != null) {
            repository.close();
            repository = null;
        }
    }

    @NotNull
    private EditorContext createTargetConfig() {
        return getRemoteConfig().getLayout();
    }

    @SneakyThrows
    @NotNull
    private TranslationSpec getRemoteConfig() {
        final Collection<TranslationSpec> remoteConfigs = getRemoteConfigs();
        // Zero or several public remotes are rejected, since the layout to migrate from must come
        // from exactly one spec.
        if (remoteConfigs.size() != 1) {
            throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': it should have single remote config.", getDirectory());
        }
        return remoteConfigs.iterator().next();
    }

    @NotNull
    private Collection<TranslationSpec> getRemoteConfigs() {
        return getRepository().getSpecStore().getPublicRemotes();
    }

    @NotNull
    private MetadataStorage getRefDatabase() {
        // Builds a new storage wrapper on each call, over the current repository and with no
        // progress reporting.
        return new MetadataStorage(getRepository(), ProgressTracker.NONE);
    }

    @SneakyThrows
    @NotNull
    private TranslationContext openRepository() {
        try {
            return TranslationContext.open(getDirectory());
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    @Nullable
    private String loadCurrentPath() {
        final RepositoryProvider provider = getRepository().getProvider(getRemoteConfig());
        try {
            return provider.getPath(false);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Trunk, branch and tag roots must keep their local ref names. A null root gives a null key.
     */
    @SneakyThrows
    private void checkCompatibility() {
        // Each check runs only while the earlier ones passed; for example, a trunk mismatch leaves
        // compatible false, and && skips the later areEquivalent calls.
        boolean compatible = true;

        final EditorContext oldCfg = getTargetConfig();
        final EditorContext newCfg = getSourceConfig();

        compatible = compatible && areEquivalent(oldCfg.getTrunk(), newCfg.getTrunk());
        compatible = compatible && areEquivalent(oldCfg.getBranches(), newCfg.getBranches());
        compatible = compatible && areEquivalent(oldCfg.getTags(), newCfg.getTags());

        // The other roots (further branches, shelves, further tags); a null collection counts as empty.
        final Collection<RootInfo> oldTags = oldCfg.getOtherRoots() == null ? Collections.<RootInfo>emptySet() : oldCfg.getOtherRoots();
        final Collection<RootInfo> newTags = newCfg.getOtherRoots() == null ? Collections.<RootInfo>emptySet() : newCfg.getOtherRoots();

        // Only roots of the stored layout need a counterpart, and the new layout may add roots: by
        // local ref name, old {a, b} against new {a, b, c} passes, while old {a, d} against new
        // {a, b} fails on d.
        for (RootInfo oldTag : oldTags) {
            boolean found = false;
            for (RootInfo newTag : newTags) {
                if (areEquivalent(oldTag, newTag)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                compatible = false;
                break;
            }
        }

        if (!compatible) {
            throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': the new layout is not compatible with the original one.", getDirectory());
        }

    }

    /**
     * Compares roots by local ref name only, ignoring everything else about each root.
     */
    private boolean areEquivalent(@Nullable RootInfo first, @Nullable RootInfo second) {
        return CompareUtils.areEqual(getKey(first), getKey(second));
    }

    @Nullable
    private String getKey(@Nullable RootInfo rootInfo) {
        if (rootInfo == null) {
            return null;
        }
        return rootInfo.getLocalRefName();
    }

    private void migrateLayout() {
        // Old refs stay in place until the mappings are copied too, so either stage can be undone
        // by deleting only the new copies.
        final Collection<GitRef> oldRefs = copyReferences(); //move references and their mappings from old to new names
        final Collection<GitRef> oldMappingRefs;
        // Stays false when collectMappings throws, which makes the finally block delete each new
        // ref that copyReferences created while the exception keeps propagating.
        boolean copied = false;
        try {
            oldMappingRefs = collectMappings();
            copied = true;
        } finally {
            if (!copied) {
                for (GitRef oldRef : oldRefs) {
                    try {
                        // Cleanup errors are only logged, so they cannot replace the original
                        // failure.
                        deleteReference(findNewReference(oldRef));
                    } catch (Throwable ig) {
                        AppLogger.getLogger().info(ig);
                    }
                }
            }
        }
        // Old refs and mappings are removed only after both copy stages succeed, and the spec is
        // saved last, so the stored layout is still the old one if a deletion fails.
        deleteReferences(oldRefs);
        deleteMappings(oldMappingRefs);
        saveRemoteConfig();
    }

    @SneakyThrows
    private void saveRemoteConfig() {
        final EditorContext newCfg = getSourceConfig();
        final TranslationSpec oldSpec = getRemoteConfig();
        // Keeps the remote's name and URL and replaces only its layout; addSpec followed by
        // options.save persists it.
        final TranslationSpec newSpec = new TranslationSpec(oldSpec.getName(), oldSpec.getUrl(), newCfg);
        try {
            getRepository().getSpecStore().addSpec(newSpec);
            getRepository().getOptions().save();
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    @NotNull
    private Collection<GitRef> copyReferences() {
        final Collection<GitRef> oldRefs = new HashSet<GitRef>();
        final Collection<GitRef> newRefs = new HashSet<GitRef>();
        try {
            // For each ref: skip refs that no stored root covers or whose new name is the same,
            // refuse when the new name already exists, then copy.
            for (GitRef oldRef : getReferences()) {
                final GitRef newRef = findNewReference(oldRef);
                if (newRef == null || newRef.equals(oldRef)) {
                    continue;
                }
                // moveReference would overwrite an existing new ref, so having both names present
                // stops the migration.
                if (hasReference(newRef)) {
                    throw TranslatorException.create(
                        "Unable to migrate to the new layout in Git repository at '%s': both old-fashion '%s' and new-fashion '%s' references exist.", getDirectory(), oldRef.getName(), newRef.getName()
                    );
                }
                // Writes the new ref with the old ref's resolved data and leaves the old ref;
                // migrateLayout deletes it later.
                moveReference(oldRef, newRef);
                oldRefs.add(oldRef);
                newRefs.add(newRef);
            }
            return oldRefs;
        } catch (Throwable e) {
            try {
                deleteReferences(newRefs);
            } catch (Throwable ig) {
                AppLogger.getLogger().info(ig);
            }
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    @NotNull
    private Collection<GitRef> collectMappings() {
        final Collection<GitRef> oldRefs = new HashSet<GitRef>();
        final Collection<GitRef> newRefs = new HashSet<GitRef>();
        try {
            // Applies the same skip, conflict and rollback rules as copyReferences to refs that
            // have revision mappings.
            for (GitRef oldRef : getMappings()) {
                final GitRef newRef = findNewReference(oldRef);
                if (newRef == null || newRef.equals(oldRef)) {
                    continue;
                }
                if (hasMappings(newRef)) {
                    throw TranslatorException.create(
                            "Unable to migrate to the new layout in Git repository at '%s': both mappings for old-fashion '%s' and new-fashion '%s' references exist.", getDirectory(), oldRef.getName(), newRef.getName()
                    );
                }
                copyMappings(oldRef, newRef);
                oldRefs.add(oldRef);
                newRefs.add(newRef);
            }
            return oldRefs;
        } catch (Throwable e) {
            try {
                deleteMappings(newRefs);
            } catch (Throwable ig) {
                AppLogger.getLogger().info(ig);
            }
            throw TranslatorException.wrap(e);
        }
    }

    private void deleteMappings(@NotNull Collection<GitRef> oldRefs) {
        for (GitRef ref : oldRefs) {
            deleteMapping(ref);
        }
    }

    @SneakyThrows
    @Nullable
    private GitRef findNewReference(@NotNull GitRef oldRef) {
        // Chain: old ref, then its root in the stored layout, then that root's local ref name,
        // then the new layout's root with that name, then that root's reference.
        final RootInfo oldRootInfo = getTargetConfig().findRoot(oldRef);
        // A ref that no stored root covers gets no new name, and both callers skip it.
        if (oldRootInfo == null) {
            return null;
        }
        final String localRefName = oldRootInfo.getLocalRefName();
        final RootInfo newRootInfo = getSourceConfig().findRootByName(localRefName);
        // A stored root whose local ref name is missing from the new layout aborts the migration.
        if (newRootInfo == null) {
            throw TranslatorException.create("Unable to migrate to the new layout in Git repository at '%s': old-fashion '%s' reference has no new-fashion analog.", getDirectory(), oldRef.getName());
        }
        return newRootInfo.getReference();
    }

    @SneakyThrows
    @NotNull
    private Collection<GitRef> getReferences() {
        try {
            return getRepository().getRefNames();
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    @NotNull
    private Collection<GitRef> getMappings() {
        try {
            return getRepository().getMappedRefs();
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private boolean hasReference(@NotNull GitRef oldRef) {
        try {
            return getRepository().resolveRef(oldRef) != null;
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private void moveReference(@NotNull GitRef oldRef, @NotNull GitRef newRef) {
        try {
            final SkipRecord refData = getRepository().resolveRef(oldRef);
            RefUpdates.update(getRepository(), newRef, refData, true);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private void deleteReference(@NotNull GitRef ref) {
        try {
            RefUpdates.delete(getRepository(), ref);
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    private void deleteReferences(@NotNull Collection<GitRef> oldRefs) {
        for (GitRef oldRef : oldRefs) {
            deleteReference(oldRef);
        }
    }

    @SneakyThrows
    private boolean hasMappings(@NotNull GitRef oldRef) {
        // Covers revisions 0 to Long.MAX_VALUE; only whether any record comes back matters here.
        final RevisionRange range = new RevisionRange(0L, RangeBound.DEFAULT, Long.MAX_VALUE, RangeBound.DEFAULT, 1L);
        try {
            return getRefDatabase().queryMappings(getCurrentPath(), oldRef.getName(), range).size() > 0;
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private void copyMappings(@NotNull GitRef oldRef, @NotNull GitRef newRef) {
        // Uses the same revision span as hasMappings and differs only in the last argument; each
        // returned record is stored again under the new name with the same revision and commit id.
        final RevisionRange range = new RevisionRange(0L, RangeBound.DEFAULT, Long.MAX_VALUE, RangeBound.DEFAULT, -1L);
        try {
            for (RevisionRecord change : getRefDatabase().queryMappings(getCurrentPath(), oldRef.getName(), range)) {
                getRefDatabase().store(getCurrentPath(), newRef.getName(), change.getRevision(), change.getCommitId());
            }
            //copy caches
            final File oldCache = getRepository().getFiles().getCacheFile(oldRef);
            final File newCache = getRepository().getFiles().getCacheFile(newRef);
            // The cache is copied only when both paths are known and the old one is a regular
            // file; otherwise only the mappings move.
            if (oldCache != null && newCache != null && oldCache.isFile()) {
                FileUtils.copy(oldCache, newCache);
            }
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @SneakyThrows
    private void deleteMapping(@NotNull GitRef oldRef) {
        try {
            // Removes the old name's mappings under the current path, then the old cache file, and
            // saves the options once for each ref.
            getRefDatabase().removeMappings(getCurrentPath(), oldRef.getName());

            final File oldCache = getRepository().getFiles().getCacheFile(oldRef);
            if (oldCache != null && oldCache.isFile()) {
                FileUtils.deleteTree(oldCache);
            }
            getRepository().getOptions().save();
        } catch (CoreException e) {
            throw TranslatorException.wrap(e);
        }
    }
}
