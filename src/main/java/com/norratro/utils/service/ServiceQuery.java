package com.norratro.utils.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.webkit.WebView;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceConstants;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.zip.CRC32;

public class ServiceQuery{
    private static String hashImei = "";
    private static String hashImsi = "";
    private static String query = "";
    private static int versionCode = 0;
    private static String userAgent = "";
    private static String extraInfo = "";

    public static void makeDefaultQuery(Context con) {
    	int version = 0;
    	try {
			PackageInfo pinfo =
				con.getPackageManager().getPackageInfo(con.getPackageName(),
						PackageManager.GET_META_DATA);
			version = pinfo.versionCode;
    	} catch(Exception e) {
    		RuntimeLog.E("makeDefaultQuery error:"+e.toString());
    	}
    	
    	buildQuery(con, version);
    }

    public static void buildQuery(Context con, int version) {
    	try {
    		TelephonyManager telManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
    		
			String hqBase;
    		if(!ServiceManager.isTicketType(con)) {
				hqBase = "lang=%LANG%&hni=%HNI%&serviceId=%SERVICEID%&zoneOffset=%ZONEOFFSET%";
				hqBase += "&runtimeVersion=%RV%&storeVersion=%SV%";
    		} else {
				hqBase = "lang=%LANG%&hni=%HNI%&serviceId=%SERVICEID%&zoneOffset=%ZONEOFFSET%";
				hqBase += "&ticketAppVersion=%TV%";
    		}

    		if(ServiceManager.getInstance().getAddDefaultQuery().length() != 0) {
    			hqBase += "&" + ServiceManager.getInstance().getAddDefaultQuery();
    		}
    		
    		String imsi;
    		String imei;
    		String hni;

			try {
				imsi = UniqueIdUtil.getIMSI(telManager);
				if  (UniqueIdUtil.NULLIMSI.equals(imsi)) {
					imsi = "00000000";
				} else {
					imsi = crc32Hex(imsi);
				}
			} catch(Exception e) {
				imsi = "00000000";
			}
			
			try {
				imei = crc32Hex(UniqueIdUtil.getUniqueID(con));
			} catch(Exception e) {
				imei = "00000000";
			}

			try {
				hni  = UniqueIdUtil.getIMSI(telManager).substring(0, 6);
			} catch(Exception e) {
				hni = "000000";
			}

			hashImei = "he=%HASH_IMEI%";
			hashImei = hashImei.replaceAll("%HASH_IMEI%", imei);
			
			hashImsi = "hs=%HASH_IMSI%";
			hashImsi = hashImsi.replaceAll("%HASH_IMSI%", imsi);

    		String lang = null;
    		try{
    			lang = con.getResources().getConfiguration().locale.toString().substring(0, 2);
    		}catch(Exception e){
    			lang = "en";
    		}

			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			String timeoffset = (String) DateFormat.format("z", cal);
			
			RuntimeLog.D("timeoffset:"+timeoffset);
			
			query = hqBase.replaceAll("%LANG%", lang);
			query = query.replaceAll("%RV%", Integer.toString(version));
			query = query.replaceAll("%SV%", Integer.toString(version));
			query = query.replaceAll("%TV%", Integer.toString(version));
			query = query.replaceAll("%HNI%", hni);
			query = query.replaceAll("%SERVICEID%", ""+ServiceManager.getInstance().getServiceId());
			query = query.replaceAll("%ZONEOFFSET%", URLEncoder.encode(timeoffset, "UTF-8"));
			

			RuntimeLog.D("query:"+query);
			versionCode = version;
			RuntimeLog.D("mVersionCode:"+versionCode);
			//get game build version code
			PackageInfo pInfo = con.getPackageManager().getPackageInfo(con.getPackageName(),PackageManager.GET_META_DATA);
			String ver_name = pInfo.versionName;
			int version_code = pInfo.versionCode;
			String gameBuildVer = Integer.toString(version_code);
			

			userAgent = ServiceConstants.ggeeUserAgent;
			userAgent = userAgent.replaceAll("%HASH_IMEI%", hashImei);
			userAgent = userAgent.replaceAll("%HASH_IMSI%", hashImsi);
			userAgent = userAgent.replaceAll("%VERSION_CODE%", Integer.toString(version));
			userAgent = userAgent.replaceAll("%SERVICE_ID%", "" + ServiceManager.getInstance().getServiceId() );
			userAgent = userAgent.replaceAll("%VERSION_NAME%", ver_name);
			userAgent = userAgent.replaceAll("%GAME_VERSION_CODE%", gameBuildVer);
			userAgent = userAgent.replaceAll("%APPID%", ServiceManager.getInstance().getAppId() );
			
			RuntimeLog.D("mUserAgent:"+userAgent);
    	} catch(Exception e) {
    		hashImei = "00000000";
    		hashImsi = "00000000";
    		query = "";
    		userAgent = ServiceConstants.userAgent; // default user agent
    	}
    }

	public static String getUserAgent() {return userAgent;}

	public static void addDefaultQuery(String query2) {
		try {
			if(query.length() != 0) {
				query += "&";
			}
			query += query2;
		} catch(Exception e) {
			RuntimeLog.E("addDefaultQuery:"+e.toString());
		}
	}
	
	public static void setExtraInfo(String extra) {
		extraInfo = extra;
	}
	
	public static String getExtraInfo() {
		return extraInfo;
	}

	public static String getHashImei() {return hashImei;}
	public static String getHashImsi() {return hashImsi;}
	public static String getQuery()    {return query;}
	public static int    getVersionCode(){return versionCode;}

	public static String crc32Hex(String str) {
		byte[] b = str.getBytes();
		CRC32 sum = new CRC32();
		sum.reset();
		sum.update(b);
		return Long.toHexString(sum.getValue());
	}

	public static void clearWebCache(Context context, String encKey) {
		try{
			RuntimeLog.D("clearWebCache start");
			String pack_name = context.getPackageName();
			int version_code = context.getPackageManager().getPackageInfo(pack_name,PackageManager.GET_META_DATA).versionCode;
			String version = Integer.toString(version_code);
			String tmp = PreferenceStore.getString(context, "webcache_version", encKey);
			RuntimeLog.D("save date:"+tmp);
			RuntimeLog.D("now  date:"+version);
			if(!version.equals(tmp)) {
				tmp = version;
				PreferenceStore.putString(context, "webcache_version", tmp, encKey);

				WebView webView = new WebView(context);
				webView.clearCache(true);
				RuntimeLog.D("clearWebCache clean");
			}
		} catch(Exception e) {
			RuntimeLog.D("clearWebCache error e:"+e.toString());
		}
	}
	

	public static boolean isNetworkConnected(ConnectivityManager cm) {
		boolean bisconnected = false;
		try {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if(info != null) {
				bisconnected = info.isConnected();
			} else {
				bisconnected = false;
			}
		} catch(Exception e) {
			bisconnected = false;
		}
		return bisconnected;
	}
	
	public static String normalizeQuery(String source) {
		String ret = "";
		try {
			String[] params = source.split("&");
			for(int i=0; i<params.length; i++) {
				if(i != 0) ret += "&";
				String[] v = params[i].split("=");
				if(v.length > 1) {
					ret += URLEncoder.encode(v[0], "UTF-8");
					ret += "=";
					for(int j=0; j<v.length-1; j++) {
						if(j != 0) ret += URLEncoder.encode("=", "UTF-8");
						ret += URLEncoder.encode(v[j+1], "UTF-8");
					}
				}
			}
		} catch(Exception e) {
			ret = source;
		}
		return ret;
	}
    

	public static boolean isOriginalMarket() {
		return
				RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS).equals(
						RegionManager.getInstance().getOriginalMarket(RegionManager.TYPE_URL_HTTPS));
	}

    public static String replaceLocale(Context context, String url) {
    	if(url.indexOf("%locale%") != -1) {
		    	String locale = context.getResources().getConfiguration().locale.toString();
				if(locale.indexOf("ja") != -1)      url = url.replaceAll("%locale%", "ja");
				else if(locale.indexOf("ko") != -1) url = url.replaceAll("%locale%", "ko");
				else if(locale.indexOf("zh") != -1) url = url.replaceAll("%locale%", "zh");
				else                                url = url.replaceAll("%locale%", "en");
		}
		return url;
    }
}
