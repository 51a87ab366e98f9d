package com.norratro.utils;

import android.util.Base64;

/**
 * バイト列を改行なしのBase64文字列にする.
 */
public class BytesEncoder {

	public String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}
}
