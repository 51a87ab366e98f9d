package com.norratro.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.XmlResourceParser;

import com.norratro.utils.android.RuntimeLog;

import org.xmlpull.v1.XmlPullParser;

import java.security.MessageDigest;

/**
 * res/xml/ggee_config.xml の設定値.
 * <pre>
 * &lt;ggee_config&gt;
 *     &lt;service id="サービスID"&gt;
 *         &lt;ApplicationId&gt;...&lt;/ApplicationId&gt;
 *         ...
 *     &lt;/service&gt;
 * &lt;/ggee_config&gt;
 * </pre>
 */
public class ResourceConfig {

	public static String getApplicationId(Context context, int serviceId) {
		return readXmlValue(context, serviceId, "ApplicationId");
	}

	/**
	 * @return 開発サーバーを使う場合は空でない値
	 */
	public static String getDevelopment(Context context, int serviceId) {
		return readXmlValue(context, serviceId, "Development");
	}

	public static String getApplicationKey(Context context, int serviceId) {
		return readXmlValue(context, serviceId, "ApplicationKey");
	}

	public static String getConsumerSecret(Context context, int serviceId) {
		return readXmlValue(context, serviceId, "ConsumerSecret");
	}

	/**
	 * サービスIDの設定値を読む.
	 *
	 * @return 値 (設定されていなければnull)
	 */
	protected static String readXmlValue(Context context, int serviceId, String key) {
		String value = null;
		XmlResourceParser parser = null;
		try {
			parser = context.getResources().getXml(
					context.getResources().getIdentifier("ggee_config", "xml", context.getPackageName()));
			boolean inService = false;
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT && value == null; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && parser.getName().equals("service")) {
					inService = String.valueOf(serviceId).equals(parser.getAttributeValue(null, "id"));
				} else if (type == XmlPullParser.START_TAG && inService && parser.getName().equals(key)) {
					value = parser.nextText().trim();
				}
			}
		} catch (Exception e) {
			RuntimeLog.e("readXmlValue error key:" + key, e);
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
		return value;
	}

	/**
	 * 暗号化された設定値(Base64)をアプリの署名鍵で復号して読む.
	 */
	protected static String readEncryptedValue(Context context, int serviceId, String key) {
		try {
			byte[] value = new Base64Decoder().decode(readXmlValue(context, serviceId, key));
			return new String(AesUtil.decryptAes(value, getSigningKey(context)), "UTF-8");
		} catch (Exception e) {
			RuntimeLog.e("readEncryptedValue error key:" + key, e);
			return "";
		}
	}

	/**
	 * アプリの署名から作る16byteの鍵 (MD5).
	 */
	protected static byte[] getSigningKey(Context context) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(context.getPackageName().getBytes("UTF-8"));
			Signature[] signatures = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (signatures != null) {
				for (Signature signature : signatures) {
					md5.update(signature.toByteArray());
				}
			}
			return md5.digest();
		} catch (Exception e) {
			RuntimeLog.e("getSigningKey error", e);
			return new byte[0];
		}
	}
}
