/*
 * Turns strings into Base64 DES/CBC/PKCS5 ciphertext and back. encryptDes and decryptDes build the
 * key directly with SecretKeySpec and return empty for null or empty input. encryptDesToText and
 * decryptDesFromText go through runDesCipher, which builds the key with SecretKeyFactory. Every
 * method swallows exceptions and returns an empty string. With an 8-byte key, both pairs use the
 * same key bytes, IV and transformation.
 */
package com.qihoo360.accounts.common2;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 字符串加密工具类
 */
public final class CipherUtils {
	/**
	 * The key's bytes serve as both the DES key and the CBC IV, so the key must encode to exactly
	 * 8 bytes. Otherwise init throws and the result is "".
	 */
	public static String encryptDes(final String data, final String key) {

		String encryptDesText = "";
		if (data == null || data.equals("")) {
			return encryptDesText;
		}

		try {
			final IvParameterSpec zeroIv = new IvParameterSpec(key.getBytes());
			final SecretKeySpec sKeySpec = new SecretKeySpec(key.getBytes(),
					"DES");
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, sKeySpec, zeroIv);
			final byte[] errorcodeData = cipher.doFinal(data.getBytes());
			encryptDesText = Base64.encodeToString(errorcodeData, Base64.NO_WRAP);
		} catch (final Exception e) {
			return encryptDesText;
		}
		return encryptDesText;
	}

	/**
	 * DESKeySpec reads the first 8 key bytes and throws if there are fewer, while the IV takes all
	 * of them, so the key needs exactly 8 bytes. Exceptions propagate to the two callers, which
	 * turn them into "".
	 */
	private static byte[] runDesCipher(byte[] data, String key, int mode)
			throws Exception {
		DESKeySpec dks = new DESKeySpec(key.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
		SecretKey desKey = keyFactory.generateSecret(dks);
		Cipher c3des = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c3des.init(mode, desKey, new IvParameterSpec(key.getBytes()));
		return c3des.doFinal(data);
	}

	public static String decryptDes(final String decryptText, final String key) {
		String decryptedData = "";
		if (decryptText == null || decryptText.equals("")) {
			return decryptedData;
		}
		try {
			// Flag 3 combines Base64.NO_PADDING and Base64.NO_WRAP.
			final byte[] byteMi = Base64.decode(decryptText, 3);
			final IvParameterSpec zeroIv = new IvParameterSpec(key.getBytes());
			final SecretKeySpec sKeySpec = new SecretKeySpec(key.getBytes(),
					"DES");
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, sKeySpec, zeroIv);
			final byte[] decryptedDataByte = cipher.doFinal(byteMi);
			// Decodes with the platform default charset, matching data.getBytes() in encryptDes.
			decryptedData = new String(decryptedDataByte);
		} catch (final Exception e) {
		}
		return decryptedData;
	}

	public static String encryptDesToText(String data, String key) {
		String encryptDesText = "";
		try {
			// There is no null check here: a null data or key throws inside the try, and the
			// method returns "".
			byte[] d = runDesCipher(data.getBytes(), key, Cipher.ENCRYPT_MODE);
			encryptDesText = Base64.encodeToString(d, Base64.NO_WRAP);
		} catch (Exception e) {
		}
		return encryptDesText;
	}

	public static String decryptDesFromText(String decryptText, String key) {
		String decryptedData = "";
		try {
			// A null or malformed Base64 text throws here and ends in an empty result.
			byte[] decryptTextByte = Base64.decode(decryptText, 3);
			byte[] byteMi = runDesCipher(decryptTextByte, key,
					Cipher.DECRYPT_MODE);
			if (byteMi != null) {
				decryptedData = new String(byteMi);
			}
		} catch (Exception e) {
		}
		return decryptedData;
	}
}
