package org.tmatesoft.subgit.stash.mirror;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.stash.server.ApplicationPropertiesService;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.Operation;
import com.bridge.core.lib.translation.SearchOrder;
import com.translation.core.api.mapping.authors.AuthorEntry;
import com.translation.core.api.mapping.authors.AuthorsFile;
import com.translation.core.api.mapping.authors.AuthorsFiles;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.subgit.stash.mirror.settings.SgSettings;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.translator.config.CachedAuthorsMapper;
import org.tmatesoft.translator.sync2.BaseTranslator;
import org.tmatesoft.translator.sync2.PersonIdentProvider;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Authors mappings of the mirrors: the add-on's global authors file, each repository's own authors
 * file, and the host's users (an SVN author whose name is a host user's name maps to that user).
 */
public class SgAuthorsService {

    private static final String AUTHORS_FILE = "subgit/authors.txt";

    private final ApplicationPropertiesService applicationPropertiesService;
    private final ApplicationProperties applicationProperties;
    private final SecurityService securityService;
    private final UserService userService;

    public SgAuthorsService(ApplicationPropertiesService applicationPropertiesService,
                            ApplicationProperties applicationProperties,
                            SecurityService securityService, UserService userService) {
        this.applicationPropertiesService = applicationPropertiesService;
        this.applicationProperties = applicationProperties;
        this.securityService = securityService;
        this.userService = userService;
    }

    /** The global authors file, shared by all mirrors. */
    @NotNull
    public File getGlobalAuthorsFile() {
        return new File(applicationPropertiesService.getDataDir(), AUTHORS_FILE);
    }

    /** Where earlier versions kept the global authors file. */
    @NotNull
    public File getLegacyGlobalAuthorsFile() {
        return new File(applicationPropertiesService.getHomeDir(), AUTHORS_FILE);
    }

    /**
     * True when an authors file named in a mirror's config is the global one (current or legacy).
     */
    public boolean isGlobalMappingFile(@Nullable String file) {
        if (file == null) {
            return false;
        }
        File path = new File(file).getAbsoluteFile();
        return path.equals(getGlobalAuthorsFile().getAbsoluteFile()) || path.equals(getLegacyGlobalAuthorsFile().getAbsoluteFile());
    }

    /**
     * True when an authors file named in a mirror's config is the repository's own one.
     */
    public boolean isLocalMappingFile(@Nullable String file) {
        return file != null && new File(file).getPath().replace(File.separatorChar, '/').equals(AUTHORS_FILE);
    }

    /**
     * The host's domain name, taken from its base URL; null when it has none.
     */
    @Nullable
    public String findDefaultDomain() {
        try {
            String host = URI.create(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).getHost();
            return host != null && !host.isEmpty() ? host : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The mapping a repository mirror translates authors with, following its authors mapping
     * options: its own authors file first, then the host's users, then the global authors file,
     * and last the author name with the default domain.
     */
    @NotNull
    public SearchOrder loadAuthorsMapping(@NotNull SgSettings settings, @NotNull BaseTranslator repositoryArea) {
        SgAuthorsMappingOptions options = (SgAuthorsMappingOptions) settings.get(SgMirrorOption.AUTHORS_MAPPING);
        String encoding = (String) settings.get(SgMirrorOption.CORE_AUTHORS_FILE_ENCODING);

        SearchOrder mapping = new PersonIdentProvider((String) settings.get(SgMirrorOption.CORE_DEFAULT_DOMAIN));
        if (options == null || options.isUseGlobalMapping()) {
            mapping = new CachedAuthorsMapper(getGlobalAuthorsFile(), encoding, mapping);
        }
        if (options == null || options.isUseStashUsers()) {
            mapping = new UsersMapping(mapping);
        }
        if (options == null || options.isUseLocalMapping()) {
            mapping = new CachedAuthorsMapper(repositoryArea.getAuthorsFile(), encoding, mapping);
        }
        return mapping;
    }

    /**
     * Comments out the entries of an authors file that map an SVN author to exactly the host user
     * of that name, as the host's users already map them.
     */
    @SneakyThrows
    public void commentOutMatchingStashUsers(@NotNull File authorsFile, @NotNull String encoding) {
        if (!authorsFile.isFile()) {
            return;
        }
        try {
            AuthorsFile authors = AuthorsFiles.read(authorsFile, encoding);
            Set<String> names = new TreeSet<String>();
            for (AuthorEntry entry : authors) {
                names.add(entry.getSvnName());
            }
            Map<String, StashUser> users = findUsers(names);

            List<String> lines = Files.readAllLines(authorsFile.toPath(), Charset.forName(encoding));
            List<String> result = new ArrayList<String>(lines.size());
            for (String line : lines) {
                int separator = line.indexOf('=');
                String name = separator > 0 && !line.trim().startsWith("#") ? line.substring(0, separator).trim() : null;
                AuthorEntry entry = name != null ? authors.findBySvnName(name) : null;
                StashUser user = name != null ? users.get(name) : null;
                if (entry != null && user != null && entry.getFullName().equals(user.getDisplayName())
                        && entry.getEmail().equalsIgnoreCase(String.valueOf(user.getEmailAddress()))) {
                    result.add("# " + line);
                } else {
                    result.add(line);
                }
            }
            Files.write(authorsFile.toPath(), result, Charset.forName(encoding));
        } catch (Exception e) {
            throw TranslatorException.create(e, "Failed to update authors file '%s': %s", authorsFile, e.getMessage());
        }
    }

    /**
     * Writes an authors file for every author of the SVN repository's history: a host user of the
     * same name gives its display name and email, any other author maps to the name at the domain.
     */
    @SneakyThrows
    public void generateAuthorsMapping(@NotNull SVNRepository repository, @Nullable String domain,
                                       @NotNull String encoding, @NotNull File authorsFile) {
        final Set<String> svnAuthors = new TreeSet<String>();
        try {
            long latestRevision = repository.getLatestRevision();
            repository.log(new String[] {""}, latestRevision, 0, false, false, -1, false, null, new ISVNLogEntryHandler() {
                public void handleLogEntry(SVNLogEntry entry) {
                    if (entry != null && entry.getAuthor() != null) {
                        svnAuthors.add(entry.getAuthor());
                    }
                }
            });
        } catch (SVNException e) {
            throw TranslatorException.create(e, "Failed to read authors from Subversion history: %s", e.getMessage());
        } finally {
            repository.closeSession();
        }

        Map<String, StashUser> users = findUsers(svnAuthors);
        List<AuthorEntry> entries = new ArrayList<AuthorEntry>();
        for (String author : svnAuthors) {
            StashUser user = users.get(author);
            if (user != null && user.getEmailAddress() != null) {
                entries.add(new AuthorEntry(author, user.getDisplayName(), String.valueOf(user.getEmailAddress())));
            } else {
                entries.add(new AuthorEntry(author, author, domain != null ? author + "@" + domain : ""));
            }
        }
        try {
            File dir = authorsFile.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Failed to create directory '" + dir + "'");
            }
            AuthorsFiles.write(new AuthorsFile(entries, null), authorsFile, encoding);
        } catch (IOException e) {
            throw TranslatorException.create(e, "Failed to write authors file '%s': %s", authorsFile, e.getMessage());
        }
    }

    /**
     * The host users with the given names, keyed by name.
     */
    @NotNull
    private Map<String, StashUser> findUsers(@NotNull final Set<String> names) {
        if (names.isEmpty()) {
            return Collections.emptyMap();
        }
        return securityService.withPermission(Permission.REPO_ADMIN, "Map Subversion authors to users")
                .call(new Operation<Map<String, StashUser>, RuntimeException>() {
                    public Map<String, StashUser> perform() {
                        Map<String, StashUser> users = new HashMap<String, StashUser>();
                        for (StashUser user : userService.getUsersByName(names)) {
                            users.put(user.getName(), user);
                        }
                        return users;
                    }
                });
    }

    /**
     * Maps an SVN author to the host user of that name; everything else goes to the next mapping.
     */
    private class UsersMapping implements SearchOrder {
        private final SearchOrder fallback;

        UsersMapping(@NotNull SearchOrder fallback) {
            this.fallback = fallback;
        }

        @Nullable
        @Override
        public String getShortName(@NotNull PersonIdent ident) {
            return fallback.getShortName(ident);
        }

        @NotNull
        @Override
        public PersonIdent getPersonIdent(@Nullable String author, @NotNull String hint, @NotNull Date date) {
            StashUser user = author != null ? findUsers(Collections.singleton(author)).get(author) : null;
            if (user != null && user.getEmailAddress() != null) {
                return new PersonIdent(user.getDisplayName(), user.getEmailAddress(), date, TimeZone.getDefault());
            }
            return fallback.getPersonIdent(author, hint, date);
        }
    }
}
