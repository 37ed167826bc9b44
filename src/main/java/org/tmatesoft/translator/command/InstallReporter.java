/*
 * Turns install lifecycle callbacks into console messages and log lines, and keeps state between
 * calls so later messages can be worded and spaced correctly. The constructor resolves the
 * Subversion repository from the install arguments and hands location-detection callbacks to a
 * ConfigureReporter. A run usually goes: startInstall records the start time, startTranslation
 * sets the direction, onProgressRange sets the total, and each translated commit redraws a
 * progress line. syncDone then ends that line, finishTranslation prints the summary and
 * finishInstall prints the registration status. The binariesReported, errorReported and
 * locationsDetected flags decide whether a blank separator line comes before the next block of
 * output.
 */
package org.tmatesoft.translator.command;

import com.bridge.core.lib.model.RepoLocation;
import com.bridge.core.lib.model.SkipRecord;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.lib.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.LocationOptions;
import org.tmatesoft.translator.crypto.LicenseViolation;
import org.tmatesoft.translator.crypto.RegistrationData;
import org.tmatesoft.translator.daemon2.DaemonHome;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.process.ConsoleReporter;
import org.tmatesoft.translator.sync.ProgressRange;
import org.tmatesoft.translator.sync.SkipCommit;
import org.tmatesoft.translator.sync.SyncCompleted;
import org.tmatesoft.translator.sync.TranslationDone;
import org.tmatesoft.translator.sync.CommitTranslation;
import org.tmatesoft.translator.sync.TranslationStart;
import org.tmatesoft.translator.sync.UnsyncedCommitsDone;
import org.tmatesoft.translator.sync.UnsyncedCommitsStart;
import org.tmatesoft.translator.sync2.Backup;
import org.tmatesoft.translator.sync2.Direction;
import org.tmatesoft.translator.sync2.HookHost;
import org.tmatesoft.translator.sync2.RepositoryEvent;
import org.tmatesoft.translator.sync2.SkipEvent;
import org.tmatesoft.translator.sync2.SpoolLocations;
import org.tmatesoft.translator.repository.SvnRepository;
import org.tmatesoft.translator.util.ChangeSet;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Prepares install event objects for subsequent output in a readable form.
 */
public class InstallReporter implements InstallListener {

    private final ConsoleReporter output;
    private final InstallArguments options;
    /**
     * Resolved once in the constructor and used for log lines, warnings and the registration
     * notice.
     */
    private final SvnRepository repositoryPath;
    /**
     * Receives the location-detection callbacks that this class forwards, so that part of the
     * output matches the configure command.
     */
    private final ConfigureReporter locationDetector;

    /**
     * Stays -1 until startInstall stores the current time; reportSuccess measures elapsed time
     * from this value.
     */
    private long startTime;
    /**
     * In Git-to-Subversion mode this counts translated commits. In the other direction it holds
     * the highest revision seen so far.
     */
    private long translatedCount;
    /**
     * currentRevision and totalRevisions are the two numbers passed to percentOf for the progress
     * bar.
     */
    private long currentRevision;
    private long totalRevisions;
    /**
     * Null until startTranslation sets it; every later callback picks its wording and counting
     * from it.
     */
    private Direction direction;
    /**
     * Backup entries gathered by repositoryBackup; they are printed only when a rebuild was
     * requested.
     */
    private final List backups;

    private Date expiryDate;
    private Date registrationDate;
    /**
     * LicenseViolation entries gathered by violateLicense. When this list is non-empty, the other
     * registration messages are not shown.
     */
    private final List violations;
    /**
     * The first binaries or error message prints a leading blank line, and these two flags stop
     * the following ones from adding more.
     */
    private boolean binariesReported;
    private boolean errorReported;
    /**
     * Set once a location mapping has been printed, because that block already ends with a blank
     * line.
     */
    private boolean locationsDetected;
    private boolean svnRepositoryDetected;

    /**
     * Falls back to the absolute form of the repository path when forPath throws
     * TranslatorException. It then creates both lists before reset, which clears them and sets the
     * counters to their starting values.
     */
    public InstallReporter(@NotNull ConsoleReporter output, @NotNull InstallArguments options) {
        this.output = output;
        this.options = options;
        SvnRepository repository;
        try {
            repository = SvnRepository.forPath(options.getRepositoryDir());
        } catch (TranslatorException e) {
            // fall back to the absolute form of the configured path
            repository = SvnRepository.forAbsolutePath(options.getRepositoryDir().getAbsoluteFile());
        }
        this.repositoryPath = repository;
        this.locationDetector = new ConfigureReporter(output, options, false);
        this.backups = new ArrayList();
        this.violations = new ArrayList();
        reset();
    }

    /**
     * Sets counters, dates and flags back to their starting values and empties the collected
     * backups and violations.
     */
    private void reset() {
        startTime = -1L;
        translatedCount = 0L;
        currentRevision = 0L;
        totalRevisions = 0L;
        direction = null;
        backups.clear();
        registrationDate = null;
        expiryDate = null;
        binariesReported = false;
        errorReported = false;
        locationsDetected = false;
        backups.clear();
        violations.clear();
    }

    public void startInstall() {
        // The time is recorded before the version is printed, so the total reported later covers
        // the whole install, including this output.
        startTime = System.currentTimeMillis();
        output.printVersion();
    }

    public void startConfigure() {
    }

    public void registeredInSharedDaemon(DaemonHome daemonHome) {
        output.printNewLine();
        output.println2("Repository registered in shared daemon at '%s'", new Object[] {
            daemonHome.getDirectory()
        });
    }

    public void gitRepositoryServiceDetected(HookHost hostParams) {
    }

    public void unregisteredFromSharedDaemon(DaemonHome daemonHome) {
        output.printNewLine();
        output.println2("Repository unregistered from shared daemon at '%s'", new Object[] {
            daemonHome.getDirectory()
        });
    }

    /**
     * Whatever flag is passed here decides whether rollback prints its message.
     */
    public void detectedSvnRepositoryBeforeInstall(boolean empty) {
        svnRepositoryDetected = empty;
    }

    public void defaultSharedOptionValueDetected(boolean sameSet, String optionName, String optionTitle, String existingValue, String newValue) {
        locationDetector.defaultSharedOptionValueDetected(sameSet, optionName, optionTitle, existingValue, newValue);
    }

    public void startLocationsDetection() {
        locationDetector.startLocationsDetection();
    }

    /**
     * Marking locations as detected makes startLocationSync skip its extra blank line.
     */
    public void finishLocationsDetection(List projects) {
        locationDetector.finishLocationsDetection(projects);
        locationsDetected = true;
    }

    public void finishConfigure(File log) {
    }

    public void abortConfigure(File log) {
    }

    /**
     * Prints one path pair per configured reference: the Git repository root and the translation
     * root.
     */
    public void detectedLocations(@NotNull LaunchConfiguration cfg) {
        Set references;
        references = cfg.getReferences();
        output.printNewLine();
        output.println2("Subversion to Git mapping has been found:", new Object[0]);
        for (LocationOptions loc : (Set<LocationOptions>) references) {
            output.printPathMessage(loc.getGitRepositoryRoot(), loc.getTranslationRoot());
        }

        output.printNewLine();
        // Has the same effect on spacing as finishLocationsDetection.
        locationsDetected = true;
    }

    public void binariesInstalled(ProductVersion current) {
        // A blank line is printed only if no binaries or error message has been shown yet, so
        // consecutive status lines stay together.
        if (!binariesReported && !errorReported) {
            output.printNewLine();
        }
        output.println2("%s binaries have been installed (version %s#%s).", new Object[] {
            current.getReadableName(), current.getVersion(), current.getBuildNumber()
        });
        binariesReported = true;
    }

    public void binariesUpgraded(ProductVersion previousVersion, ProductVersion newVersion) {
        if (!binariesReported && !errorReported) {
            output.printNewLine();
        }
        // The output shows the product name and the old and new version#build, joined by '>'.
        output.println2("%s binaries have been upgraded (%s#%s > %s#%s).", new Object[] {
            newVersion.getReadableName(), previousVersion.getVersion(), previousVersion.getBuildNumber(), newVersion.getVersion(), newVersion.getBuildNumber()
        });
        binariesReported = true;
    }

    public void rollback() {
        // Nothing is printed unless detectedSvnRepositoryBeforeInstall was called with true.
        if (svnRepositoryDetected) {
            output.println2("All changes made to your Subversion repository have been rolled back.", new Object[0]);
            output.printNewLine();
        }
    }

    public void resetErrorState(@Nullable ChangeSet error) {
        reportPreviousErrors(error, "installation");
    }

    /**
     * Example: a null change set prints the "cleared" message. An interrupted one with operation
     * "installation" prints "Continuing after an interrupted installation." Either way
     * errorReported is set, which suppresses later leading blank lines.
     */
    public void reportPreviousErrors(@Nullable ChangeSet error, String operation) {
        if (!binariesReported && !errorReported) {
            output.printNewLine();
        }
        if (error != null && error.isInterrupted()) {
            output.println2("Continuing after an interrupted %s.", new Object[] {
                operation
            });
        } else {
            output.println2("Information on previously encountered errors is cleared.", new Object[0]);
        }
        errorReported = true;
    }

    /**
     * Writes only to the log, not the console. Resetting translatedCount here means each
     * translation run counts from zero.
     */
    public void startTranslation(@NotNull LaunchConfiguration cfg, Direction direction, long fromRevision) {
        this.direction = direction;
        translatedCount = 0L;
        if (direction == Direction.GIT_TO_SVN) {
            AppLogger.getLogger().info("Translating Git commits to Subversion revisions...");
            AppLogger.getLogger().info("From: '%s'", new Object[] {
                options.getSourceLocation()
            });
            AppLogger.getLogger().info("Into: '%s'", new Object[] {
                repositoryPath.getRootDir()
            });
        } else {
            AppLogger.getLogger().info("Translating Subversion revisions to Git commits...");
            AppLogger.getLogger().info("Subversion revisions: %s.", new Object[] {
                Long.valueOf(fromRevision)
            });
        }
    }

    /**
     * SneakyThrows lets the exception returned by TranslatorException.wrap be thrown without a
     * throws clause.
     */
    @lombok.SneakyThrows
    public void startLocationSync(@NotNull LaunchConfiguration cfg, @NotNull LocationOptions loc, @NotNull File gitRoot) {
        // Both branches print the same blank line, so it is skipped only when no binaries or error
        // message was shown and a location mapping has already ended with a blank line.
        if (binariesReported || errorReported) {
            output.printNewLine();
        } else
        if (!locationsDetected) {
            output.printNewLine();
        }
        // With exactly one reference, no per-location header is printed and the plain announcement
        // is used. With several, each location gets a "Processing" line and an indented
        // announcement.
        boolean singleLocationOnly = cfg.getReferences().size() == 1;
        String locationRoot;
        String translationRoot;
        RepoLocation absoluteLocation;
        RepoLocation absolutePath;
        try {
            if (!singleLocationOnly) {
                locationRoot = ConsoleReporter.formatPath(loc.getTranslationRoot());
                output.println2("Processing '%s'", new Object[] {
                    locationRoot
                });
                absoluteLocation = SpoolLocations.resolveWithFile(cfg, repositoryPath.getRootDir());
                translationRoot = loc.getTranslationRoot();
                // A translation root of "." or "/" means the location root itself, so nothing is
                // appended to the resolved location.
                if (".".equals(translationRoot) || "/".equals(translationRoot)) {
                    absolutePath = absoluteLocation;
                } else {
                    absolutePath = absoluteLocation.appendPath(translationRoot);
                }
                AppLogger.getLogger().info("Translating '%s' to '%s'.", new Object[] {
                    absolutePath, gitRoot
                });
                announceTranslationBold();
            } else {
                announceTranslationPlain();
                AppLogger.getLogger().info("Translating '%s'.", new Object[] {
                    repositoryPath.getRootDir()
                });
            }
        }
        catch (RuntimeException e) {
            // Runtime failures from path resolution or formatting are turned into
            // TranslatorException.
            throw TranslatorException.wrap(e);
        }
    }

    private void announceTranslationBold() {
        announceTranslation(true);
    }

    private void announceTranslationPlain() {
        announceTranslation(false);
    }

    /**
     * Only SVN_TO_GIT selects the Subversion-to-Git wording. Any other value, including a null
     * direction, gets the Git-to-Subversion text.
     */
    private void announceTranslation(boolean bold) {
        String message;
        if (direction == Direction.SVN_TO_GIT) {
            message = "Translating Subversion revisions to Git commits...";
        } else {
            message = "Translating Git commits to Subversion revisions...";
        }
        if (bold) {
            output.printIndented(message, new Object[0]);
        } else {
            output.println2(message, new Object[0]);
        }
    }

    public void startTranslation(@NotNull TranslationStart event) {
    }

    /**
     * Each new range restarts the position at zero and uses the range's upper revision as the
     * progress denominator.
     */
    public void onProgressRange(@NotNull ProgressRange event) {
        currentRevision = 0L;
        totalRevisions = event.getToRevision();
    }

    /**
     * In Git-to-Subversion mode each event counts as one more commit. A negative revision is
     * replaced by the running count, so the third commit with revision -1 is shown as r3.
     */
    public void onTranslation(@NotNull CommitTranslation event) {
        if (direction == Direction.GIT_TO_SVN) {
            translatedCount++;
            currentRevision++;
            String branchName = ObjectId.toString(SkipRecord.toObjectId(event.getCommit()));
            long revision = event.getRevision();
            if (revision < 0L) {
                revision = translatedCount;
            }
            int percent = output.percentOf(currentRevision, totalRevisions);
            String progressBar = output.progressBar(percent);
            output.printProgress("%s => r%s  |  %s%%  %s", new Object[] {
                branchName, Long.valueOf(revision), Integer.valueOf(percent), progressBar
            });
        } else {
            // In Subversion-to-Git mode the position is the revision itself, with anything at or
            // below zero clamped to 0. For example, revision 50 with a total of 200 passes 50 and
            // 200 to percentOf, and translatedCount keeps the larger of its old value and 50.
            long revision = event.getRevision();
            currentRevision = revision <= 0L ? 0L : revision;
            translatedCount = Math.max(translatedCount, currentRevision);
            String branchName = ObjectId.toString(SkipRecord.toObjectId(event.getCommit()));
            int percent = output.percentOf(currentRevision, totalRevisions);
            String progressBar = output.progressBar(percent);
            output.printProgress("r%s => %s  |  %s%%  %s", new Object[] {
                Long.valueOf(currentRevision), branchName, Integer.valueOf(percent), progressBar
            });
        }
    }

    public void onSkipCommit(@NotNull SkipCommit event) {
    }

    public void startConflictResolution(@NotNull UnsyncedCommitsStart event) {
    }

    public void doneConflictResolution(@NotNull UnsyncedCommitsDone event) {
    }

    public void doneTranslation(@NotNull TranslationDone event) {
    }

    /**
     * Calls printProgress with null, as the failure and interruption paths do, before listing any
     * commits that were left unsynchronized.
     */
    public void syncDone(@NotNull SyncCompleted event) {
        output.printProgress(null, new Object[0]);
        if (!event.getRemainingCommits().isEmpty()) {
            output.printUnsyncedCommits(event.getRemainingCommits());
        }
    }

    public void failedTranslation(TranslationDone translation, Throwable throwable) {
    }

    /**
     * Follows the same logic as onTranslation but takes the commit id and revision from the event
     * notes. Change both methods together so their progress output stays the same.
     */
    public void onCommitTranslated(@NotNull RepositoryEvent event) {
        if (direction == Direction.GIT_TO_SVN) {
            translatedCount++;
            currentRevision++;
            String branchName = ObjectId.toString(SkipRecord.toObjectId(event.getNotes().getCommitId()));
            long revision = event.getNotes().getRevision();
            if (revision < 0L) {
                revision = translatedCount;
            }
            int percent = output.percentOf(currentRevision, totalRevisions);
            String progressBar = output.progressBar(percent);
            output.printProgress("%s => r%s  |  %s%%  %s", new Object[] {
                branchName, Long.valueOf(revision), Integer.valueOf(percent), progressBar
            });
        } else {
            long revision = event.getNotes().getRevision();
            currentRevision = revision <= 0L ? 0L : revision;
            translatedCount = Math.max(translatedCount, currentRevision);
            String branchName = ObjectId.toString(SkipRecord.toObjectId(event.getNotes().getCommitId()));
            int percent = output.percentOf(currentRevision, totalRevisions);
            String progressBar = output.progressBar(percent);
            output.printProgress("r%s => %s  |  %s%%  %s", new Object[] {
                Long.valueOf(currentRevision), branchName, Integer.valueOf(percent), progressBar
            });
        }
    }

    public void onSyncEvent(@NotNull SkipEvent event) {
    }

    public void finishLocationSync() {
    }

    /**
     * Backups are only stored here; reportRebuiltRepositories prints them at the end of a
     * successful run.
     */
    public void repositoryBackup(Backup backup) {
        backups.add(backup);
    }

    public void finishTranslation(long lastTranslatedRevision, LaunchConfiguration cfg) {
        reportSuccess("installation", lastTranslatedRevision);
    }

    /**
     * Elapsed time is cut to whole seconds, so 2500 ms is shown as 2. In Subversion-to-Git mode
     * the reported figure is the last translated revision, clamped to 0. In the other direction it
     * is the counted commits. The operation name is upper-cased, so "installation" ends with
     * "INSTALLATION SUCCESSFUL".
     */
    void reportSuccess(String operation, long lastTranslatedRevision) {
        long elapsedTime = System.currentTimeMillis() - startTime;
        elapsedTime /= 1000L;
        if (lastTranslatedRevision <= 0L) {
            lastTranslatedRevision = 0L;
        }
        output.printNewLine();
        if (direction == Direction.SVN_TO_GIT) {
            output.printIndented("Subversion revisions translated: %s.", new Object[] {
                Long.valueOf(lastTranslatedRevision)
            });
        } else {
            output.printIndented("Git commits translated: %s.", new Object[] {
                Long.valueOf(translatedCount)
            });
        }
        output.printIndented("Total time: %s seconds.", new Object[] {
            Long.valueOf(elapsedTime)
        });
        if (options.isRebuildRequested()) {
            reportRebuiltRepositories();
        }
        output.printNewLine();
        output.println2("%s SUCCESSFUL", new Object[] {
            operation.toUpperCase()
        });
    }

    /**
     * Prints nothing when no backups were collected. One backup gets the singular message and its
     * copy location. Several get a heading, then each original path with its copy indented below.
     * Null entries are skipped in both cases.
     */
    private void reportRebuiltRepositories() {
        if (backups.isEmpty()) {
            return;
        }
        if (backups.size() == 1) {
            Backup b = (Backup)backups.get(0);
            output.printNewLine();
            output.println2("Git repository has been rebuilt.", new Object[0]);
            if (b != null) {
                output.println2("Original Git repository copied to '%s'", new Object[] {
                    b.getBackupPath()
                });
            }
        } else {
            output.printNewLine();
            output.println2("Git repositories have been rebuilt.", new Object[0]);
            for (Backup b : (List<Backup>) backups) {
                if (b != null) {
                    output.println2("Original Git repository '%s'", new Object[] {
                        b.getOriginalPath()
                    });
                    output.printIndented("copied to '%s'", new Object[] {
                        b.getBackupPath()
                    });
                }
            }
        }
    }

    public void restoreBackup(Backup backup) {
        output.println2("Restoring git repository at '%s' from backup at '%s'.", new Object[] {
            backup.getOriginalPath(), backup.getBackupPath()
        });
    }

    public void warnOnFailedGitRepositoryImport(File gitRepositoryRoot) {
        output.printNewLine();
        // A single formatted message of three WARNING lines, naming the Subversion repository and
        // the Git root that will not be imported.
        output.println2("WARNING: Subversion repository at '%s' is not empty.\n" + "WARNING: It is only possible to import Git repository into an empty Subversion repository.\n" + "WARNING: Commits will not be imported from '%s'.", new Object[] {
            repositoryPath.getRootDir(), gitRepositoryRoot
        });
    }

    public void warnOnFailedToDeleteErrorReport(@NotNull File file) {
        output.printNewLine();
        output.println2("WARNING: Failed to delete file '%s';", new Object[] {
            file.getAbsolutePath()
        });
        // Each WARNING is printed with its own println2 call.
        output.println2("WARNING: Please delete this file manually to enable access to repositories.", new Object[0]);
    }

    public void registerTrialLicense(RegistrationData registration, Date until, Date today) {
        registrationDate = until;
        expiryDate = today;
    }

    public void violateLicense(List violations) {
        // Violations add up across calls and are never replaced; reset is the only method that
        // empties the list.
        this.violations.addAll(violations);
    }

    public void finishInstall() {
        showRegistrationStatus();
    }

    /**
     * Only one block is shown, chosen in this order: license violations, then the key expiry for
     * an EAP build when expiryDate is set, then the unregistered notice when registrationDate is
     * set. If none apply, nothing is printed.
     */
    private void showRegistrationStatus() {
        if (!violations.isEmpty()) {
            showViolations();
        } else
        if (ProductVersion.getInstance().isEap() && expiryDate != null) {
            showTrialExpiry();
        } else
        if (registrationDate != null) {
            showUnregisteredNotice();
        }
    }

    private void showViolations() {
        output.printNewLine();
        output.println2("WARNING: Important information on %s registration:", new Object[] {
            ProductVersion.getInstance().getReadableName()
        });
        for (LicenseViolation violation : (List<LicenseViolation>) violations) {
            output.println2(violation.getMessage(), new Object[0]);
        }

    }

    private void showTrialExpiry() {
        output.printNewLine();
        // Style 2 is DateFormat.MEDIUM, formatted for the default locale.
        DateFormat df = SimpleDateFormat.getDateInstance(2);
        output.println2("This EAP build registration key expires on %s.\n" + "Upon registration key expiration %s will remain fully functional.", new Object[] {
            df.format(expiryDate), ProductVersion.getInstance().getReadableName()
        });
    }

    private void showUnregisteredNotice() {
        output.printNewLine();
        // The positional %1$s is reused several times, so the product name appears in each
        // sentence while the argument array has only three entries.
        output.println2("Your copy of %1$s is not registered for repository at '%2$s'.\n" + "You may use %1$s for evaluation purposes.\n\n" + "For production use, please obtain registration key at http://www.%3$s/ and register %1$s.\n" + "Registration is free for Open Source, Educational and Startup projects.", new Object[] {
            ProductVersion.getInstance().getReadableName(), repositoryPath.getRootDir(), ProductVersion.getInstance().getHost()
        });
    }

    public void cancelInstall() {
        reportInterrupted("installation");
    }

    /**
     * Everything goes to the error output. It prints blank lines, then "<OPERATION> INTERRUPTED"
     * in red, then a resume hint: the script name, the command name and the repository path,
     * quoted if needed.
     */
    void reportInterrupted(@NotNull String operation) {
        output.printProgress(null, new Object[0]);
        output.printErrorFormatted("", new Object[0]);
        output.printErrorFormatted("", new Object[0]);
        output.printRedErrorLine((new StringBuilder()).append(operation.toUpperCase()).append(" INTERRUPTED").toString());
        output.printErrorFormatted("", new Object[0]);
        output.printErrorFormatted("You may continue %s later by running a command:", new Object[] {
            operation
        });
        output.printIndentedLine((new StringBuilder()).append(ProductVersion.getInstance().getScriptName()).append(" ").append(options.getCommandName()).append(" ").append(ConsoleReporter.quoteIfNeeded(options.getRepositoryDir().getPath())).toString(), new Object[0]);
    }

    public void abortInstall() {
        reportFailed("installation");
    }

    /**
     * Calls printProgress with null before the blank lines and the red "<OPERATION> FAILED" line,
     * e.g. "INSTALLATION FAILED".
     */
    void reportFailed(String operation) {
        output.printProgress(null, new Object[0]);
        output.printNewLine();
        output.printRedLine((new StringBuilder()).append(operation.toUpperCase()).append(" FAILED").toString());
        output.printNewLine();
    }

    public void userVisibleConfigBackup(Backup backup) {
    }

    public void authorsMappingBackup(Backup backup) {
    }

}
