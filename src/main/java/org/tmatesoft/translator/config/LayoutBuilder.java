/*
 * Builds one configuration section for a location URL from that location's settings.
 * createConfiguration gets the section from the factory and copies values into it in a fixed
 * order: git directory, translation root, the RepositoryLayout from createLayout, the author chain
 * from createFilterChain, then switches, path lists and branch patterns. createLayout parses the
 * trunk, branches, shelves and tags options into RootInfo entries, checks each one, checks them
 * together, then checks the exclude patterns. Most failures surface as TranslatorException,
 * several thrown through SneakyThrows without a throws clause; compilePatterns throws
 * TranslatorError instead.
 */
package org.tmatesoft.translator.config;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.SneakyThrows;

import com.bridge.core.lib.model.RootInfo;
import com.bridge.core.lib.translation.EditorContext;
import com.bridge.core.lib.translation.SearchOrder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.sync2.GitRepositoryLayout;
import org.tmatesoft.translator.sync2.PersonIdentProvider;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.util.TranslatorError;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Turns one location's settings into a configuration section keyed by its URL, including the
 * repository layout and the author mapping chain.
 */
public class LayoutBuilder {

    /**
     * Supplies the section and the fallbacks used here: the fetch limit, the skipped paths and the
     * base authors mapper.
     */
    @NotNull
    private final ConfigBuilder factory;
    @NotNull
    private final LocationSettings options;
    /**
     * Key under which the section is added.
     */
    @NotNull
    private final String url;

    public LayoutBuilder(ConfigBuilder factory, LocationSettings options, String url) {
        this.factory = factory;
        this.options = options;
        this.url = url;
    }

    /**
     * Adds a section for the URL to the factory and fills it from the settings. Layout validation
     * runs here too, so a bad layout option fails the whole call with a TranslatorException.
     */
    public LocationOptionsBuilder createConfiguration() throws TranslatorException {

        // Every later step writes into this section, and the layout and pattern checks run only
        // after it is obtained.
        LocationOptionsBuilder builder = factory.addSection(url);

        // pick up git repository
        File gitRepository = options.getRepository();
        // With no repository set, the builder's git root is left as the factory created it.
        if (gitRepository != null) {
            // The builder receives the git directory resolved from the configured path, not the
            // path itself.
            builder.withGitRepositoryRoot(GitRepositoryLayout.forPath(gitRepository).getGitDir());
        }

        // translation root
        builder.withTranslationRoot(options.getTranslationRoot());

        // repository layout
        builder.withLayout(createLayout());

        // pick up authors
        builder.withAuthorMapping(createFilterChain());

        // pick up general options
        builder.setPathEncoding(options.getPathEncoding());
        builder.withProcessExternals(options.isProcessExternals());
        builder.withProcessEols(options.isProcessEols());
        builder.withProcessIgnores(options.isProcessIgnores());
        builder.withProcessOtherProperties(options.isProcessOtherProperties());
        builder.withProcessTags(options.isProcessTags());
        builder.withProcessRenames(options.isProcessRenames());
        builder.setProcessMerges(options.isDryRun());
        builder.setProcessMergeInfo(options.isKeepGitCommitTime());
        builder.withProcessCommits(options.isProcessDeletions());
        builder.withProcessLocks(options.isProcessCopies());
        // The factory's limit is passed into the location's threshold lookup, and the value that
        // comes back becomes the fetch limit.
        builder.setFetchLimit(options.getStreamFileThreshold(factory.getLimit()));

        List<String> javaOptions;
        // Layout overrides, when present, replace the factory's skipped paths entirely rather than
        // adding to them.
        if (options.hasLayoutOverride()) {
            javaOptions = options.getLayoutOverrides();
        } else {
            javaOptions = factory.getSkippedPaths();
        }
        for (String javaOption : javaOptions) {
            builder.addJavaOption(javaOption);
        }

        // pick up other stuff
        builder.setMinimalRevision(options.getMinimalRevision());
        builder.addSvnOptions(options.getAuthFiles());

        for (String pattern : (List<String>) options.getSkipPaths()) {
            builder.addIncludePath(pattern);
        }

        // Both lists are read once and reused, so the values checked are the same ones added
        // below.
        final List<String> includePaths = options.getIncludePaths();
        final List<String> excludePaths = options.getExcludePaths();
        // Runs before any include or exclude path reaches the builder, so a rejected pattern
        // aborts with none of them applied.
        compilePatterns(includePaths, excludePaths);
        for (String pattern : includePaths) {
            builder.addExcludePath(pattern);
        }
        for (String pattern : excludePaths) {
            builder.addExtraPath(pattern);
        }

        builder.setLayoutOverride(options.getRevisionProperties());
        builder.withWorkingCopyDir(options.getOverrideDirectory());

        // Git-to-SVN switches and branch patterns of the location
        builder.withTranslateAttributes(options.isTranslateAttributes())
                .withDefaultFilter(options.isDefaultPathFilter())
                .withMergeFilesOneByOne(options.isMergeFilesOneByOne())
                .withFilesDisabled(options.isFilesDisabled())
                .withForceDisabled(options.isForceDisabled())
                .addBranchPatterns(true, options.getIncludeBranches())
                .addBranchPatterns(false, options.getExcludeBranches());

        return builder;
    }

    /**
     * Resolves the layout from the trunk, branches, shelves and tags options. An option without
     * ':' is only an SVN path and takes its Git side from the matching RepositoryLayout default;
     * an option with ':' is parsed whole. For example, no layout options at all gives trunk
     * ":refs/heads/master", which has an empty SVN part, and validateLayoutOptions accepts it
     * because it is the only entry. A branches option without a trunk fails in requireOption.
     */
    @NotNull
    public RepositoryLayout createLayout() throws TranslatorException {
        final String translationRoot = options.getTranslationRoot();

        final String trunkLayoutOption = options.getTrunk();
        final List<String> branchLayoutOptions = options.getBranchPatterns();
        final String shelvesLayoutOption = options.getShelvesPattern();
        final List<String> tagLayoutOptions = options.getTagPatterns();
        final List<String> excludeBranchPatterns = options.getExcludeBranches();
        final List<String> excludeTagPatterns = options.getExcludeTags();

        String actualTrunk = trunkLayoutOption;
        if (trunkLayoutOption == null && branchLayoutOptions.isEmpty() && shelvesLayoutOption == null && tagLayoutOptions.isEmpty()) {
            // With no layout options at all, only refs/heads/master is mapped, with an empty SVN part
            actualTrunk = ":refs/heads/master";
        }
        
        // After the default above, trunk can only be null when some branch, shelves or tag option
        // was given; that case fails here under the trunk key.
        actualTrunk = requireOption(actualTrunk, options.resolveKey(LocationSettings.trunkKey));

        // parse options syntax
        final RootInfo trunk = parseLayoutOption(actualTrunk, RepositoryLayout.trunkBinding);
        // Branches and tags may hold several entries, and each one is parsed against its own
        // default binding.
        final List<RootInfo> branches = parseLayoutOptions(branchLayoutOptions, RepositoryLayout.branchesPattern);
        // Null when no shelves option is set; checkWildcardOption then skips it and
        // validateLayoutOptions leaves it out.
        final RootInfo shelves = parseLayoutOption(shelvesLayoutOption, RepositoryLayout.shelvesPattern);
        final List<RootInfo> tags = parseLayoutOptions(tagLayoutOptions, RepositoryLayout.tagsPattern);

        // The exclude lists go into the layout unchanged once they pass validatePatterns.
        final List<String> excludeBranches = excludeBranchPatterns;
        final List<String> excludeTags = excludeTagPatterns;

        // verify option syntax
        checkLayoutOption(options.resolveKey(LocationSettings.trunkKey), trunk);
        // Branches and tags only go through RootInfo.validate; unlike trunk, they are not rejected
        // for being patterns.
        checkLayoutPaths(options.resolveKey(LocationSettings.branchesKey), branches);
        checkWildcardOption(options.resolveKey(LocationSettings.shelvesKey), shelves);
        checkLayoutPaths(options.resolveKey(LocationSettings.tagsKey), tags);
        // Runs after the per-option checks, so the combined rule sees only entries that passed
        // them.
        validateLayoutOptions(trunk, branches, shelves, tags);

        // verify exclude patterns syntax
        validatePatterns(options.resolveKey(LocationSettings.excludeBranchesKey), excludeBranches);
        // Exclude patterns are checked after the layout rules, so a layout error is reported first
        // when both are wrong.
        validatePatterns(options.resolveKey(LocationSettings.excludeTagsKey), excludeTags);

        return new RepositoryLayout(translationRoot, trunk, branches, shelves, tags, excludeBranches, excludeTags);
    }

    /**
     * Skips null entries and rejects any pattern holding ':' or ';' before
     * EditorContext.checkPattern sees it, so "feature:x" fails whatever checkPattern would say.
     * Each MalformedDataException becomes a TranslatorException naming the option, and
     * SneakyThrows lets it pass without a throws clause.
     */
    @SneakyThrows
    private void validatePatterns(@NotNull OptionKey cmd, @NotNull List<String> patterns) {
        try {
            for (String pattern : patterns) {
                if (pattern != null) {
                    if (!pattern.contains(":") && !pattern.contains(";")) {
                        EditorContext.checkPattern(pattern);
                    } else {
                        throw new com.shared.lib.core.errors.MalformedDataException("\"" + pattern + "\" pattern should not contain ':' or ';' characters");
                    }
                }
            }
        } catch (com.shared.lib.core.errors.MalformedDataException e) {
            throw TranslatorException.wrap(e, "'%s' option value has unsupported format\n" + e.getMessage(), cmd.getName());
        }
    }

    @SneakyThrows
    private void validateLayoutOptions(RootInfo trunk, List<RootInfo> branches, RootInfo shelves, List<RootInfo> tags) {
        List<RootInfo> layoutInfos = new ArrayList<RootInfo>();
        if (trunk != null) {
            layoutInfos.add(trunk);
        }

        layoutInfos.addAll(branches);

        if (shelves != null) {
            layoutInfos.add(shelves);
        }

        layoutInfos.addAll(tags);

        List<RootInfo> emptyInfos = new ArrayList<RootInfo>(layoutInfos.size());

        for (RootInfo info : layoutInfos) {
            String svnPart = info.getPath();
            if (".".equals(svnPart) || "".equals(svnPart)) {
                emptyInfos.add(info);
            }
        }

        // With no empty SVN part, any combination of entries is accepted here.
        if (emptyInfos.size() == 0) {
            return;
        }

        if (emptyInfos.size() > 1) {
            // This is not allowed
            StringBuilder message = new StringBuilder();
            message.append("There are too many layout options with empty SVN part:\n");
            for (RootInfo info : emptyInfos) {
                message.append("\n  ");
                message.append(info);
            }

            message.append("\n\nOnly trunk option may have empty SVN part.");

            throw TranslatorException.create(message.toString());
        }

        // Exactly one entry is empty here, so any other entry is an error and is listed.
        if (layoutInfos.size() > 1) {
            StringBuilder message = new StringBuilder();
            message.append("There is one layout option with empty SVN part:\n");


            for (RootInfo info : emptyInfos) {
                message.append("\n  ");
                message.append(info);
            }

            message.append("\n\nIn this case only trunk option is allowed, please remove layout options with non-empty SVN part:\n");

            for (RootInfo info : layoutInfos) {
                if (!emptyInfos.contains(info)) {
                    message.append("\n  ");
                    message.append(info);
                }
            }

            throw TranslatorException.create(message.toString());
        }
    }

    /**
     * Returns null for a null option, so an unset shelves option stays null. Without ':', as in
     * "trunk", the text becomes the SVN path and the default's ref string becomes the Git side;
     * with ':', the whole text goes to RootInfo.parse.
     */
    @SneakyThrows
    private RootInfo parseLayoutOption(@Nullable String option, @NotNull RootInfo defaultValue) {
        if (option == null) {
            return null;
        }

        if (option.indexOf(":") < 0) {
            return new RootInfo(option, defaultValue.getRef().asString());
        }

        try {
            // Any Throwable from parsing is wrapped, so callers only ever see TranslatorException.
            return RootInfo.parse(option);
        } catch (Throwable e) {
            throw TranslatorException.wrap(e);
        }
    }

    private List<RootInfo> parseLayoutOptions(@NotNull List<String> options, @NotNull RootInfo defaultValue) {
        // The LinkedHashSet drops duplicate entries while keeping first-seen order.
        LinkedHashSet<RootInfo> infos = new LinkedHashSet<RootInfo>(options.size());
        for (String option : options) {
            infos.add(parseLayoutOption(option, defaultValue));
        }

        return new ArrayList<RootInfo>(infos);
    }

    /**
     * Used for trunk: a validate failure becomes an "Invalid layout option" message, and an entry
     * that is a pattern is rejected with formatError, so a trunk with a wildcard fails.
     */
    @SneakyThrows
    public void checkLayoutOption(@NotNull OptionKey cmd, @NotNull RootInfo info) {
        try {
            info.validate();
        } catch (com.shared.lib.core.errors.MalformedDataException e) {
            throw invalidOptionError(cmd, e);
        }

        if (info.isPattern()) {
            throw formatError(cmd);
        }
    }

    @SneakyThrows
    private void checkWildcardOption(@NotNull OptionKey cmd, @Nullable RootInfo info) {
        if (info == null) {
            return;
        }

        try {
            info.validate();
        } catch (com.shared.lib.core.errors.MalformedDataException e) {
            throw invalidOptionError(cmd, e);
        }

        if (!isWildcardOption(info)) {
            throw wildcardFormatError(cmd);
        }
    }

    /**
     * Stops at the first entry that fails validate; it makes no pattern or wildcard test.
     */
    @SneakyThrows
    private void checkLayoutPaths(@NotNull OptionKey cmd, @NotNull List<RootInfo> branches) {
        for (RootInfo info : branches) {
            try {
                info.validate();
            } catch (com.shared.lib.core.errors.MalformedDataException e) {
                throw invalidOptionError(cmd, e);
            }
        }
    }

    /**
     * Tests only the Git side (the ref), not the SVN path; any failure while reading the ref is
     * wrapped as a TranslatorException.
     */
    private boolean isWildcardOption(RootInfo info) throws TranslatorException {
        final String bindPath;
        try {
            bindPath = info.getRef().asString();
        } catch (Throwable t) {
            throw TranslatorException.wrap(t);
        }

        if (!isWildcardPath(bindPath)) {
            return false;
        }

        return true;
    }

    private boolean isWildcardPath(@NotNull final String path) {
        if (!path.endsWith("/*") && !path.equals("*")) {
            return false;
        }

        // Drops just the final '*', leaving the rest to be searched for another one.
        final String pathWithoutStar = path.substring(0, path.length() - "*".length());
        if (pathWithoutStar.contains("*")) {
            return false;
        }

        return true;
    }

    private TranslatorException formatError(OptionKey cmd) {
        return TranslatorException.create("Layout option '%s' should have format 'svnPath' or 'svnPath:refs/gitPath'.", cmd.getName());
    }

    private TranslatorException wildcardFormatError(OptionKey cmd) {
        return TranslatorException.create("Layout option '%s' should have format 'svnPath/*' or 'svnPath/*:refs/gitPath/*'.", cmd.getName());
    }

    /**
     * Passes the key itself, which formats through toString as its name.
     */
    private TranslatorException invalidOptionError(OptionKey cmd, com.shared.lib.core.errors.MalformedDataException e) {
        return TranslatorException.create("Invalid layout option '%s': %s.", cmd, e.getMessage());
    }

    /**
     * Checks every include pattern, then every exclude pattern, and stops at the first bad one;
     * the failure is a TranslatorError carrying the library's message.
     */
    @SneakyThrows
    private void compilePatterns(@NotNull List<String> include, @NotNull List<String> exclude) {
        try {
            for (String pattern : include) {
                EditorContext.checkPattern(pattern);
            }
        } catch (com.shared.lib.core.errors.MalformedDataException e) {
            throw TranslatorError.create(e, e.getMessage());
        }

        try {
            for (String pattern : exclude) {
                EditorContext.checkPattern(pattern);
            }
        } catch (com.shared.lib.core.errors.MalformedDataException e) {
            throw TranslatorError.create(e, e.getMessage());
        }
    }

    /**
     * Used here for trunk only; the message names the missing key.
     */
    @NotNull
    private String requireOption(@Nullable String value, @NotNull OptionKey option) throws TranslatorException {
        if (value != null) {
            return value;
        }

        throw TranslatorException.create("Layout is not specified properly; '%s' option is missing.", option);
    }

    /**
     * Starts from the factory's authors mapper, or a new PersonIdentProvider when the factory has
     * none, then wraps it once per authors file in list order, so the last file ends up outermost.
     * With files A then B, the result wraps B around A around the base.
     */
    @NotNull
    private SearchOrder createFilterChain() {
        SearchOrder chain = factory.getAuthorsMapper();
        if (chain == null) {
            chain = new PersonIdentProvider();
        }

        List<ProcessCommand> authorFilters = options.getAuthorsFiles();
        String encoding = options.getAuthorsFileEncoding();

        for (ProcessCommand source : authorFilters) {
            // A valid command path makes a command-based mapper that also gets the repository
            // directory; otherwise a cached mapper reads the entry's path.
            if (source.isPathValid()) {
                File gitDir = options.getRepository();
                chain = new CommandAuthorsMapper(gitDir, source, encoding, chain);
            } else {
                chain = new CachedAuthorsMapper(source.getPath(), encoding, chain);
            }
        }

        return chain;
    }
}
