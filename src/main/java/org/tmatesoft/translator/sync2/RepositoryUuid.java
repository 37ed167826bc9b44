/*
 * Repository identifier held as a string in Git object-id form. fromSeed derives it
 * deterministically: the seed gets a "UUID:" prefix, is encoded as UTF-8 and hashed with SHA-1.
 * The same seed therefore always yields the same id. parse accepts only strings that JGit's
 * ObjectId.isId recognises, and equality and hashing compare the stored string.
 */
package org.tmatesoft.translator.sync2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.jgit.lib.ObjectId;
import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryUuid {
    
    private static final String ALGORITHM = "SHA-1";
    
    @NotNull
    @SneakyThrows
    public static RepositoryUuid fromSeed(@NotNull String seed) {
        String toHash = "UUID:" + seed;
        
        byte[] toDigest;
        try {
            toDigest = toHash.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this default-charset fallback is not
            // expected to run.
            toDigest = toHash.getBytes();
        }
        
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw TranslatorException.wrap(e);
        }
        digest.update(toDigest);
        
        // The 20-byte SHA-1 digest becomes an ObjectId, whose name() renders it as 40 hex digits.
        ObjectId objectId = ObjectId.fromRaw(digest.digest());
        return new RepositoryUuid(objectId.name());
    }
    
    @NotNull
    public static RepositoryUuid parse(@NotNull String string) throws TranslatorException {
        // like Git
        if (!ObjectId.isId(string)) {
            throw TranslatorException.create("Invalid repository id '%s'", string);
        }
        
        return new RepositoryUuid(string);
    }

    @NotNull
    private final String id;
    
    private RepositoryUuid(@NotNull String id) {
        this.id = id;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RepositoryUuid that = (RepositoryUuid) o;

        if (!id.equals(that.id)) return false;

        return true;
    }

    public int hashCode() {
        return id.hashCode();
    }
    
    public String toString() {
        return id;
    }

}
