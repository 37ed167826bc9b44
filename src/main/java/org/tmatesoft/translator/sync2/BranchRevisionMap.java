/*
 * Builds a lookup from a branch root and revision number to a Git commit, keeping only commits
 * that are not already listed in the metadata for that root at that revision. fromLatest starts
 * from the stored mappings past the provider's current revision. fromWalk walks Git history back
 * from the context's refs and looks up each visited commit in the metadata. Both apply the same
 * skip test through containsCommit and pass the filled map to the constructor. After that,
 * getCommit, toList and getEntries only read the map.
 */
package org.tmatesoft.translator.sync2;

import com.shared.lib.core.errors.CoreException;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.shared.git.core.util.ResultUnwrapper;
import com.bridge.core.lib.translation.RevisionCommitMap;
import com.bridge.core.lib.translation.RevisionEntry;
import com.bridge.core.lib.translation.PathRevision;
import com.bridge.core.lib.translation.TranslationContext;
import com.bridge.core.lib.translation.TranslationSpec;
import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RevisionRecord;
import com.translation.engine.core.model.RangeBound;
import com.translation.engine.core.model.RevisionRange;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.SectionName;
import com.bridge.core.lib.model.SkipRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

public class BranchRevisionMap implements RevisionCommitMap {

    // maps commits recorded after the current revision, skipping those already recorded for their branch path
    @SneakyThrows
    @NotNull
    public static BranchRevisionMap fromLatest(@NotNull TranslationContext ctx) {
        // The cast requires the context's metadata store to be a MetadataStorage, because
        // getMappingsSince and queryMappings are reached through it.
        final MetadataStorage metadata = (MetadataStorage) ctx.getMetadataStore();
        final TranslationSpec spec = (TranslationSpec) ResultUnwrapper.check(ctx.getSpecStore().findSpec(SectionName.DEFAULT));
        // The default section's spec supplies the roots that getRoot resolves for each mapping
        // below.
        RepositoryProvider repository = ctx.getProvider(spec);

        final Map<BranchRevision, SkipRecord> revisionMap = new HashMap<BranchRevision, SkipRecord>();
        try {
            final String svnPath = repository.getPath(false);
            final long revision = repository.getRevision();
            final Map<SkipRecord, PathRevision> mappings = metadata.getMappingsSince(revision + 1);
            for (Map.Entry<SkipRecord, PathRevision> entry : mappings.entrySet()) {
                SkipRecord commit = entry.getKey();
                PathRevision revisionProperties = entry.getValue();
                final RootInfo rootInfo = revisionProperties.getRoot(spec);
                // A mapping with no root in this spec is dropped. Otherwise the root's records are
                // queried at exactly the mapped revision, but only when that revision is at or
                // below the current one and the current one is positive. The commit is dropped if
                // those records already list it. For example, with current revision 100, a mapping
                // at 90 is checked against revision 90's records, while a mapping at 120 gets an
                // empty list and is kept.
                if (rootInfo == null || containsCommit(revisionProperties.getRevision() <= revision && revision > 0
                        ? metadata.queryMappings(svnPath, rootInfo.getPath(), new RevisionRange(revisionProperties.getRevision(), RangeBound.DEFAULT, revisionProperties.getRevision(), RangeBound.DEFAULT, 1)) : Collections.<RevisionRecord>emptyList(), commit)) {
                    continue;
                }
                // Mappings with the same root and revision share one key, so a later entry
                // replaces an earlier one.
                revisionMap.put(new BranchRevision(revisionProperties.getRoot(spec), revisionProperties.getRevision()), commit);
            }
        } catch (CoreException t) {
            // @SneakyThrows lets the wrapped checked exception leave the method without a throws
            // clause.
            throw TranslatorException.wrap(t);
        }

        return new BranchRevisionMap(revisionMap);
    }

    @SneakyThrows
    @NotNull
    public static BranchRevisionMap fromWalk(@NotNull TranslationContext ctx) {
        final MetadataStorage metadata = (MetadataStorage) ctx.getMetadataStore();
        final TranslationSpec spec = (TranslationSpec) ResultUnwrapper.check(ctx.getSpecStore().findSpec(SectionName.DEFAULT));
        // Its findRoot decides which refs belong to a handled branch; refs with no root are never
        // used as walk starts.
        final EditorContext editorContext = spec.getEditorContext();

        RepositoryProvider repository = ctx.getProvider(spec);
        final String svnPath;
        try {
            svnPath = repository.getPath(false);
        } catch (CoreException t) {
            throw TranslatorException.wrap(t);
        }

        final Map<BranchRevision, SkipRecord> revisionMap = new HashMap<BranchRevision, SkipRecord>();

        // The walk reads the context's Git repository and is disposed in the finally block once
        // the try block ends, normally or by an exception.
        final RevWalk revWalk = new RevWalk(ctx.getRepository());
        revWalk.reset();

        try {
            // start the walk from every handled entry whose commit is not yet recorded for its branch path
            final long revision = repository.getRevision();
            final Collection<GitRef> entries = ctx.getGitRefs();
            for (Iterator<GitRef> iterator = entries.iterator(); iterator.hasNext(); ) {
                GitRef entry = iterator.next();
                if (editorContext.findRoot(entry) == null) {
                    continue;
                }
                SkipRecord commit = ctx.resolveRef(entry);
                try {
                    // A ref becomes a walk start unless its commit is mapped to a root and is
                    // already listed in that root's records at the mapped revision, the same test
                    // fromLatest applies.
                    boolean mark = true;
                    PathRevision revisionProperties = metadata.findMapping(commit);
                    if (revisionProperties != null) {
                        final RootInfo rootInfo = revisionProperties.getRoot(spec);
                        if (rootInfo != null) {
                            if (containsCommit(revisionProperties.getRevision() <= revision && revision > 0
                                    ? metadata.queryMappings(svnPath, rootInfo.getPath(), new RevisionRange(revisionProperties.getRevision(), RangeBound.DEFAULT, revisionProperties.getRevision(), RangeBound.DEFAULT, 1)) : Collections.<RevisionRecord>emptyList(), commit)) {
                                mark = false;
                            }
                        }
                    }
                    if (mark) {
                        // parseCommit throws IncorrectObjectTypeException when the ref points at
                        // an object that is not a commit; such refs are skipped instead of ending
                        // the build.
                        revWalk.markStart(revWalk.parseCommit(commit.getId()));
                    }
                } catch (IncorrectObjectTypeException ignore) {
                } catch (IOException e) {
                    throw TranslatorException.wrap(e);
                }
            }
            // Visits the start commits and their ancestors. Commits with no mapping, or whose
            // mapping has no root in this spec, are passed over, but the walk still continues
            // through their parents.
            for (RevCommit next = null; null != (next = revWalk.next());) {
                SkipRecord commit = SkipRecord.fromCommit(next);
                PathRevision revisionProperties = metadata.findMapping(commit);
                if (revisionProperties == null) {
                    continue;
                }
                final RootInfo rootInfo = revisionProperties.getRoot(spec);
                if (rootInfo == null) {
                    continue;
                }

                if (containsCommit(revisionProperties.getRevision() <= revision && revision > 0
                        ? metadata.queryMappings(svnPath, rootInfo.getPath(), new RevisionRange(revisionProperties.getRevision(), RangeBound.DEFAULT, revisionProperties.getRevision(), RangeBound.DEFAULT, 1)) : Collections.<RevisionRecord>emptyList(), commit)) {
                    // Flags the already recorded commit as uninteresting; JGit carries this flag
                    // to its parents as the walk continues.
                    revWalk.markUninteresting(next);
                    continue;
                }
                // When two visited commits share both root and revision, the one visited later
                // stays in the map.
                revisionMap.put(new BranchRevision(rootInfo, revisionProperties.getRevision()), commit);
            }
        } catch (IOException e) {
            throw TranslatorException.wrap(e);
        } catch (CoreException t) {
            throw TranslatorException.wrap(t);
        } finally {
            revWalk.dispose();
        }

        return new BranchRevisionMap(revisionMap);
    }

    /**
     * Raw map with BranchRevision keys and SkipRecord values, stored as given; the shown methods
     * only read it.
     */
    @NotNull private final Map revisionMap;

    public BranchRevisionMap(@NotNull Map revisionMap) {
        this.revisionMap = revisionMap;
    }

    public SkipRecord getCommit(@NotNull RootInfo branchBinding, long revision) {
        // The lookup works because BranchRevision compares root and revision by value; it yields
        // null when no commit is stored for that pair.
        return (SkipRecord) revisionMap.get(new BranchRevision(branchBinding, revision));
    }

    public void putCommit(@NotNull SkipRecord entry, @NotNull RootInfo branchBinding, long revision) {
    }

    @SuppressWarnings("unchecked")
    public List toList() {
        // Each entry becomes one RevisionRecord of root path, revision and commit, in the map's
        // iteration order, which is unspecified for the HashMap the factories build.
        List<RevisionRecord> list = new ArrayList<RevisionRecord>(revisionMap.size());
        for (Iterator<Map.Entry<BranchRevision, SkipRecord>> iterator = revisionMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<BranchRevision, SkipRecord> entry = iterator.next();
            BranchRevision branchRevision = entry.getKey();
            SkipRecord commit = entry.getValue();
            list.add(new RevisionRecord(branchRevision.branch.getPath(), branchRevision.revision, commit));
        }
        return list;
    }

    /** The mapped commits as entries of the root's path, the revision and the commit. */
    @NotNull
    public List<RevisionEntry> getEntries() {
        List<RevisionEntry> entries = new ArrayList<RevisionEntry>(revisionMap.size());
        for (Object item : revisionMap.entrySet()) {
            // The unchecked cast assumes the key and value types the factory methods store; a map
            // with other types fails with a ClassCastException when its key or value is read.
            Map.Entry<BranchRevision, SkipRecord> entry = (Map.Entry<BranchRevision, SkipRecord>) item;
            entries.add(new RevisionEntry(entry.getKey().branch.getPath(), entry.getKey().revision, entry.getValue()));
        }
        return entries;
    }

    /**
     * Matches by SkipRecord equality against each listed RevisionRecord.
     */
    private static boolean containsCommit(@NotNull List revisionProperties, @NotNull SkipRecord commit) {
        // An empty list yields false, which is what both factories pass when the mapped revision
        // is above the current one or the current revision is not positive.
        for (Iterator iterator = revisionProperties.iterator(); iterator.hasNext();) {
            RevisionRecord revisionProps = (RevisionRecord) iterator.next();
            if (commit.equals(revisionProps.getCommitId())) {
                return true;
            }
        }
        return false;
    }
}
