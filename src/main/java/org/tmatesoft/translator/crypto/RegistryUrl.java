package org.tmatesoft.translator.crypto;

import java.io.File;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

public class RegistryUrl {

    public static void main(String[] args) {
        String t1 = "/a/a/a/a/a";
        String t2 = "\\a\\a\\a\\a\\a";
        String t3 = "/a\\a/a/a/a";

        RegistryUrl u1 = new RegistryUrl(RegistryUrl.fileScheme, "/a/a/a/a/a");
        RegistryUrl u2 = new RegistryUrl(RegistryUrl.fileScheme, "\\a\\a\\a\\a\\a");
        RegistryUrl u3 = new RegistryUrl(RegistryUrl.fileScheme, "/a\\a/a/a/a");

        System.out.println("u1 = " + u1);
        System.out.println("u2 = " + u2);
        System.out.println("u3 = " + u3);
    }

    @Nullable
    public static RegistryUrl parse(@Nullable String url) throws TranslatorException {
        // Null and empty both yield null rather than an error, while whitespace-only input reaches
        // the unknown-URL exception.
        if (url == null || "".equals(url)) {
            return null;
        }

        if (fileScheme.matches(url)) {
            return fileScheme.createUrl(url);
        }

        throw TranslatorException.create("Unknown registry URL '%s'", url);
    }

    /**
     * Shared file scheme instance that LicenseStore.create and the constructor compare against.
     */
    public static final RegistryScheme fileScheme = new RegistryScheme("file://");

    private final RegistryScheme scheme;
    private final String path;

    public RegistryUrl(RegistryScheme scheme, String path) {
        this.scheme = scheme;

        // Normalization applies only to schemes equal to fileScheme by prefix; other schemes keep
        // the path as given.
        if (fileScheme.equals(scheme)) {
            this.path = normalizeSeparators(path);
        } else {
            this.path = path;
        }
    }

    private String normalizeSeparators(String path) {
        // Replacing the platform separator and then the backslash gives forward slashes on any
        // platform, e.g. \a\b becomes /a/b; on Unix the first replace changes nothing.
        return path.replace(File.separatorChar, '/').replace('\\', '/');
    }

    public RegistryScheme getScheme() {
        return scheme;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RegistryUrl that = (RegistryUrl) o;

        // Paths are compared after normalization, so backslash and forward-slash spellings of a
        // file URL are equal.
        if (path != null ? !path.equals(that.path) : that.path != null) return false;
        if (scheme != null ? !scheme.equals(that.scheme) : that.scheme != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = scheme != null ? scheme.hashCode() : 0;
        result = 31 * result + (path != null ? path.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The scheme contributes its prefix through its toString.
        return scheme + path;
    }
}
