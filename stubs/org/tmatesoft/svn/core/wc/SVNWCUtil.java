// Stands in for the SVN library's class SVNWCUtil.
package org.tmatesoft.svn.core.wc;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNAuthenticationManager;

/**
 * The default configuration directory and authentication managers over it.
 */
public final class SVNWCUtil {

    private SVNWCUtil() {
    }

    /** "%APPDATA%\Subversion" on Windows, "~/.subversion" elsewhere. */
    @NotNull
    public static File getDefaultConfigurationDirectory() {
        String appData = System.getenv("APPDATA");
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows") && appData != null) {
            return new File(appData, "Subversion");
        }
        return new File(System.getProperty("user.home"), ".subversion");
    }

    @NotNull
    public static ISVNAuthenticationManager createDefaultAuthenticationManager() {
        return createDefaultAuthenticationManager(getDefaultConfigurationDirectory(), null, (String) null, null, null, true);
    }

    @NotNull
    public static ISVNAuthenticationManager createDefaultAuthenticationManager(@Nullable File configDir, @Nullable String userName,
                                                                               @Nullable char[] password, boolean storeAuth) {
        return createDefaultAuthenticationManager(configDir, userName, password == null ? null : new String(password), null, null, storeAuth);
    }

    @NotNull
    public static ISVNAuthenticationManager createDefaultAuthenticationManager(@Nullable File configDir, @Nullable String userName,
                                                                               @Nullable String password, @Nullable File privateKey,
                                                                               @Nullable String passphrase, boolean storeAuth) {
        return new DefaultSVNAuthenticationManager(configDir != null ? configDir : getDefaultConfigurationDirectory(),
                storeAuth, userName, password, privateKey, passphrase);
    }
}
