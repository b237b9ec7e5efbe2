package com.zoho.dfs.commons.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the file-system commons' AES cipher: a 256-bit key derived from the key text and
 * salt with PBKDF2-HMAC-SHA256, then AES/GCM; the random 12-byte IV leads the cipher text.
 */
public class AESCipher {

	private static final int ITERATIONS = 10_000;
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SecretKeySpec key;

	public AESCipher(String key, String salt) throws GeneralSecurityException {
		PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, 256);
		byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		spec.clearPassword();
		this.key = new SecretKeySpec(derived, "AES");
	}

	public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
		byte[] encrypted = cipher.doFinal(plain);
		return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
	}

	public byte[] decrypt(byte[] ivAndCipherText) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, ivAndCipherText, 0, IV_LENGTH));
		return cipher.doFinal(ivAndCipherText, IV_LENGTH, ivAndCipherText.length - IV_LENGTH);
	}
}
