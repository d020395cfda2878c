package com.poscoict.glue.security.ext.sso;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the SSO library's cipher: AES with a fixed key, text in URL-safe Base64 (safe in a cookie).
 * The same text always gives the same cipher text, as the password check compares them.
 */
public class SapSSO {
	private static final SecretKeySpec KEY = new SecretKeySpec("glue-sso-standin".getBytes(StandardCharsets.UTF_8), "AES");

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, KEY);
		return cipher;
	}

	public static String encrypt(String value) {
		if (value == null) return null;
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Text it cannot decrypt gives null. */
	public static String decrypt(String value) {
		if (value == null) return null;
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getUrlDecoder().decode(value)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
