/*
 * Finds a trunk, branches, tags and shelves layout for a Subversion location, and main prints it
 * as configuration-style lines from the command line. generate runs a fixed pipeline: resolve the
 * peg location, fetch history into the git directory, resolve the origin branch, build the branch
 * layout, detect paths that intersect branches, then derive the RepositoryLayout for the peg path.
 * Every stage gets the same LayoutListener and CancellationCheck. Callers read the results
 * afterwards through getLayout, getExcludedPaths and getAuthors. The setters' values are read only
 * when generate runs, so all configuration has to happen before that call.
 */
package org.tmatesoft.translator.core.layout;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.tmatesoft.translator.history.BranchLayoutBuilder;
import org.tmatesoft.translator.history.BranchLocation;
import org.tmatesoft.translator.history.HistoryFetcher;
import org.tmatesoft.translator.history.LayoutListener;
import org.tmatesoft.translator.history.OriginResolver;
import org.tmatesoft.translator.history.RepositoryConnectionFactory;
import org.tmatesoft.translator.history.ResolvedLocation;
import org.tmatesoft.translator.core.conflict.ConflictDetector;
import org.tmatesoft.translator.core.conflict.ConflictTree;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.setup.RepositoryConfigurator;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;
import com.bridge.core.lib.model.RootInfo;

public class LayoutGenerator {
    /**
     * Expects args[0] to be a URI-encoded Subversion URL and args[1] the git repository directory;
     * an optional args[2] gives the path and defaults to the empty string. Fewer than two
     * arguments throw the usage error.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            throw TranslatorError.create("Usage: layoutGenerator URL GIT_REPOS PATH");
        }
        File gitDir = new File(args[1]);
        SVNURL url = SVNURL.parseURIEncoded(args[0]);
        // Logs go to subgit/logs under the directory that prepareRepositoryDirectory returns. The
        // directory is created when missing, and an existing one is reused.
        File subgitDir = RepositoryConfigurator.prepareRepositoryDirectory(gitDir);
        File logsDir = new File(subgitDir, "subgit/logs");
        if (!logsDir.isDirectory()) {
            if (!logsDir.mkdirs()) {
                throw TranslatorError.create("failed to created directory at '%s'", logsDir);
            }
        }
        AppLogger.configureFileLogger("configure", logsDir, Level.ALL, true, false);
        String path = args.length > 2 ? args[2] : "";
        // Gives each new connection the default authentication manager. Any SVNException is
        // rethrown as a TranslatorException, the only checked exception the factory method
        // declares.
        RepositoryConnectionFactory provider = new RepositoryConnectionFactory() {
            public SVNRepository createRepository(SVNURL url) throws TranslatorException {
                try {
                    SVNRepository repo = SVNRepositoryFactory.create(url);
                    repo.setAuthenticationManager(SVNWCUtil.createDefaultAuthenticationManager());
                    return repo;
                } catch (SVNException e) {
                    throw TranslatorException.wrap(e);
                }
            }
        };
        LayoutGenerator generator = new LayoutGenerator();
        generator.setRepositoryProvider(provider);
        generator.setGitDir(subgitDir);
        generator.setUrl(url);
        // Passes revision -1 and a minimum of one revision as they are. setSettings is never
        // called here, so every stage receives a null CancellationCheck.
        generator.setMinRevisions(1);
        generator.setPathAndRevision(path, -1);
        generator.setListener(new ConsoleProgressListener());
        generator.generate();
        RepositoryLayout layout = generator.getLayout();
        System.out.println();
        System.out.printf("trunk = %s\n", layout.getFetchBinding());
        if (!layout.getBranchesBindings().isEmpty()) {
            System.out.println();
            for (RootInfo branchInfo : layout.getBranchesBindings()) {
                System.out.printf("branches = %s\n", branchInfo);
            }
        }
        if (!layout.getTagsBindings().isEmpty()) {
            System.out.println();
            for (RootInfo tagInfo : layout.getTagsBindings()) {
                System.out.printf("tags = %s\n", tagInfo);
            }
        }
        if (layout.getShelfRef() != null) {
            System.out.println();
            System.out.printf("shelves = %s\n", layout.getShelvesBinding());
        }
        if (!generator.getLayout().getExcludedBranches().isEmpty()) {
            System.out.println();
            for (String excludedBranch : generator.getLayout().getExcludedBranches()) {
                System.out.printf("excludeBranch = %s\n", excludedBranch);
            }
        }
        if (!generator.getExcludedPaths().isEmpty()) {
            System.out.println();
            for (String excludedPath : generator.getExcludedPaths()) {
                System.out.printf("excludePath = %s\n", excludedPath);
            }
        }
        System.out.println();
        // Prints only the count of authors; the set stores each author once, so this is the number
        // of distinct authors.
        System.out.printf("Authors Count: %s\n", generator.getAuthors().size());
    }

    private SVNURL url;
    private String path;
    private long revision;
    private File gitDir;

    private long minRevisions;

    private RepositoryConnectionFactory repositoryProvider;
    private LayoutListener listener;
    private CancellationCheck settings;

    /**
     * Kept in natural order, so every author added must be comparable with the others; a duplicate
     * is stored only once.
     */
    private final Set authors = new TreeSet();

    public void setUrl(SVNURL url) {
        this.url = url;
    }

    public void setPathAndRevision(String path, long revision) {
        this.path = path;
        this.revision = revision;
    }

    public void setGitDir(File gitDir) {
        this.gitDir = gitDir;
    }

    public void setRepositoryProvider(RepositoryConnectionFactory repositoryProvider) {
        this.repositoryProvider = repositoryProvider;
    }

    public void setMinRevisions(long minRevisions) {
        this.minRevisions = minRevisions;
    }

    public void setListener(LayoutListener listener) {
        this.listener = listener;
    }

    public void setSettings(CancellationCheck settings) {
        this.settings = settings;
    }

    /**
     * Drops the results of any earlier run first. After a failure, getLayout therefore returns
     * null and both collections are empty instead of holding stale data.
     */
    public void generate() {
        authors.clear();
        excludedPaths.clear();
        layout = null;
        OriginResolver originResolver = new OriginResolver(url, path, revision);
        originResolver.setSettings(settings);
        originResolver.setListener(listener);
        HistoryFetcher historyFetcher = new HistoryFetcher(repositoryProvider, gitDir);
        historyFetcher.setSettings(settings);
        historyFetcher.setListener(listener);
        // The branch layout builder is given the same fetcher, so the fetcher's location is set
        // before build runs.
        BranchLayoutBuilder layoutBuilder = new BranchLayoutBuilder(historyFetcher, gitDir);
        layoutBuilder.setSettings(settings);
        layoutBuilder.setListener(listener);
        try {
            ResolvedLocation peg = originResolver.resolvePeg(repositoryProvider);
            BranchLocation location = BranchLocation.of(url, repositoryProvider);
            boolean first = false;
            // When the fetcher reports a different location than the one for url, its old location
            // is cleared and first becomes true. That flag later forces the layout builder to
            // reset as well.
            if (!location.equals(historyFetcher.getLocation())) {
                historyFetcher.clearLocation();
                historyFetcher.setLocation(location);
                first = true;
            }
            AppLogger.getLogger().info("History fetch started for location '%s'", location.getLocation());
            historyFetcher.fetchHistory();
            AppLogger.getLogger().info("History fetch completed: r%s:r%s", historyFetcher.getFirstRevision(), historyFetcher.getLastRevision());
            // Resolves the origin from the fetched history, which is why this call has to come
            // after fetchHistory.
            ResolvedLocation origin = originResolver.resolveOrigin(historyFetcher, peg);
            AppLogger.getLogger().info("Origin branch discovered: '%s'", origin);
            // a changed location or origin invalidates the previously built layout
            if (first || !origin.equals(layoutBuilder.getOrigin())) {
                layoutBuilder.reset(false);
                layoutBuilder.setOrigin(origin);
            }
            AppLogger.getLogger().info("Layout building started");
            layoutBuilder.build(false);
            AppLogger.getLogger().info("Layout building completed: r%s:r%s", layoutBuilder.getFirstRevision(), layoutBuilder.getLastRevision());

            // Detects non-branch paths that intersect branches. Their leaf paths are collected
            // only to log how many there are; the whole tree is passed on to ProjectContext.
            ConflictDetector detector = new ConflictDetector(layoutBuilder, repositoryProvider);
            detector.setListener(listener);
            detector.setSettings(settings);
            AppLogger.getLogger().info("Discovering conflicting paths (non-branches intersecting with branches)");
            ConflictTree conflicts = detector.detect();
            if (!conflicts.isEmpty()) {
                Set paths = new HashSet();
                conflicts.collectLeafPaths(paths);
                AppLogger.getLogger().info("Potentially conflicting paths tree collected (%s leaf paths)", paths.size());
            }
            AppLogger.getLogger().info("Discovering potentially conflicting paths completed");

            // Raises minRevisions below 1 to 1; for example, 0 or -5 becomes 1.
            ProjectContext context = new ProjectContext(layoutBuilder, conflicts, Math.max(1, minRevisions));
            RepoPath from = context.getRoot();
            RepoPath to = new RepoPath(peg.getLocation().getPath());
            // The path-level builder gets the context root as its starting path and the peg
            // location's path as its target.
            LayoutBuilder pathLayoutBuilder = new LayoutBuilder(from, to, context);
            pathLayoutBuilder.setSettings(settings);
            pathLayoutBuilder.setListener(listener);
            pathLayoutBuilder.generate();
            // The layout and the excluded paths come from the path-level builder, and the authors
            // come from the context.
            layout = pathLayoutBuilder.getLayout();
            excludedPaths.addAll(pathLayoutBuilder.getExcludedPaths());
            authors.addAll(context.getAuthors());
        } finally {
            // finish(true) runs whether the pipeline completes or throws, so the layout builder's
            // closing step always happens.
            layoutBuilder.finish(true);
        }
    }

    private RepositoryLayout layout;
    /**
     * Sorted in Subversion path order with no duplicates. getExcludedPaths returns this same set,
     * which the next generate call clears.
     */
    private final Collection<String> excludedPaths = new TreeSet<>(SVNPathUtil.PATH_COMPARATOR);

    public RepositoryLayout getLayout() {
        return layout;
    }

    public Collection<String> getExcludedPaths() {
        return excludedPaths;
    }

    /**
     * Returns the live set itself, so its contents change when generate runs again.
     */
    public Collection getAuthors() {
        return authors;
    }
}
