/*
 * Encrypts and decrypts stored token strings with CryptoUtil, using the key from ResourceConfig's
 * getSigningKey, and converts between bytes and text with Base64Decoder and BytesEncoder. Both
 * directions return an empty string instead of throwing on any failure.
 */
package com.norratro.kakao.auth;

import android.content.Context;

import com.norratro.utils.Base64Decoder;
import com.norratro.utils.BytesEncoder;
import com.norratro.utils.CryptoUtil;
import com.norratro.utils.ResourceConfig;

public final class TokenCipher extends ResourceConfig {

    static String decrypt(final Context context, final String value) {
        try {
        	Base64Decoder utilb64 = new Base64Decoder();
        	byte[] encrypted = utilb64.decode(value);
    		byte[] decrypted = CryptoUtil.decrypt(encrypted, getSigningKey(context));

    		return new String(decrypted, "UTF-8");  
        } catch (Exception e) {
            return "";
        }
    }

    static String encrypt(final Context context, final String value) {
        try {
    		byte[] encrypted= CryptoUtil.encrypt(value.getBytes(), getSigningKey(context));
    		
    		BytesEncoder utilb64 = new BytesEncoder();
    		return utilb64.encode(encrypted); 
        } catch (Exception e) {
            return "";
        }
    }

}
