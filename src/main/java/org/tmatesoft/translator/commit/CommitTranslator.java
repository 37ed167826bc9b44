/*
 * Translates the ref commands of one push task into SVN commits and records which SVN revision
 * each Git commit became. translate first groups the task's commands by their resolved branch
 * binding and merges compatible neighbours. It then folds every deletion into the holder of the
 * first non-deletion command and passes each holder in turn to commitCommand. commitCommand builds
 * and runs a CommitOperation, then updates the revision map, the revision records, the SVN root
 * refs and the fetched-revision counter. State carries from one commit to the next through
 * forcedRevision and the cached repository UUID. setRevisionMap must be called before any commit
 * that records mappings or looks up the revisions of parent commits.
 */
package org.tmatesoft.translator.commit;

import com.translation.engine.core.errors.OperationException;
import org.tmatesoft.translator.util.TranslatorException;
import com.translation.engine.core.model.CharsetMode;
import com.bridge.core.lib.model.SkipRecord;
import com.translation.engine.core.model.CommitOperation;
import com.translation.engine.core.model.CommitOptions;
import com.translation.engine.core.model.DateOptions;
import com.translation.engine.core.model.NodeOptions;
import com.translation.engine.core.model.RangeBound;
import com.bridge.core.lib.model.RepoLocation;
import com.translation.engine.core.model.RepositoryHooksToggle;
import com.translation.engine.core.model.RevisionLimit;
import com.translation.engine.core.model.RevisionMap;
import com.translation.engine.core.model.RevisionRange;
import com.bridge.core.lib.model.RevisionRecord;
import com.bridge.core.lib.model.GitRef;
import com.bridge.core.lib.model.RootInfo;
import com.translation.engine.core.model.RootUpdater;
import com.bridge.core.lib.translation.PathRevision;
import com.bridge.core.lib.translation.EditorContext;
import com.translation.engine.core.runtime.EditorFactory;
import com.bridge.core.lib.translation.RepositoryProvider;
import com.shared.git.core.util.ResultUnwrapper;
import com.bridge.core.lib.translation.TextUtils;
import com.bridge.core.lib.translation.TranslationContext;
import com.translation.engine.core.runtime.text.LogMessageFormat;
import com.bridge.core.lib.translation.SearchOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.fs.FSRepository;
import org.tmatesoft.svn.core.internal.util.SVNDate;
import org.tmatesoft.svn.core.internal.util.SVNEncodingUtil;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.graph.RefName;
import org.tmatesoft.translator.graph.Repository2;
import org.tmatesoft.translator.push.planner.BranchChange;
import org.tmatesoft.translator.push.planner.ChangeType;
import org.tmatesoft.translator.sync2.MetadataSource;
import org.tmatesoft.translator.sync2.RepositoryLayout;
import org.tmatesoft.translator.sync2.SyncOptions;
import org.tmatesoft.translator.sync2.SyncedProperties;
import org.tmatesoft.translator.auth.SvnAuthenticationManagerFactory;

/**
 * One instance serves a whole push, and commitCommand may be called many times on it. Each
 * successful commit feeds its new revision into the next operation through forcedRevision.
 */
public class CommitTranslator {

    private final TranslationContext context;
    private final RepositoryProvider repositories;
    private final EditorFactory editorFactory;
    /**
     * Resolves a ref to its branch binding, and a binding path to its SVN root ref.
     */
    private final RepositoryLayout pathMapper;

    private final SearchOrder searchOrder;

    /**
     * Passed unchanged to every CommitOperation, whereas useOriginalDates controls whether
     * clampDate adjusts the commit date.
     */
    private final boolean preserveDates;
    private final boolean useOriginalDates;
    private final boolean skipHooks;
    /**
     * Negated into setProtectDeletions, so false makes each operation protect against deletions.
     */
    private final boolean allowDeletes;

    /**
     * When null, every is...Enabled switch returns false and no Git metadata revision properties
     * are written.
     */
    private final SyncedProperties propertySettings;

    @Nullable
    private SvnAuthenticationManagerFactory authSettings;

    /**
     * When null, every should/can switch returns true, both hook switches return false, the
     * revision limit is 1 and the revision mode is LATEST_REVISION.
     */
    @Nullable
    private SyncOptions settings;

    private final CommitOptions commitOptions;

    /**
     * Starts at -1. Each successful commit overwrites it with its new revision, and
     * createCommitOperation hands it to the next operation.
     */
    private long forcedRevision;

    /**
     * Read without a null check by recordRevisionMapping, recordNodeRevision and
     * getRevisionOfNode, so setRevisionMap must run before them.
     */
    private RevisionMap revisionMap;
    @Nullable
    private String uuid;
    /**
     * When null, addRevisionRecord does nothing. Otherwise each recorded revision is appended to
     * this caller-supplied list.
     */
    @Nullable
    private List revisionRecords;

    /**
     * \r\n is tried before the single characters, so a CRLF pair becomes one \n rather than two.
     */
    private static final Pattern newlinePattern = Pattern.compile("(\r\n|\r|\n|\n\r)");

    public CommitTranslator(@NotNull TranslationContext context,
                            @NotNull RepositoryProvider repositories,
                            @NotNull SearchOrder searchOrder,
                            @NotNull RepositoryLayout pathMapper,
                            EditorFactory editorFactory,
                            final boolean preserveDates,
                            boolean useOriginalDates,
                            boolean skipHooks,
                            boolean allowDeletes,
                            @Nullable SyncedProperties propertySettings,
                            @Nullable SvnAuthenticationManagerFactory authSettings,
                            @Nullable SyncOptions settings,
                            @Nullable List revisionRecords,
                            @NotNull CommitOptions commitOptions) {
        this.context = context;
        this.repositories = repositories;

        this.searchOrder = searchOrder;
        this.pathMapper = pathMapper;
        this.editorFactory = editorFactory;

        this.preserveDates = preserveDates;
        this.useOriginalDates = useOriginalDates;
        this.skipHooks = skipHooks;
        this.allowDeletes = allowDeletes;

        this.propertySettings = propertySettings;
        this.authSettings = authSettings;

        this.settings = settings;
        this.revisionRecords = revisionRecords;
        this.commitOptions = commitOptions;

        this.forcedRevision = -1;
    }

    @NotNull
    public TaskResult translate(@NotNull CommitTask task) {
        // A task marked with a skip revision produces an empty result without opening any SVN
        // session.
        if (task.getSkipRevision() != null) {
            return new TaskResult(task, Collections.emptyList());
        }
        // The target description is what commitCommand receives as the log message.
        String target = task.describeTarget(pathMapper);
        String author = task.describeAuthor(searchOrder);
        Date date = task.getDate();
        Repository2 repository = task.getRepository();
        List changes = getChangesOf(task);
        List groups = groupCommits(changes);
        List holders = new ArrayList();
        // The creation-date step runs before the first commit, but initRepositoryDate returns
        // early unless the repository is still empty.
        if (shouldSetCreationDate()) {
            initRepositoryDate(date);
        }
        for (Iterator iterator = groups.iterator(); iterator.hasNext();) {
            CommandHolder group = (CommandHolder) iterator.next();
            SVNCommitInfo commitInfo = commitCommand(target, author, date, repository, group);
            holders.add(commitInfo);
        }
        return new TaskResult(task, holders);
    }

    @NotNull
    private List groupCommits(@NotNull List refs) {
        if (refs.size() == 0) {
            return Collections.emptyList();
        }
        List deletions = new ArrayList();
        List others = new ArrayList();
        partitionDeletions(refs, deletions, others);
        return buildCommitChain(deletions, others);
    }

    @NotNull
    private List buildCommitChain(@NotNull List deletions, @NotNull List others) {
        List holders = new ArrayList(others.size());
        if (others.size() == 0) {
            for (Iterator iterator = deletions.iterator(); iterator.hasNext();) {
                ReferenceCommand deletion = (ReferenceCommand) iterator.next();
                holders.add(new CommandHolder(this, deletion));
            }
        } else {
            CommandHolder main = new CommandHolder(this, (ReferenceCommand) others.get(0));
            main.setPaths(new HashSet(deletions));
            holders.add(main);
            for (int i = 1; i < others.size(); ++i) {
                holders.add(new CommandHolder(this, (ReferenceCommand) others.get(i)));
            }
        }
        return holders;
    }

    private void partitionDeletions(@NotNull List refs,
                                    @NotNull List deletions,
                                    @NotNull List others) {
        for (Iterator iterator = refs.iterator(); iterator.hasNext();) {
            ReferenceCommand ref = (ReferenceCommand) iterator.next();
            if (ref.getBranchModification().getChangeType() == ChangeType.DELETION) {
                deletions.add(ref);
            } else {
                others.add(ref);
            }
        }
    }

    /**
     * Only an empty repository gets its revision 0 svn:date set to the first commit's date. Hooks
     * are switched off on a local FS repository so the revision property change runs without them.
     */
    private void initRepositoryDate(@NotNull Date date) {
        // A non-empty repository keeps its creation date, and no session is opened to change it.
        if (!isEmptyRepository()) {
            return;
        }
        SVNRepository repository = openRepository();
        if (repository instanceof FSRepository) {
            ((FSRepository) repository).setHooksEnabled(false);
        }
        try {
            setCreationDate(repository, date);
        } finally {
            repository.closeSession();
        }
    }

    @SneakyThrows
    private boolean isEmptyRepository() {
        try {
            if (context.getConfig().getMinimalRevision(repositories.getSpec().getName()) > 0) {
                return false;
            }
            SVNRepository repository = openRepository();
            try {
                return repository.getLatestRevision() == 0;
            } finally {
                repository.closeSession();
            }
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        }
    }

    @NotNull
    @SneakyThrows
    private SVNRepository openRepository() {
        // These helper sessions switch the auth factory back to its default user rather than the
        // commit author, so reads and revision-property writes use default credentials.
        SVNRepository repository = repositories.openSession();
        SvnAuthenticationManagerFactory authManager = authSettings;

        if (authManager != null) {
            authManager.setCurrentUserToDefault();
            repository.setAuthenticationManager(authManager.getAuthenticationManager());
        }
        return repository;
    }

    private void setCreationDate(@NotNull SVNRepository repository, @NotNull Date date) {
        // A failure to set the date is only logged at info level, so the commit that follows still
        // proceeds.
        SVNPropertyValue value = SVNPropertyValue.create(SVNDate.formatDate(date, true));
        try {
            repository.setRevisionPropertyValue(0L, "svn:date", value);
        } catch (SVNException e) {
            AppLogger.getLogger().info(e, "Unable to update repository creation date.");
        }
    }

    @Nullable
    @SneakyThrows
    public SVNCommitInfo commitCommand(@NotNull String message,
                                       @NotNull String author,
                                       @NotNull Date date,
                                       @NotNull Repository2 repository,
                                       @NotNull CommandHolder command) {
        author = stripControlChars(author);
        applyUserAuth(context, author);
        date = clampDate(date);
        RootInfo rootToModify = getSourceUrl(command.getCommand());
        // Computed before the commit and reused in the no-new-revision branch as the revision the
        // Git commit is mapped to.
        long latestRevision = getCommitRevision(command);
        SVNCommitInfo commitInfo = executeCommit(message, author, date, repository, command, rootToModify, latestRevision);
        if (commitInfo != null) {
            long newRevision = commitInfo.getNewRevision();
            // Stored for the next createCommitOperation call in this push.
            setForcedRevision(newRevision);
            recordCommitRevision(command, newRevision);
            if (shouldSetRevisionMapping()) {
                applyCommitChanges(command);
            }
            if (shouldSetRevisionProperty()) {
                setRepositoryRevision(newRevision);
            }
        } else {
            // Without a source root or a base revision there is no existing SVN revision to map
            // the Git commit to, so translation stops with an error.
            if (rootToModify == null || latestRevision < 0) {
                throw new TranslatorException("Commit " + command.getCommand().getReferenceModification().getTo() + " wasn't " +
                        "translated to any of SVN revisions, so we can't set commit to revision mapping on it");
            }
            ReferenceCommand refToModify = command.getCommand();
            // Only the main command is recorded here. Deletions absorbed into the holder get no
            // mapping when no revision is made.
            recordNodeRevision(refToModify, rootToModify, latestRevision);
            if (shouldSetRevisionMapping()) {
                applyChange(refToModify);
            }
        }
        return commitInfo;
    }

    @Nullable
    private SVNCommitInfo executeCommit(@NotNull String message, @Nullable String author, @Nullable Date date,
                                        @NotNull Repository2 repository, @NotNull CommandHolder command,
                                        @Nullable RootInfo rootToModify, long revision) {
        CommitOperation op = createCommitOperation(message, author, date, repository, command, rootToModify, revision);
        try {
            op.run(commitOptions);
        } catch (OperationException e) {
            // Sessions are opened per operation, so none from the failed commit is reused.
            throw e;
        }
        return op.getCommitInfo();
    }

    /**
     * Does nothing without auth settings. When the factory reports a new user, the pool is
     * disposed so sessions opened with the previous user's credentials are dropped before the new
     * manager is installed. An empty author (branch and tag changes have none) names no user.
     */
    private void applyUserAuth(TranslationContext context, String author) {
            SvnAuthenticationManagerFactory authManagerFactory = authSettings;
            if (authManagerFactory == null) {
                return;
            }
            // An empty author is turned into a null user before it reaches the factory.
            authManagerFactory.setCurrentUser(author.length() == 0 ? null : author);
            ISVNAuthenticationManager authManager = authManagerFactory.getAuthenticationManager();
            // Sessions are opened per operation with the context's manager, so the next session
            // uses the new user's credentials.
            context.setAuthenticationManager(authManager);
        }
    /**
     * The main command and each absorbed deletion are all mapped to the same new revision.
     */
    private void recordCommitRevision(@NotNull CommandHolder command, long revision) {
        recordRevisionMapping(command.getCommand(), revision);
        Set paths = command.getPaths();
        if (paths != null) {
            for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
                ReferenceCommand refCommand = (ReferenceCommand) iterator.next();
                recordRevisionMapping(refCommand, revision);
            }
        }
    }

    /**
     * Refs whose branch does not resolve are skipped without error. A ref with no target commit,
     * such as a deleted branch, adds only a revision record with SkipRecord.zero(). It never adds a
     * revision map entry.
     */
    private void recordRevisionMapping(@NotNull ReferenceCommand refCommand, long revision) {
        // The target commit is read first, because it decides whether a full mapping or only a
        // zero record is written.
        SkipRecord gitCommit = refCommand.getReferenceModification().getTo();
        if (gitCommit != null) {
            String sourceUUID = getUuid();
            RootInfo rootToModify = resolveRef(refCommand.getBranch());
            if (rootToModify != null) {
                String url = rootToModify.getPath();
                RevisionMap revisionMap = this.revisionMap;
                // The map entry can be switched off by settings, but the node location and the
                // revision record are still written whenever the binding resolves.
                if (shouldAddMappings()) {
                    revisionMap.addMapping(sourceUUID, url, revision, gitCommit);
                }
                recordNodeRevision(refCommand, rootToModify, revision);
                addRevisionRecord(url, revision, gitCommit);
            }
        } else {
            RootInfo rootToModify = resolveRef(refCommand.getBranch());
            if (rootToModify != null) {
                String url = rootToModify.getPath();
                addRevisionRecord(url, revision, SkipRecord.zero());
            }
        }
    }

    /**
     * Keeps the first location known for a Git commit. A commit that already has a location is
     * never overwritten, and canCreateNodes can switch this step off entirely. The location is the
     * binding path resolved against the repository URL.
     */
    private void recordNodeRevision(@NotNull ReferenceCommand command, @NotNull RootInfo rootToModify, long revision) {
        SkipRecord gitCommit = command.getReferenceModification().getTo();
        RevisionMap revisionMap = this.revisionMap;
        if (gitCommit != null && canCreateNodes() && revisionMap.getLocation(gitCommit) == null) {
            String sourceUUID = getUuid();
            RepoLocation location = repositories.getUrl().resolve(rootToModify.getPath());
            revisionMap.setLocation(gitCommit, new PathRevision(location, revision, rootToModify));
        }
    }

    private void addRevisionRecord(@NotNull String url, long revision, @NotNull SkipRecord commit) {
        List records = getRevisionRecords();
        if (records != null) {
            records.add(new RevisionRecord(url, revision, commit));
        }
    }

    /**
     * The main command is applied before the absorbed deletions, in the iteration order of their
     * set.
     */
    private void applyCommitChanges(@NotNull CommandHolder command) {
        applyChange(command.getCommand());
        Set paths = command.getPaths();
        if (paths != null) {
            for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
                ReferenceCommand pathChange = (ReferenceCommand) iterator.next();
                applyChange(pathChange);
            }
        }
    }

    /**
     * Moves the SVN root refs to match the translated change, using the change type of the branch
     * modification.
     */
    private void applyChange(@NotNull ReferenceCommand command) {
        BranchChange change = command.getBranchModification();
        switch (change.getChangeType()) {
            case REPLACEMENT:
                removeCreatedNode(command);
                setNodeContent(command);
            case CREATION:
            case MODIFICATION:
                setNodeContent(command);
                break;
            // A deletion first drops what a created ref points at, then removes the branch's SVN
            // root ref.
            case DELETION:
                removeCreatedNode(command);
                removeNode(command);
                break;
            // Any change type not listed above is treated as an impossible state.
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Acts only on refs whose create mode is CREATE. The old (from) commit is applied through an
     * editor change built at the branch's last-changed revision, and nothing happens when the
     * branch does not resolve.
     */
    private void removeCreatedNode(@NotNull ReferenceCommand command) {
        if (!isCreation(command)) {
            return;
        }
        SkipRecord createdId = getOldNodeId(command);
        RootInfo rootChange = createEditorChange(command);
        if (rootChange != null) {
            applyEditorChange(rootChange, createdId);
        }
    }

    private boolean isCreation(@NotNull ReferenceCommand refCommand) {
        return refCommand.getReferenceModification().getCreateMode() == CreateMode.CREATE;
    }

    /**
     * Points the branch's SVN root ref at the new target commit. A branch without a binding is
     * silently ignored.
     */
    private void setNodeContent(@NotNull ReferenceCommand refCommand) {
        RootInfo rootToModify = resolveRef(refCommand.getBranch());
        if (rootToModify != null) {
            RootInfo rootChange = svnRoot(rootToModify);
            SkipRecord changedId = getNewNodeId(refCommand);
            applyEditorChange(rootChange, changedId);
        }
    }

    private void removeNode(@NotNull ReferenceCommand refCommand) {
        RootInfo rootToModify = resolveRef(refCommand.getBranch());
        if (rootToModify != null) {
            RootInfo rootToRemove = svnRoot(rootToModify);
            applyEditor(rootToRemove);
        }
    }

    @NotNull
    private SkipRecord getNewNodeId(@NotNull ReferenceCommand refCommand) {
        SkipRecord gitCommit = refCommand.getReferenceModification().getTo();
        return ResultUnwrapper.check(gitCommit);
    }

    @NotNull
    private SkipRecord getOldNodeId(@NotNull ReferenceCommand refCommand) {
        SkipRecord gitCommit = refCommand.getReferenceModification().getFrom();
        return ResultUnwrapper.check(gitCommit);
    }

    @Nullable
    private RootInfo createEditorChange(@NotNull ReferenceCommand command) {
        long createdRevision = getNodeRevision(command);
        RootInfo refToDelete = resolveRef(command.getBranch());
        if (refToDelete == null) {
            return null;
        }
        EditorContext editorContext = getEditorContext();
        return editorFactory.create(editorContext, refToDelete, createdRevision);
    }

    @NotNull
    private EditorContext getEditorContext() {
        return repositories.getSpec().getLayout();
    }

    /**
     * Returns 0 when the branch has no binding. Otherwise it returns the revision in which the
     * binding path last changed in SVN.
     */
    private long getNodeRevision(@NotNull ReferenceCommand refCommand) {
        RootInfo ref = resolveRef(refCommand.getBranch());
        if (ref == null) {
            return 0;
        }
        return getRevisionOfUrl(ref);
    }

    private long getRevisionOfUrl(@NotNull RootInfo ref) {
        return getLastChangedRevision(ref.getPath());
    }

    private void applyEditorChange(@NotNull RootInfo rootChange, @NotNull SkipRecord gitCommit) {
        RootUpdater.update(context, rootChange, gitCommit, true);
    }

    private void applyEditor(@NotNull RootInfo rootRemove) {
        RootUpdater.remove(context, rootRemove);
    }

    private void setRepositoryRevision(long revision) {
        // The translated revision moves on only over this push's own consecutive revisions, so a
        // foreign revision in between is still fetched.
        if (context.getConfig().getFetchedRevision(repositories.getSpec().getName()) == revision - 1) {
            context.getConfig().setFetchedRevision(repositories.getSpec().getName(), revision);
        }
    }

    @NotNull
    private List getChangesOf(@NotNull CommitTask task) {
        List changes = task.getCommands();
        return groupByPath(changes);
    }

    @NotNull
    private List groupByPath(@NotNull List refCommands) {
        List grouped = new ArrayList();
        Map map = groupByCommit(refCommands);
        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
            RootInfo commit = (RootInfo) iterator.next();
            List group = (List) map.get(commit);
            List merged = mergeAdjacent(group);
            grouped.addAll(merged);
        }
        return grouped;
    }

    @NotNull
    private List mergeAdjacent(@NotNull List group) {
        List merged = new ArrayList();
        ReferenceCommand last = null;
        for (Iterator iterator = group.iterator(); iterator.hasNext();) {
            ReferenceCommand current = (ReferenceCommand) iterator.next();
            if (last == null) {
                last = current;
            } else if (last.isCompatibleWith(current)) {
                last = last.merge(current);
            } else {
                merged.add(last);
                last = current;
            }
        }
        if (last != null) {
            merged.add(last);
        }
        return merged;
    }

    @NotNull
    private Map groupByCommit(@NotNull List refCommands) {
        Map map = new LinkedHashMap();
        for (Iterator iterator = refCommands.iterator(); iterator.hasNext();) {
            ReferenceCommand refCommand = (ReferenceCommand) iterator.next();
            RootInfo refInfo = resolveRef(refCommand.getBranch());
            List list = (List) map.get(refInfo);
            if (list == null) {
                list = new ArrayList();
                map.put(refInfo, list);
            }
            list.add(refCommand);
        }
        return map;
    }

    @NotNull
    @SneakyThrows
    private CommitOperation createCommitOperation(@NotNull String message, @Nullable String author, @Nullable Date date,
                                                  @NotNull Repository2 repository, @NotNull CommandHolder command,
                                                  @Nullable RootInfo rootToModify, long latestRevision) {
        ReferenceCommand ref = command.getCommand();
        CommitRange range = ref.getTreeModification();
        BranchChange change = ref.getBranchModification();
        CommitOperation op = new CommitOperation(context, repositories, getSourceNode(range),
                getTargetNode(range), rootToModify, latestRevision);
        RootInfo targetRoot = getTargetUrl(ref);
        boolean replacement = change.getChangeType() == ChangeType.REPLACEMENT;
        // The flag is true when a replacement targets the binding whose path is empty, that is,
        // the project root. That case is refused with an error.
        boolean validReplacement = replacement &&
                targetRoot != null && "".equals(targetRoot.getPath());
        if (validReplacement) {
            throw new TranslatorException("Internal error: unable to replace project root URL mapped to " +
                    ref.getBranch().describe());
        }
        op.setCreatingRoot(isCreatingRoot(range, change));
        op.setDeletion(isDeletion(change));
        op.setTargetRoot(targetRoot);
        op.setReplacement(replacement);
        op.setMergeInfo(change.getMergeInfo());
        op.setPreserveDates(preserveDates);
        op.setMessage(normalizeMessage(message));
        if (shouldSetLogMessage()) {
            op.setAuthor(author);
            op.setCharsetMode(getCharsetMode());
        }
        if (shouldSetDate()) {
            op.setDate(date);
            op.setDateOptions(getDateOptions());
        }
        op.setMergeInfoUpdate(ref.getMergeInfoUpdate());
        op.setPathIds(collectPathIds(command));
        op.setHooksToggle(createRevisionHook());
        op.setRevisionProperties(buildRevisionProperties(repository));
        op.setUpdateRefs(true);
        op.setCheckConflicts(true);
        op.setProtectDeletions(!allowDeletes);
        op.setSkipHooks(skipHooks);
        op.setDryRun(false);
        op.setNodeOptions(getNodeOptions());
        // The configured count, which defaults to 1, is wrapped for the operation.
        op.setRevisionLimit(RevisionLimit.of(getRevisionLimit()));
        op.setForcedRevision(forcedRevision);
        return op;
    }

    /**
     * In METADATA_OF_PARENTS mode the commit is based on the highest revision mapped to any parent
     * of the holder's commands. Every other mode uses the repository HEAD.
     */
    private long getCommitRevision(@NotNull CommandHolder command) {
        MetadataSource revisionMode = getRevisionMode();
        if (revisionMode == MetadataSource.METADATA_OF_PARENTS) {
            return getLatestRevisionOf(command);
        }
        return getDefaultRevision();
    }

    /**
     * Example: the main command's from-commit maps to revision 10 and an absorbed deletion's
     * from-commit maps to 12, giving 12. When nothing maps, -1 falls back to HEAD.
     */
    private long getLatestRevisionOf(@NotNull CommandHolder command) {
        long max = -1;
        ReferenceCommand refCommand = command.getCommand();
        SkipRecord from = refCommand.getReferenceModification().getFrom();
        if (from != null) {
            max = getRevisionOfNode(refCommand, from);
        }
        Set paths = command.getPaths();
        if (paths != null) {
            for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
                ReferenceCommand refCommand2 = (ReferenceCommand) iterator.next();
                SkipRecord from2 = refCommand2.getReferenceModification().getFrom();
                if (from2 != null) {
                    max = Math.max(max, getRevisionOfNode(refCommand2, from2));
                }
            }
        }
        return max == -1 ? getDefaultRevision() : max;
    }

    /**
     * Scans every mapping recorded for the source URL across the full revision range. It keeps the
     * highest revision whose commit id equals the given node, and returns -1 when there is no
     * source binding or no match.
     */
    private long getRevisionOfNode(@NotNull ReferenceCommand command, @NotNull SkipRecord nodeId) {
        RootInfo source = getSourceUrl(command);
        if (source != null) {
            RevisionMap revisionMap = this.revisionMap;
            String uuid = getUuid();
            String url = source.getPath();
            List records = revisionMap.getMappings(uuid, url,
                    new RevisionRange(0L, RangeBound.DEFAULT, Long.MAX_VALUE, RangeBound.DEFAULT, Long.MAX_VALUE));
            long latest = -1;
            for (Iterator iterator = records.iterator(); iterator.hasNext();) {
                RevisionRecord record = (RevisionRecord) iterator.next();
                SkipRecord session = record.getCommitId();
                if (session.equals(nodeId) && latest < record.getRevision()) {
                    latest = record.getRevision();
                }
            }
            return latest;
        }
        return -1;
    }

    @NotNull
    private static String normalizeMessage(@NotNull String message) {
        message = TextUtils.normalize(message);
        Matcher matcher = newlinePattern.matcher(message);
        return LogMessageFormat.format(message != null ? matcher.replaceAll("\n") : "");
    }

    @Nullable
    private String stripControlChars(@Nullable String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!SVNEncodingUtil.isASCIIControlChar(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Nullable
    private Date clampDate(@Nullable Date date) {
        if (useOriginalDates) {
            return date;
        }
        if (date == null) {
            return null;
        }
        Date repositoryDate = getRepositoryDate();

        if (repositoryDate == null) {
            return date;
        }
        return date.compareTo(repositoryDate) > 0 ? date : repositoryDate;
    }

    @NotNull
    private SVNProperties buildRevisionProperties(@NotNull Repository2 repository) {
        SVNProperties properties = new SVNProperties();

        if (isAuthorEnabled()) {
            PersonIdent author = repository.getAuthor();
            if (author != null) {
                String authorName = formatIdent(author);
                properties.put(SyncedProperties.authorKey, authorName);
            }
        }
        if (isCommitterEnabled()) {
            PersonIdent committer = repository.getCommitter();
            if (committer != null) {
                String committerName = formatIdent(committer);
                properties.put(SyncedProperties.committerKey, committerName);
            }
        }
        if (isDateEnabled()) {
            PersonIdent author = repository.getAuthor();
            Date date = author == null ? null : author.getWhen();
            if (date != null) {
                SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
                iso8601.setTimeZone(author.getTimeZone());
                String authorDate = iso8601.format(date);
                properties.put(SyncedProperties.dateKey, authorDate);
            }
        }
        if (isLogEnabled()) {
            String message = repository.getMessage();
            if (message != null) {
                properties.put(SyncedProperties.logKey, message);
            }
        }
        if (isChecksumEnabled()) {
            SkipRecord sha1 = repository.getCommitId();
            if (sha1 != null) {
                properties.put(SyncedProperties.commitKey, sha1.toString());
            }
        }
        return properties;
    }

    @NotNull
    private String formatIdent(@NotNull PersonIdent identity) {
        final String name = identity.getName();
        final String email = identity.getEmailAddress();

        return String.format("%s <%s>", name == null ? "" : name, email == null ? "" : email);
    }

    @Nullable
    private SkipRecord getSourceNode(@NotNull CommitRange range) {
        SkipRecord from = range.getFrom();
        if (from == null) {
            return null;
        }
        if (from.equals(SkipRecord.zero())) {
            return SkipRecord.zero();
        }
        return from;
    }

    @NotNull
    private SkipRecord getTargetNode(@NotNull CommitRange range) {
        SkipRecord to = range.getTo();
        if (to.equals(SkipRecord.zero())) {
            return SkipRecord.zero();
        }
        return to;
    }

    /**
     * True only for a creation or replacement whose tree range is the EMPTY constant, compared by
     * identity.
     */
    private boolean isCreatingRoot(@NotNull CommitRange range, @NotNull BranchChange change) {
        return (change.getChangeType() == ChangeType.CREATION ||
                change.getChangeType() == ChangeType.REPLACEMENT) && range == CommitRange.EMPTY;
    }

    private boolean isDeletion(@NotNull BranchChange change) {
        return change.getChangeType() == ChangeType.DELETION;
    }

    @SneakyThrows
    private long getDefaultRevision() {
        return repositories.getHeadRevision();
    }

    @Nullable
    private RootInfo getSourceUrl(@NotNull ReferenceCommand refCommand) {
        BranchChange change = refCommand.getBranchModification();
        switch (change.getChangeType()) {
            case REPLACEMENT:
            case CREATION:
                return change.getRootInfo();
            default:
                return resolveRef(refCommand.getBranch());
        }
    }

    @Nullable
    private RootInfo getTargetUrl(@NotNull ReferenceCommand refCommand) {
        BranchChange change = refCommand.getBranchModification();
        switch (change.getChangeType()) {
            case REPLACEMENT:
            case CREATION:
                return resolveRef(refCommand.getBranch());
            default:
                return change.getRootInfo();
        }
    }

    @Nullable
    private Set collectPathIds(@NotNull CommandHolder command) {
        Set paths = command.getPaths();
        if (paths == null || paths.size() == 0) {
            return null;
        }
        Set ids = new HashSet(paths.size());
        for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
            ReferenceCommand ref = (ReferenceCommand) iterator.next();
            RootInfo commit = resolveRef(ref.getBranch());
            if (commit != null) {
                String projectId = commit.getPath();
                ids.add(projectId);
            }
        }
        return ids;
    }

    @Nullable
    private RootInfo resolveRef(@Nullable RefName refName) {
        if (refName == null) {
            return null;
        }
        GitRef refId = refName.getName();
        RootInfo refInfo = pathMapper.findBindingByLocation(refId);

        if (refInfo == null) {
            return null;
        }
        return pathMapper.findBindingByName(refInfo.getPath());
    }

    /**
     * The ref that mirrors the SVN state of a branch root, under refs/svn/root/.
     */
    @NotNull
    private RootInfo svnRoot(@NotNull RootInfo root) {
        return pathMapper.resolveBinding(root.getPath(), RepositoryLayout.SVN_ROOT_REF_PREFIX);
    }

    @NotNull
    private RepositoryHooksToggle createRevisionHook() {
        return new RepositoryHooksToggle() {
            public void toggleHooks(@NotNull SVNRepository repository, boolean enable) {
                if (!(repository instanceof FSRepository)) {
                    return;
                }
                ((FSRepository) repository).setHooksEnabled(enable ? isReadHooksEnabled() : isWriteHooksEnabled());
            }
        };
    }

    @Nullable
    @SneakyThrows
    private Date getRepositoryDate() {
        SVNRepository repository = repositories.openSession();
        try {
            return readRepositoryDate(repository);
        } catch (SVNException e) {
            throw TranslatorException.wrap(e);
        } finally {
            repository.closeSession();
        }
    }

    @Nullable
    public static Date readRepositoryDate(@NotNull SVNRepository repository) throws SVNException {
        String date = repository.getRevisionProperties(repository.getLatestRevision(), null).getStringValue("svn:date");
        if (date == null) {
            return null;
        }
        return SVNDate.parseDate(date);
    }

    /**
     * The UUID of the SVN repository, read once.
     */
    @NotNull
    @SneakyThrows
    private String getUuid() {
        // The first call opens a session to read the UUID, and later calls reuse the cached value.
        if (uuid == null) {
            SVNRepository repository = openRepository();
            try {
                uuid = repository.getRepositoryUUID(true);
            } finally {
                repository.closeSession();
            }
        }
        return uuid;
    }

    /**
     * The revision in which the path last changed in SVN.
     */
    @SneakyThrows
    private long getLastChangedRevision(@NotNull String path) {
        SVNRepository repository = openRepository();
        try {
            // In SVNKit, -1 asks for HEAD, so this is the last-changed revision of the path as of
            // HEAD.
            return repository.info(path, -1).getRevision();
        } finally {
            repository.closeSession();
        }
    }

    public void setRevisionMap(@NotNull RevisionMap revisionMap) {
        this.revisionMap = revisionMap;
    }

    /**
     * Also called by commitCommand after each successful commit, so a value set from outside lasts
     * only until the next new revision.
     */
    public void setForcedRevision(long forcedRevision) {
        this.forcedRevision = forcedRevision;
    }

    /**
     * This and the switches below follow the same rule: with no settings every should/can switch
     * is on, and each default comes from its DEFAULT constant.
     */
    private boolean canCreateNodes() {
        return settings == null || settings.allowCreateNodes();
    }

    private boolean shouldAddMappings() {
        return settings == null || settings.shouldAddMappings();
    }

    private boolean shouldSetRevisionMapping() {
        return settings == null || settings.shouldSetRevisionMapping();
    }

    private boolean shouldSetRevisionProperty() {
        return settings == null || settings.shouldSetRevisionProperty();
    }

    private boolean shouldSetCreationDate() {
        return settings == null || settings.shouldSetCreationDate();
    }

    private boolean shouldSetLogMessage() {
        return settings == null || settings.shouldSetLogMessage();
    }

    private boolean shouldSetDate() {
        return settings == null || settings.shouldSetDate();
    }

    private DateOptions getDateOptions() {
        return settings == null ? DateOptions.DEFAULT : settings.getDateOptions();
    }

    private CharsetMode getCharsetMode() {
        return settings == null ? CharsetMode.DEFAULT : settings.getCharsetMode();
    }

    @NotNull
    private NodeOptions getNodeOptions() {
        return settings == null ? NodeOptions.DEFAULT : settings.getNodeOptions();
    }

    @NotNull
    private MetadataSource getRevisionMode() {
        return settings == null ? MetadataSource.LATEST_REVISION : settings.getRevisionMode();
    }

    private int getRevisionLimit() {
        return settings == null ? 1 : settings.getRevisionLimit();
    }

    /**
     * Package-private so the anonymous hook toggle can call it. Without settings, hooks stay
     * disabled for both reads and writes.
     */
    final boolean isReadHooksEnabled() {
        return settings != null && settings.isReadHooksEnabled();
    }

    final boolean isWriteHooksEnabled() {
        return settings != null && settings.isWriteHooksEnabled();
    }

    /**
     * These five switches gate the properties in buildRevisionProperties. All of them are false
     * when no property settings were given.
     */
    public boolean isAuthorEnabled() {
        return propertySettings != null && propertySettings.isAuthor();
    }

    public boolean isCommitterEnabled() {
        return propertySettings != null && propertySettings.isCommitter();
    }

    public boolean isDateEnabled() {
        return propertySettings != null && propertySettings.isDate();
    }

    public boolean isLogEnabled() {
        return propertySettings != null && propertySettings.isLog();
    }

    public boolean isChecksumEnabled() {
        return propertySettings != null && propertySettings.isCommit();
    }

    @Nullable
    private List getRevisionRecords() {
        return revisionRecords;
    }
}
