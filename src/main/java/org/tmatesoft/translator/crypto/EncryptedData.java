/*
 * Holds a ciphertext together with the key and cipher config needed to decrypt it. It is built
 * either from a SecretKey right after encryption or from raw key bytes when stored data is
 * restored.
 */
package org.tmatesoft.translator.crypto;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 *  Wrapper for cipher data, key and cipher properties.
 */

class EncryptedData {
	
	private final CipherConfig config;
	private final SecretKey key;
	private final byte[] data;

	EncryptedData(CipherConfig config, SecretKey key, byte[] data) {
		this.config = config;
		this.key = key;
		this.data = data;
	}
	
	public EncryptedData(CipherConfig config, byte[] keyData, byte[] data) {
		this.config = config;
		// Must run after config is assigned, since createKey reads the algorithm from it.
		this.key = createKey(keyData);
		this.data = data;
	}

	private SecretKey createKey(byte[] keyData) {
		return new SecretKeySpec(keyData, getConfig().getAlgorithm());
	}

	CipherConfig getConfig() {
		return config;
	}

	SecretKey getKey() {
		return key;
	}

	byte[] getData() {
		return data;
	}

}
