/*
 * Stores, reads and clears string values that are encrypted with AesUtil and kept in two
 * preference stores: the app's own SharedPreferences file and the one PrefsProvider returns under
 * the same name. Writes and clears go to both stores, while reads try the app's file first and use
 * the provider's copy only when the first yields nothing. Values are encrypted with the bytes of
 * encKey and saved as encoded text, and reads decode them with Base64Decoder before decrypting
 * with the same key. The store name defaults to the package name, or is "ggee_" plus a key type.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.norratro.utils.AesUtil;
import com.norratro.utils.Base64Decoder;
import com.norratro.utils.BytesEncoder;

public class PreferenceStore {

	public static int clearPreferences(Context context) {
		return clearPreferences(context, context.getPackageName());
	}

	/**
	 * Clears both stores and catches errors on either side, so a failure in the first does not
	 * stop the second from being cleared. The result is 0 unless the provider gives no
	 * preferences, which yields -18.
	 */
	public static int clearPreferences(Context context, String preferenceName) {
		int result = 0;
		try {
			SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
			if (prefs != null) {
				Editor editor = prefs.edit();
				editor.clear();
				editor.commit();
			}			
		} catch (Exception e) { }
		try {
			SharedPreferences prefs = PrefsProvider.getSharedPreferences(preferenceName, Context.MODE_PRIVATE, context);
			if (prefs == null) {
				result = -18;
			} else {
				Editor editor = prefs.edit();
				editor.clear();
				editor.commit();
			}			
		} catch (Exception e) { }
		return result;
	}

	public static String getEncryptedValue(Context context, String key, String encKey) {
		return readEncryptedValue(context, key, encKey, context.getPackageName());
	}
	/**
	 * keyType picks a named store: for example, keyType "user" reads the store "ggee_user" on both
	 * sides.
	 */
	public static String getEncryptedValue(Context context, String key, String encKey, String keyType) {
		return readEncryptedValue(context, key, encKey, "ggee_" + keyType);
	}
	/**
	 * Returns the decrypted value, or an empty string when the key is missing from both stores or
	 * decoding or decryption fails. For example, if the app's file lacks the key, value is "" and
	 * the provider's store is read instead. If the app's file holds a value that fails to decrypt,
	 * result is reset to "" and the provider's copy is tried.
	 */
	public static String readEncryptedValue(Context context, String key, String encKey, String preferenceName) {
		String result = "";
		boolean useFallback = true;
		try {
			SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
			if (prefs == null) {
				useFallback = true;
			} else {
				String value = prefs.getString(key, "");
				if (value.equals("")) {
					useFallback = true;
				} else {
					Base64Decoder decoder = new Base64Decoder();
					byte[] bytes = decoder.finish(value);
					result = new String(AesUtil.decryptAes(bytes, encKey.getBytes()), "UTF-8");
					useFallback = false;
				}
			}
		} catch (Exception e) {
			result = "";
			useFallback = true;
		}
		// Fall back to the provider's preferences when nothing could be read above
		if (useFallback) {
			try {
				SharedPreferences prefs = PrefsProvider.getSharedPreferences(preferenceName, Context.MODE_PRIVATE, context);
				if (prefs != null) {
					String value = prefs.getString(key, "");
					// If the provider's value fails to decode or decrypt, the exception is caught
					// and result stays the empty string.
					if (!value.equals("")) {
						Base64Decoder decoder = new Base64Decoder();
						byte[] bytes = decoder.finish(value);
						result = new String(AesUtil.decryptAes(bytes, encKey.getBytes()), "UTF-8");
					}
				}
			} catch (Exception e) { }
		}
		return result;
	}

	public static int putEncryptedValue(Context context, String key, String encKey, String value) {
		return writeEncryptedValue(context, key, encKey, value, context.getPackageName());
	}
	public static int putEncryptedValue(Context context, String key, String encKey, String value, String keyType) {
		return writeEncryptedValue(context, key, encKey, value, "ggee_" + keyType);
	}
	/**
	 * Encrypts and writes the value to the app's file and then to the provider's, encrypting
	 * separately for each. A failure on the first store is ignored, and the result is 0 unless the
	 * provider returns null, which gives -18.
	 */
	public static int writeEncryptedValue(Context context, String key, String encKey, String value, String preferenceName) {
		int result = 0;
		try {
			SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
			if (prefs != null) {
				// A null value or encKey throws here and is caught, so this store is left
				// unchanged.
				byte[] encValue = AesUtil.encryptAes(value.getBytes(), encKey.getBytes());
			    BytesEncoder encoder = new BytesEncoder();	
			    String encString = encoder.encode(encValue);
				Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString(key, encString);
					editor.commit();
				}
			}
		} catch (Exception e) { }
		try {
			SharedPreferences prefs = PrefsProvider.getSharedPreferences(preferenceName, Context.MODE_PRIVATE, context);
			if (prefs == null) {
				result = -18;
			} else {
				byte[] encValue = AesUtil.encryptAes(value.getBytes(), encKey.getBytes());
			    BytesEncoder encoder = new BytesEncoder();	
			    String encString = encoder.encode(encValue);
				Editor editor = prefs.edit();
				editor.putString(key, encString);
				editor.commit();
			}
		} catch (Exception e) { }
		return result;
	}

	// 呼び出し側で使われている別名 (put系は値と暗号キーの順が逆)
	public static int clear(Context context) {
		return clearPreferences(context);
	}
	public static int clearAll(Context context) {
		return clearPreferences(context);
	}
	public static String get(Context context, String key, String encKey) {
		return getEncryptedValue(context, key, encKey);
	}
	public static String getString(Context context, String key, String encKey) {
		return getEncryptedValue(context, key, encKey);
	}
	public static String load(Context context, String key, String encKey) {
		return getEncryptedValue(context, key, encKey);
	}
	public static String getValue(Context context, String key, String encKey, String keyType) {
		return getEncryptedValue(context, key, encKey, keyType);
	}
	public static String getEncryptedString(Context context, String key, String encKey, String keyType) {
		return getEncryptedValue(context, key, encKey, keyType);
	}
	public static int put(Context context, String key, String value, String encKey) {
		return putEncryptedValue(context, key, encKey, value);
	}
	public static int putString(Context context, String key, String value, String encKey) {
		return putEncryptedValue(context, key, encKey, value);
	}
	public static int save(Context context, String key, String value, String encKey) {
		return putEncryptedValue(context, key, encKey, value);
	}
	public static int setShareData(Context context, String key, String value, String encKey) {
		return putEncryptedValue(context, key, encKey, value);
	}
	public static int putValue(Context context, String key, String value, String encKey, String keyType) {
		return putEncryptedValue(context, key, encKey, value, keyType);
	}
	public static int putEncryptedString(Context context, String key, String value, String encKey, String keyType) {
		return putEncryptedValue(context, key, encKey, value, keyType);
	}
}
