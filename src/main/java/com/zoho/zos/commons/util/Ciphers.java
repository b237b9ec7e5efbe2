package com.zoho.zos.commons.util;

import com.zoho.dfs.commons.crypto.AESCipher;
import com.zoho.dfs.commons.util.Base58;
import com.zoho.zos.commons.exceptions.CipherException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers that AES-encrypt a UTF-8 string to Base58 text and back.
 */
public final class Ciphers {

	private static final Charset UTF_8 = StandardCharsets.UTF_8;

	/**
	 * Encrypts given plain text with AES
	 *
	 * @param plainText - plain text data to obfuscate
	 * @param key       - key for AES cipher
	 * @param salt      - salt for AES cipher
	 * @return - Base58 encoded string of encrypted data
	 */
	public static String obfuscate(String plainText, String key, String salt) throws CipherException {
		try {
			AESCipher encryptor = new AESCipher(key, salt);
			byte[] cipherText = encryptor.encrypt(plainText.getBytes(UTF_8));
			return Base58.encode(cipherText);
		} catch (Exception e) {
			throw new CipherException("failed to encrypt data", e, CipherException.Error.Encrypt);
		}
	}

	/**
	 * Decrypts given cipher text with AES
	 *
	 * @param obfuscatedText - cipher text in Base58 encoded
	 * @param key            - key for AES cipher
	 * @param salt           - salt for AES cipher
	 * @return - plain text in UTF-8 format
	 */
	public static String deobfuscate(String obfuscatedText, String key, String salt) throws CipherException {
		try {
			AESCipher decryptor = new AESCipher(key, salt);
			byte[] cipherText = Base58.decode(obfuscatedText);
			byte[] plainText = decryptor.decrypt(cipherText);
			return new String(plainText, UTF_8);
		} catch (Exception e) {
			throw new CipherException("unable to decrypt data", e, CipherException.Error.Decrypt);
		}
	}

}
