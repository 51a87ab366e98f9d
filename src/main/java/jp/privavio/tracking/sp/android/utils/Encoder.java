package jp.privavio.tracking.sp.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URLエンコード・デコードです。
 */
public final class Encoder {

	private static final String CHARSET = "UTF-8";

	private Encoder() {

	}

	/**
	 * URLデコードします。
	 * 
	 * @param value
	 *            エンコードされた文字列
	 * @return デコードした文字列 nullの場合は空文字
	 */
	public static String decode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLDecoder.decode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * URLエンコードします。
	 * 
	 * @param value
	 *            文字列
	 * @return エンコードした文字列 nullの場合は空文字
	 */
	public static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, CHARSET);
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
