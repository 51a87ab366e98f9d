package com.norratro.androidndk;

import com.norratro.utils.AesUtil;
import com.norratro.utils.Base64Decoder;
import com.norratro.utils.BytesEncoder;

/**
 * Encrypts the values that GgeeSharedPreferences keeps (AES with a 16 character key, as Base64 text).
 */
final class GgeeCipher {

    private GgeeCipher() {
    }

    static String encrypt(String plainText, String key) throws Exception {
        return new BytesEncoder().encode(AesUtil.encryptAes(plainText.getBytes("UTF-8"), key.getBytes("UTF-8")));
    }

    static String decrypt(String cipherText, String key) throws Exception {
        return new String(AesUtil.decryptAes(new Base64Decoder().decode(cipherText), key.getBytes("UTF-8")), "UTF-8");
    }
}
