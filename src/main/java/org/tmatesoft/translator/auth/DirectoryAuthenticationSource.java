/*
 * Hands out authentication managers backed by a storage directory. Each named request gets a new
 * StorageAuthenticationManager built from the directory and that name. The passphrase fixed at
 * construction never changes afterwards.
 */
package org.tmatesoft.translator.auth;

import com.bridge.core.lib.model.RepoLocation;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

public class DirectoryAuthenticationSource implements AuthenticationSource {

	@NotNull
	public static DirectoryAuthenticationSource create(@NotNull File authDir, @Nullable String passphrase) {
		return new DirectoryAuthenticationSource(authDir, passphrase);
	}

	@NotNull
	private final File directory;
	@Nullable
	private final String passphrase;

	public DirectoryAuthenticationSource(@NotNull File directory, @Nullable String passphrase) {
		this.directory = directory;
		this.passphrase = passphrase;
	}

	@Nullable
	@Override
	public ISVNAuthenticationManager getAuthenticationManager(@Nullable String name) {
		// A null name gets no manager at all rather than one bound to the directory without a
		// name, so callers must handle null.
		if (name == null) {
			return null;
		}

		// A new manager is built on every call, so repeated requests for the same name never share
		// an instance.
		return new StorageAuthenticationManager(directory, name);
	}

	@Nullable
	@Override
	public String getPassphrase(@NotNull RepoLocation repository) {
		// The same passphrase applies to every repository.
		return passphrase;
	}
}
