/*
 * Works out a repository layout for one location from the branch paths that the project context
 * reports there. The layout has trunk, branch, tag and shelf records that map SVN paths to Git
 * refs, plus paths that are excluded from branches. generate first resolves nested branches. It
 * then groups the remaining branches into wildcard patterns by depth, sorts each pattern into a
 * candidate or into per-branch explicit mappings, ranks the candidates by last revision, and
 * derives ref targets for every extra record. The results go into layout and excludedPaths, which
 * stay null until a generate call finishes.
 */
package org.tmatesoft.translator.core.layout;

import static org.tmatesoft.translator.log.AppLogger.getLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.history.DelegatingHistoryListener;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.util.TranslatorException;
import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.config.error.RootInfoException;

public class LayoutBuilder extends DelegatingHistoryListener {
    /**
     * Maps to refs/heads/master. It is also the reference used to guess pattern depths and to trim
     * shared trailing segments from derived targets.
     */
    private final RepoPath trunk;
    final ProjectContext context;
    /**
     * All branch paths lie under this path. Its segment count is the lowest depth a wildcard may
     * take, and it is stripped from targets and relative paths.
     */
    private final RepoPath location;
    private RepositoryLayout layout;
    /**
     * Paths of dropped nested branches, relative to the branch that contains them. Set only at the
     * end of generate.
     */
    private Collection excludedPaths;

    /**
     * context must be non-null, because generate and its helpers call it without checks.
     */
    public LayoutBuilder(RepoPath location, RepoPath trunk, ProjectContext context) {
        this.context = context;
        this.location = location;
        this.trunk = trunk;
    }

    public void generate() {
        // The default settings supply the branch threshold that generate uses to accept patterns
        // that have no branch known to the context.
        generate(LayoutSettings.DEFAULT);
    }

    public void generate(LayoutSettings settings) {
        checkCancelled();
        configurationLayoutGenerationStarted();

        getLogger().info("Layout generation started");
        getLogger().info("location: %s", location);
        getLogger().info("trunk: %s", trunk);
        // This local shadows the field. It is copied into the field only after the layout is
        // built, so a run that stops early leaves the earlier value in place.
        Collection excludedPaths = new TreeSet<String>(SVNPathUtil.PATH_COMPARATOR);

        PathSet knownBranches = context.branchesAt(location);
        getLogger().info("all known branches (%s):", knownBranches.size());
        for (RepoPath branch : (Collection<RepoPath>) knownBranches.paths()) {
            getLogger().info("  %s", branch);
        }
        // After this step no branch lies inside another. The inner ones that were dropped are
        // recorded here relative to their parent.
        knownBranches = expandNested(knownBranches, excludedPaths);
        getLogger().info("number of known branches without nested: %s", knownBranches.size());
        if (!excludedPaths.isEmpty()) {
            getLogger().info("excluded paths (resolved nested branches) (%s):", excludedPaths.size());
            for (String excludedPath : (Collection<String>) excludedPaths) {
                getLogger().info("  %s", excludedPath);
            }
        }

        // Keys are patterns, some with a "*" segment, and values are the branches each one maps.
        // The map is a TreeMap, so patterns are visited in sorted order.
        Map patterns = groupBranches(knownBranches);
        LayoutRecord trunkRec = null;
        LayoutRecord branchRec = null;
        LayoutRecord tagRec = null;
        LayoutRecord shelfRec = null;
        // Records that get targets derived from their source paths in the loop after ranking:
        // explicit single-branch mappings and losing candidates.
        Collection owners = new ArrayList();
        List possibleBranches = new ArrayList();
        List possibleTags = new ArrayList();
        List possibleShelves = new ArrayList();

        getLogger().info("suggested branches patterns:");
        for (RepoPath pattern : (Set<RepoPath>) patterns.keySet()) {
            PathSet entries = (PathSet) patterns.get(pattern);
            if (entries.size() > 1) {
                getLogger().info("  %s (maps %s branches)", pattern, entries.size());
            } else {
                getLogger().info("  %s", pattern, entries.size());
            }
        }

        getLogger().info("processing patterns:");
        List processedPatterns = new ArrayList();
        // Each pattern ends up as trunk, as a ranked candidate, or as explicit per-branch mappings
        // in owners.
        for (RepoPath pattern : (Set<RepoPath>) patterns.keySet()) {
            checkCancelled();
            PathSet branches = (PathSet) patterns.get(pattern);
            // A wildcard pattern that also matches trunk still yields a trunk record. Trunk is
            // then dropped from its branches, so it is not mapped twice.
            if (pattern.hasWildcard() && branches.paths().contains(trunk)) {
                getLogger().info("  pattern '%s' modified: includes trunk branch", pattern);
                trunkRec = trunkRecord(trunk);
                getLogger().info("    pattern '%s': trunk", pattern);
                branches = branches.combine(new PathSet().add(trunk));
                LayoutRecord record = buildRecord(pattern, branches, knownBranches);
                // A branch named "master" would collide with trunk's refs/heads/master. It is
                // mapped on its own and taken out of the pattern.
                if (record.getNames().contains("master")) {
                    RepoPath trunkEntry = pattern.withSegment(pattern.indexOfWildcard(), "master");
                    owners.add(branchRecord(trunkEntry));
                    getLogger().info("    pattern '%s': explicit mapping", trunkEntry);
                    branches = branches.combine(new PathSet().add(trunkEntry));
                }
                // If trunk was the pattern's only branch, nothing is left to map.
                if (branches.paths().isEmpty()) {
                    continue;
                }
            }

            if (pattern.hasWildcard()) {
                LayoutRecord record = buildRecord(pattern, branches, knownBranches);
                // An earlier accepted wildcard pattern that is an ancestor of this one, with its
                // wildcard at the same depth, would also match these paths. So this pattern is
                // broken into explicit mappings instead.
                RepoPath ambiguous = findAmbiguousPattern(processedPatterns, pattern);
                if (ambiguous != null) {
                    getLogger().info("  pattern '%s' dissected: ambigous with '%s'", pattern, ambiguous);
                    for (RepoPath branch : (Collection<RepoPath>) branches.paths()) {
                        owners.add(branchRecord(branch));
                        getLogger().info("    branch '%s': explicit mapping", branch);
                    }
                } else if (record.nonBranches.size() >= record.branches.size()) {
                    getLogger().info("  pattern '%s' dissected: maps more non-branches (%s), than branches (%s)", pattern, record.nonBranches.size(), record.branches.size());
                    for (RepoPath branch : (Collection<RepoPath>) branches.paths()) {
                        owners.add(branchRecord(branch));
                        getLogger().info("    branch '%s': explicit mapping", branch);
                    }
                } else if ((record.nonBranches.size() == 0 && isShelvesPath(pattern)) || countKnownBranches(record.branches) != 0 || record.branches.size() >= settings.getBranchThreshold()) {
                    getLogger().info("  pattern '%s': includes %s branches, excludes %s non-branches", pattern, record.branches.size(), record.nonBranches.size());
                    if (record.nonBranches.size() == 0 && isShelvesPath(pattern)) {
                        getLogger().info("    default shelves candidate");
                        possibleShelves.add(record);
                    } else if (isTagsPath(pattern)) {
                        getLogger().info("    default tags candidate");
                        possibleTags.add(record);
                    } else {
                        getLogger().info("    default branches candidate");
                        possibleBranches.add(record);
                    }
                    // Only accepted patterns are stored, so only they are checked for ambiguity.
                    processedPatterns.add(pattern);
                } else {
                    getLogger().info("  pattern '%s' dissected: none of the mapped branches present at latest revision and total number of mapped branches is small (%s).", pattern, record.branches.size());
                    for (RepoPath branch : (Collection<RepoPath>) branches.paths()) {
                        owners.add(branchRecord(branch));
                        getLogger().info("    branch '%s': explicit mapping", branch);
                    }
                }
            } else if (pattern.equals(trunk)) {
                trunkRec = trunkRecord(trunk);
                getLogger().info("  pattern '%s': trunk", pattern);
            } else {
                owners.add(branchRecord(pattern));
                getLogger().info("  pattern '%s': explicit mapping", pattern);
            }
        }

        // No pattern was trunk. createCandidate picks the first unused path among trunk's own path
        // and numbered variants such as "trunk_1" and "trunk_2".
        if (trunkRec == null) {
            trunkRec = createCandidate("/refs/heads/master", new String[] { trunk.suffix(location.getSegmentCount()).toString(), trunk.suffix(location.getSegmentCount()).toString() + "_%s" });
            getLogger().info("no trunk record created while processing patterns");
            getLogger().info("trunk record created: %s:%s", trunkRec.source, trunkRec.target);
        }

        getLogger().info("ordering records candidates");
        // Candidates are sorted so that the one whose source changed most recently comes first.
        Collections.sort(possibleBranches, new RecordRankComparator(this));
        Collections.sort(possibleTags, new RecordRankComparator(this));
        Collections.sort(possibleShelves, new RecordRankComparator(this));
        getLogger().info("records candidates ordered");

        if (possibleShelves.size() > 0) {
            shelfRec = (LayoutRecord) possibleShelves.remove(0);
            // The top shelf candidate gets the fixed wildcard target. The others are demoted to
            // branches and get derived targets.
            shelfRec.target = new RepoPath("/refs/shelves/*");
            for (LayoutRecord possibleShelf : (List<LayoutRecord>) possibleShelves) {
                possibleShelf.kind = "branches";
            }
            getLogger().info("shelves candidate selected: %s:%s", shelfRec.source, shelfRec.target);
            owners.addAll(possibleShelves);
        }

        if (possibleBranches.size() > 0) {
            branchRec = (LayoutRecord) possibleBranches.remove(0);
            branchRec.target = new RepoPath("/refs/heads/*");
            for (LayoutRecord possibleBranch : (List<LayoutRecord>) possibleBranches) {
                possibleBranch.kind = "branches";
            }
            getLogger().info("branches candidate selected: %s:%s", branchRec.source, branchRec.target);
            owners.addAll(possibleBranches);
        }

        if (possibleTags.size() > 0) {
            tagRec = (LayoutRecord) possibleTags.remove(0);
            tagRec.target = new RepoPath("/refs/tags/*");
            for (LayoutRecord possibleTag : (List<LayoutRecord>) possibleTags) {
                possibleTag.kind = "tags";
            }
            getLogger().info("tags candidate selected: %s:%s", tagRec.source, tagRec.target);
            owners.addAll(possibleTags);
        }

        // The chosen branch pattern must not map a "master" branch onto refs/heads/master, which
        // trunk uses. That path is split off as an explicit mapping.
        if (branchRec != null && branchRec.getNames().contains("master")) {
            RepoPath masterRef = branchRec.source.withSegment(branchRec.source.indexOfWildcard(), "master");
            owners.add(branchRecord(masterRef));
            branchRec.branches = branchRec.branches.combine(new PathSet().add(masterRef));
            getLogger().info("branch '%s': explicit mapping as trunk sibling named 'master'", masterRef);
        }

        if (!trunk.equals(location)) {
            RepoPath pathFromTrunkToLocation = trunk.suffix(location.getSegmentCount());
            String shortPath = "";
            if (pathFromTrunkToLocation.getSegmentCount() > 1) {
                shortPath = pathFromTrunkToLocation.suffix(1).toString();
            }
            if (shelfRec == null) {
                shelfRec = createCandidate("/refs/shelves/*", new String[] { "/shelves/*" + shortPath, "/git_shelves/*" + shortPath, "/git_shelves_%s/*" + shortPath });
                getLogger().info("shelves candidate created: %s:%s", shelfRec.source, shelfRec.target);
            }

            if (branchRec == null) {
                branchRec = createCandidate("/refs/heads/*", new String[] { "/branches/*" + shortPath, "/git_branches/*" + shortPath, "/git_branches_%s/*" + shortPath });
                getLogger().info("branches candidate created: %s:%s", branchRec.source, branchRec.target);
            }

            if (tagRec == null) {
                tagRec = createCandidate("/refs/tags/*", new String[] { "/tags/*" + shortPath, "/git_tags/*" + shortPath, "/git_tags_%s/*" + shortPath });
                getLogger().info("tags candidate created: %s:%s", tagRec.source, tagRec.target);
            }
        }

        // Kinds are set last because addRecord groups records by kind.
        trunkRec.kind = "trunk";
        if (shelfRec != null) {
            shelfRec.kind = "shelves";
        }
        if (branchRec != null) {
            branchRec.kind = "branches";
        }
        if (tagRec != null) {
            tagRec.kind = "tags";
        }

        // Example: with location /repo, trunk /repo/trunk/proj and source /repo/branches/b1/proj,
        // removing "branches" gives /repo/b1/proj. Trimming the "proj" shared with trunk gives
        // /repo/b1, stripping /repo gives /b1, and the target is /refs/heads/b1.
        for (LayoutRecord owner : (Collection<LayoutRecord>) owners) {
            RepoPath pathSource = owner.source;
            RepoPath pathTarget = new RepoPath("/");
            for (int i = 0; i < pathSource.getSegmentCount(); i++) {
                String name = pathSource.getSegment(i);
                if ("*".equals(name)) {
                    continue;
                }
                if (matchesAny(reservedNamePatterns(), name)) {
                    continue;
                }
                pathTarget = pathTarget.resolve(name);
            }
            int suffix = commonSuffixLength(trunk, pathTarget);
            // Trimming happens only if some segments would be left.
            if (suffix > 0 && suffix < pathTarget.getSegmentCount()) {
                pathTarget = pathTarget.subPath(0, pathTarget.getSegmentCount() - suffix);
            }
            if (location.getSegmentCount() > 0 && location.isAncestorOf(pathTarget)) {
                pathTarget = pathTarget.suffix(location.getSegmentCount());
            }
            // A source made only of wildcards and reserved names leaves no segments, so "svn" is
            // used.
            if (pathTarget.getSegmentCount() == 0) {
                pathTarget = pathTarget.resolve("svn");
            }
            if ("branches".equals(owner.kind)) {
                // Avoids a second refs/heads/master next to trunk's.
                if (pathTarget.equals(new RepoPath("/master"))) {
                    pathTarget = new RepoPath("/master_branch");
                }
                owner.target = new RepoPath("/refs/heads").concat(pathTarget);
            } else if ("tags".equals(owner.kind)) {
                owner.target = new RepoPath("/refs/tags").concat(pathTarget);
            }
            if (owner.source.hasWildcard()) {
                owner.target = owner.target.resolve("*");
            }
            getLogger().info("other %s: %s:%s", owner.kind, owner.source, owner.target);
        }

        Collection excludeBranches = new TreeSet();
        // Records are grouped by kind in this order: trunk, branches, tags, shelves.
        // excludeBranches gathers the non-branch paths matched by any record's pattern.
        Map matchers = addRecord(shelfRec, addRecord(tagRec, addRecord(branchRec, addRecord(trunkRec, null, excludeBranches), excludeBranches), excludeBranches), excludeBranches);

        for (LayoutRecord owner : (Collection<LayoutRecord>) owners) {
            matchers = addRecord(owner, matchers, excludeBranches);
        }
        // Without a branches or tags record the kind is absent; the loops below need a list.
        matchers.putIfAbsent("branches", new ArrayList());
        matchers.putIfAbsent("tags", new ArrayList());

        getLogger().info("resolving potential right-side mapping conflicts");
        // Runs on branch and tag targets separately.
        resolveConflicts((Collection) matchers.get("branches"));
        resolveConflicts((Collection) matchers.get("tags"));

        getLogger().info("generated layout:");
        getLogger().info("  trunk = %s:%s", trunkRec.source, trunkRec.target);
        for (LayoutRecord matcher : (Collection<LayoutRecord>) matchers.get("branches")) {
            getLogger().info("  branches = %s:%s", matcher.source, matcher.target);
        }
        for (LayoutRecord matcher : (Collection<LayoutRecord>) matchers.get("tags")) {
            getLogger().info("  tags = %s:%s", matcher.source, matcher.target);
        }
        if (shelfRec != null) {
            getLogger().info("  shelves = %s:%s", shelfRec.source, shelfRec.target);
        }
        if (!excludeBranches.isEmpty()) {
            getLogger().info("excluded branches (paths that could be matched by layout, but are not branches):");
            for (RepoPath excluded : (Collection<RepoPath>) excludeBranches) {
                getLogger().info("  excludeBranch = %s", excluded);
            }
        }
        if (!excludedPaths.isEmpty()) {
            getLogger().info("excluded paths (paths within branches that are branches):");
            for (String excluded : (Collection<String>) excludedPaths) {
                getLogger().info("  excludePath = %s", excluded);
            }
        }

        // shelfRec may still be null here, and toLayoutEntry then passes null.
        this.layout = new RepositoryLayout("",
                toLayoutEntry(trunkRec),
                LayoutBuilder.this.toLayoutEntries((Collection<?>) matchers.get("branches")),
                LayoutBuilder.this.toLayoutEntry(shelfRec),
                LayoutBuilder.this.toLayoutEntries((Collection<?>) matchers.get("tags")),
                LayoutBuilder.this.toRelativePaths(excludeBranches),
                Collections.<String>emptyList());
        this.excludedPaths = excludedPaths;

        getLogger().info("Layout generation completed");
        configurationLayoutGenerationCompleted();
    }

    /**
     * Counts how many of the given paths the context reports as branches.
     */
    private int countKnownBranches(PathSet paths) {
        int result = 0;
        for (RepoPath p : (Collection<RepoPath>) paths.paths()) {
            if (context.isBranch(p)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Turns each path into a path relative to location, without a leading slash. For example,
     * /repo/branches/x under /repo becomes "branches/x". The location itself, which would be
     * empty, is skipped. The result is sorted and has no duplicates.
     */
    private List toRelativePaths(Collection paths) {
        Collection relativePaths = new TreeSet();
        for (RepoPath path : (Collection<RepoPath>) paths) {
            String relativePath = path.toString().substring(location.toString().length());
            if (relativePath.startsWith("/")) {
                relativePath = relativePath.substring(1);
            }
            if (relativePath.length() > 0) {
                relativePaths.add(relativePath);
            }
        }
        return new ArrayList(relativePaths);
    }

    /**
     * Orders records by target depth, then by compareWith. It then walks target levels from index
     * 2 upward, each time passing the paths gathered at shallower levels to collectAt.
     */
    private void resolveConflicts(Collection records) {
        if (records == null) {
            return;
        }
        LayoutRecord[] entries = (LayoutRecord[]) records.toArray(new LayoutRecord[records.size()]);
        Arrays.sort(entries, new Comparator<LayoutRecord>() {
            public int compare(LayoutRecord o1, LayoutRecord o2) {
                if (o1.target.getSegmentCount() != o2.target.getSegmentCount()) {
                    return Integer.valueOf(o1.target.getSegmentCount()).compareTo(o2.target.getSegmentCount());
                }
                return o1.target.compareWith(o2.target);
            }
        });

        int maxSegments = 3;
        for (LayoutRecord entry : entries) {
            maxSegments = Math.max(maxSegments, entry.target.getSegmentCount());
        }

        Set previousLevelPaths = new HashSet();
        for (int i = 2; i < maxSegments; i++) {
            for (LayoutRecord entry : entries) {
                // A record whose target ends at this level adds its branches for deeper records. A
                // non-wildcard target is first checked against what was gathered so far.
                if (entry.target.getSegmentCount() >= i + 1) {
                    if (entry.target.getSegmentCount() == i + 1) {
                        if (!entry.target.hasWildcard()) {
                            entry.collectAt(i, previousLevelPaths);
                        }
                        previousLevelPaths.addAll(entry.getBranches().paths());
                    } else {
                        entry.collectAt(i, previousLevelPaths);
                    }
                }
            }
        }
    }

    /**
     * Scans from the most recently accepted pattern backward and returns the first wildcard
     * pattern that is an ancestor of pattern with its wildcard at the same index, or null.
     */
    private RepoPath findAmbiguousPattern(List processedPatterns, RepoPath pattern) {
        for (int i = processedPatterns.size() - 1; i >= 0; i--) {
            RepoPath storedPattern = (RepoPath) processedPatterns.get(i);
            if (!storedPattern.hasWildcard()) {
                continue;
            }
            if (!storedPattern.isAncestorOf(pattern)) {
                continue;
            }
            if (storedPattern.indexOfWildcard() != pattern.indexOfWildcard()) {
                continue;
            }
            return storedPattern;
        }
        return null;
    }

    private LayoutRecord createCandidate(String reference, String[] paths) {
        LayoutRecord record = new LayoutRecord();
        record.target = new RepoPath(reference);
        record.branches = new PathSet();
        record.nonBranches = new PathSet();
        int index = 0;
        int n = 1;
        while (true) {
            RepoPath referencePath;
            if (index == paths.length - 1 && paths[index].contains("%s")) {
                referencePath = location.concat(new RepoPath(String.format(paths[index], n)));
                n++;
            } else {
                referencePath = location.concat(new RepoPath(paths[index]));
            }
            PathSet matches = context.matchingPaths(referencePath);
            if (matches.size() > 0) {
                // index stays at the last entry once reached, so only n changes after that.
                index = Math.min(paths.length - 1, index + 1);
            } else {
                record.source = referencePath;
                break;
            }
        }
        return record;
    }

    public RepositoryLayout getLayout() {
        return layout;
    }

    public Collection getExcludedPaths() {
        return excludedPaths;
    }

    private List toLayoutEntries(Collection list) {
        if (list == null) {
            return Collections.emptyList();
        }
        List markers = new ArrayList();
        for (Object aList : list) {
            markers.add(toLayoutEntry((LayoutRecord) aList));
        }
        return markers;
    }

    /**
     * Lombok's SneakyThrows lets the wrapped exception be thrown without a throws clause.
     */
    @SneakyThrows
    private RootInfo toLayoutEntry(LayoutRecord record) {
        if (record == null) {
            return null;
        }
        try {
            return RootInfo.of(record.toEntry(location));
        } catch (RootInfoException e) {
            throw TranslatorException.wrap(e);
        }
    }

    /**
     * Adds record under its kind, creating the map or the list when needed, and adds its
     * non-branches to excludeBranches. A null record leaves the map unchanged but still returns
     * it, so calls can be chained.
     */
    private Map addRecord(LayoutRecord record, Map matchers, Collection excludeBranches) {
        if (matchers == null) {
            matchers = new HashMap();
        }
        if (record == null) {
            return matchers;
        }
        if (!matchers.containsKey(record.kind)) {
            matchers.put(record.kind, new ArrayList());
        }
        ((Collection) matchers.get(record.kind)).add(record);
        excludeBranches.addAll(record.nonBranches.paths());
        return matchers;
    }

    private LayoutRecord trunkRecord(RepoPath source) {
        LayoutRecord record = new LayoutRecord();
        record.source = source;
        record.target = new RepoPath("/refs/heads/master");
        // The only branch of trunk's record is trunk itself, and it has no non-branches.
        record.branches = new PathSet(Collections.singleton(source));
        record.nonBranches = new PathSet();
        return record;
    }

    private LayoutRecord branchRecord(RepoPath source) {
        LayoutRecord record = new LayoutRecord();
        record.source = source;
        record.branches = new PathSet(Collections.singleton(source));
        record.nonBranches = new PathSet();
        // Only tag-like paths get a kind here. The owner loop in generate then places them under
        // refs/tags.
        if (isTagsPath(source)) {
            record.kind = "tags";
        }
        return record;
    }

    /**
     * The non-branches of a pattern are the paths it matches minus its branches, and then minus
     * any path that is, or contains, a known branch. Those paths hold real branches, so they do
     * not count against the pattern.
     */
    private LayoutRecord buildRecord(RepoPath pattern, PathSet branches, PathSet allKnownBranches) {
        LayoutRecord record = new LayoutRecord();
        record.source = pattern;
        record.branches = branches;
        record.nonBranches = context.matchingPaths(pattern).combine(branches);

        PathSet knownBranches = new PathSet();
        for (RepoPath nonBranch : (Collection<RepoPath>) record.nonBranches.paths()) {
            for (RepoPath branch : (Collection<RepoPath>) allKnownBranches.paths()) {
                if (nonBranch.equals(branch) || (nonBranch.isAncestorOf(branch))) {
                    knownBranches = knownBranches.add(nonBranch);
                    break;
                }
            }
        }

        record.nonBranches = record.nonBranches.combine(knownBranches);
        return record;
    }

    /**
     * For each depth, tries the candidate wildcard depths in turn. Any group of two or more paths
     * at a depth becomes a pattern, and its paths are removed before the next attempt. Paths that
     * are still ungrouped become single entries under simplifyPath.
     */
    private Map groupBranches(PathSet branches) {
        Map entries = new TreeMap();
        Map branchesByDepth = branches.groupByDepth();
        for (Object o : branchesByDepth.keySet()) {
            int depth = ((Integer) o).intValue();
            checkCancelled();
            PathSet paths = (PathSet) branchesByDepth.get(depth);
            int[] depthAttempts = computeDepths(depth, paths);
            for (int pathDepth : depthAttempts) {
                // A wildcard at or above location would reach outside it.
                if (pathDepth < location.getSegmentCount()) {
                    continue;
                }
                checkCancelled();
                Map matches = paths.groupAt(pathDepth, reservedNamePatterns());
                for (RepoPath path : (Set<RepoPath>) matches.keySet()) {
                    PathSet subPaths = (PathSet) matches.get(path);
                    if (subPaths.size() <= 1) {
                        continue;
                    }
                    entries.put(path, subPaths);
                    paths = paths.combine(new PathSet(subPaths.paths()));
                }
            }

            for (RepoPath singlePath : (Collection<RepoPath>) paths.paths()) {
                entries.put(simplifyPath(singlePath), new PathSet(Collections.singleton(singlePath)));
            }
        }
        return entries;
    }

    // Depths to try: the most likely one first, then the deeper ones, then the shallower ones.
    private int[] computeDepths(int maxDepth, PathSet paths) {
        // Example: maxDepth 4 with a common suffix of 1 gives [2, 3, 1, 0]. With no common suffix
        // it gives [3, 2, 1, 0].
        int[] depths = new int[maxDepth];
        int commonSuffix = 0;
        for (RepoPath path : (Collection<RepoPath>) paths.paths()) {
            commonSuffix = Math.max(commonSuffix, commonSuffixLength(trunk, path));
        }
        depths[0] = Math.max(maxDepth - commonSuffix - 1, 0);
        int n = 1;
        for (int depth = depths[0] + 1; depth < maxDepth; depth++, n++) {
            depths[n] = depth;
        }
        for (int depth = depths[0] - 1; n < maxDepth && depth >= 0; depth--, n++) {
            depths[n] = depth;
        }
        return depths;
    }

    /**
     * Counts how many trailing segments the two paths share, without going into location's
     * segments. It returns 0 if path2 is shorter than path1. For example, with location /repo,
     * /repo/trunk/proj and /repo/branches/b1/proj give 1.
     */
    private int commonSuffixLength(RepoPath path1, RepoPath path2) {
        if (path1 == null || path2 == null) {
            return 0;
        }
        if (path2.getSegmentCount() < path1.getSegmentCount()) {
            return 0;
        }
        int length = 0;
        while (path1.getSegmentCount() - length - 1 > location.getSegmentCount() && path2.getSegmentCount() - length - 1 > location.getSegmentCount()) {
            String s1 = path1.getSegment(path1.getSegmentCount() - length - 1);
            String s2 = path2.getSegment(path2.getSegmentCount() - length - 1);
            if (s1.equals(s2)) {
                length++;
            } else {
                break;
            }
        }
        return length;
    }

    private RepoPath simplifyPath(RepoPath targetPath) {
        int[] depthAttempts = computeDepths(targetPath.getSegmentCount(), new PathSet().add(targetPath));
        for (int entryDepth : depthAttempts) {
            if (entryDepth < location.getSegmentCount()) {
                continue;
            }
            String segment = targetPath.getSegment(entryDepth);
            // Reserved names such as "branches" are never turned into wildcards.
            if (matchesAny(reservedNamePatterns(), segment)) {
                continue;
            }
            RepoPath fromPath = targetPath.withSegment(entryDepth, "*");
            PathSet matchedPaths = context.matchingPaths(fromPath);
            if (matchedPaths.size() == 1 && (isShelvesPath(targetPath) || context.isBranch(targetPath))) {
                return fromPath;
            }
        }
        return targetPath;
    }

    private boolean isShelvesPath(RepoPath path) {
        // Checks the segments from location's depth on. Only the exact, case-sensitive name
        // "shelves" matches.
        return path.matchesSegmentFrom(location.getSegmentCount(), Pattern.compile("^shelves$"));
    }

    private boolean isTagsPath(RepoPath path) {
        // Any name ending in "tags", in any case, counts. For example, "release-TAGS" matches.
        return path.matchesSegmentFrom(location.getSegmentCount(), Pattern.compile("^.*tags$", Pattern.CASE_INSENSITIVE));
    }

    private boolean matchesAny(Collection patterns, String value) {
        for (Object pattern : patterns) {
            Pattern p = (Pattern) pattern;
            if (p.matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A new list is built on each call. The names must match exactly, in any case.
     */
    private Collection reservedNamePatterns() {
        Collection result = new ArrayList();
        result.add(Pattern.compile("^shelves$", Pattern.CASE_INSENSITIVE));
        result.add(Pattern.compile("^tags$", Pattern.CASE_INSENSITIVE));
        result.add(Pattern.compile("^branches$", Pattern.CASE_INSENSITIVE));
        return result;
    }

    /**
     * Repeats until no branch lies inside another. For each root, selectBranches returns the paths
     * to drop. A dropped nested path is recorded relative to its root, so /repo/branches/b1/sub
     * under /repo/branches/b1 gives "/sub". A dropped root gives an empty string, which is
     * skipped.
     */
    private PathSet expandNested(PathSet knownBranches, Collection excludedPaths) {
        while (knownBranches.hasNested()) {
            checkCancelled();
            Map nestedPaths = knownBranches.groupByRoot();
            for (RepoPath root : (Set<RepoPath>) nestedPaths.keySet()) {
                PathSet branchesAtRoot = selectBranches(root, (PathSet) nestedPaths.get(root));
                for (RepoPath entry : (Collection<RepoPath>) branchesAtRoot.paths()) {
                    String excludedPath = entry.toString().substring(root.toString().length());
                    if (!excludedPath.isEmpty()) {
                        excludedPaths.add(excludedPath);
                    }
                }
                knownBranches = knownBranches.combine(branchesAtRoot);
            }
        }
        return knownBranches;
    }

    /**
     * Returns the paths to drop. If root is trunk, the nested paths are dropped. If trunk is
     * nested, root is dropped. If only one side is a known branch, the other side is dropped.
     */
    private PathSet selectBranches(RepoPath root, PathSet nestedPaths) {
        if (root.equals(trunk)) {
            return nestedPaths;
        }
        for (RepoPath nestedPath : (Collection<RepoPath>) nestedPaths.paths()) {
            if (nestedPath.equals(trunk)) {
                return new PathSet(Collections.singleton(root));
            }
        }
        boolean rootIsBranch = context.isBranch(root);
        boolean nestedAreBranch = false;
        for (RepoPath nestedPath : (Collection<RepoPath>) nestedPaths.paths()) {
            nestedAreBranch |= context.isBranch(nestedPath);
        }
        if (rootIsBranch != nestedAreBranch) {
            return rootIsBranch ? nestedPaths : new PathSet(Collections.singleton(root));
        }
        // Otherwise the scores decide. If root scores above the sum of the nested scores, the
        // nested paths are dropped. A tie drops root.
        long rootScore = context.scoreOf(root, nestedPaths.paths());
        long nestedScore = 0L;
        for (RepoPath nestedPath : (Collection<RepoPath>) nestedPaths.paths()) {
            nestedScore += context.scoreOf(nestedPath, Collections.emptyList());
        }
        return rootScore > nestedScore ? nestedPaths : new PathSet(Collections.singleton(root));
    }

}
