/*
 * Derives device identifiers from telephony, Wi-Fi, Android ID and account data, and builds
 * encoded IDs from them. getUniqueID caches its result in uniqueID and records its source in
 * uniquIdType. getUniqueType reports that source, and getHhid hashes the cached ID. A MAC-based ID
 * is tied to the first address saved in PreferenceStore, so a different address later yields an
 * empty ID. The mail-address helpers and getRewardID read platform services directly and return 0
 * or an empty string when an exception occurs.
 */
package com.norratro.utils.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.norratro.service.RegionManager;
import com.norratro.utils.AesUtil;
import com.norratro.utils.BytesEncoder;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * ユニークID情報を提供する.
 */
public class UniqueIdUtil implements  noSdkProguardInterface{
/** Nullのimsiを定義 */
	static final String NULLIMSI = "000000000000000";
	private static String uniqueID = null;

	public static String getIMEI( TelephonyManager tm)
	{
		String imei = "";
		try{
			String deviceId = tm.getDeviceId();
			// At most the first 14 characters are kept. A null device ID throws, is caught, and
			// leaves the result empty.
			if ( deviceId.length()>14 ) {
				deviceId = deviceId.substring(0,14);
			}
			imei = deviceId;
		}
		catch( Exception e ){

		}
		return imei;
	}

	public static String getIMSI(TelephonyManager tm )
	{
		String imsi = "";
		try{
			
			RuntimeLog.D("getIMSI");
			imsi = tm.getSubscriberId();
			if ( imsi == null ){
				imsi = NULLIMSI;
			}
			if ( imsi.equals("")) {
				imsi = NULLIMSI;;
			}
			// Null, empty and shorter-than-6 values are all replaced by NULLIMSI, as is any
			// exception, so the result is never shorter than 6 characters.
			if ( imsi.length() < 6 ) {
				imsi = NULLIMSI;;
			}
			RuntimeLog.D("getIMSI:[" +  imsi + "]");
		}
		catch( Exception e ){
			RuntimeLog.D("getIMSI:[" +  NULLIMSI + "]");
			imsi = NULLIMSI;
		}
		return imsi;
	}

	public static  String getMacAddress( Context context )
	{
		String macAddress = "";
		try{
			
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
			// A null address becomes empty, and any exception from the Wi-Fi lookup also gives an
			// empty string.
			if( macAddress == null ){
				macAddress = "";
			}
		}
		catch( Exception e ){
			macAddress = "";
		}
		return macAddress;
	}
	private static final String PREF_MAC_ADDRESS ="PREF_MAC_ADDR";
	private static final String PREF_CRYPT_KEY = "CHANGE_ME_KEY_03";

	private static IdType uniquIdType = IdType.NONE;

	private enum IdType {
		NONE,
		IMEI,
		WIFIMAC
	}

	/**
	 * 端末固有IDを返す.
	 * IMEI(先頭14桁)を優先し、取得できない場合はWiFiのMacAddress
	 * (取得できず、サーバ環境IDが0以外の場合はAndroid ID)を使う。
	 * 初回に取得したアドレスは保存し、以降は保存値と一致する場合か、
	 * アドレスが取得できない場合に保存値を採用する。
	 *
	 * @param context コンテキスト
	 * @return 固有ID
	 */
	public static synchronized String getUniqueID(Context context) {

		// The ID is computed only while the cache is null or empty, so a run that ended with an
		// empty ID is retried on the next call.
		if( uniqueID == null || uniqueID.equals("")){

			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = getIMEI( tm );
			if( id.equals("")){
				String macAddress = getMacAddress(context);
				String prefMAC;
				//MacAddressが取得できない場合はAndroid IDを採用する
				if(macAddress.equals("") && (RegionManager.getInstance().getServerEnvironmentId() != 0) ){
						macAddress = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				}
				//既存の保存MACアドレスを取得
				prefMAC = PreferenceStore.get(context, PREF_MAC_ADDRESS, PREF_CRYPT_KEY);
				// Set before the comparison; only the mismatch branch below resets it to NONE.
				uniquIdType = IdType.WIFIMAC;
				// Examples: nothing saved and "aa:bb" read saves it and gives "aabb"; "aa:bb"
				// saved and nothing read gives "aabb"; "aa:bb" saved and "cc:dd" read gives ""
				// with NONE. When both are empty, the equality branch gives "" but the type stays
				// WIFIMAC.
				if( !macAddress.equals("") && prefMAC.equals("")){
					//MacAddressが取得できた時で、未保存の時は、初回登録
					PreferenceStore.put(context, PREF_MAC_ADDRESS, macAddress, PREF_CRYPT_KEY);
					uniqueID = macAddress.replaceAll(":", "");
				}
				else if( macAddress.equals("") && !prefMAC.equals("")){
					uniqueID = prefMAC.replaceAll(":", "");
				} else if(macAddress.equals(prefMAC) ){
					//保存済みのアドレスと一致
					uniqueID = macAddress.replaceAll(":", "");
				} else {
					//保存済みのアドレスと不一致
					uniqueID = "";
						uniquIdType = IdType.NONE;
				}
			} else {
				// A non-empty IMEI is used directly; the MAC path is skipped and nothing is saved.
				uniqueID = id;
				uniquIdType = IdType.IMEI;
			}
		}
		return uniqueID;
	}

	/**
	 * ユニークIDの種別.
	 *
	 * @param context コンテキスト
	 * @return 種別
	 */
	public static synchronized String getUniqueType(Context context) {
		String ret = "";
		// Computes an ID only when none is cached. The prefix then reflects the source recorded by
		// the latest getUniqueID run.
		if( uniqueID == null) {
			getUniqueID(context);
		}
		switch( uniquIdType ){
		case IMEI:
			ret = "IMEI:";
			break;
		case WIFIMAC:
			ret = "MACW:";
			break;
		case NONE:
			ret = "";
			break;
		default:
			break;
		}
		return ret;
	}

	/**
	 * デフォルトメールアドレスの登録数を取得
	 * @param context
	 * @return アドレス数
	 */
	public static int getDefaultMailAddressCnt( Context context ){
		int cnt = 0;
		try
		{
			
			AccountManager	am = AccountManager.get( context );

			// Only accounts of the "com.google" type are counted; an exception gives 0.
			Account accounts[] = am.getAccountsByType( "com.google" );
			cnt = accounts.length;
		}
		catch( Exception e )
		{
		}
		return cnt;
	}

	/**
	 * デフォルトメールアドレスを指定インデックスにて取得
	 * @param context
	 * @param index
	 * @return アドレス
	 */
	public static String getDefaultMailAddress( Context context , int index)
	{
		try
		{
			
			AccountManager	am = AccountManager.get( context );

			Account accounts[] = am.getAccountsByType( "com.google" );
			int i=0;
			for(Account account : accounts) {
				// Counts up to the requested position. An index that is negative or past the end
				// of the list returns "".
				if( i == index ){
					return account.name ;
				}
				i++;
			}
		}
		catch( Exception e )
		{
		}
		return "";
	}

	/**
	 * リワード用ID情報.
	 *
	 * @param context コンテキスト
	 * @return リワード用ID
	 */
	public static String getRewardID(Context context) {

		String ret = "";
		try {
			
			TelephonyManager tm =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();

			String key = "CHANGE_ME_KEY_04";
			// The device ID is AES-encrypted with a fixed key, encoded by BytesEncoder and then
			// URL-encoded. A null device ID or any failure returns "".
			byte[] idBuf = AesUtil.encryptAes(id.getBytes(), key.getBytes());
			BytesEncoder encoder = new BytesEncoder();
			ret = encoder.encode(idBuf);
			ret = URLEncoder.encode(ret, "UTF-8");

		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * hhid情報.
	 * hhid = URLEncode(Encode( HMAC_SHA256( UUID(端末固有ID), BaseStr) ) )
	 * BaseStr = 接頭辞 + LsdAppId + 接尾辞
	 *
	 * @param context コンテキスト
	 * @return hhid
	 */
	public static String getHhid(Context context, String LsdAppId) {

		String ret = "";
		try {
			String uniqueId = getUniqueID(context);

			// BaseStr
            String baseStr = "HMAC_SALT_PREFIX" + LsdAppId + "HMAC_SALT_SUFFIX";

            // HMAC_SHA256( UUID, BaseStr)
            Mac hash = Mac.getInstance("HmacSHA256");
            // The salted app ID is the HMAC key and the unique ID bytes are the message, both in
            // the platform default charset. An empty unique ID still produces a hash.
            hash.init(new SecretKeySpec(baseStr.toString().getBytes(),"HmacSHA256"));
            byte[] hmac = hash.doFinal(uniqueId.toString().getBytes());

            // Encode()
            BytesEncoder encoder = new BytesEncoder();
            // The 32-byte HMAC-SHA256 result is encoded, then URL-encoded. Any exception returns
            // "".
            ret = encoder.encode(hmac);

            // URLEncode()
            ret = URLEncoder.encode(ret, "UTF-8");

            RuntimeLog.d("ret:" + ret);

		} catch (Exception e) {
		}

		return ret;
	}
}
