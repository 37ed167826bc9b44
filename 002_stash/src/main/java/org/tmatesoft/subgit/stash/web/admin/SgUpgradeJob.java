package org.tmatesoft.subgit.stash.web.admin;

import com.atlassian.stash.repository.Repository;
import com.atlassian.stash.user.StashUser;

import java.io.File;
import java.util.List;

import org.tmatesoft.subgit.stash.web.SgPluginManager;
import org.tmatesoft.subgit.stash.web.SgRefChange;
import org.tmatesoft.subgit.stash.web.SgRepositorySettings;
import org.tmatesoft.translator.a.a.f;
import org.tmatesoft.translator.b.B;
import org.tmatesoft.translator.b.C;
import org.tmatesoft.translator.b.t;
import org.tmatesoft.translator.h.d;
import org.tmatesoft.translator.k.a_2;
import org.tmatesoft.translator.k.ad;
import org.tmatesoft.translator.k.c.b;
import org.tmatesoft.translator.util.a;
import org.tmatesoft.translator.util.e;

/**
 * Upgrades this repository's mirror setup, refreshes it with the refs fetched during the upgrade,
 * and then reschedules its periodic sync using the start and interval given here.
 */
public class SgUpgradeJob extends SgJob {

    private final long fetchStart;
    private final long fetchInterval;

    public SgUpgradeJob(Repository repository, File baseDir, SgRepositorySettings s, long start, long interval, SgJobManager manager, StashUser user) {
        super(repository, baseDir, s, manager, user);

        this.fetchStart = start;
        this.fetchInterval = interval;
    }

    @Override
    protected void run() {
        f monitor = new f();

        try {
            b core = createProxyRepository();
            configureLogger(core, "upgrade");

            // The version switch, configuration and authors changes are all made before upgrade(),
            // which is the step that collects the fetched refs.
            switchVersion(core);
            updateRuntimeConfiguration(core);

            addGlobalAuthorsMapping(core);

            SgPluginManager.initializeHashProvider();

            List deltas = upgrade(core, monitor);

            getManager().getRepositoryManager()
                    .forceRefreshRepository(getRepository(), SgRefChange.toRefChanges(deltas));
        } catch (Throwable e) {
            // Any Throwable lands here. That includes the exception thrown by the cancellation
            // check, so a cancelled job is also reported through handleJobFailure.
            handleJobFailure(e, monitor);
        } finally {
            // Sync is rescheduled whether or not the upgrade succeeded. A failure to schedule is
            // only logged, and the upgrade log archive is closed in every case.
            try {
                getManager().getRepositoryManager()
                        .scheduleRepositorySync(getRepository(), fetchStart, fetchInterval);
            } catch (e ignore) {
                d.getLogger().info(ignore);
            } finally {
                closeLoggerArchiveLogs("upgrade");
            }
        }
    }

    /**
     * The global authors file is added only when the configuration has exactly one mapping, and
     * that mapping's file is the repository's own authors file. An e thrown here is only logged,
     * so it never fails the upgrade.
     */
    private void addGlobalAuthorsMapping(b core) {
        C config = core.a().a();
        try {
            config.r();

            List mappings = config.u();

            if (mappings != null && mappings.size() == 1) {
                B mappingInfo = (B) mappings.get(0);
                if (!mappingInfo.c() && mappingInfo.b().isEmpty()) {
                    File fileFromConfig = mappingInfo.a();
                    File repoInfoAuthorsFile = core.a().l();
                    // Paths are compared as absolute path strings. A null on either side skips the
                    // change.
                    if (fileFromConfig != null && repoInfoAuthorsFile != null &&
                            fileFromConfig.getAbsolutePath().equals(repoInfoAuthorsFile.getAbsolutePath())) {
                        File globalAuthors = getManager().getRepositoryManager().getGlobalAuthorsFile();
                        config.a(globalAuthors, true);
                        d.getLogger().info("global authors mapping added to repository configuration");
                    }
                }
            }

            config.t();
        } catch (e ignore) {
            d.getLogger().info(ignore);
        }
    }

    /**
     * Unlike addGlobalAuthorsMapping, exceptions here reach run() and fail the job.
     */
    private void switchVersion(b core) {
        C config = core.a().a();
        config.r();

        t lib = new t(config.b());
        File libDir = getManager().getRepositoryManager().getLibDirectory();
        lib.c(libDir);

        config.t();
    }

    private List upgrade(b core, org.tmatesoft.translator.a.a.b monitor) {
        ad upgradeMgr = core.f();
        // Throws once the job is cancelled, which stops the upgrade from inside the upgrade
        // manager.
        upgradeMgr.a( new a_2() {
            public void checkCancelled() {
                if (isCancelled()) {
                    throw new a("Upgrade job is cancelled");
                }
            }
        });
        SgJob.InstallListener installListener = new SgJob.InstallListener();
        upgradeMgr.a(installListener);

        upgradeMgr.a(monitor);

        upgradeMgr.e(false);
        upgradeMgr.b();

        // These refs are the ones collected by the install listener while upgrade ran.
        return installListener.getFetchedRefs();
    }

    /**
     * The upgrade job sends no completion notice to the user.
     */
    @Override
    protected void notifyUserOnJobCompletion() {

    }
}
