/*
 * Reads a certificate file path and password from repository settings, looking first under a key
 * qualified by the given scope and falling back to the unqualified key. The static open methods
 * load the settings before wrapping them, while the constructor wraps settings as given.
 */
package org.tmatesoft.translator.auth;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.CommandSpec;
import org.tmatesoft.translator.config.ConfigStore;
import org.tmatesoft.translator.config.GitSettings;

public class CertificateConfig implements CertificateSource {

	private static final ConfigStore CERTIFICATE_KEY = ConfigStore.create("certificate");
	private static final CommandSpec FILE_KEY = CommandSpec.create(CERTIFICATE_KEY, null, "file");
	private static final CommandSpec PASSWORD_KEY = CommandSpec.create(CERTIFICATE_KEY, null, "password");

	@NotNull
	public static CertificateConfig open(@NotNull File gitDir) {
		// The repository location defaults to the directory that contains gitDir.
		return open(gitDir, gitDir.getParentFile());
	}

	@NotNull
	public static CertificateConfig open(@NotNull File gitDir, @NotNull File repLocation) {
		final GitSettings store = GitSettings.open(gitDir, repLocation);
		// The constructor does not load anything, so a store passed to it directly must already be
		// loaded.
		store.load();
		return new CertificateConfig(store);
	}

	@NotNull
	private final GitSettings store;

	public CertificateConfig(@NotNull GitSettings store) {
		this.store = store;
	}

	@Nullable
	public File getFile(@Nullable String certScope) {
		// A null scope and a scope with no file of its own both resolve to the unscoped key; for
		// example, scope "x" with only the unscoped file set returns that file.
		if (certScope != null) {
			final File scopeFile = store.getFile(FILE_KEY.forSubsection(certScope));
			if (scopeFile != null) {
				return scopeFile;
			}	
		}

		return store.getFile(FILE_KEY);
	}

	@Nullable
	public String getPassword(@Nullable String certScope) {
		// The same scope-then-unscoped lookup as getFile, applied to the password.
		if (certScope != null) {
			final String scopePassword = store.getString(PASSWORD_KEY.forSubsection(certScope));
			if (scopePassword != null) {
				return scopePassword;
			}
		}

		return store.getString(PASSWORD_KEY);
	}
}
