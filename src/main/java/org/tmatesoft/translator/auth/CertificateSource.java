package org.tmatesoft.translator.auth;

import org.jetbrains.annotations.Nullable;

import java.io.File;

/**
 * Client certificate file and password, optionally per scope (a server or location name).
 */
public interface CertificateSource {

    /** The certificate file of the scope, or the general one when the scope has none. */
    @Nullable
    File getFile(@Nullable String certScope);

    /** The certificate password of the scope, or the general one when the scope has none. */
    @Nullable
    String getPassword(@Nullable String certScope);
}
