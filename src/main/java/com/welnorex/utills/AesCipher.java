/*
 * Encrypts text into a string that can be placed in a URL.
 */
package com.welnorex.utills;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	/**
	 * AES-256 in CBC mode with PKCS5 padding. The 32-character key is the AES key and its first 16
	 * bytes the IV. The result is URL-safe Base64 on one line.
	 */
	public static String encrypt(String text, String key) throws Exception {
		// Key length counts in UTF-8 bytes: init accepts only 16, 24 or 32, and a key under 16
		// bytes also fails when the IV is built.
		byte[] keyBytes = key.getBytes("UTF-8");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes, 0, 16));
		byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
		// PKCS5 pads to whole 16-byte blocks, so five bytes of text give 16 bytes, written as 24
		// characters.
		return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
