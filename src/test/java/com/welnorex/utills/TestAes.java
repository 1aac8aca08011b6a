/*
 * Reverses AES in CBC mode with PKCS5 padding over URL-safe Base64, using the key's UTF-8 bytes as
 * the key and its first 16 bytes as the IV.
 */
package com.welnorex.utills;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Decrypts what AesCipher.encrypt gives, the server's way: the tests' one crypto helper. */
public class TestAes {
	public static String decrypt(String base64, String key) throws Exception {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// A key shorter than 16 bytes makes IvParameterSpec throw. The key's byte length, 16, 24
		// or 32, picks the AES variant.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k, 0, 16));
		return new String(cipher.doFinal(Base64.getUrlDecoder().decode(base64)), StandardCharsets.UTF_8);
	}
}
