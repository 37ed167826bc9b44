/*
 * Holds one remote's configured credentials: two raw lists of authentications, an optional helper
 * command and the location they belong to. Fields are set once in the constructor; getItems builds
 * a fresh read-only list with the password entries before the key entries.
 */
package org.tmatesoft.translator.config;

import com.bridge.core.lib.model.RepoLocation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The credentials configured for one remote of a location: password authentications, then
 * certificate, key and agent authentications, and the command that supplies further credentials.
 */
public class CredentialsSource implements Result {

    /**
     * The lists are kept as passed; nothing here copies them, so later changes by the caller show
     * in getItems and hasItems.
     */
    @NotNull
    private final List passwordAuthentications;
    @Nullable
    private final ProcessCommand credentialsHelper;
    @NotNull
    private final List keyAuthentications;
    @NotNull
    private final RepoLocation location;

    public CredentialsSource(@NotNull List passwordAuthentications, @Nullable ProcessCommand credentialsHelper,
                             @NotNull List keyAuthentications, @NotNull RepoLocation location) {
        this.passwordAuthentications = passwordAuthentications;
        this.credentialsHelper = credentialsHelper;
        this.keyAuthentications = keyAuthentications;
        this.location = location;
    }

    /** Password authentications first, then the others. */
    @NotNull
    public List getItems() {
        // A new list on each call, wrapped read-only, so callers cannot change the fields through
        // it.
        List items = new ArrayList(passwordAuthentications);
        items.addAll(keyAuthentications);
        return Collections.unmodifiableList(items);
    }

    public boolean hasItems() {
        // A helper command alone does not count; only entries in either list make this true.
        return !passwordAuthentications.isEmpty() || !keyAuthentications.isEmpty();
    }

    @Nullable
    public ProcessCommand getCredentialsHelper() {
        return credentialsHelper;
    }

    @NotNull
    public RepoLocation getLocation() {
        return location;
    }
}
