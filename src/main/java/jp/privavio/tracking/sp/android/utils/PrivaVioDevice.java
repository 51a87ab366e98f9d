package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import jp.privavio.tracking.sp.android.code.MetaData;

/**
 * デバイスIDの取得です。
 */
public final class PrivaVioDevice {

	/** Google Ad ID が取得できなかった場合の値 */
	private static final String ADID_EMPTY_VALUE = "000000000000000";

	/**
	 * 保存するデバイスIDの種類です。名前を保存キーとします。
	 */
	public enum DeviceId {
		googleAdId,
		uuid
	}

	private PrivaVioDevice() {

	}

	/**
	 * デバイスIDを取得します。<br>
	 * 指定されたデバイスID(ハッシュ化指定があればSHA-256)、Google Ad ID、Android ID、UUIDの順に使用します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return デバイスID
	 */
	public static String getId(Context context) {

		String deviceId = MetaDataProxy.getString(context, MetaData.deviceId);
		if (deviceId != null && deviceId.length() > 0) {
			if (Boolean.parseBoolean(MetaDataProxy.getString(context, MetaData.hash))) {
				return sha256(deviceId);
			}
			return deviceId;
		}

		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		String adId = sp.getString(DeviceId.googleAdId.name(), null);
		if (adId != null && adId.length() > 0 && !ADID_EMPTY_VALUE.equals(adId)) {
			return adId;
		}

		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId != null && androidId.length() > 0) {
			return androidId;
		}

		String uuid = sp.getString(DeviceId.uuid.name(), null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			sp.edit().putString(DeviceId.uuid.name(), uuid).commit();
		}
		return uuid;
	}

	private static String sha256(String value) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
