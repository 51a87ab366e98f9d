package com.norratro.utils;

import com.norratro.utils.android.RuntimeLog;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES(ECB/PKCS5Padding)による暗号化と復号.
 * 失敗した場合は空の配列を返す.
 */
public final class AesUtil {

	public static byte[] encryptAes(byte[] data, byte[] key) {
		return doFinal(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] decryptAes(byte[] data, byte[] key) {
		return doFinal(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] doFinal(int mode, byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			RuntimeLog.e("AesUtil error", e);
			return new byte[0];
		}
	}
}
