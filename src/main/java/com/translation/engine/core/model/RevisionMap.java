package com.translation.engine.core.model;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.RevisionRecord;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.model.SkipRecord;
import com.bridge.core.lib.translation.PathRevision;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.graph.NodeVisitor;
import org.tmatesoft.translator.graph.RepositoryAccess;
import org.tmatesoft.translator.sync2.MetadataStorage;
import org.tmatesoft.translator.sync2.RepositoryLayout;

/**
 * Which SVN revision each pushed Git commit became. Locations are kept in the repository's
 * metadata notes, so later pushes and fetches see them; the revisions made by this push are also
 * listed per branch path.
 */
public class RevisionMap {

    @NotNull
    private final MetadataStorage storage;
    @NotNull
    private final List<RevisionRecord> records = new ArrayList<RevisionRecord>();

    public RevisionMap(@NotNull MetadataStorage storage) {
        this.storage = storage;
    }

    /**
     * Lists that the commit became the revision of the branch at path.
     */
    public void addMapping(@Nullable String uuid, @NotNull String path, long revision, @NotNull SkipRecord commit) {
        records.add(new RevisionRecord(path, revision, commit));
    }

    /**
     * The revisions this push made on the branch at path that lie in the range, oldest first.
     */
    @NotNull
    public List<RevisionRecord> getMappings(@Nullable String uuid, @NotNull String path, @NotNull RevisionRange range) {
        List<RevisionRecord> found = new ArrayList<RevisionRecord>();
        for (RevisionRecord record : records) {
            if (record.getPath().equals(path) && range.contains(record.getRevision())) {
                found.add(record);
            }
        }
        return found;
    }

    @Nullable
    public PathRevision getLocation(@NotNull SkipRecord commit) {
        return storage.findMapping(commit);
    }

    /**
     * Where commits live in SVN, as branch roots of the layout under the project URL; commits
     * outside every mapped root have no location.
     */
    @NotNull
    public RepositoryAccess asAccess(@NotNull final RepoLocation projectUrl, @NotNull final RepositoryLayout layout) {
        return new RepositoryAccess() {
            public NodeVisitor resolveNode(SkipRecord commitId) {
                PathRevision location = getLocation(commitId);
                String base = projectUrl.toString();
                String url = location == null ? null : location.getLocation().toString();
                if (url == null || !url.startsWith(base)) {
                    return null;
                }
                String path = url.substring(base.length());
                while (path.startsWith("/")) {
                    path = path.substring(1);
                }
                RootInfo root = layout.findBindingByName(path);
                return root == null ? null : new NodeVisitor(root, location.getRevision());
            }
        };
    }

    /**
     * Stores the commit's SVN location in the metadata notes.
     */
    public void setLocation(@NotNull SkipRecord commit, @NotNull PathRevision location) {
        storage.storeMapping(commit, location);
    }
}
