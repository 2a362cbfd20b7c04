/*
 * Password-based encryption with PBEWithMD5AndDES whose ciphertext travels as Base64 text. The
 * key, salt parameters and cipher are built once in the constructor. Each encrypt or decrypt call
 * re-initialises the shared Cipher, so two threads must not use one instance at the same time, and
 * WebUtils2 synchronizes on each instance for this reason.
 */
package com.jalvedex.offer.net;

import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PbeCipher {

	private Key key;
	private PBEParameterSpec paramSpec;
	private Cipher cipher;

	/**
	 * If any setup step throws, the remaining fields stay null and later calls fall into their
	 * fallback paths, returning their input.
	 */
	public PbeCipher(String passPhrase, byte[] salt, int iterations) {
		try {
			SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray());
			key = keyFac.generateSecret(keySpec);
			paramSpec = new PBEParameterSpec(salt, iterations);
			cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
			cipher = Cipher.getInstance("PBEWithMD5AndDES");
		} catch (Exception e) {
		}
	}

	/**
	 * On any failure the input bytes are returned as a string instead of Base64 ciphertext.
	 */
	private String encryptBytes(byte[] input) {
		String ret = null;
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
			byte[] output = cipher.doFinal(input);
			ret = Base64.encode(output);
		} catch (Exception e) {
			ret = new String(input);
		}
		return ret;
	}

	public final String encrypt(String value) {
		String ret = value;
		try {
			ret = encryptBytes(value.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the input unchanged if Base64 decoding, decryption or UTF-8 conversion fails.
	 */
	public final String decrypt(String input) {
		String ret = input;
		try {
			cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
			byte[] output = cipher.doFinal(Base64.decode(input));
			ret = new String(output, "UTF-8");
		} catch (Exception e) {
		}
		return ret;
	}

}
