/*
 * Declares the mirror's settings keys as typed SgSetting constants, each with a JSON key, a value
 * class and sometimes a default, plus four settings layer types told apart only by identity. At
 * class initialization the options are gathered by reflection into an unmodifiable list, which
 * all() returns and forJsonKey searches, while a separate set marks the keys computed from the
 * repository. Static fields initialize in textual order, so every SgSetting field has to be
 * declared above ALL, or the reflection reads it while it is still null.
 */
package org.tmatesoft.subgit.stash.mirror;

import com.bridge.core.lib.model.RepoLocation;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.tmatesoft.subgit.stash.mirror.settings.SgSetting;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettingsType;
import org.tmatesoft.subgit.stash.mirror.util.SgLayoutType;
import org.tmatesoft.subgit.stash.mirror.util.SgLongPollOptions;
import org.tmatesoft.subgit.stash.mirror.util.SgSchedulerOptions;

/**
 * The mirror's settings keys and settings layer types. Keys in the "svn", "core" and "translate"
 * sections are the ones the mirror's config file holds; "mirror" keys live in the host's plugin
 * settings only, or are computed when the mirror state is loaded (see {@link #synthetic()}).
 */
public final class SgMirrorOption {

    /** Layer of global settings. */
    public static final SgSettingsType GLOBAL = new SgSettingsType() {};
    /** Layer of project settings. */
    public static final SgSettingsType PROJECT = new SgSettingsType() {};
    /** Layer of repository settings. */
    public static final SgSettingsType REPOSITORY = new SgSettingsType() {};
    /** Layer of the settings a user posted from the mirror page. */
    public static final SgSettingsType USER = new SgSettingsType() {};

    // translation options, shared with the mirror's config file
    public static final SgSetting<RepoLocation> SVN_URL = SgSetting.create("svn.url", RepoLocation.class);
    public static final SgSetting<Long> SVN_MINIMAL_REVISION = SgSetting.create("svn.minimalRevision", Long.class, 0L);
    public static final SgSetting<Integer> SVN_FETCH_INTERVAL = SgSetting.create("svn.fetchInterval", Integer.class, 60);
    /**
     * Both timeouts are created without a default, unlike the neighbouring keys that pass a third
     * argument.
     */
    public static final SgSetting<Integer> SVN_CONNECT_TIMEOUT = SgSetting.create("svn.connectTimeout", Integer.class);
    public static final SgSetting<Integer> SVN_READ_TIMEOUT = SgSetting.create("svn.readTimeout", Integer.class);
    public static final SgSetting<Boolean> SVN_HTTP_SPOOLING = SgSetting.create("svn.httpSpooling", Boolean.class, false);
    /**
     * SgAuthorsService hands this domain to PersonIdentProvider, the last mapping in its chain,
     * which every other mapping falls back to.
     */
    public static final SgSetting<String> CORE_DEFAULT_DOMAIN = SgSetting.create("core.defaultDomain", String.class);
    /**
     * SgAuthorsService passes this name to Charset.forName when reading and writing authors files,
     * so a name Java does not know makes those file operations fail.
     */
    public static final SgSetting<String> CORE_AUTHORS_FILE_ENCODING = SgSetting.create("core.authorsFileEncoding", String.class, "UTF-8");
    public static final SgSetting<Boolean> TRANSLATE_EOLS = SgSetting.create("translate.eols", Boolean.class, true);
    public static final SgSetting<Boolean> TRANSLATE_IGNORES = SgSetting.create("translate.ignores", Boolean.class, true);

    // options kept by the add-on
    public static final SgSetting<SgCredentials> CREDENTIALS = SgSetting.create("mirror.credentials", SgCredentials.class,
            SgCredentials.builder().setUseCache(true).build());
    public static final SgSetting<SgLayoutType> LAYOUT_TYPE = SgSetting.create("mirror.layoutType", SgLayoutType.class, SgLayoutType.AUTO);
    public static final SgSetting<String> TRUNK_PATH = SgSetting.create("mirror.trunkPath", String.class);
    /**
     * The default enables all three mappings, the same result SgAuthorsService gives when the
     * options value is null.
     */
    public static final SgSetting<SgAuthorsMappingOptions> AUTHORS_MAPPING = SgSetting.create("mirror.authorsMapping", SgAuthorsMappingOptions.class,
            new SgAuthorsMappingOptions(true, true, true));
    public static final SgSetting<Boolean> IMPORT = SgSetting.create("mirror.import", Boolean.class, false);
    public static final SgSetting<Boolean> PAUSED = SgSetting.create("mirror.paused", Boolean.class, false);
    public static final SgSetting<Long> SYNCED = SgSetting.create("mirror.synced", Long.class);
    public static final SgSetting<Integer> HOOK_TIMEOUT = SgSetting.create("mirror.hookTimeout", Integer.class, 300);
    public static final SgSetting<String> LOG_LEVEL = SgSetting.create("mirror.logLevel", String.class, "WARN");
    public static final SgSetting<SgSchedulerOptions> SCHEDULER_OPTIONS = SgSetting.create("mirror.schedulerOptions", SgSchedulerOptions.class,
            new SgSchedulerOptions(2, 60, 10));
    public static final SgSetting<SgLongPollOptions> LONG_POLL_OPTIONS = SgSetting.create("mirror.longPollOptions", SgLongPollOptions.class,
            new SgLongPollOptions(30, true));
    public static final SgSetting<Integer> PUSHES_POOL_SIZE = SgSetting.create("mirror.pushesPoolSize", Integer.class, 0);
    public static final SgSetting<Integer> GLOBAL_POOL_SIZE = SgSetting.create("mirror.globalPoolSize", Integer.class, 1);
    public static final SgSetting<Integer> PROJECTS_POOL_SIZE = SgSetting.create("mirror.projectsPoolSize", Integer.class, 1);
    public static final SgSetting<String> CONFIG = SgSetting.create("mirror.config", String.class);
    public static final SgSetting<String> AUTHORS = SgSetting.create("mirror.authors", String.class);
    /**
     * Same element type as UNSYNCED_REFS below, but this key is a stored one, whereas
     * UNSYNCED_REFS is in SYNTHETIC and only computed.
     */
    public static final SgSetting<SgUnsyncedRef[]> UNSYNCED_REFS_COMMANDS = SgSetting.create("mirror.unsyncedRefsCommands", SgUnsyncedRef[].class);

    // computed when the mirror state is loaded
    public static final SgSetting<SgMirrorStage> STAGE = SgSetting.create("mirror.stage", SgMirrorStage.class);
    public static final SgSetting<File> DEFAULT_SVN_CACHE_PATH = SgSetting.create("mirror.defaultSvnCachePath", File.class);
    public static final SgSetting<File> REPOSITORY_PATH = SgSetting.create("mirror.repositoryPath", File.class);
    public static final SgSetting<Boolean> REPOSITORY_EMPTY = SgSetting.create("mirror.repositoryEmpty", Boolean.class);
    public static final SgSetting<String> REPOSITORY_NAME = SgSetting.create("mirror.repositoryName", String.class);
    public static final SgSetting<String> REPOSITORY_SLUG = SgSetting.create("mirror.repositorySlug", String.class);
    public static final SgSetting<String> PROJECT_KEY = SgSetting.create("mirror.projectKey", String.class);
    public static final SgSetting<String> PROJECT_NAME = SgSetting.create("mirror.projectName", String.class);
    public static final SgSetting<SgUnsyncedRef[]> UNSYNCED_REFS = SgSetting.create("mirror.unsyncedRefs", SgUnsyncedRef[].class);
    public static final SgSetting<Boolean> HAS_UNSYNCED_REFS = SgSetting.create("mirror.hasUnsyncedRefs", Boolean.class);
    public static final SgSetting<String> SVN_UUID = SgSetting.create("mirror.svnUuid", String.class);

    /**
     * Must stay after every SgSetting field: collect() reads the fields' current values, and a
     * field declared below this line would still be null when it runs, putting a null into ALL
     * that forJsonKey would then call getJsonKey on.
     */
    private static final List<SgSetting> ALL = Collections.unmodifiableList(collect());
    /**
     * Holds exactly the eleven keys under the computed heading; a new computed key must be added
     * both there and here, because all() picks it up either way.
     */
    private static final Set<SgSetting> SYNTHETIC = Collections.unmodifiableSet(new HashSet<SgSetting>(Arrays.asList(
            STAGE, DEFAULT_SVN_CACHE_PATH, REPOSITORY_PATH, REPOSITORY_EMPTY, REPOSITORY_NAME, REPOSITORY_SLUG,
            PROJECT_KEY, PROJECT_NAME, UNSYNCED_REFS, HAS_UNSYNCED_REFS, SVN_UUID)));

    private SgMirrorOption() {
    }

    /**
     * Every option, in declaration order.
     */
    public static Collection<SgSetting> all() {
        // The list is unmodifiable, so a caller that tries to add or remove options gets
        // UnsupportedOperationException.
        return ALL;
    }

    /**
     * Options computed from the repository when the mirror state is loaded, never stored.
     */
    public static Set<SgSetting> synthetic() {
        // Also unmodifiable; each member is declared above ALL and so is in all() too.
        return SYNTHETIC;
    }

    /**
     * Finds the option with the given JSON key, null when there is none.
     */
    public static SgSetting forJsonKey(String jsonKey) {
        // Linear scan over ALL; if two options shared a JSON key, the first one in the list wins,
        // and a null jsonKey matches nothing.
        for (SgSetting option : ALL) {
            if (option.getJsonKey().equals(jsonKey)) {
                return option;
            }
        }
        // Unknown keys give null rather than an exception, so callers must check the result.
        return null;
    }

    private static List<SgSetting> collect() {
        List<SgSetting> options = new ArrayList<SgSetting>();
        for (Field field : SgMirrorOption.class.getDeclaredFields()) {
            // The exact-class test matches every field declared as SgSetting with any type
            // argument, since generics are erased; the SgSettingsType layers and the ALL and
            // SYNTHETIC collections fail it, and so would a field declared with a subclass of
            // SgSetting.
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == SgSetting.class) {
                try {
                    // A null target is how reflection reads a static field's value.
                    options.add((SgSetting) field.get(null));
                } catch (IllegalAccessException e) {
                    // Reading its own fields from inside the class passes Java's access checks, so
                    // this is not expected; if it does happen, the static initializer fails with
                    // ExceptionInInitializerError and the class cannot be used.
                    throw new IllegalStateException(e);
                }
            }
        }
        return options;
    }
}
