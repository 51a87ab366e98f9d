package com.norratro.utils;

/**
 * 端末内に保存する値の暗号化と復号(鍵はResourceConfig.getSigningKey).
 */
public final class CryptoUtil {

	public static byte[] encrypt(byte[] data, byte[] key) {
		return AesUtil.encryptAes(data, key);
	}

	public static byte[] decrypt(byte[] data, byte[] key) {
		return AesUtil.decryptAes(data, key);
	}
}
