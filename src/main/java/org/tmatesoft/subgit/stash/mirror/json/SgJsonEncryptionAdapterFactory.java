/*
 * Replaces the base factory's key exchange with encryption. encode always encrypts the secret's
 * UTF-8 bytes, whatever writer is used, and decode always decrypts, returning bytes that the base
 * adapter turns into chars for char array fields. Both use one key, loaded or made on first use
 * and then cached in the instance.
 */
package org.tmatesoft.subgit.stash.mirror.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes secret values (char and byte arrays) of stored settings encrypted with AES-GCM, as
 * Base64 text of the nonce followed by the cipher text. The key is made on first use and kept in
 * a file readable by its owner only (system property svnmirror.keyFile, by default
 * .svnmirror/settings.key in the user's home directory).
 */
public class SgJsonEncryptionAdapterFactory extends SgJsonAdapterFactory {

    private static final String KEY_FILE_PROPERTY = "svnmirror.keyFile";
    private static final int NONCE_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private SecretKey key;

    @Override
    protected String encode(JsonWriter out, Object value) throws IOException {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            // A fresh random nonce on each write makes the same secret encrypt to different text,
            // since GCM must not reuse a nonce with one key. For example, a 5-byte secret gives 5
            // bytes plus the 16-byte tag, and 12 nonce bytes in front make 33 bytes, which Base64
            // writes as 44 characters.
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] encrypted = cipher.doFinal(toBytes(value));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + encrypted.length)
                    .put(nonce).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to encrypt setting: " + e.getMessage(), e);
        }
    }

    @Override
    protected Object decode(JsonReader in, String text) throws IOException {
        try {
            byte[] data = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the nonce and the rest is cipher text with its tag. Bad
            // Base64 or data shorter than 12 bytes raises IllegalArgumentException, and an altered
            // value fails the tag check; both are reported as IOException.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
            return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Failed to decrypt setting: " + e.getMessage(), e);
        }
    }

    /**
     * synchronized so two first calls cannot each generate and write a different key.
     */
    private synchronized SecretKey getKey() throws IOException, GeneralSecurityException {
        if (key == null) {
            File keyFile = new File(System.getProperty(KEY_FILE_PROPERTY,
                    new File(System.getProperty("user.home"), ".svnmirror/settings.key").getPath()));
            if (keyFile.isFile()) {
                // The AES key size follows the file's length, and a length AES does not accept
                // fails when the cipher is initialised.
                key = new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
                File dir = keyFile.getAbsoluteFile().getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Failed to create directory '" + dir + "'");
                }
                // The file is created empty and narrowed to owner read and write (cleared for
                // everyone, then granted to the owner) before the key bytes go in.
                Files.write(keyFile.toPath(), new byte[0]);
                keyFile.setReadable(false, false);
                keyFile.setWritable(false, false);
                keyFile.setReadable(true, true);
                keyFile.setWritable(true, true);
                Files.write(keyFile.toPath(), key.getEncoded());
            }
        }
        return key;
    }
}
