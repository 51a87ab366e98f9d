package com.norratro.asia;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnector;
import com.norratro.utils.service.ResourceLoader;
import com.norratro.utils.service.UniqueIdUtil;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Asia ticket server API (device register and login, user migration)
 */
public final class LoginApi {

    private static final String SESSION_KEY = "ryoma_app_store_session_key";

    private LoginApi() {
    }

    /**
     * Registers this device and logs in: keeps the user and sets the session cookies on the service hosts.
     * @param context context
     * @return reply JSON ("" on a connection error)
     */
    public static String login(Context context) {
        String response = request(context, ServiceManager.getInstance().getLoginUrl(), null);
        try {
            JSONObject json = new JSONObject(response);
            if (json.getString("stat").equals("ok")) {
                AsiaUserData.getInstance().setGgeeId(json.getString("ggeeId"));
                AsiaUserData.getInstance().setFirstUrl(json.getString("url"));
                setCookies(context, json);
            }
        } catch (Exception e) {
            RuntimeLog.e("login reply error", e);
        }
        return response;
    }

    /**
     * Moves the user of a one-time migration token to this device.
     * @param context context
     * @param token one-time token
     * @return reply JSON ("" on a connection error)
     */
    public static String acceptMigrationToken(Context context, String token) {
        String url = ServiceManager.getInstance().getServerAddress() + "api/user/continuation/accept/"
                + ServiceManager.getInstance().getAppId() + "/"
                + ServiceManager.getInstance().getServiceId() + "/";
        return request(context, url, token);
    }

    private static void setCookies(Context context, JSONObject json) throws Exception {
        String session = SESSION_KEY + "=" + json.getString("sessionId");
        String hash = SESSION_KEY + "_hash=" + json.getString("hashedSessionId");
        RegionManager region = RegionManager.getInstance();
        String[] urls = { region.getMarket(RegionManager.TYPE_URL_HTTPS), region.getStore(RegionManager.TYPE_URL_HTTPS), region.getJacket(RegionManager.TYPE_URL_HTTPS), region.getSocial(RegionManager.TYPE_URL_HTTPS),
                json.getString("url") };
        CookieManager cookieManager = CookieManager.getInstance();
        for (String url : urls) {
            cookieManager.setCookie(url, session);
            cookieManager.setCookie(url, hash);
        }
        ResourceLoader.setSessionCookie(context, session);
    }

    private static String request(Context context, String url, String token) {
        String response = "";
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            HttpConnector httpConnector = new HttpConnector(0);
            httpConnector.setTag(-1);
            httpConnector.setContext(context);
            httpConnector.setTimeouts(5000, 10000);
            if (httpConnector.open(url, 0, 2, 0) != 0) {
                return response;
            }
            httpConnector.setPostKey("imei");
            httpConnector.setPostValue(UniqueIdUtil.getUniqueID(context));
            httpConnector.setPostKey("imsi");
            httpConnector.setPostValue(UniqueIdUtil.getIMSI(telManager));
            if (token != null) {
                httpConnector.setPostKey("token");
                httpConnector.setPostValue(token);
            }
            httpConnector.connect();
            if (httpConnector.getResponseCode() / 100 != 2) {
                return response;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            while (httpConnector.getBytesRead() > 0) {
                bo.write(httpConnector.getBody());
                httpConnector.readNextBody();
            }
            response = new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) {
            RuntimeLog.e("request error", e);
        }
        return response;
    }
}
