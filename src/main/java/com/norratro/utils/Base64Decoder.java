package com.norratro.utils;

import android.util.Base64;

/**
 * Base64文字列をバイト列に戻す.
 */
public class Base64Decoder {

	public byte[] decode(String value) {
		return Base64.decode(value, Base64.DEFAULT);
	}

	public byte[] finish(String value) {
		return decode(value);
	}
}
