/*
 * Evaluates the registration rules for one repository and returns the LicenseViolation objects
 * found, as a list that is empty when every check passes. A caller configures an instance through
 * setters, most of them chainable, then calls checkLicense. That method first loads unset inputs
 * from the AbstractRepository context through applyDefaults, then runs the enabled checks in a
 * fixed order. An empty set of enabled checks counts as all checks enabled. Date rules compare
 * whole days, after clearTimeOfDay moves each date to midnight in the default time zone.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.core.layout.CommitAuthorCollector;
import org.tmatesoft.translator.config.LaunchConfiguration;
import org.tmatesoft.translator.config.RegistrationSettings;
import org.tmatesoft.translator.crypto.LicenseViolation;
import org.tmatesoft.translator.crypto.LicenseVersion;
import org.tmatesoft.translator.crypto.RepositoryLicense;
import org.tmatesoft.translator.crypto.ViolationType;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.ProductVersion;
import org.tmatesoft.translator.util.TranslatorException;

public class License {
	
	/**
	 * Setting this system property to exactly the string true makes an EAP build run the full
	 * check list, the same as setForceCheck(true); any other value, including TRUE, is ignored.
	 */
	public static final String FORCE_LICENSE_CHECK_PROPERTY = "subgit.forceLicenseCheck";
	
	/**
	 * 86,400,000 fits in an int, but the spans built from it do not: the EAP span of 3L * 30 days
	 * is 7,776,000,000 ms, so callers multiply by a long literal first.
	 */
	private static final long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;
	/**
	 * SimpleDateFormat pattern for dates shown in messages: full month name, two-digit day and
	 * four-digit year. Month names follow the default locale because no locale is passed.
	 */
	private static final String DATE_PATTERN = "MMMM dd, yyyy";
	
	@NotNull
	private final AbstractRepository context;
	/**
	 * Violation types to run; an empty set means all types (see isCheckEnabled). applyDefaults
	 * fills an empty set with every ViolationType, and the EAP and external paths narrow it again.
	 */
	@NotNull
	private final EnumSet enabledChecks;
	
	private LaunchConfiguration repositoryFormat;
	private RegistrationSettings licenseData;
	private String repositoryId;
	private RepositoryLicense repository;
	private ProductVersion product;
	private boolean forceCheck;
	/**
	 * Caller-supplied count for the global committers check. It stays null until
	 * setGlobalCommitters is called, and while it is null that check reports nothing.
	 */
	@Nullable
	private Integer globalCommitters;
	
	public License(@NotNull AbstractRepository context) {
		this.context = context;
		
		this.enabledChecks = EnumSet.noneOf(ViolationType.class);
		this.forceCheck = false;
	}
	
	@NotNull
	public AbstractRepository getContext() {
		return context;
	}
	
	@NotNull
	public PlatformEnvironment getEnvironment() {
		return context.getEnvironment();
	}
	
	public LaunchConfiguration getRepositoryFormat() {
		return repositoryFormat;
	}
	
	public License setRepositoryFormat(LaunchConfiguration facade) {
		this.repositoryFormat = facade;
		return this;
	}
	
	public RegistrationSettings getLicenseData() {
		return licenseData;
	}
	
	public License setLicenseData(RegistrationSettings licenseData) {
		this.licenseData = licenseData;
		return this;
	}
	
	public License enableCheck(@NotNull ViolationType type) {
		enabledChecks.add(type);
		return this;
	}
	
	public License disableCheck(@NotNull ViolationType type) {
		enabledChecks.remove(type);
		return this;
	}
	
	public License clearChecks() {
		enabledChecks.clear();
		return this;
	}
	
	/**
	 * Returns the live set rather than a copy, so any caller that mutates it changes which checks
	 * run.
	 */
	public EnumSet getEnabledChecks() {
		return enabledChecks;
	}
	
	/**
	 * An empty set enables every type; otherwise only the listed types run. For example, after
	 * clearChecks plus enableCheck(LICENSE_EXPIRED), NO_LICENSE is off, so a null repository id no
	 * longer short-circuits collectViolations.
	 */
	private boolean isCheckEnabled(@NotNull ViolationType type) {
		return getEnabledChecks().isEmpty() || getEnabledChecks().contains(type);
	}
	
	public String getRepositoryId() {
		return repositoryId;
	}
	
	public void setRepositoryId(String id) {
		this.repositoryId = id;
	}
	
	public RepositoryLicense getRepository() {
		return repository;
	}
	
	public void setRepository(@Nullable RepositoryLicense settings) {
		this.repository = settings;
	}
	
	public boolean isForceCheck() {
		return forceCheck;
	}
	
	public License setForceCheck(boolean force) {
		this.forceCheck = force;
		return this;
	}
	
	/**
	 * Falls back to the shared ProductVersion instance without storing it; applyDefaults is what
	 * stores that default in the field.
	 */
	public ProductVersion getProduct() {
		if (product == null) {
			return ProductVersion.getInstance();
		}
		return product;
	}
	
	public License setProduct(@Nullable ProductVersion product) {
		this.product = product;
		return this;
	}
	
	@Nullable
	public Integer getGlobalCommitters() {
		return globalCommitters;
	}
	
	public void setGlobalCommitters(int count) {
		this.globalCommitters = count;
	}
	
	/**
	 * Loads only inputs that are still null, so values set beforehand win. The order matters: the
	 * repository id defaults to the URL in the license data, and the repository license can only
	 * be opened once an id exists.
	 */
	public License applyDefaults() throws TranslatorException {
		if (getRepositoryFormat() == null) {
			setRepositoryFormat(getContext().loadRepositoryInfo());
		}
		if (getLicenseData() == null) {
			setLicenseData(getContext().loadSettings());
		}
		if (getRepositoryId() == null) {
			setRepositoryId(getLicenseData().getUrl());
		}
		// With no id the repository license stays null, and collectViolations then reports
		// NO_LICENSE when that check is enabled.
		if (getRepository() == null) {
			String id = getRepositoryId();
			if (id != null) {
				//noinspection ConstantConditions
				RepositoryLicense settings = getEnvironment().createRepositoryRoot(getEnvironment().getSystemLocation()).openLicense(id);
				settings.save();
				setRepository(settings);
			}
		}
		if (product == null) {
			setProduct(ProductVersion.getInstance());
		}
		// Filling an empty set with every type does not change which checks run, since empty
		// already meant all, but it makes the logged set list them.
		if (getEnabledChecks().isEmpty()) {
			getEnabledChecks().addAll(EnumSet.allOf(ViolationType.class));
		}
		return this;
	}
	
	/**
	 * Chooses one of three paths. For an externally licensed repository, checks are cut to
	 * LICENSE_EXPIRED and then collected. For a non-EAP build or a forced check, all enabled
	 * checks are collected. For an EAP build without force, only the EAP expiry is tested, and the
	 * other checks run only after that build has expired.
	 */
	public List checkLicense() throws TranslatorException {
		// Must run first, because isExternallyLicensed and every check read the license data and
		// repository id that this call may load.
		applyDefaults();
		
		boolean eap = getProduct().isEap();
		boolean external = isExternallyLicensed();
		
		if (external) {
			// Replaces whatever checks were enabled, so on this path only the expiry of the
			// registration key can be reported; the change stays on this instance.
			clearChecks();
			enableCheck(ViolationType.LICENSE_EXPIRED);
			
			AppLogger.getLogger().info("License check; external license: Atlassian Stash; types: %s", getEnabledChecks());
		} else {
			AppLogger.getLogger().info("License check; EAP: %s; types: %s", eap, getEnabledChecks());
		}
		
		List violations;
		
		if (!eap || isLicenseCheckRequired() || external) {
			violations = collectViolations();
		} else {
			violations = getEapViolations();
		}
		
		AppLogger.getLogger().info("License violations: %s", violations.isEmpty() ? "none" : violations);
		return violations;
	}
	
	/**
	 * Returns false when there is no repository id; otherwise asks the license data. It reads the
	 * field directly, so licenseData must already be set or loaded.
	 */
	private boolean isExternallyLicensed() {
		if (getRepositoryId() == null) {
			return false;
		}
		
		return licenseData.isStashServer(getRepositoryId());
	}
	
	private boolean isLicenseCheckRequired() {
		return isForceCheck() || "true".equals(System.getProperty(FORCE_LICENSE_CHECK_PROPERTY));
	}
	
	/**
	 * Returns an empty list while the EAP build has not expired, and skips every other check.
	 * After expiry the EAP violation comes first, followed by the other enabled checks.
	 * EAP_BUILD_EXPIRED is removed from the enabled set before that, and the removal persists on
	 * this instance.
	 */
	private List getEapViolations() {
		LicenseViolation violation = checkEapExpired();
		if (violation == null) {
			return Collections.emptyList();
		}
		
		disableCheck(ViolationType.EAP_BUILD_EXPIRED);
		List others = collectViolations();
		
		List result = new ArrayList();
		result.add(violation);
		result.addAll(others);
		
		return result;
	}
	
	/**
	 * With no repository id and NO_LICENSE enabled, the single NO_LICENSE violation is the whole
	 * result. Otherwise up to nine checks run in the order below, each adding at most one
	 * violation, so the list keeps that order.
	 */
	private List collectViolations() {
		if (getRepositoryId() == null && isCheckEnabled(ViolationType.NO_LICENSE)) {
			return Collections.singletonList(createNoLicenseViolation());
		}
		
		List violations = new ArrayList();
		
		if (isCheckEnabled(ViolationType.INVALID_REPOSITORY_SIGNATURE)) {
			LicenseViolation violation = checkRepositorySignature();
			if (violation != null) {
				violations.add(violation);
			}
		}
		if (isCheckEnabled(ViolationType.SUPPORTED_VERSIONS_MISMATCH)) {
			LicenseViolation violation = checkSupportedVersions();
			if (violation != null) {
				violations.add(violation);
			}
		}
		if (isCheckEnabled(ViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED)) {
			LicenseViolation violation = checkUpgradeLimit();
			if (violation != null) {
				violations.add(violation);
			}
		}
		if (isCheckEnabled(ViolationType.REPOSITORIES_LIMIT_EXCEEDED)) {
			LicenseViolation violation = checkRepositoriesLimit();
			if (violation != null) {
				violations.add(violation);
			}
		}
		if (isCheckEnabled(ViolationType.REPOSITORY_COMMITTERS_LIMIT_EXCEEDED)) {
			LicenseViolation violation = checkRepositoryCommittersLimit();
			if (violation != null) {
				violations.add(violation);
			}
		}
		if (isCheckEnabled(ViolationType.GLOBAL_COMMITTERS_LIMIT_EXCEEDED)) {
			LicenseViolation violation = checkGlobalCommittersLimit();
			if (violation != null) {
				violations.add(violation);
			}
		}
		if (isCheckEnabled(ViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH)) {
			LicenseViolation violation = checkRepositoryIdMismatch();
			if (violation != null) {
				violations.add(violation);
			}
		}
		if (isCheckEnabled(ViolationType.TRIAL_LICENSE_EXPIRED)) {
			LicenseViolation violation = checkTrialExpired();
			if (violation != null) {
				violations.add(violation);
			}
		}
		if (isCheckEnabled(ViolationType.LICENSE_EXPIRED)) {
			LicenseViolation violation = checkLicenseExpired();
			if (violation != null) {
				violations.add(violation);
			}
		}
		
		return violations;
	}
	
	/**
	 * %1$s is the product name, used three times; %2$s is the repository directory and %3$s the
	 * product host.
	 */
	private LicenseViolation createNoLicenseViolation() {
		return new LicenseViolation(ViolationType.NO_LICENSE, "Your copy of %1$s is not registered for repository at '%2$s'\n\n" +
				"You may continue to use %1$s for evaluation purposes.\n\n" +
				"For production use, please obtain another registration key at http://www.%3$s/ and register %1$s.\n" +
				"Registration is free for Open Source, Educational and Startup projects.",
				getProduct().getReadableName(), getContext().getRepositoryDir(), getProduct().getHost());
	}
	
	/**
	 * Any failure while creating the repository UUID is logged and treated as no UUID, which
	 * passes. A violation needs a UUID that is missing from the revisions listed in the license
	 * data.
	 */
	private LicenseViolation checkRepositorySignature() {
		RepositoryUuid uuid = null;
		try {
			uuid = getContext().createConfig();
		} catch (Throwable t) {
			AppLogger.getLogger().info(t);
		}
		
		if (uuid != null && !getLicenseData().getRevisions().contains(uuid)) {
			return createInvalidSignatureViolation(getContext().getRepositoryDir());
		}
		
		return null;
	}
	
	/**
	 * Static and built from ProductVersion.getInstance() rather than getProduct(), so a product
	 * set through setProduct does not change this message.
	 */
	public static LicenseViolation createInvalidSignatureViolation(File repo) {
		return new LicenseViolation(ViolationType.INVALID_REPOSITORY_SIGNATURE, "Repository at '%s' has invalid signature.\n\n" +
				"Please report an issue at %s\n or contact %s support at support@%s.\n",
				repo, ProductVersion.getInstance().getIssuesTrackerUrl(), ProductVersion.getInstance().getReadableName(), ProductVersion.getInstance().getHost());
	}
	
	/**
	 * No supported-version range recorded for the id means no restriction; otherwise that range
	 * must accept both the current version and its EAP flag.
	 */
	@Nullable
	private LicenseViolation checkSupportedVersions() {
		LicenseVersion supportedVersions = getLicenseData().getConnectionMode(getRepositoryId());
		if (supportedVersions == null) {
			return null;
		}
		
		ProductVersion version = getProduct();
		
		if (supportedVersions.supports(version.getVersion(), version.isEap())) {
			return null;
		}
		
		return new LicenseViolation(ViolationType.SUPPORTED_VERSIONS_MISMATCH, "Your %1$s registration key for repository " +
				"at '%2$s' is not valid" +
				" for %1$s version %4$s;\n  supported versions are %5$s or older.\n\n" +
				"You may continue to use %1$s for evaluation purposes.\n\n" +
				"For production use, please obtain another registration key at http://www.%3$s/ and register %1$s.\n" +
				"Registration is free for Open Source, Educational and Startup projects.",
				version.getReadableName(), getContext().getRepositoryDir(), version.getHost(),
				version.getVersion(), supportedVersions.toString());
	}
	
	/**
	 * Passes when no first-seen date is recorded, or when the build date lies before midnight at
	 * the start of the first-seen day. For example, with a first-seen time during day D, a build
	 * from any time on day D-1 passes. A build on day D or later fails, and the message names day
	 * D.
	 */
	@Nullable
	private LicenseViolation checkUpgradeLimit() {
		Date lastSeen = getLicenseData().getFirstSeen(getRepositoryId());
		if (lastSeen == null) {
			return null;
		}
		
		Date buildDate = getBuildDate();
		if (buildDate == null) {
			return null;
		}
		
		Calendar lastSeenCalendar = Calendar.getInstance();
		lastSeenCalendar.setTime(lastSeen);
		
		// Only builds published before the first-seen day are allowed
		clearTimeOfDay(lastSeenCalendar);
		Date firstSeenDate = lastSeenCalendar.getTime();
		
		if (buildDate.before(firstSeenDate)) {
			return null;
		}
		
		if (isCheckEnabled(ViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED)) {
			return new LicenseViolation(
					ViolationType.UPGRADE_UNTIL_LIMIT_EXCEEDED,
					"Registration key is not valid for %1$s version %3$s.\n" +
							"Specified registration key only allows to use %1$s versions published till %4$s.\n" +
							"Please obtain new registration key at http://%2$s and register this repository to use SubGit version %3$s.",
							getProduct().getReadableName(), getProduct().getHost(), getProduct().getVersion(),
							new SimpleDateFormat(DATE_PATTERN).format(firstSeenDate)
			);
		}
		
		return null;
	}
	
	/**
	 * A negative limit means unlimited. The active repositories come from the repository license,
	 * set by the caller or opened in applyDefaults. With a limit of 3, three repositories pass and
	 * four produce the violation.
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	private LicenseViolation checkRepositoriesLimit() {
		int reposLimit = getLicenseData().getLimit(getRepositoryId());
		if (reposLimit < 0) {
			return null;
		}
		
		//noinspection ConstantConditions
		Set repos = getRepository().getActiveRepositories();
		AppLogger.getLogger().info("Repositories: %s; repositories limit: %s", repos.size(), reposLimit);
		if (repos.size() <= reposLimit) {
			return null;
		}
		
		return new LicenseViolation(ViolationType.REPOSITORIES_LIMIT_EXCEEDED,
				"You have exceeded repositories limit set up by your %1$s registration key\n" +
				"for repository at '%2$s':\n" +
				"    Up to %4$s repositories are allowed; %5$s repositories have been found.\n\n" +
				"You may continue to use %1$s for evaluation purposes.\n\n" +
				"For production use, please obtain another registration key at http://www.%3$s/ and register %1$s.\n" +
				"Registration is free for Open Source, Educational and Startup projects.",
				getProduct().getReadableName(), getContext().getRepositoryDir(), getProduct().getHost(),
				reposLimit, repos.size());
	}
	
	/**
	 * A negative limit or Integer.MAX_VALUE disables this check. CommitAuthorCollector counts
	 * authors over the changes since getAuthorsCutoffDate. A failure during that scan is only
	 * logged, and the count gathered so far, possibly zero, is used. With a limit of 5, six
	 * authors produce the violation.
	 */
	@Nullable
	private LicenseViolation checkRepositoryCommittersLimit() {
		int committersLimit = getLicenseData().getMaxRevision(getRepositoryId());
		if (committersLimit < 0 || committersLimit == Integer.MAX_VALUE) {
			return null;
		}
		
		CommitAuthorCollector counter = new CommitAuthorCollector();
		try {
			getContext().updateSince(getAuthorsCutoffDate(), counter);
		} catch (Throwable t) {
			AppLogger.getLogger().info(t);
		}
		
		int committers = counter.getCount();
		AppLogger.getLogger().info("Total authors: %s; committers limit: %s", committers, committersLimit);
		
		if (committers <= committersLimit) {
			return null;
		}
		
		return new LicenseViolation(ViolationType.REPOSITORY_COMMITTERS_LIMIT_EXCEEDED,
				"You have exceeded committers limit set up by your %1$s registration key\n" +
				"for repository at '%2$s':\n" +
				"    Up to %4$s committers are allowed; %5$s committers have been found.\n\n" +
				"You may continue to use %1$s for evaluation purposes.\n\n" +
				"For production use, please obtain another registration key at http://www.%3$s/ and register %1$s.\n" +
				"Registration is free for Open Source, Educational and Startup projects.",
				getProduct().getReadableName(), getContext().getRepositoryDir(), getProduct().getHost(),
				committersLimit, committers);
	}
	
	/**
	 * Uses the same limit rules as the per-repository check but counts nothing itself. It compares
	 * the limit with the value given through setGlobalCommitters and passes when none was given.
	 */
	@Nullable
	private LicenseViolation checkGlobalCommittersLimit() {
		final int committersLimit = getLicenseData().getMinRevision(getRepositoryId());
		if (committersLimit < 0 || committersLimit == Integer.MAX_VALUE) {
			return null;
		}
		if (getGlobalCommitters() == null) return null;
		int committers = getGlobalCommitters();
		
		AppLogger.getLogger().info("Global committers: %s; global committers limit: %s", committers, committersLimit);
		
		if (committers <= committersLimit) {
			return null;
		}
		
		return new LicenseViolation(ViolationType.GLOBAL_COMMITTERS_LIMIT_EXCEEDED,
				"You have exceeded committers limit set up by your %1$s registration key:\n" +
				"    Up to %4$s committers are allowed; %5$s committers have been found.\n\n" +
				"You may continue to use %1$s for evaluation purposes.\n\n" +
				"For production use, please obtain another registration key at http://www.%3$s/ and register %1$s.\n" +
				"Registration is free for Open Source, Educational and Startup projects.",
				getProduct().getReadableName(), getContext().getRepositoryDir(), getProduct().getHost(),
				committersLimit, committers);
	}
	
	/**
	 * Returns the later of midnight one month ago and the last sync date. For example, a sync ten
	 * days ago means only authors since that sync count, while no sync date, or a sync two months
	 * ago, gives the last month.
	 */
	private Date getAuthorsCutoffDate() {
		Date lastYear = getDateOneMonthAgo();
		Date lastSynced = getLicenseData().getSyncDate();
		
		Date cutoff;
		if (lastSynced == null || lastYear.after(lastSynced)) {
			cutoff = lastYear;
		} else {
			cutoff = lastSynced;
		}
		
		return cutoff;
	}
	
	/**
	 * Passes when no UUID is recorded for the id; otherwise raises the violation when that UUID is
	 * absent from the revisions in the license data.
	 */
	@Nullable
	private LicenseViolation checkRepositoryIdMismatch() {
		RepositoryUuid uuid = getLicenseData().getRevisionFor(getRepositoryId());
		if (uuid == null) {
			return null;
		}
		
		if (getLicenseData().getRevisions().contains(uuid)) {
			return null;
		}
		
		return new LicenseViolation(ViolationType.SUPPORTED_REPOSITORY_ID_MISMATCH,
				"Your %s registration key is not valid for repository at '%s'.\n\n" +
						"You may obtain another registration key at http://www.%s/ web site and register %s.\n" +
						"Registration is free for Open Source, Educational and Startup projects.",
				getProduct().getReadableName(), getContext().getRepositoryDir(), getProduct().getHost(),
				getProduct().getReadableName());
	}
	
	/**
	 * Applies only when isEnabled is true for the id. isExpired is true while the end day is still
	 * after today, so the check passes until the end day and reports from that day on.
	 */
	@Nullable
	private LicenseViolation checkTrialExpired() {
		if (!getLicenseData().isEnabled(getRepositoryId())) {
			return null;
		}
		
		Date endDate = getTrialEndDate();
		if (isExpired(endDate)) {
			return null;
		}
		
		return new LicenseViolation(ViolationType.TRIAL_LICENSE_EXPIRED,
				"Your copy of %1$s is not registered for repository at '%2$s'.\n" +
				"You may use %1$s for evaluation purposes.\n\n" +
				"For production use, please obtain registration key at http://www.%3$s/ and register %1$s.\n" +
				"Registration is free for Open Source, Educational and Startup projects.",
				getProduct().getReadableName(), getContext().getRepositoryDir(), getProduct().getHost());
	}
	
	/**
	 * The start date is tried in order: the per-id start date, then the last sync date, then the
	 * current time. The end is five days later, moved to midnight; for a start during day D the
	 * result is midnight at the start of day D+5.
	 */
	@NotNull
	public Date getTrialEndDate() {
		Date startDate = null;
		String id = getRepositoryId();
		if (id != null) {
			startDate = getLicenseData().getStartDate(id);
		}
		if (startDate == null) {
			startDate = getLicenseData().getSyncDate();
		}
		if (startDate == null) {
			startDate = new Date();
		}
		
		long endDateMillis = 5L * MILLIS_PER_DAY + startDate.getTime();
		Calendar endDateCalendar = Calendar.getInstance();
		endDateCalendar.setTimeInMillis(endDateMillis);
		clearTimeOfDay(endDateCalendar);
		return endDateCalendar.getTime();
	}
	
	/**
	 * Non-EAP builds never report here. In the message, the explicit %1$s does not advance the
	 * ordinary %s index, so the final %s takes the fourth argument, the host.
	 */
	@Nullable
	private LicenseViolation checkEapExpired() {
		if (!getProduct().isEap()) {
			return null;
		}
		
		Date endDate = getEapEndDate();
		if (isExpired(endDate)) {
			return null;
		}
		return new LicenseViolation(ViolationType.EAP_BUILD_EXPIRED,
				"You are currently using %s %s Early Access build that has expired on %s.\n\n" +
						"Early Access builds are published solely for evaluation purposes and expire in 3 months after being published.\n" +
						"Please download newer version of %1$s at http://www.%s/ web site.",
						getProduct().getReadableName(), getProduct().getVersion(),
						new SimpleDateFormat(DATE_PATTERN).format(endDate), getProduct().getHost());
	}
	
	/**
	 * Ninety days (3 * 30) after the build date, moved to midnight at the start of that day.
	 */
	@NotNull
	public Date getEapEndDate() {
		long endDateMillis = 3L * 30 * MILLIS_PER_DAY + getBuildDate().getTime();
		Calendar endDateCalendar = Calendar.getInstance();
		endDateCalendar.setTimeInMillis(endDateMillis);
		clearTimeOfDay(endDateCalendar);
		return endDateCalendar.getTime();
	}
	
	@NotNull
	private Date getBuildDate() {
		return resolveBuildDate(getProduct(), getLicenseData());
	}
	
	/**
	 * Never returns null: it falls back from the product build time to the sync date in the
	 * license data, and then to the current time.
	 */
	@NotNull
	public static Date resolveBuildDate(@NotNull ProductVersion product, @NotNull RegistrationSettings data) {
		Date buildDate = product.getBuildTime();
		if (buildDate == null) {
			buildDate = data.getSyncDate();
		}
		if (buildDate == null) {
			buildDate = new Date();
		}
		return buildDate;
	}
	
	/**
	 * Passes when no last-seen date is recorded, or while that date's day is still after today.
	 * From the last-seen day itself onward, the violation is reported.
	 */
	@Nullable
	private LicenseViolation checkLicenseExpired() {
		Date lastSeen = getLicenseData().getLastSeen(getRepositoryId());
		if (lastSeen == null) {
			return null;
		}
		if (isExpired(lastSeen)) {
			return null;
		}
		
		if (isCheckEnabled(ViolationType.LICENSE_EXPIRED)) {
			return new LicenseViolation(
					ViolationType.LICENSE_EXPIRED,
					"Your %1$s registration key for repository " +
							"at '%2$s' has expired.\n" +
							"You may continue to use %1$s for evaluation purposes.\n\n" +
							"For production use, please obtain registration key at http://www.%3$s/ and register %1$s.\n" +
							"Registration is free for Open Source, Educational and Startup projects.",
							getProduct().getReadableName(), getContext().getRepositoryDir(), getProduct().getHost());
		}
		
		return null;
	}
	
	/**
	 * Checks whether the day of the specified date comes after today.
	 * @param date date to check
	 * @return
	 * 		true if the date's day is after today
	 */
	private boolean isExpired(@NotNull Date date) {
		// Both dates are cut to midnight before comparing, so a date later today gives false and
		// only a later calendar day gives true.
		Calendar nowCalendar = Calendar.getInstance();
		clearTimeOfDay(nowCalendar);
		Date nowDate = nowCalendar.getTime();
		
		Calendar expCalendar = Calendar.getInstance();
		expCalendar.setTime(date);
		clearTimeOfDay(expCalendar);
		return nowDate.before(expCalendar.getTime());
	}
	
	/**
	 * Calendar.add keeps the day within the target month, so stepping back from the 31st into a
	 * 30-day month lands on the 30th. Locale.US only selects the Gregorian calendar; the time zone
	 * stays the default one.
	 */
	public static Date getDateOneMonthAgo() {
		Calendar calendar = Calendar.getInstance(Locale.US);
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.MONTH, -1);
		clearTimeOfDay(calendar);
		return calendar.getTime();
	}
	
	/**
	 * roll on YEAR lowers only the year by one, and the time of day is then cleared as in
	 * getDateOneMonthAgo.
	 */
	public static Date getDateOneYearAgo() {
		Calendar calendar = Calendar.getInstance(Locale.US);
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.roll(Calendar.YEAR, -1);
		clearTimeOfDay(calendar);
		return calendar.getTime();
	}
	
	/**
	 * Uses HOUR_OF_DAY so the result is midnight whatever the AM/PM field holds; the calendar's
	 * date and time zone are kept.
	 */
	private static void clearTimeOfDay(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
	
}
