/*
 * Describes the product's version and build data, held in one Properties map whose getters fall
 * back to built-in defaults when a key is absent. Instances come from the jar manifest
 * (getInstance, fromVersionPacket), from a properties file in a metadata directory, or from an
 * explicit version and build number. compareVersions strips an -EAP or -RC suffix, orders the
 * numeric part through Version, and then compares build numbers. checkForUpdate keeps the latest
 * available version in a cache file in the metadata directory and reuses it while it is fresh.
 * Otherwise it downloads properties over HTTP into a temp file and renames that file over the
 * cache.
 */
package org.tmatesoft.translator.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.jar.Attributes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.internal.wc.SVNFileUtil;
import org.tmatesoft.translator.log.AppLogger;
import org.tmatesoft.translator.protocol.Packet;
import org.tmatesoft.translator.sync2.RepositoryFormat;

public class ProductVersion {

    public static final String DEFAULT_PROGRAM_NAME = "subgit";

    private static final String DEFAULT_READABLE_NAME = "SubGit";
    private static final String DEFAULT_SCRIPT_NAME = "subgit";
    /**
     * isUnreleasedBuild treats a build number equal to this default as an unreleased build, and
     * checkForUpdate then never goes to the network.
     */
    private static final String DEFAULT_BUILD_NUMBER = "9999999";
    private static final String DEFAULT_VERSION = "3.0.0-EAP";
    private static final String DEFAULT_BUILD_TIME = "2015-01-03T00:00:00";
    private static final String DEFAULT_HOST = "product.example";
    private static final String DEFAULT_ISSUES_URL = "http://tracker.example/";
    private static final String DEFAULT_CODE_NAME = "'Bobique' EAP";
    private static final String DEFAULT_KEY_NAME = "subgit.key";
    private static final String DEFAULT_REPOSITORY_FORMAT = "1";

    public static final String PROP_SCRIPT_NAME = "Program-Script-Name";
    public static final String PROP_PROGRAM_NAME = "Program-Name";
    public static final String PROP_READABLE_NAME = "Program-Readable-Name";
    public static final String PROP_HOST = "Program-Host";
    public static final String PROP_BUILD_VERSION = "Build-Version";
    public static final String PROP_BUILD_NUMBER = "Build-Number";
    public static final String PROP_BUILD_TIME = "Build-Time";
    public static final String PROP_ISSUES_TRACKER_URL = "Issues-Tracker-URL";
    public static final String PROP_CODE_NAME = "Program-CodeName";
    public static final String PROP_REGISTRATION_KEY_NAME = "Registration-Key-Name";
    public static final String PROP_REPOSITORY_FORMAT = "Repository-Format";

    /**
     * Only these two keys decide whether fromProperties accepts a property set; every other key
     * falls back to its default in the getters.
     */
    private static final Collection REQUIRED_PROPERTIES = Arrays.asList(PROP_BUILD_VERSION, PROP_BUILD_NUMBER);

    private static final String VERSION_FILE_NAME = ".version";
    private static final String AVAILABLE_VERSION_FILE_NAME = ".available_version";
    /**
     * The %s is filled with getHost() in getAvailableVersionUrl.
     */
    private static final String AVAILABLE_VERSION_URL_FORMAT = "http://%s/.100/" + AVAILABLE_VERSION_FILE_NAME;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which is computed in int and fits.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    private static final String BUILD_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Lazily built shared instance; getInstance and setInstance both lock on ProductVersion.class
     * around it.
     */
    private static ProductVersion instance;

    @Nullable
    public static ProductVersion fromProperties(@NotNull Properties properties) {
        // Returns null instead of throwing when a required key is missing, so a downloaded file
        // without Build-Number is simply ignored.
        if (!hasRequiredProperties(properties)) {
            return null;
        }
        return new ProductVersion(properties);
    }

    @NotNull
    public static ProductVersion fromVersionAndBuild(@NotNull String version, String buildNumber) {
        final Properties properties = new Properties();
        properties.setProperty(PROP_BUILD_VERSION, version);
        properties.setProperty(PROP_BUILD_NUMBER, buildNumber);

        // Both required keys were set just above, so the required-key check in fromProperties
        // passes here.
        return (ProductVersion) com.shared.git.core.util.ResultUnwrapper.check(fromProperties(properties));
    }

    /**
     * This is the single source for every getter, and storeToFile writes it out whole, including
     * any manifest attributes it was loaded with.
     */
    @NotNull
    private Properties properties;

    private ProductVersion(@NotNull Properties properties) {
        this.properties = properties;
    }

    @NotNull
    public String getReadableName() {
        return getProperty(PROP_READABLE_NAME, DEFAULT_READABLE_NAME);
    }

    @NotNull
    public String getProgramName() {
        return getProperty(PROP_PROGRAM_NAME, DEFAULT_PROGRAM_NAME);
    }

    @NotNull
    public String getHost() {
        return getProperty(PROP_HOST, DEFAULT_HOST);
    }

    @NotNull
    public String getScriptName() {
        return getProperty(PROP_SCRIPT_NAME, DEFAULT_SCRIPT_NAME);
    }

    @NotNull
    public String getVersion() {
        return getProperty(PROP_BUILD_VERSION, DEFAULT_VERSION);
    }

    @NotNull
    public String getBuildNumber() {
        return getProperty(PROP_BUILD_NUMBER, DEFAULT_BUILD_NUMBER);
    }

    @Nullable
    public Date getBuildTime() {
        // A missing Build-Time makes the default string get parsed, so null results only when a
        // stored value does not match BUILD_TIME_FORMAT.
        final String buildTime = getProperty(PROP_BUILD_TIME, DEFAULT_BUILD_TIME);
        try {
            // Locale.US keeps parsing independent of the JVM's default locale; a new formatter per
            // call avoids sharing a SimpleDateFormat, which is not thread-safe.
            return new SimpleDateFormat(BUILD_TIME_FORMAT, Locale.US).parse(buildTime);
        } catch (Throwable e) {
            return null;
        }
    }

    @NotNull
    public String getIssuesTrackerUrl() {
        return getProperty(PROP_ISSUES_TRACKER_URL, DEFAULT_ISSUES_URL);
    }

    @NotNull
    public String getCodeName() {
        return getProperty(PROP_CODE_NAME, DEFAULT_CODE_NAME);
    }

    @NotNull
    public String getRegistrationKeyName() {
        return getProperty(PROP_REGISTRATION_KEY_NAME, DEFAULT_KEY_NAME);
    }

    @NotNull
    public String getRepositoryFormat() {
        return getProperty(PROP_REPOSITORY_FORMAT, DEFAULT_REPOSITORY_FORMAT);
    }

    @NotNull
    public String getFullDescription() {
        return String.format("%s version %s (%s) build #%s", getReadableName(), getVersion(), getCodeName(), getBuildNumber());
    }

    public boolean isOlderThan(@Nullable ProductVersion other) {
        // A null other is treated as not newer, so the result is false.
        if (other == null) { 
            return false;
        }
        return compareVersions(other) < 0;
    }

    public boolean isEap() {
        // The suffix must be at the very end: "3.0.0-EAP" matches, "3.0.0-EAP2" does not.
        return getVersion().endsWith("-EAP");
    }

    public boolean isReleaseCandidate() {
        // indexOf > 0 needs at least one character before "-RC", so "3.0.0-RC2" matches anywhere
        // after the start.
        return getVersion().indexOf("-RC") > 0;
    }

    @NotNull
    public Packet toVersionPacket() {
        // fromVersionPacket reads these two values back with getString(1, 0) and getString(1, 1).
        return Packet.build("version", null, getVersion(), getBuildNumber());
    }

    public void saveToDirectory(@NotNull File metadataDirectory) {
        // Writes the .version file, which readFromDirectory reads back.
        storeToFile(getVersionFile(metadataDirectory), "currently installed version");
    }

    @Nullable
    public ProductVersion checkForUpdate(@NotNull File metadataDirectory, boolean checkLatest) {
        // An unreleased build forces checkLatest to false, so it only ever reads the cache.
        checkLatest = checkLatest & !isUnreleasedBuild();
        final File availableVersionFile = getAvailableVersionFile(metadataDirectory);
        if (availableVersionFile.isFile()) {
            final long lastModified = availableVersionFile.lastModified();
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - lastModified;
            // The cache is reused when it is at most one day old, or at any age when remote checks
            // are off; for example, a 30-hour-old file with checkLatest true falls through to a
            // download.
            if (diff <= ONE_DAY_MILLIS || !checkLatest) {
                final ProductVersion version = readFromFile(availableVersionFile);
                if (version != null) {
                    return version;
                }
            }
        }
        // With remote checks off and no usable cache, there is nothing to report.
        if (!checkLatest) {
            return null;
        }

        // The cache's timestamp becomes If-Modified-Since; File.lastModified() gives 0 when the
        // file does not exist.
        final File version = downloadAvailableVersion(metadataDirectory, availableVersionFile.lastModified());
        if (version != null) {
            try {
                // Delete-then-rename puts the fresh temp file in place of the cache; if either
                // step fails, the failure is only logged and the existing file is read below.
                SVNFileUtil.deleteFile(availableVersionFile);
                SVNFileUtil.rename(version, availableVersionFile);
            } catch (SVNException e) {
                AppLogger.getLogger().info(e);
            }
            return readFromFile(availableVersionFile);
        }

        // The download gave nothing usable, so whatever cache file exists is returned, even one
        // older than a day.
        return readFromFile(availableVersionFile);
    }

    private boolean isUnreleasedBuild() {
        return DEFAULT_BUILD_NUMBER.equals(getBuildNumber());
    }

    @Nullable
    private File downloadAvailableVersion(@NotNull File metadataDirectory, long lastModified) {
        BufferedInputStream stream = null;
        try {
            final String availableVersionUrl = getAvailableVersionUrl();
            final URL url = new URL(availableVersionUrl);
            final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts of 100 ms each keep the update check from holding up the
            // caller.
            httpConnection.setConnectTimeout(100);
            httpConnection.setAllowUserInteraction(false);
            httpConnection.setReadTimeout(100);
            httpConnection.setUseCaches(false);
            httpConnection.setIfModifiedSince(lastModified);
            httpConnection.connect();

            stream = new BufferedInputStream(httpConnection.getInputStream());
            final Properties properties = new Properties();
            properties.load(stream);
            // A response lacking either required key yields null, and no temp file is created.
            final ProductVersion version = fromProperties(properties);
            if (version == null) {
                return null;
            }
            // The temp file is created inside the metadata directory, so the later rename stays
            // within that directory.
            final File tempFile = File.createTempFile(".subgit.", VERSION_FILE_NAME, metadataDirectory);
            version.storeToFile(tempFile, "latest available version");
            return tempFile;
        } catch (MalformedURLException e) {
            AppLogger.getLogger().info(e);
        } catch (IOException e) {
            AppLogger.getLogger().info(e);
        } catch (Throwable e) {
            AppLogger.getLogger().info(e);
        } finally {
            // The stream is closed on every path, including each logged failure.
            SVNFileUtil.closeFile(stream);
        }
        return null;
    }

    @Nullable
    public static ProductVersion readFromDirectory(@NotNull File metadataDirectory) {
        final File file = getVersionFile(metadataDirectory);
        return readFromFile(file);
    }

    @Nullable
    private static ProductVersion readFromFile(@NotNull File file) {
        // A missing or unreadable file gives null without logging anything.
        if (file.isFile() && file.canRead()) {
            InputStream is = null;
            try {
                is = SVNFileUtil.openFileForReading(file);
                if (is == null) {
                    return null;
                }
                final Properties p = new Properties();
                p.load(is);
                // Unlike fromProperties, there is no required-key check here; absent keys fall
                // back to defaults in the getters.
                return new ProductVersion(p);
            } catch (IOException e) {
                // The IOException is logged, and control reaches the final return null.
                AppLogger.getLogger().info(e);
            } catch (SVNException e) {
                AppLogger.getLogger().info(e);
                return null;
            } finally {
                SVNFileUtil.closeFile(is);
            }
        }
        return null;
    }

    private void storeToFile(@NotNull File file, @NotNull String comment) {
        try {
            OutputStream os = null;
            try {
                os = SVNFileUtil.openFileForWriting(file);
                // Properties.store writes the comment as a '#' line; the leading space separates
                // it from the '#'.
                properties.store(os, " " + comment);
            } catch (SVNException e) {
                throw TranslatorException.wrap(e);
            } catch (IOException e) {
                throw TranslatorException.wrap(e);
            } finally {
                SVNFileUtil.closeFile(os);
            }
        } catch (Throwable e) {
            // Rethrows the wrapped TranslatorException, or any other throwable, unchanged without
            // declaring a checked exception.
            throw sneakyThrow(e);
        }
    }

    @NotNull
    public static ProductVersion fromVersionPacket(@Nullable Packet version) throws TranslatorException {
        // A null packet, or one whose command name is not "version", is rejected.
        if (version == null || !"version".equals(version.getCommandName())) {
            throw TranslatorException.create("Cannot parse version packet '%s'.", version);
        }

        final String versionString = version.getString(1, 0);
        if (versionString == null) {
            throw TranslatorException.create("Unexpected version information in '%s'.", version);
        }

        final String buildNumberString = version.getString(1, 1);
        if (buildNumberString == null) {
            throw TranslatorException.create("Unexpected version information in '%s'.", version);
        }

        // create starts from the manifest attributes, so host and names come from the running
        // build and only version and build number are replaced.
        return create(versionString, buildNumberString);
    }

    @NotNull
    private static ProductVersion create(@NotNull String version, @NotNull String buildNumber) {
        final Properties properties = loadManifestProperties();
        properties.setProperty(PROP_BUILD_VERSION, version);
        properties.setProperty(PROP_BUILD_NUMBER, buildNumber);

        return new ProductVersion(properties);
    }

    @NotNull
    private String getProperty(@NotNull String property, @NotNull String defaultValue) {
        return properties.getProperty(property, defaultValue);
    }

    @NotNull
    public static ProductVersion getInstance() {
        synchronized (ProductVersion.class) {
            if (instance == null) {
                // The first call reads the manifest; later calls return the same object until
                // setInstance replaces it.
                instance = new ProductVersion(loadManifestProperties());
            }
            return instance;
        }
    }

    /**
     * Passing null makes the next getInstance reload from the manifest.
     */
    public static void setInstance(ProductVersion productVersion) {
        synchronized (ProductVersion.class) {
            instance = productVersion;
        }
    }

    @NotNull
    private static Properties loadManifestProperties() {
        Properties properties = new Properties();
        try {
            // A manifest read error is only logged, leaving empty properties, so every getter
            // returns its default.
            fillFromManifest(properties);
        } catch (IOException e) {
            AppLogger.getLogger().info(e);
        }
        return properties;
    }

    private static void fillFromManifest(@NotNull Properties properties) throws IOException {
        final Attributes attributes = FileUtils.getManifest().getMainAttributes();
        if (attributes != null) {
            for (Object key : attributes.keySet()) {
                // Attribute names are turned into string keys so lookups with the PROP_* names
                // match; values are stored as they are.
                properties.put(key.toString(), attributes.get(key));
            }
        }
    }

    @NotNull
    private String getBaseVersion() {
        if (isEap()) {
            // "3.1.0-EAP" becomes "3.1.0", and "3.1.0-RC2" below becomes "3.1.0", so two release
            // candidates of one version differ only by build number.
            return getVersion().substring(0, getVersion().lastIndexOf("-EAP"));
        } 

        if (isReleaseCandidate()) {
            return getVersion().substring(0, getVersion().lastIndexOf("-RC"));
        }

        return getVersion();
    }

    /**
     * Positive when this version is newer, negative when older, and 0 when equal.
     */
    public int compareVersions(@Nullable ProductVersion other) {
        if (other == null) {
            return 1;
        }

        Version v1 = Version.parse(getBaseVersion());
        Version v2 = Version.parse(other.getBaseVersion());

        // A version string that does not parse ranks below any that does, and two unparseable ones
        // are equal.
        if (v1 == null) {
            if (v2 == null) {
                return 0;
            }
            return -1;
        } else if (v2 == null) {
            return 1;
        }

        // Compares major, minor and patch numerically, then the qualifier.
        int a1 = v1.compareWith(v2);

        if (a1 != 0) {
            return a1;
        }

        // A non-numeric build number on this side falls back to comparing the build-number strings
        // lexicographically.
        if (getBuildNumberValue() < 0) {
            if (getBuildNumber() != null) {
                return getBuildNumber().compareTo(other.getBuildNumber());
            }

            return -1;
        }

        // Both are numeric here, or the other is non-numeric and counts as -1; builds 120 and 95
        // give 25.
        return getBuildNumberValue() - other.getBuildNumberValue();
    }

    private int getBuildNumberValue() {
        final String buildNumber = getBuildNumber();
        try {
            return Integer.parseInt(buildNumber);
        } catch (NumberFormatException e) {
            // -1 marks a build number that is not a plain int.
            return -1;
        }
    }

    @NotNull
    public RepositoryFormat getRepositoryFormatObject() {
        String repositoryFormatValue = getRepositoryFormat();

        try {
            // The default "1" gives format 1; a non-numeric value ends in IllegalStateException.
            int repositoryFormat = Integer.parseInt(repositoryFormatValue);
            return new RepositoryFormat(repositoryFormat);
        } catch (NumberFormatException e) {
            throw new IllegalStateException("Malformed repository format value: '" + repositoryFormatValue + "'", e);
        }
    }

    @NotNull
    private String getAvailableVersionUrl() {
        return String.format(AVAILABLE_VERSION_URL_FORMAT, getHost());
    }

    private static boolean hasRequiredProperties(@NotNull Properties properties) {
        for (Object requiredProperty : REQUIRED_PROPERTIES) {
            // containsKey looks only at the table itself, not at any defaults chained to the
            // Properties.
            if (!properties.containsKey(requiredProperty)) {
                return false;
            }
        }
        return true;
    }

    @NotNull
    private static File getVersionFile(@NotNull File metadataDirectory) {
        return new File(metadataDirectory, VERSION_FILE_NAME);
    }

    @NotNull
    private static File getAvailableVersionFile(@NotNull File metadataDirectory) {
        return new File(metadataDirectory, AVAILABLE_VERSION_FILE_NAME);
    }

    @Override
    public String toString() {
        return getFullDescription();
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable propagates unchanged; the return
        // type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

}
