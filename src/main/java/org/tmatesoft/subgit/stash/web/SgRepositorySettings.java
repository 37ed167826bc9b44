/*
 * Immutable holder for a mirror's SVN settings: URL, trunk, branches, tags and shelves paths,
 * credentials, authors mapping, extra config and two flags, converted to and from org.json
 * objects. Instances come from build or fromJson and are written back with asJson. They are
 * changed only through the copy methods, each of which returns a new instance with some fields
 * replaced.
 */
package org.tmatesoft.subgit.stash.web;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SgRepositorySettings {

    /**
     * Key names shared by asJson and both readers; a key renamed in one place but not the others
     * reads back as its default.
     */
    private static final String URL_KEY = "url";
    private static final String TRUNK_KEY = "trunk";
    private static final String BRANCHES_KEY = "branches";
    private static final String TAGS_KEY = "tags";
    private static final String SHELVES_KEY = "shelves";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String AUTHORS_KEY = "authors";
    private static final String IMPORT_ONLY_KEY = "import-only";
    private static final String GENERATE_AUTHORS_MAPPING_KEY = "generate-authors-mapping";
    private static final String MINIMAL_REVISION_KEY = "minimalRevision";
    private static final String CONFIG_KEY = "config";

    private final String url;
    private final String trunk;
    private final String branches;
    private final String tags;
    private final String shelves;
    private final String username;
    private final String password;

    private final String config;

    private final boolean importOnly;
    private final boolean generateAuthorsMapping;
    private final SgAuthorsMapping authors;
    private final long minimalRevision;

    /**
     * Unlike fromJson, a missing trunk or config becomes the empty string here, because org.json's
     * one-argument optString defaults to ""; the other strings default to null. The input must not
     * be null. Defaults are import-only false, generate-authors-mapping true and minimalRevision
     * 1. The authors array is null when absent or not an array, and is passed as such to
     * SgAuthorsMapping.fromJson.
     */
    public static SgRepositorySettings build(JSONObject repositorySettingsObject) {
        String url = repositorySettingsObject.optString(URL_KEY, null);
        String trunk = repositorySettingsObject.optString(TRUNK_KEY);
        String branches = repositorySettingsObject.optString(BRANCHES_KEY, null);
        String tags = repositorySettingsObject.optString(TAGS_KEY, null);
        String shelves = repositorySettingsObject.optString(SHELVES_KEY, null);
        String username = repositorySettingsObject.optString(USERNAME_KEY, null);
        String password = repositorySettingsObject.optString(PASSWORD_KEY, null);
        boolean importOnly = repositorySettingsObject.optBoolean(IMPORT_ONLY_KEY, false);
        boolean generateAuthorsMapping = repositorySettingsObject.optBoolean(GENERATE_AUTHORS_MAPPING_KEY, true);
        long minimalRevision = repositorySettingsObject.optLong(MINIMAL_REVISION_KEY, 1);
        String config = repositorySettingsObject.optString(CONFIG_KEY);
        SgAuthorsMapping authors = SgAuthorsMapping.fromJson(repositorySettingsObject.optJSONArray(AUTHORS_KEY));

        return new SgRepositorySettings(url, trunk, branches, tags, shelves, username, password, authors, minimalRevision, config, generateAuthorsMapping, importOnly);
    }

    /**
     * generateAuthorsMapping comes before importOnly in this parameter list, and build, fromJson
     * and every copy method pass them in that order; swapping the two arguments would silently
     * flip both flags.
     */
    public SgRepositorySettings(String url, String trunk, String branches, String tags, String shelves, String username, String password, SgAuthorsMapping authors, long minimalRevision, String config, boolean generateAuthorsMapping, boolean importOnly) {
        this.url = url;
        this.trunk = trunk;
        this.branches = branches;
        this.tags = tags;
        this.shelves = shelves;
        this.username = username;
        this.password = password;
        this.authors = authors;
        this.importOnly = importOnly;
        this.config = config;
        this.generateAuthorsMapping = generateAuthorsMapping;
        this.minimalRevision = minimalRevision;
    }

    public String getUrl() {
        return url;
    }

    public String getTrunk() {
        return trunk;
    }

    public String getBranches() {
        return branches;
    }

    public String getTags() {
        return tags;
    }

    public String getShelves() {
        return shelves;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public SgAuthorsMapping getAuthorsMapping() {
        return authors;
    }

    public boolean isImportOnly() {
        return importOnly;
    }

    public long getMinimalRevision() {
        return minimalRevision;
    }

    public String getConfig() {
        return config;
    }

    public boolean isGenerateAuthorsMapping() {
        return generateAuthorsMapping;
    }

    public SgMessage validate() {
        return null;
    }

    /**
     * Only non-null strings and a non-null authors mapping are written, so a null trunk or config
     * reads back as null through fromJson but as "" through build. Both flags are always written.
     */
    public JSONObject asJson() {
        Map<String, Object> props = new HashMap<String, Object>();
        if (url != null) props.put(URL_KEY, url);
        if (trunk != null) props.put(TRUNK_KEY, trunk);
        if (branches != null) props.put(BRANCHES_KEY, branches);
        if (tags != null) props.put(TAGS_KEY, tags);
        if (shelves != null) props.put(SHELVES_KEY, shelves);
        if (username != null) props.put(USERNAME_KEY, username);
        if (password != null) props.put(PASSWORD_KEY, password);
        if (config != null) props.put(CONFIG_KEY, config);
        if (authors != null) props.put(AUTHORS_KEY, authors.asJson());
        props.put(IMPORT_ONLY_KEY, isImportOnly());
        props.put(GENERATE_AUTHORS_MAPPING_KEY, isGenerateAuthorsMapping());

        return new JSONObject(props);
    }

    /**
     * Null input gives null. Every string, trunk and config included, defaults to null when its
     * key is missing; the flags and minimalRevision use the same defaults as build.
     */
    public static SgRepositorySettings fromJson(JSONObject settingsObject) {
        if (settingsObject == null) return null;

        String url = settingsObject.optString(URL_KEY, null);
        String trunk = settingsObject.optString(TRUNK_KEY, null);
        String branches = settingsObject.optString(BRANCHES_KEY, null);
        String tags = settingsObject.optString(TAGS_KEY, null);
        String shelves = settingsObject.optString(SHELVES_KEY, null);
        String username = settingsObject.optString(USERNAME_KEY, null);
        String password = settingsObject.optString(PASSWORD_KEY, null);
        String config = settingsObject.optString(CONFIG_KEY, null);

        boolean importOnly = settingsObject.optBoolean(IMPORT_ONLY_KEY, false);
        boolean generateAuthorsMapping = settingsObject.optBoolean(GENERATE_AUTHORS_MAPPING_KEY, true);
        long minimalRevision = settingsObject.optLong(MINIMAL_REVISION_KEY, 1);

        SgAuthorsMapping authors = SgAuthorsMapping.fromJson(settingsObject.optJSONArray(AUTHORS_KEY));

        return new SgRepositorySettings(url, trunk, branches, tags, shelves, username, password, authors, minimalRevision, config, generateAuthorsMapping, importOnly);
    }

    /**
     * Copy with the password set to null and every other field kept.
     */
    public SgRepositorySettings noPassword() {
        return new SgRepositorySettings(getUrl(), getTrunk(), getBranches(), getTags(), getShelves(), getUsername(), null, getAuthorsMapping(), getMinimalRevision(), getConfig(), isGenerateAuthorsMapping(), isImportOnly());
    }

    /**
     * Returns a copy and leaves the receiver unchanged, so callers must use the returned instance.
     */
    public SgRepositorySettings setAuthorsMapping(SgAuthorsMapping authorsMapping) {
        return new SgRepositorySettings(getUrl(), getTrunk(), getBranches(), getTags(), getShelves(), getUsername(), getPassword(), authorsMapping, getMinimalRevision(), getConfig(), isGenerateAuthorsMapping(), isImportOnly());
    }

    /**
     * Also returns a new instance; the original keeps its old config.
     */
    public SgRepositorySettings setConfig(String config) {
        return new SgRepositorySettings(getUrl(), getTrunk(), getBranches(), getTags(), getShelves(), getUsername(), getPassword(), getAuthorsMapping(), getMinimalRevision(), config, isGenerateAuthorsMapping(), isImportOnly());
    }

    /**
     * Copy with a new empty SgAuthorsMapping in place of the current one; the password is also
     * passed as null, so the copy has no password either.
     */
    public SgRepositorySettings noAuthorsMapping() {
        return new SgRepositorySettings(getUrl(), getTrunk(), getBranches(), getTags(), getShelves(), getUsername(), null, new SgAuthorsMapping(), getMinimalRevision(), getConfig(), isGenerateAuthorsMapping(), isImportOnly());
    }

}
