package app.web2;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) for the links the app hands out: the text is encrypted under the link
 * key with a random IV, and IV + cipher text are written as hex so they fit in a URL path.
 */
public class AesCipher {

	private static final String LINK_KEY = "AES_LINK_KEY_PLACEHOLDER";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	/** 128-bit AES key: the first 16 bytes of the SHA-256 of the link key. */
	private static SecretKeySpec key() throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(LINK_KEY.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}

	/** Encrypts UTF-8 text; returns hex of IV followed by the padded cipher text. */
	public static String encrypt(String text) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		// A new random IV on every call, so the same text gives different hex each time. Links
		// cannot be matched by comparing their text.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// The IV comes first; decryptHex reads it from the first 16 bytes.
		byte[] out = new byte[IV_LENGTH + data.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(data, 0, out, IV_LENGTH, data.length);
		return HexFormat.of().formatHex(out);
	}

	/** Same as encrypt: the text is PKCS5 padded to the AES block size. */
	public static String encryptPadded(String text) throws GeneralSecurityException {
		return encrypt(text);
	}

	/** Reverses encrypt: hex of IV + cipher text back to the UTF-8 text. */
	public static String decryptHex(String hex) throws GeneralSecurityException {
		// HexFormat throws IllegalArgumentException for odd-length or non-hex input before any
		// decryption is tried.
		byte[] in = HexFormat.of().parseHex(hex);
		// Input of 16 bytes or fewer holds an IV but no cipher block.
		if (in.length <= IV_LENGTH)
			throw new GeneralSecurityException("cipher text too short");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
		byte[] data = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(data, StandardCharsets.UTF_8);
	}
}
