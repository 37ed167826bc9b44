/*
 * Describes a symmetric cipher setup as algorithm, mode, padding and key length, and turns it into
 * a slash-separated UTF-8 string and back. It also uses that setup to encrypt and decrypt byte
 * arrays through javax.crypto. encrypt makes a fresh key for each call and returns it, with the
 * ciphertext and this config, in an EncryptedData. decrypt takes such an object back and runs the
 * same transformation with its key.
 */
package org.tmatesoft.translator.crypto;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.StringTokenizer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.jetbrains.annotations.NotNull;

/**
 *  Cipher configuration: algorithm, block mode, padding scheme and key length.
 */

public class CipherConfig {

	private static final String ENCODING = "UTF-8";

	private static final String ALGORITHM  = "AES";
	private static final String MODE       = "ECB";
	private static final String PADDING    = "PKCS5Padding";
	private static final int    KEY_LENGTH = 128;
	
	/**
	 * With the constants above this config serializes as AES/ECB/PKCS5Padding/128.
	 */
	public static final CipherConfig DEFAULT = new CipherConfig(ALGORITHM, MODE, PADDING, KEY_LENGTH);

	private final String algorithm;
	private final String mode;
	private final String padding;
	private final int    keyLength;

	/**
	 * Inverse of toBytes: it expects four slash-separated tokens and ignores any after the fourth.
	 * StringTokenizer skips empty tokens, so AES//PKCS5Padding/128 yields only three tokens and
	 * fails with the key-length message.
	 */
	static CipherConfig parse(byte[] data) throws IOException {
		String string = new String(data, ENCODING);
		StringTokenizer tokenizer = new StringTokenizer(string, "/", false);

		String algorithm;
		String mode;
		String padding;
		int keyLength;

		if (!tokenizer.hasMoreTokens()) {
			throw new IOException("Failed to decrypt cipher: encryption algorithm is not specified");
		}
		algorithm = tokenizer.nextToken();

		if (!tokenizer.hasMoreTokens()) {
			throw new IOException("Failed to decrypt cipher: block cipher mode is not specified");
		}
		mode = tokenizer.nextToken();

		if (!tokenizer.hasMoreTokens()) {
			throw new IOException("Failed to decrypt cipher: padding scheme is not specified");
		}
		padding = tokenizer.nextToken();

		if (!tokenizer.hasMoreTokens()) {
			throw new IOException("Failed to decrypt cipher: key length is not specified");
		}
		String keyLengthString = tokenizer.nextToken();
		try {
			// A non-numeric length such as 12x8 is reported as an IOException carrying the parse
			// message.
			keyLength = Integer.parseInt(keyLengthString);
		} catch (NumberFormatException e) {
			throw new IOException("Failed to decrypt cipher" + (e.getMessage() == null ? "" : " : " + e.getMessage()));
		}

		return new CipherConfig(algorithm, mode, padding, keyLength);
	}

	CipherConfig(String algorithm, String mode, String padding, int keyLength) {
		this.algorithm = algorithm;
		this.mode = mode;
		this.padding = padding;
		this.keyLength = keyLength;
	}

	String getAlgorithm() { return algorithm; }
	String getMode() { return mode; }
	String getPadding() { return  padding; }
	int getKeyLength() { return keyLength; }

	/**
	 * Key length is left out because Cipher.getInstance takes only algorithm/mode/padding, e.g.
	 * AES/ECB/PKCS5Padding.
	 */
	String getTransformation() {
		return algorithm + "/" + mode + "/" + padding;
	}

	@NotNull
	byte[] toBytes() throws UnsupportedEncodingException {
		String string = algorithm + "/" + mode + "/" + padding + "/" + keyLength;
		return string.getBytes(ENCODING);
	}

	private SecretKey generateKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance(algorithm);
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(System.currentTimeMillis());
		// Key size in bits; 128 for AES gives a 16-byte key.
		generator.init(keyLength);
		return generator.generateKey();
	}

	EncryptedData encrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// A new random key is made on every call, so each result carries its own key and decrypt
		// needs exactly that key.
		SecretKey key = generateKey();

		Cipher cipher = Cipher.getInstance(getTransformation());
		cipher.init(Cipher.ENCRYPT_MODE, key);
        // With PKCS5 padding on AES the output is rounded up to whole 16-byte blocks, and a full
        // block is added when the input already fits: 20 bytes become 32, and 16 bytes also become
        // 32.
        byte[] encrypted = cipher.doFinal(data);

        return new EncryptedData(this, key, encrypted);
	}

	byte[] decrypt(EncryptedData cipherInput) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Uses this config's transformation, not the one stored in cipherInput, so it must be
		// called on a config matching the one that encrypted. ECB takes no IV, so the key and data
		// are enough.
		Cipher cipher = Cipher.getInstance(getTransformation());
		cipher.init(Cipher.DECRYPT_MODE, cipherInput.getKey());
		return cipher.doFinal(cipherInput.getData());
	}

}
