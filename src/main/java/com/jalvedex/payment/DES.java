package com.jalvedex.payment;

import android.util.Base64;

import com.jalvedex.utils.LangUtils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) with the given key, Base64 text.
 */
public class DES {

	public static String encode(String data, String key) throws Exception {
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(LangUtils.utf8_encode(data)), Base64.NO_WRAP);
	}

	public static String decode(String data, String key) throws Exception {
		// Base64.DEFAULT decoding accepts the NO_WRAP text that encode produces. A wrong key or
		// damaged text makes doFinal throw.
		return LangUtils.utf8String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.DEFAULT)), null);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec takes the first 8 bytes of the key's UTF-8 form and throws when there are
		// fewer than 8.
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(LangUtils.utf8_encode(key))));
		return cipher;
	}
}
