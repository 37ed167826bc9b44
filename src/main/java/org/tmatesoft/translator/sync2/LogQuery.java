/*
 * Runs a Subversion log over a repository root and selects entries by the locations of a
 * LaunchConfiguration. Callers choose location ids per PathSource with addPath, bound the range
 * and count with the setters, then call run. applyDefaults fills in the configuration and, if no
 * id was given, adds every location under FROM_BRANCHES_BINDING. Each entry passes through
 * LogEntryFilter, which calls matchingBranches to turn the chosen locations into relative paths
 * and test the entry's changed paths against them.
 */
package org.tmatesoft.translator.sync2;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.TranslatorException;

import com.shared.git.core.util.PathUtil;
import com.bridge.core.lib.model.RootInfo;

public class LogQuery {
    /**
     * Supplies the configuration when none is set and opens the Subversion session.
     */
    private final AbstractRepository context;
    /**
     * Location ids chosen per PathSource. Both keys are created in the constructor, so a null type
     * is the only one addPath rejects. The sets keep insertion order and drop duplicates.
     */
    private final Map<PathSource, Set<String>> pathsByType;

    private LaunchConfiguration translation;
    private SVNRevision fromRevision;
    private SVNRevision toRevision;
    /**
     * Negative means no limit; getLimit reports any negative value as -1.
     */
    private long limit;

    public LogQuery(@NotNull AbstractRepository context) {
        this.context = context;
        pathsByType = new HashMap<PathSource, Set<String>>();
        pathsByType.put(PathSource.FROM_TRANSLATION_ROOT, new LinkedHashSet<String>());
        pathsByType.put(PathSource.FROM_BRANCHES_BINDING, new LinkedHashSet<String>());
        limit = -1;
    }

    public LaunchConfiguration getTranslation() {
        return translation;
    }

    public LogQuery setTranslation(LaunchConfiguration translation) {
        this.translation = translation;
        return this;
    }

    public LogQuery addPath(@NotNull PathSource type, @NotNull String path) throws TranslatorException {
        if (!pathsByType.containsKey(type)) {
            throw TranslatorException.create("Invalid log type: %s", type);
        }
        pathsByType.get(type).add(path);
        return this;
    }

    /**
     * Maps relative paths to locations for every location whose id was chosen under some
     * PathSource. It needs a non-null configuration, which run ensures through applyDefaults. A
     * path produced twice keeps the location put last. The map is rebuilt on each matchingBranches
     * call, so it follows later addPath calls.
     */
    private Map<String, LocationOptions> buildPathMap() {
        Map<String, LocationOptions> results = new LinkedHashMap<String, LocationOptions>();
        for (Map.Entry<PathSource, Set<String>> each : pathsByType.entrySet()) {
            PathSource type = each.getKey();
            Set<String> paths = each.getValue();
            for (LocationOptions location : (Iterable<LocationOptions>) getTranslation().getReferences()) {
                if (!paths.contains(location.getLocationId())) {
                    continue;
                }
                putEntries(location, type, results);
            }
        }
        return results;
    }

    /**
     * FROM_TRANSLATION_ROOT contributes the location's root alone; FROM_BRANCHES_BINDING
     * contributes one path per layout root, each joined under the translation root.
     */
    private void putEntries(@NotNull LocationOptions location, PathSource type, @NotNull Map<String, LocationOptions> results) {
        String translationRoot = location.getTranslationRoot();
        if (type == PathSource.FROM_TRANSLATION_ROOT) {
            results.put(joinPath(translationRoot, ""), location);
        } else {
            for (RootInfo info : location.getLayout().getRoots()) {
                results.put(joinPath(translationRoot, info.getPath()), location);
            }
        }
    }

    @NotNull
    private String joinPath(@Nullable String a, @NotNull String b) {
        String pathA = a;
        if (pathA == null || "/".equals(pathA) || ".".equals(pathA) || "./".equals(pathA)) {
            pathA = "";
        }
        if (pathA.startsWith("/")) {
            pathA = PathUtil.toRelative(pathA);
        }
        String pathB = b;
        if (pathB.startsWith("/")) {
            pathB = pathB.substring("/".length());
        }
        if (pathB.endsWith("*")) {
            pathB = pathB.substring(0, pathB.length() - "*".length());
        }
        if (pathB.endsWith("/")) {
            pathB = pathB.substring(0, pathB.length() - "/".length());
        }
        if ("".equals(pathA)) {
            return pathB;
        }
        if ("".equals(pathB)) {
            return pathA;
        }
        return pathA + '/' + pathB;
    }

    /**
     * An unset bound means HEAD; getToRevision does the same.
     */
    public SVNRevision getFromRevision() {
        if (fromRevision == null) {
            return SVNRevision.HEAD;
        }
        return fromRevision;
    }

    public LogQuery setFromRevision(SVNRevision fromRevision) {
        this.fromRevision = fromRevision;
        return this;
    }

    public SVNRevision getToRevision() {
        if (toRevision == null) {
            return SVNRevision.HEAD;
        }
        return toRevision;
    }

    public LogQuery setToRevision(SVNRevision toRevision) {
        this.toRevision = toRevision;
        return this;
    }

    public long getLimit() {
        if (limit < 0) {
            return -1;
        }
        return limit;
    }

    public LogQuery setLimit(long limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Loads the configuration only when none was set. It adds every location id under
     * FROM_BRANCHES_BINDING only when both id sets are empty, so a second call finds the ids and
     * adds nothing more.
     */
    public LogQuery applyDefaults() throws TranslatorException {
        if (getTranslation() == null) {
            setTranslation(context.loadRepositoryInfo());
        }
        boolean anySpecified = false;
        for (Set<String> paths : pathsByType.values()) {
            if (!paths.isEmpty()) {
                anySpecified = true;
                break;
            }
        }
        if (!anySpecified) {
            for (LocationOptions location : (Iterable<LocationOptions>) getTranslation().getReferences()) {
                addPath(PathSource.FROM_BRANCHES_BINDING, location.getLocationId());
            }
        }
        return this;
    }

    /**
     * Logs the whole repository from its root and leaves selection to LogEntryFilter. SVNException
     * is rethrown as TranslatorException, and the session is closed whether or not log succeeds.
     */
    @SneakyThrows
    public void run(ISVNLogEntryHandler handler) {
        applyDefaults();

        SVNRepository repository = null;
        try {
            repository = context.createRepository(translation);

            SVNClientManager clientManager = SVNClientManager.newInstance();
            clientManager.getLogClient().setIgnoreExternals(true);
            LogEntryFilter filteringHandler = new LogEntryFilter(this, handler);

            AppLogger.getLogger().info("Repository log for URL %s, from %s to %s with limit %s",
                    repository.getLocation(), getFromRevision(), getToRevision(), getLimit());

            // The session is moved to the repository root so the single empty target path covers
            // every location.
            SVNURL root = repository.getRepositoryRoot(true);
            repository.setLocation(root, false);

            long latestRevision = repository.getLatestRevision();
            SVNRevision fromRevision = getFromRevision();
            SVNRevision toRevision = getToRevision();
            // A revision that reports itself invalid is replaced by the latest revision number.
            // Changed paths are requested (the first true) because matchingBranches needs them,
            // and the second true stops an entry's history at copies.
            repository.log(new String[] { "" },
                    fromRevision.isValid() ? fromRevision.getNumber() : latestRevision,
                    toRevision.isValid() ? toRevision.getNumber() : latestRevision,
                    true, true, getLimit(), filteringHandler);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    @NotNull
    public Set<LocationOptions> matchingBranches(@NotNull SVNLogEntry entry) throws TranslatorException {
        Map<String, SVNLogEntryPath> changed = entry.getChangedPaths();
        if (changed == null) {
            throw new IllegalArgumentException("SVN log entry should include changed paths");
        }
        Set<LocationOptions> results = new LinkedHashSet<LocationOptions>();
        Map<String, LocationOptions> paths = buildPathMap();
        for (Map.Entry<String, SVNLogEntryPath> changedEntry : changed.entrySet()) {
            String changedPath = changedEntry.getKey();
            SVNLogEntryPath entryPath = changedEntry.getValue();
            String relChangedPath;
            if (changedPath.startsWith("/")) {
                relChangedPath = PathUtil.toRelative(changedPath);
            } else {
                relChangedPath = changedPath;
            }
            for (Map.Entry<String, LocationOptions> pathEntry : paths.entrySet()) {
                String matchingPath = pathEntry.getKey();
                LocationOptions location = pathEntry.getValue();
                if (!pathMatches(matchingPath, relChangedPath, entryPath)) {
                    continue;
                }
                results.add(location);
            }
        }
        return results;
    }

    private boolean pathMatches(String pathA, String pathB, SVNLogEntryPath entry) {
        // The first isUnder test counts for every change. Because && binds tighter than ||, the
        // test with the arguments swapped counts only when the entry has a copy source or is a
        // deletion ('D').
        boolean deleted = entry.getCopyPath() != null || entry.getType() == 'D';
        return PathUtil.isUnder(pathB, pathA, false) || PathUtil.isUnder(pathA, pathB, false) && deleted;
    }
}
