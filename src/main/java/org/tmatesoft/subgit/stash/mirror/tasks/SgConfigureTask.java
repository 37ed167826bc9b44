/*
 * Builds the initial mirror configuration. runSecurely drives a RepositoryConfigurator from the
 * user settings, with this task registered as both its cancellation check and its LayoutListener,
 * so the layout callbacks at the end become progress messages while execute() runs. It then
 * reorganises the hidden and visible configs, generates or post-processes the authors file, and
 * stores the user settings back through the settings editor. rollbackSecurely undoes the work by
 * clearing the repository area. The lastMessage and lastPercentage fields are the only state the
 * callbacks share, and they are used to drop repeated progress updates.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import org.tmatesoft.translator.util.FileUtils;
import com.bridge.core.lib.model.RepoLocation;
import com.atlassian.stash.user.EscalatedSecurityContext;

import java.io.File;
import java.util.EnumSet;

import org.tmatesoft.subgit.stash.mirror.SgMirrorOption;
import org.tmatesoft.subgit.stash.mirror.SgMirrorService;
import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.subgit.stash.mirror.scheduler.SgTaskScheduler;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsSnapshot;
import org.tmatesoft.subgit.stash.mirror.util.SgConfigOption;
import org.tmatesoft.subgit.stash.mirror.util.SgLayoutType;
import org.tmatesoft.svn.core.ISVNCanceller;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.config.ConfigLoader;
import org.tmatesoft.translator.config.GitSettings;
import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.config.ConfigStore;
import org.tmatesoft.translator.config.LocationSettings;
import org.tmatesoft.translator.history.LayoutListener;
import org.tmatesoft.translator.history.BranchLayoutBuilder;
import org.tmatesoft.translator.sync2.CancellationCheck;
import org.tmatesoft.translator.setup.RepositoryConfigurator;
import org.tmatesoft.translator.util.CancelledException;

/**
 * Performs the configure task. Basically this method performs
 * <pre>
 * <ul>
 * <li>Split the user configuration into hidden and visible configuration, moving options between them;
 * <li>Do basic pre-configuration, setting initial mapping, essential options, etc.
 * <li>Generate authors mapping (if applicable)
 * </ul>
 * </pre>
 */
public class SgConfigureTask extends SgRepositoryTask implements LayoutListener {

    public SgConfigureTask(SgTaskScheduler scheduler, String id, SgMirrorScope scope, long ms,
                           Object parameters, SgMirrorService service, EscalatedSecurityContext context) {

        super(scheduler, id, scope, ms, parameters, service, context);
    }

    @Override
    protected void runSecurely(SgSettingsSnapshot settings) {
        super.runSecurely(settings);

        setProgressMessage("Preparing mirror configuration...", 100);

        SgSettingsSnapshot us=getUserSettings();
        org.tmatesoft.translator.setup.SubGitRepository pr=createProxyRepository(us);
        // resetDefaults() runs before any setter, so the options below are applied to a freshly
        // reset configurator.
        RepositoryConfigurator mains=pr.isHomeCurrent();
        mains.resetDefaults();

        mains.setMaxRevisions((int)0);
        // Because this task is passed as the cancellation check and as the layout store, a
        // cancelled task can stop execute(), and each layout event raised during execute() lands
        // in one of the listener methods below.
        mains.setCancellation((CancellationCheck)this);
        mains.setStore((LayoutListener)this);
        mains.setStrategy(org.tmatesoft.translator.command.file.FileOperation.NO_OP);
        mains.setSourceUrl((RepoLocation)us.get(SgMirrorOption.SVN_URL));
        mains.setEnabled(false);
        mains.setStartRevision(1L);

        mains.setSvnPath((String)us.get(SgMirrorOption.CORE_DEFAULT_DOMAIN));

        // AUTO maps to "auto" and is the only case that also passes a trunk path. MANUAL maps to
        // "std" and DIRECTORY to "directory". Any other value leaves the layout that
        // resetDefaults() set, and a null layout type throws NullPointerException from the switch.
        switch ((SgLayoutType)us.get(SgMirrorOption.LAYOUT_TYPE)) {
            case AUTO:
                mains.setLayout("auto");
                mains.setTrunkLocation((String)us.get(SgMirrorOption.TRUNK_PATH));
                break;
            case MANUAL:
                mains.setLayout("std");
                break;
            case DIRECTORY:
                mains.setLayout("directory");
                break;
            default:
                break;
        }

        // Runs the configuration synchronously; progress and cancellation flow back through this
        // object, and none of the config handling below starts until it returns.
        mains.execute();

        GitSettings hidcfg=createUserHiddenConfig();
        hidcfg.load();
        GitSettings viscfg=createUserVisibleConfig();
        viscfg.load();

        // Both configs are loaded before the move, so the trunk, branch, tag, shelf and exclusion
        // options named here can be read from one and written to the other; the visible config is
        // passed first.
        moveConfigOptions(viscfg, hidcfg,

                SgConfigOption.TRUNK, SgConfigOption.BRANCHES, SgConfigOption.TAGS, SgConfigOption.SHELVES,

                SgConfigOption.EXCLUDE_BRANCHES,

                SgConfigOption.EXCLUDE_PATH);



        //wedge extra options to hidden config
        setConfigOption(hidcfg, SgConfigOption.DAEMON_CLASSPATH, getDaemonClasspath());
        // These SVN transport options and the CommandSpec options below are set with a null value.
        // Like the daemon classpath and the removal of authentication options, they touch only the
        // hidden config.
        setConfigOption(hidcfg, SgConfigOption.SVN_HTTP_SPOOLING, null);
        setConfigOption(hidcfg, SgConfigOption.SVN_READ_TIMEOUT, null);
        setConfigOption(hidcfg, SgConfigOption.SVN_CONNECT_TIMEOUT,null);
        setConfigOption(hidcfg, SgConfigOption.SVN_FETCH_INTERVAL,null);

        setConfigOption(hidcfg, CommandSpec.PATHS,null);
        setConfigOption(hidcfg, CommandSpec.DESCRIPTION,null);
        setConfigOption(hidcfg, CommandSpec.TITLE,null);

        deleteAuthenticationOptions(hidcfg);

        // Both configs are saved before the password file is deleted and before documentConfig
        // receives the visible config, so the stored files already hold every move and edit made
        // above.
        hidcfg.save();
        viscfg.save();

        FileUtils.delete(getRepositoryArea().getPasswdFile());

        documentConfig(viscfg);

        File authors=getRepositoryArea().getAuthorsFile();

        // Only non-AUTO layouts get an authors file generated here, from an SVN repository built
        // on the proxy layout's storage context; with AUTO this block is skipped.
        if (us.get(SgMirrorOption.LAYOUT_TYPE) != SgLayoutType.AUTO) {
            setProgressMessage("Generating Authors Mapping...", 100);

            SVNRepository proxySVNR=pr
                    .createRepository(ConfigLoader
                            .load(pr.getLayout().getStorageContext()));

            generateLegacyAuthorsMapping(
                    proxySVNR,
                    (String)us.get(SgMirrorOption.CORE_DEFAULT_DOMAIN),
                    "UTF-8",
                    authors);

            setMessage("Authors Mapping Generated");
        }

        // Runs for every layout type, after any generation above, and uses the same UTF-8 code
        // page.
        getMirrorService().getAuthorsService().commentOutMatchingStashUsers(authors, "UTF-8");

        // The user settings read at the start are written back under USER and saved last, so a
        // failure in any earlier step never reaches this save.
        getSettingsEditor().set(us, SgMirrorOption.USER);
        getSettingsEditor().save();

        setMessage(null);
    }

    private void generateLegacyAuthorsMapping(SVNRepository proxySVNR, String domain, String codePage, File file) {
        // Bridges the task's cancellation into SVNKit: when the repository consults the canceller,
        // a CancelledException from the task is turned into the SVNCancelException that
        // checkCancelled is declared to throw.
        proxySVNR.setCanceller(new ISVNCanceller() {
            public void checkCancelled() throws SVNCancelException {
                try {
                    SgConfigureTask.this.checkCancelled();
                } catch (Exception e) {
                    // checkCancelled throws its CancelledException undeclared.
                    if (e instanceof CancelledException) {
                        throw new SVNCancelException();
                    }
                    // Any other exception passes through unchanged. Java's precise rethrow allows
                    // this because the try block throws no checked exception.
                    throw e;
                }
            }
        });
        getMirrorService().getAuthorsService().generateAuthorsMapping(
                proxySVNR,
                domain,
                codePage,
                file);
    }

    /* Deletes everything in the repository area except one preserved entry */
    @Override
    public void rollbackSecurely(SgSettingsSnapshot settings) {
        // File.listFiles returns null when the area is not a readable directory, and then nothing
        // is deleted. The entry equal to rai.getLogsDir() always survives.
        org.tmatesoft.translator.sync2.BaseTranslator rai=getRepositoryArea();
        File[] myfiles=rai.getSubgitDir().listFiles();

        if (myfiles!=null) {
            for (File f : myfiles) {
                // File.equals compares abstract pathnames rather than file identity, so the logs
                // entry is kept only when getLogsDir() is spelled the same way as the listed
                // child.
                if (!f.equals(rai.getLogsDir())) FileUtils.delete(f);
            }
        }
    }

    @Override
    protected EnumSet getApplicableStages() {
        // Limits this task to mirrors in the INITIAL stage.
        return EnumSet.of(SgMirrorStage.INITIAL);
    }

    /**
     * Holds the last message and percentage that were actually sent. lastMessage starts as null,
     * so the first report always goes out.
     */
    private long lastPercentage = 0;
    private String lastMessage = null;

    private void reportProgress(String message) {
        reportProgress(message, 0);
    }

    /**
     * A report is dropped only when both its message and its percentage equal the last ones sent.
     * Example: "Growing trees..." at 18 followed by the same text at 18 is dropped, but at 19 it
     * is sent.
     */
    private void reportProgress(String message, int percentage) {
        if (lastMessage != null && lastMessage.equals(message)
                && lastPercentage == percentage) return;

        this.lastPercentage = percentage;
        this.lastMessage = message;

        setProgressMessage(message, percentage);
    }

    private void reportDone() {
        // Marks a phase finished with an empty message at 100. A second reportDone in a row is
        // suppressed as a repeat.
        reportProgress("", 100);
    }

    private int computePercentage(long done, long total) {
        // This check also covers a total of zero or below, which avoids division by zero: done 0
        // with total 0 gives 100. Otherwise the ratio is computed in double and truncated: done 37
        // with total 200 gives 0.185, then 18.5, then 18.
        if (done >= total) return 100;
        double ddd = (((double)done) / ((double)total));
        double p=ddd * 100.0D;
        return (int)p;
    }

    /**
     * The phases with counts follow one pattern. The start event shows the phase message at 0
     * percent, each per-item event shows the same message at computePercentage(done, count2), and
     * the completion event calls reportDone.
     */
    public void historyFetchStarted(org.tmatesoft.translator.history.HistoryFetcher count) {
        reportProgress("Fetching SVN history...");
    }

    public void historyEntryFetched(org.tmatesoft.translator.history.HistoryFetcher
                                            count, long svnRevisionNumber, long done, long count2) {
        reportProgress("Fetching SVN history...", computePercentage(done, count2));
    }

    public void historyFetchCompleted(org.tmatesoft.translator.history.HistoryFetcher count) {
        reportDone();
    }

    public void historyArrangementStarted(org.tmatesoft.translator.history.HistoryFetcher count) {
        reportProgress("Growing trees...");
    }

    public void historyEntryArranged(org.tmatesoft.translator.history.HistoryFetcher count, long done, long count2) {
        reportProgress("Growing trees...", computePercentage(done, count2));
    }

    public void historyArrangementCompleted(org.tmatesoft.translator.history.HistoryFetcher count) {
        reportDone();
    }

    public void pathsDiscoveryStarted() {
        reportProgress("Combing beards...");
    }

    public void pathsDiscovered(long done, long count) {
        reportProgress("Combing beards...", computePercentage(done, count));
    }

    public void pathsDiscoveryCompleted() {
        reportDone();
    }

    /**
     * Lookup phases report no item counts, so their start messages go out at 100 percent directly.
     */
    public void pegLookupStarted() {
        reportProgress("Detecting peg location...", 100);
    }

    public void pegLookupCompleted(org.tmatesoft.translator.history.ResolvedLocation arg) {
        reportDone();
    }

    public void originLookupStarted() {
        reportProgress("Detecting project origin...", 100);
    }

    public void originLookupCompleted(org.tmatesoft.translator.history.ResolvedLocation arg) {
        reportDone();
    }

    public void layoutBuildingStarted(BranchLayoutBuilder arg) {
        reportProgress("Building branches layouts...");
    }

    public void layoutBuilt(BranchLayoutBuilder arg, long done, long count) {
        reportProgress("Building branches layouts...", computePercentage(done, count));
    }

    public void layoutBuildingCompleted(BranchLayoutBuilder arg) {
        reportDone();
    }

    /**
     * Like the lookups, mapping generation has no counts and reports 100 percent from its start.
     */
    public void configurationLayoutGenerationStarted() {
        reportProgress("Generating SVN to Git mapping...", 100);
    }

    public void configurationLayoutGenerationCompleted() {
        reportDone();
    }

}
