package com.zoho.ear.fileencryptagent;

import com.zoho.conf.Configuration;
import com.zoho.ear.common.util.EARException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the key-management service's file encryption agent, with keys made locally instead
 * of fetched from the service. Content is AES-256 in CTR mode, so a read can start at any offset.
 * An encryption id's key is HMAC-SHA256 over "id:&lt;id&gt;" with the master secret: the setting
 * {@code ear.master.key}, or else the SHA-256 of the token given to setAuthToken. A customer key
 * string's key is its SHA-256. Stored content starts with a 32-byte header: the 16-byte IV, then
 * 16 bytes that tell whether a key is the one the content was encrypted with.
 */
public final class FileEncryptAgent {

	private static final int IV_LENGTH = 16;
	private static final int HEADER_LENGTH = 32;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final FileEncryptAgent INSTANCE = new FileEncryptAgent();

	private static volatile String authToken;

	private FileEncryptAgent() {
	}

	public static void setAuthToken(String kmsRefreshToken) {
		authToken = kmsRefreshToken;
	}

	public static FileEncryptAgent getInstance() throws EARException {
		if (masterSecret() == null) {
			throw new EARException("Encryption agent has no master key: set ear.master.key or an auth token");
		}
		return INSTANCE;
	}

	public InputStream getDecryptInputStream(String customerKey, InputStream in, boolean flag) throws IOException, EARException {
		return decrypt(customerKey(customerKey), in);
	}

	public InputStream getDecryptInputStream(long encryptionId, InputStream in, boolean flag, String kmsRefreshToken) throws IOException, EARException {
		return decrypt(idKey(String.valueOf(encryptionId)), in);
	}

	public InputStream getDecryptInputStream(String encryptionId, InputStream in, boolean flag, String token) throws IOException, EARException {
		return decrypt(idKey(encryptionId), in);
	}

	/**
	 * Decrypts from a plaintext offset: the raw stream is already past the header and at that
	 * offset. The result holds the plaintext stream under "inputstream".
	 */
	public JSONObject getDecryptInputStream(long encryptionId, InputStream positionedRaw, byte[] iv, boolean a, boolean b, long offset, String token) throws IOException, EARException {
		byte[] counter = new BigInteger(1, iv).add(BigInteger.valueOf(offset / 16)).toByteArray();
		byte[] block = new byte[IV_LENGTH];
		int length = Math.min(counter.length, IV_LENGTH);
		System.arraycopy(counter, counter.length - length, block, IV_LENGTH - length, length);
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, idKey(String.valueOf(encryptionId)), block);
		cipher.update(new byte[(int) (offset % 16)]);
		return new JSONObject().put("inputstream", new CipherInputStream(positionedRaw, cipher));
	}

	/**
	 * Reads the header: the IV under "iv" and the header length under "seekbytes".
	 */
	public JSONObject getIVBytes(long encryptionId, InputStream raw) throws IOException, EARException {
		byte[] iv = readHeader(idKey(String.valueOf(encryptionId)), raw);
		return new JSONObject().put("iv", iv).put("seekbytes", HEADER_LENGTH);
	}

	public OutputStream getEncryptOutputStream(String customerKey, OutputStream out, boolean flag) throws IOException, EARException {
		return encrypt(customerKey(customerKey), out);
	}

	public OutputStream getEncryptOutputStream(long encryptionId, OutputStream out, boolean flag, String token) throws IOException, EARException {
		return encrypt(idKey(String.valueOf(encryptionId)), out);
	}

	public OutputStream getEncryptOutputStream(String encryptionId, OutputStream out, boolean flag, String token) throws IOException, EARException {
		return encrypt(idKey(encryptionId), out);
	}

	private static OutputStream encrypt(byte[] key, OutputStream out) throws IOException, EARException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
		out.write(iv);
		out.write(keyCheck(key, iv));
		return new CipherOutputStream(out, cipher);
	}

	private static InputStream decrypt(byte[] key, InputStream in) throws IOException, EARException {
		byte[] iv = readHeader(key, in);
		return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key, iv));
	}

	/**
	 * Reads the header and returns the IV; a key other than the content's is refused.
	 */
	private static byte[] readHeader(byte[] key, InputStream in) throws IOException, EARException {
		byte[] header = in.readNBytes(HEADER_LENGTH);
		if (header.length < HEADER_LENGTH) {
			throw new IOException("Content has no encryption header");
		}
		byte[] iv = Arrays.copyOf(header, IV_LENGTH);
		if (!MessageDigest.isEqual(keyCheck(key, iv), Arrays.copyOfRange(header, IV_LENGTH, HEADER_LENGTH))) {
			throw new IllegalArgumentException("Invalid key for decryption");
		}
		return iv;
	}

	private static byte[] keyCheck(byte[] key, byte[] iv) throws EARException {
		byte[] check = hmac(key, "check:".getBytes(StandardCharsets.UTF_8), iv);
		return Arrays.copyOf(check, HEADER_LENGTH - IV_LENGTH);
	}

	private static byte[] idKey(String encryptionId) throws EARException {
		byte[] master = masterSecret();
		if (master == null) {
			throw new EARException("Encryption agent has no master key: set ear.master.key or an auth token");
		}
		return hmac(master, ("id:" + encryptionId).getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] customerKey(String customerKey) {
		if (customerKey == null || customerKey.isEmpty()) {
			throw new IllegalArgumentException("Customer supplied encryption key is empty");
		}
		return sha256(customerKey);
	}

	private static byte[] masterSecret() {
		String configured = Configuration.getString("ear.master.key");
		if (configured != null && !configured.isEmpty()) {
			return configured.getBytes(StandardCharsets.UTF_8);
		}
		String token = authToken;
		return token == null || token.isEmpty() ? null : sha256(token);
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws EARException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new EARException("Unable to set up AES/CTR", e);
		}
	}

	private static byte[] hmac(byte[] key, byte[]... parts) throws EARException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			for (byte[] part : parts) {
				mac.update(part);
			}
			return mac.doFinal();
		} catch (GeneralSecurityException e) {
			throw new EARException("Unable to derive key", e);
		}
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
