/*
 * Supplies one Subversion authentication manager, fixed at construction, to every caller and never
 * a passphrase. The static factory fills that manager from the default configuration directory,
 * while the constructor accepts any prepared manager.
 */
package org.tmatesoft.translator.auth;

import com.bridge.core.lib.model.RepoLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class DefaultAuthenticationSource implements AuthenticationSource {

	@NotNull
	public static DefaultAuthenticationSource createDefault() {
		// Built from the default Subversion configuration directory with no explicit user name or
		// password.
		return new DefaultAuthenticationSource(SVNWCUtil.createDefaultAuthenticationManager(
				SVNWCUtil.getDefaultConfigurationDirectory(), null, (char[]) null, false));
	}

	private final ISVNAuthenticationManager manager;

	public DefaultAuthenticationSource(@NotNull ISVNAuthenticationManager manager) {
		this.manager = manager;
	}

	@NotNull
	@Override
	public ISVNAuthenticationManager getAuthenticationManager(@Nullable String repoName) {
		// The repository name is ignored, so every caller, including one passing null, shares this
		// single manager instance.
		return manager;
	}

	@Nullable
	@Override
	public String getPassphrase(@NotNull RepoLocation repository) {
		// This source never supplies a passphrase.
		return null;
	}
}
