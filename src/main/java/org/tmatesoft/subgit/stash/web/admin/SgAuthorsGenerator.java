/*
 * Builds a default Subversion-to-Git authors mapping and writes it to an authors file.
 * buildDefaultMapping matches Subversion author names against Stash users and falls back to the
 * name itself when no user matches. saveAuthorsMapping then turns that sorted map into file
 * entries, plus an SgAuthorsMapping holding the same authors.
 */
package org.tmatesoft.subgit.stash.web.admin;

import com.translation.core.api.mapping.authors.AuthorEntry;
import com.translation.core.api.mapping.authors.AuthorsFile;
import com.translation.core.api.mapping.authors.AuthorsFiles;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.SecurityService;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.user.UserService;
import com.atlassian.stash.util.Operation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.tmatesoft.subgit.stash.web.SgAuthor;
import org.tmatesoft.subgit.stash.web.SgAuthorsMapping;

public class SgAuthorsGenerator {

	public static final String AUTHORS_FILE_ENCODING = "UTF-8";
	
	final UserService userService;
	private final SecurityService securityService;
	
	public SgAuthorsGenerator(SecurityService securityService, UserService userService) {
		super();
		this.userService = userService;
		this.securityService = securityService;
	}
	
	/**
	 * Runs the user lookup with REPO_ADMIN permission granted. Each found user is keyed by its
	 * user name, with its display name and email, or "" when the user has no email. Each remaining
	 * Subversion name maps to itself with an empty email. For example, {"alice","bob"} with only
	 * alice found gives bob -> (bob, bob, "").
	 */
	public Map buildDefaultMapping(final Set svnAuthors) {
		// The TreeMap keeps keys sorted, which sets the order in which saveAuthorsMapping writes
		// entries.
		final Map defaultMapping = new TreeMap();
		securityService.withPermission(Permission.REPO_ADMIN, "Create Subversion authors to Stash users mapping.").call(new Operation() {
			
			@Override
			public Void perform() {
				Set<StashUser> foundGitAuthors = userService.getUsersByName(svnAuthors);
				for (StashUser user : foundGitAuthors) {
					String username = user.getName();
					SgAuthor gitAuthor = new SgAuthor(username, user.getDisplayName(), user.getEmailAddress() != null ? user.getEmailAddress() : "");
					defaultMapping.put(username, gitAuthor);
				}
				return null;
			}
			
		});
		for (Object svnAuthor : svnAuthors) {
			if (!defaultMapping.containsKey(svnAuthor)) {
				SgAuthor gitAuthor = new SgAuthor((String) svnAuthor, (String) svnAuthor, "");
				defaultMapping.put(svnAuthor, gitAuthor);
			}
		}
		return defaultMapping;
	}

	/**
	 * SneakyThrows lets checked exceptions from the file write escape without being declared. Each
	 * map value must be an SgAuthor, keyed by the Subversion name it maps.
	 */
	@lombok.SneakyThrows
	public SgAuthorsMapping saveAuthorsMapping(Map defaultMapping, File authorsFile) {

		List<AuthorEntry> authorsConfigurationBuilder = new ArrayList<AuthorEntry>();
		SgAuthorsMapping authorsMapping = new SgAuthorsMapping();
		for (Object svnName : defaultMapping.keySet()) {
			SgAuthor gitAuthor = (SgAuthor) defaultMapping.get(svnName);
			authorsConfigurationBuilder.add(new AuthorEntry((String) svnName, gitAuthor.getGitName(), gitAuthor.getGitEmail()));
			authorsMapping.addAuthor(gitAuthor);
		}
        AuthorsFiles.write(new AuthorsFile(authorsConfigurationBuilder, null), authorsFile, AUTHORS_FILE_ENCODING);
        return authorsMapping;
	}
	
}
