package com.bridge.core.lib.translation;

import com.bridge.core.lib.model.RepoLocation;
import org.jetbrains.annotations.NotNull;

/**
 * Where the SVN project of a remote is: at a URL (RemoteMapping) or in an SVN repository on this
 * machine (LocalMapping).
 */
public interface PathMapping {

    /** The location of the SVN project. */
    @NotNull
    RepoLocation getLocation();
}
