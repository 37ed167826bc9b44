package org.tmatesoft.translator.auth;

import com.bridge.core.lib.model.RepoLocation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

/**
 * Supplies the authentication manager for a named location and the passphrase for a repository.
 */
public interface AuthenticationSource {

    /** The manager for the name, or null when this source has none for it. */
    @Nullable
    ISVNAuthenticationManager getAuthenticationManager(@Nullable String name);

    @Nullable
    String getPassphrase(@NotNull RepoLocation repository);
}
