/*
 * Checks licenses for a set of repository files, run as a `Runnable`. The first pass opens each
 * repository and records a violation when its settings cannot be loaded. For repositories whose
 * last check is stale, it caches their settings by root path and counts committers once per
 * license URL across every active repository registered under that URL. The second pass checks
 * each cached repository's license using that count and the strict flag, and saves the violations
 * with one timestamp shared by the run. Neither map is ever cleared, so calling `run` again on the
 * same instance carries earlier results forward.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.crypto.LicenseStore;
import org.tmatesoft.translator.crypto.RepositoryLicense;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.sync2.AbstractRepository;
import org.tmatesoft.translator.core.layout.CommitAuthorCollector;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.License;
import org.tmatesoft.translator.sync2.RepositoryLocator;
import org.tmatesoft.translator.sync2.RepositoryUuid;
import org.tmatesoft.translator.util.LicenseCheckRecord;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.SettingsReadException;
import org.tmatesoft.translator.util.TranslatorException;

public class LicenseChecker implements Runnable {

    @NotNull
    private final Set files;

    @NotNull
    private final PlatformEnvironment repository;

    private final boolean strict;

    /**
     * Maps an absolute root path to `RegistrationSettings`. Both passes add to it, and
     * `countCommitters` adds other repositories that share a URL, so the second pass can check
     * repositories that are not in `files`.
     */
    private final Map fileRepositories;

    /**
     * Maps a license URL to the committer total counted for it, filled once per URL in the first
     * pass.
     */
    private final Map committerCounts;

    public LicenseChecker(@NotNull Set files, @NotNull PlatformEnvironment repository, boolean strict) {
        this.files = files;
        this.repository = repository;
        this.strict = strict;

        this.fileRepositories = new HashMap();
        this.committerCounts = new HashMap();
    }

    private LicenseStore getRepositoryAccessor() throws TranslatorException {
        return repository.createRepositoryRoot(repository.getSystemLocation());
    }

    public void run() {
        // A `TranslatorException` escaping `checkAll`, such as a failure to open a file in the
        // first pass, stops all remaining work and is only logged. Failures in the second pass are
        // caught one repository at a time.
        try {
            checkAll();
        } catch (TranslatorException ex) {
            AppLogger.getLogger().info(ex);
        }
    }

    private void checkAll() throws TranslatorException {
        for (Iterator it = files.iterator(); it.hasNext();) {
            File file = (File) it.next();

            AbstractRepository repo = openFile(file);
            LicenseCheckRecord lock = repo.createLock();

            RegistrationSettings settings;
            try {
                settings = repo.loadSettings();
            } catch (Exception ex) {
                AppLogger.getLogger().info(ex);

                // Write violation into storage and forget about this file
                lock.setViolations(Collections.singletonList(License.createInvalidSignatureViolation(file)));
                lock.save();
                continue;
            }

            // A record checked within the interval skips the file entirely, so neither its
            // settings nor its URL enter either map.
            if (!isStale(lock)) {
                continue;
            }

            fileRepositories.put(repo.getRootDir().getAbsolutePath(), settings);
            String url = settings.getUrl();
            if (url == null) {
                continue;
            }

            int port = settings.getPort(url);
            // A negative port or `Integer.MAX_VALUE` skips committer counting only. The repository
            // stays in `fileRepositories` and is still checked, with a count of -1.
            if (port < 0 || port == Integer.MAX_VALUE) {
                continue;
            }

            // Committers are counted at most once per URL, even when several files share it.
            if (committerCounts.containsKey(url)) {
                continue;
            }

            int committers = countCommitters(url);
            committerCounts.put(url, committers);
        }

        // One `Date` is shared by every record written in this run.
        Date date = new Date();
        for (Iterator it = fileRepositories.keySet().iterator(); it.hasNext();) {
            String path = (String) it.next();
            try {
                checkLicense(path, date);
            } catch (Throwable ex) {
                AppLogger.getLogger().info(ex, "Failed to check license at '%s'", path);
            }
        }
    }

    private boolean isStale(LicenseCheckRecord lock) {
        Date date = lock.getCheckDate();
        if (date == null) {
            return true;
        }

        //noinspection RedundantIfStatement
        if (Math.abs(date.getTime() - System.currentTimeMillis()) > Daemon.getLicenseCheckInterval()) {
            return true;
        }

        return false;
    }

    private AbstractRepository openFile(File file) throws TranslatorException {
        return RepositoryLocator.find(file).openRepository(repository);
    }

    private int countCommitters(String url) throws TranslatorException {
        CommitAuthorCollector counter = new CommitAuthorCollector();

        // Only commits after this date are counted; `processUntil` stops at it.
        Date date = License.getDateOneYearAgo();

        RepositoryLicense repositoryLicense = getRepositoryAccessor().openLicense(url);
        repositoryLicense.save();

        for (Iterator uit = repositoryLicense.getActiveRepositories().iterator(); uit.hasNext();) {
            RepositoryUuid uuid = (RepositoryUuid) uit.next();
            File file = repositoryLicense.getRepositoryFile(uuid);

            try {
                AbstractRepository repo = openFile(file);

                // Reuses settings cached in the first pass, and loads them only for repositories
                // seen here for the first time.
                RegistrationSettings settings = (RegistrationSettings) fileRepositories.get(file.getAbsolutePath());
                if (settings == null) {
                    settings = repo.loadSettings();
                }

                // The URL comparison ignores case. A repository registered under this license
                // whose settings now give another URL is skipped and not cached.
                if (!url.equalsIgnoreCase(settings.getUrl())) {
                    continue;
                }

                fileRepositories.put(file.getAbsolutePath(), settings);

                // One collector gathers authors across every matching repository, so the returned
                // count is a single total for the URL.
                repo.processUntil(date, counter);

                AppLogger.getLogger().info("Detected committers after processing '%s': %s", file, counter.getCount());
            } catch (Throwable ex) {
                AppLogger.getLogger().info(ex, "Failed to count committers at '%s'", file);
            }
        }

        return counter.getCount();
    }

    private void checkLicense(String path, @NotNull Date date) throws TranslatorException {
        BaseTranslator translator = RepositoryLocator.find(new File(path).getAbsoluteFile());
        AbstractRepository repo = translator.openRepository(repository);

        RegistrationSettings settings = (RegistrationSettings) fileRepositories.get(path);
        if (settings == null) {
            settings = repo.loadSettings();
        }

        int committerCount;
        String url = settings.getUrl();
        if (url != null && committerCounts.containsKey(url)) {
            committerCount = (Integer) committerCounts.get(url);
        } else {
            // -1 marks that no count was made: the URL is null, the port was rejected, or the URL
            // was never counted.
            committerCount = -1;
        }

        License license = repo.createChecker();
        license.setLicenseData(settings);
        license.setGlobalCommitters(committerCount);
        license.setForceCheck(strict);

        List list = license.checkLicense();

        // A new record on the translator's lock file stores this run's violations together with
        // the run date.
        LicenseCheckRecord lock = new LicenseCheckRecord(translator.getLockFile());
        lock.setViolations(list, date);
        lock.save();
    }

}
