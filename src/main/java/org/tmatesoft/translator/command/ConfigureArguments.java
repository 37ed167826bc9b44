/*
 * Parses and checks the arguments of the configure command. It decides whether the input names a
 * remote Subversion URL, given through the svn-url option or as a URL-shaped first positional
 * argument, or a local Subversion repository path, and it derives the directory that getFile
 * returns. configure runs the repository check, then the minimal revision check, then the layout
 * check. Because of that order, validateLayout can rely on svnUrl already being set. The option
 * getters re-read their values on every call, while svnUrl and gitPath are fixed during
 * validation.
 */
package org.tmatesoft.translator.command;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.AbstractCommand;
import org.tmatesoft.translator.process.Invocation;
import org.tmatesoft.translator.process.Option;
import org.tmatesoft.translator.util.CommandException;
import org.tmatesoft.translator.util.TranslatorException;

import com.shared.git.core.util.PathUtil;
import com.bridge.core.lib.model.RepoLocation;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Arguments of the {@code configure} command.
 *
 */

public class ConfigureArguments extends AbstractCommand implements FileProvider {

    public static final Option MINIMAL_REVISION = Option.create("minimal-revision", null, true, true);
    public static final Option SVN_URL = Option.create("svn-url", null, true, true, false);
    public static final Option DEFAULT_DOMAIN = Option.create("default-domain", null, true);
    public static final Option AUTHORS_FILE = Option.create("authors-file", null, true);

    public static final Option TRUNK = Option.create("trunk", "T", true);
    public static final Option BRANCHES = Option.create("branches", "b", true);
    public static final Option TAGS = Option.create("tags", "t", true);
    public static final Option SHELVES = Option.create("shelves", null, true, false);

    public static final Option SHARED_DAEMON = Option.create("shared-daemon", "d", true, true);

    public static final Option LAYOUT = Option.create("layout", null, true, true);

    /**
     * Values accepted by the layout option; when the option is absent, getLayoutType reports std.
     */
    public static final String LAYOUT_STD = "std";
    public static final String LAYOUT_DIRECTORY = "directory";
    public static final String LAYOUT_AUTO = "auto";

    /**
     * Set only by validateRepositoryArguments and left null when the input is a local repository
     * path; validateLayout and ConfigureCommand.doExecute use that null to tell local from remote.
     */
    private RepoLocation svnUrl;
    /**
     * The directory the command works on: the Git target for a remote URL, or the Subversion
     * repository path in the local case.
     */
    private File gitPath;

    /**
     * Constructs an instance from the specified command invocation data.
     *
     * @param invocation in-place representation of the original command invocation
     * @throws TranslatorException if failed to construct the instance
     */

    public ConfigureArguments(@NotNull Invocation invocation) throws TranslatorException {
        super(invocation);
    }

    @Override
    @NotNull
    protected Option createOption(@NotNull String optionName, boolean longFormat) {
        // Option names are resolved against the options of ConfigureCommand.configureProcess, so
        // an option has to be registered in that spec as well as declared here.
        return findOptionIn(optionName, longFormat, ConfigureCommand.configureProcess.getOptions());
    }

    @Override
    protected void configure() throws CommandException {
        // The repository arguments come first so that the auto layout check sees svnUrl. The
        // minimal revision is parsed here so that a bad value fails before execution, which lets
        // getMinimalRevision treat a later parse failure as already ruled out.
        validateRepositoryArguments();
        parseMinimalRevision();
        validateLayout();
    }

    /**
     * std accepts all four path options, but each one given must be a well-formed relative path;
     * directory accepts none of them; auto needs a remote URL and accepts only trunk; any other
     * value fails. For example, --layout auto --tags x throws the "not compatible" error.
     */
    private void validateLayout() throws CommandException {
        final String layout = getLayoutType();
        if (LAYOUT_STD.equals(layout)) {
            validatePathOption(getTrunkPath(), TRUNK);
            validatePathOption(getBranchesPath(), BRANCHES);
            validatePathOption(getTagsPath(), TAGS);
            validatePathOption(getShelvesPath(), SHELVES);
        } else if (LAYOUT_DIRECTORY.equals(layout)) {
            if (getTrunkPath() != null || getBranchesPath() != null || getTagsPath() != null || getShelvesPath() != null) {
                throw CommandException.create("layout type '%s' is not compatible with %s, %s, %s or %s options", layout, TRUNK.getFlagName(), BRANCHES.getFlagName(), TAGS.getFlagName(), SHELVES.getFlagName());
            }
        } else if (LAYOUT_AUTO.equals(layout)) {
            if (getSvnUrl() == null) {
                throw CommandException.create("layout type '%s' is only valid for remote Subversion repositories", layout);
            }
            if (getBranchesPath() != null || getTagsPath() != null || getShelvesPath() != null) {
                throw CommandException.create("layout type '%s' is not compatible with %s, %s or %s options", layout, BRANCHES.getFlagName(), TAGS.getFlagName(), SHELVES.getFlagName());
            }
            validatePathOption(getTrunkPath(), TRUNK);
        } else {
            throw CommandException.create("Invalid layout type '%s', specify one of [auto,directory,std]", layout);
        }
    }

    /**
     * With svn-url, at most one positional argument is allowed, and it must not look like a URL;
     * it becomes the Git path. Without svn-url, one or two positional arguments are allowed. If
     * the first is a URL, it is the Subversion URL and the optional second argument is the Git
     * path; otherwise the first argument is a local repository path. For example, a URL whose path
     * ends in /proj with no second argument gives the Git path proj.git.
     */
    private void validateRepositoryArguments() throws CommandException {
        final String svnUrl = getOptionValue(SVN_URL);
        if (svnUrl != null) {
            if (getPositionalArgs().size() > 1) {
                failUsage();
            } else if (getPositionalArgs().size() == 1) {
                if (!addPositionalArg(getPositionalArgs().get(0))) {
                    failUsage();
                }
            }
            this.svnUrl = parseSvnUrl(svnUrl);
            // With no positional argument, the Git directory name is derived from the URL's last
            // path segment, relative to the working directory.
            this.gitPath = new File(getPositionalArgs().isEmpty() ? defaultRepositoryName(this.svnUrl) : getPositionalArgs().get(0));
        } else if (getPositionalArgs().isEmpty() || getPositionalArgs().size() > 2) {
            failUsage();
        } else {
            if (findOption(getPositionalArgs().get(0))) {
                if (getPositionalArgs().size() > 2) {
                    failUsage();
                }
                if (getPositionalArgs().size() == 2 && !addPositionalArg(getPositionalArgs().get(1))) {
                    failUsage();
                }
                this.svnUrl = parseSvnUrl(getPositionalArgs().get(0));
                this.gitPath = new File(getPositionalArgs().size() == 1 ? defaultRepositoryName(this.svnUrl) : getPositionalArgs().get(1));
            } else {
                if (addPositionalArg(getPositionalArgs().get(0))) {
                    if (getPositionalArgs().size() > 1) {
                        failUsage();
                    }
                    this.gitPath = new File(getPositionalArgs().get(0));
                }
            }
        }
    }

    /**
     * Always throws, so code after a failUsage call in the same branch is not reached.
     */
    private void failUsage() throws CommandException {
        throw CommandException.create("expected arguments are: [--svn-url] SVN_PROJECT_URL [GIT_REPOS_PATH] or SVN_REPOS_PATH");
    }

    /**
     * A value counts as a URL when SVNPathUtil.isURL accepts it; this test alone separates remote
     * URLs from local paths among the positional arguments.
     */
    private boolean findOption(String optionValue) {
        return SVNPathUtil.isURL(optionValue);
    }

    /**
     * True for a non-URL argument; used to reject a URL where a path is expected.
     */
    private boolean addPositionalArg(String arg) {
        return !findOption(arg);
    }

    /**
     * The default name is the trimmed last segment of svnUrl.getPath() plus ".git", so a tail "proj"
     * gives "proj.git". A null URL or an empty tail gives "project.git".
     */
    private String defaultRepositoryName(RepoLocation svnUrl) {
        String tail = svnUrl == null ? "" : SVNPathUtil.tail(svnUrl.getPath()).trim();
        if ("".equals(tail)) {
            return "project.git";
        }
        return tail + ".git";
    }

    @NotNull
    public File getFile() {
        return gitPath;
    }

    /**
     * Re-parses the option on every call. configure has already validated it, so the catch only
     * logs and returns -1, the same value an absent option gives.
     */
    public long getMinimalRevision() {
        try {
            return parseMinimalRevision();
        } catch (CommandException ex) {
            /* it has been validated earlier */
            AppLogger.getLogger().info(ex);
            return -1;
        }
    }

    public RepoLocation getSvnUrl() {
        return svnUrl;
    }

    public String getDefaultDomain() {
        return getOptionValue(DEFAULT_DOMAIN);
    }

    /**
     * A relative path is resolved against the working directory at the time of the call.
     */
    public File getSharedDaemonDir() {
        String sharedDaemonPath = getOptionValue(SHARED_DAEMON);
        if (sharedDaemonPath == null) {
            return null;
        }

        return new File(sharedDaemonPath).getAbsoluteFile();
    }

    public File getAuthorsFile() {
        String authorsFile = getOptionValue(AUTHORS_FILE);
        if (authorsFile == null) {
            return null;
        }

        return new File(authorsFile);
    }

    public String getLayoutType() {
        return getOptionValue(LAYOUT) == null ? LAYOUT_STD : getOptionValue(LAYOUT);
    }

    public String getTrunkPath() {
        return getOptionValue(TRUNK);
    }

    public String getBranchesPath() {
        return getOptionValue(BRANCHES);
    }

    public String getTagsPath() {
        return getOptionValue(TAGS);
    }

    public String getShelvesPath() {
        return getOptionValue(SHELVES);
    }

    /**
     * Returns -1 when the option is absent. Zero and positive values pass; a negative value
     * throws. Text that is not a long, such as "abc", fails inside Long.parseLong and is rethrown
     * with the parser's message. The CommandException for a negative value is not caught by the
     * NumberFormatException handler, so it propagates unchanged.
     */
    private long parseMinimalRevision() throws CommandException {
        String minimalRevisionText = getOptionValue(MINIMAL_REVISION);
        if (minimalRevisionText != null) {
            try {
                long minimalRevision = Long.parseLong(minimalRevisionText);
                if (minimalRevision < 0) {
                    throw CommandException.create("Minimal revision must be a positive number.");
                }
                return minimalRevision;
            } catch (NumberFormatException ex) {
                throw CommandException.create("Invalid minimal revision specified: " + ex.getMessage());
            }
        }
        return -1;
    }

    /**
     * Null input gives null. The text must parse as a URI-encoded SVNURL; any SVNException becomes
     * a CommandException that names the URL.
     */
    private RepoLocation parseSvnUrl(String url) throws CommandException {
        try {
            return url != null
                    ? RepoLocation.fromUrl(SVNURL.parseURIEncoded(url))
                    : null;
        } catch (SVNException ex) {
            throw CommandException.create("Unable to parse SVN URL '%s'", url);
        }
    }

    /**
     * A null value means the option was not given and passes. Otherwise, the value must be
     * non-empty, have no leading or trailing slash, and contain no empty, "." or ".." segment. So
     * "trunk/", "a//b" and "a/../b" are each rejected, and "branches/feature" passes.
     */
    private void validatePathOption(@Nullable String value, @NotNull Option option) throws CommandException {
        if (value == null) {
            return;
        }

        if (value.length() == 0) {
            throw CommandException.create(option.getFlagName() + " argument can't be empty");
        }

        if (value.startsWith("/") || value.endsWith("/")) {
            throw CommandException.create(option.getFlagName() + " argument should be a path of the form dir[/subdir[/subsubdir[...]]] with no leading or trailing slashes");
        }

        for (String pathSegment : (Iterable<String>) PathUtil.getSegments(value)) {
            if (pathSegment.length() == 0) {
                throw CommandException.create(option.getFlagName() + " argument should not have repeated '/' characters");
            }
            if (pathSegment.equals(".") || pathSegment.equals("..")) {
                throw CommandException.create(option.getFlagName() + " argument should not have '.' or '..' path segments");
            }
        }
    }

}
