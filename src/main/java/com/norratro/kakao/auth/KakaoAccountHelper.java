/*
 * Calls the game server for a Kakao user to log in, withdraw and look up a user id. Each call
 * sends form fields through the shared request helper and reads back either a JSON or a raw string
 * reply. Login reads the external user number from the KakaoUser singleton and the stored access
 * token from KakaoSession. On an ok reply it writes the app user number and a landing URL back
 * into KakaoUser, then installs session cookies into the WebView cookie store. Unregister sends
 * that stored app user number, so it depends on an earlier successful login. Network failures come
 * back as an empty string, not an exception, because request catches them.
 */
package com.norratro.kakao.auth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnector;
import com.norratro.utils.service.ResourceLoader;
import com.norratro.utils.service.ServiceQuery;
import com.norratro.utils.service.UniqueIdUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class KakaoAccountHelper {

    /**
     * Returns the raw response body, or an empty string when the request failed; a reply whose
     * stat is not ok is returned unchanged and leaves KakaoUser untouched, so callers must check
     * stat themselves.
     */
    public static String login(Context context)
    {
        RuntimeLog.d("start login");
        String loginUrl = "";
        loginUrl = ServiceManager.getInstance().getLoginUrl();
        TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        Map<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("externalUserNo", KakaoUser.getInstance().getExternalUserNo());
        keyValues.put("accessToken", KakaoSession.loadAccessToken(context));
        // Device identifier fields; each key name is built at run time by removing a filler
        // character from its literal.
        keyValues.put("ibmbebib".replace("b", ""), UniqueIdUtil.getUniqueID(context));
        // The second identifier is read through the TelephonyManager obtained above.
        keyValues.put("itmtstit".replace("t", ""), UniqueIdUtil.getIMSI(telManager));

        //request
        String response = "";
        response = request(context, loginUrl, keyValues);

        // An empty body means request failed (open error, non-2xx status or exception), so there
        // is nothing to parse.
        if(response.length() == 0)
        {
            response = "";
        }
        else
        {
            JSONObject json;
            try{
                json = new JSONObject(response);
                String stat = json.getString("stat");
                // Only an ok stat changes state; any other stat leaves KakaoUser and the cookie
                // store as they were.
                if(stat.equals("ok"))
                {
                    KakaoUser.getInstance().setAppUserNo(json.getString("appUserNo"));

                    // A missing url field only skips this block; the empty catch lets the cookies
                    // still be set below.
                    try{
                        String url = json.getString("url");
                        if(url.contains("?")) url += "&";
                        else url += "?";

                        url += "app_user_no=" + KakaoUser.getInstance().getAppUserNo();
                        ServiceQuery.setExtraInfo("User Number: " + KakaoUser.getInstance().getAppUserNo() + "\n");
                        KakaoUser.getInstance().setUrl(url);
                    }catch(Exception e){
                    }
                    // Runs even when the url step failed; cookie errors are logged inside
                    // setCookies and never reach the caller.
                    setCookies(context, json);
                }
            }catch(Exception e){RuntimeLog.e("json error", e);}

        }

        return response;
    }

    /**
     * Returns true only for a reply with stat ok; an empty body, malformed JSON or any other stat
     * gives false. If login never set the app user number, request skips that null field.
     */
    public static boolean unregister(Context context)
    {
        RuntimeLog.d("start resign");
        String resignUrl = "";
        // Plain concatenation, so the server address is expected to end with a slash before the
        // withdrawal path and app id.
        resignUrl = ServiceManager.getInstance().getServerAddress() + "api/kakao/withdrawal/" + ServiceManager.getInstance().getAppId();

        Map<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("accessToken", KakaoSession.loadAccessToken(context));
        keyValues.put("appUserNo", KakaoUser.getInstance().getAppUserNo());

        //request
        String response = "";
        response = request(context, resignUrl, keyValues);
        JSONObject json;
        try {
            if (response.length() != 0) {
                json = new JSONObject(response);
                if(json.getString("stat").equals("ok"))
                {
                    RuntimeLog.d("resign ok");
                    return true;
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("json error", e);
        }
        RuntimeLog.d("resign error");
        return false;
    }

    /**
     * Returns the server's reply body unparsed, or an empty string when the request failed.
     */
    public static String fetchUserId(Context context, String externalUserNo)
    {
        RuntimeLog.d("start getUserId");
        String getUserIdUrl = "";
        getUserIdUrl = ServiceManager.getInstance().getServerAddress() + "api/kakao/" + ServiceManager.getInstance().getAppId();

        Map<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("externalUserNo", externalUserNo);

        //request
        String response = "";
        response = request(context, getUserIdUrl, keyValues);

        try {
            if (response.length() != 0) {
                return response;
            }
        } catch (Exception e) {
            RuntimeLog.e("json error", e);
        }
        RuntimeLog.d("getUserId error");
        return "";
    }
    /**
     * Puts the login session into the WebView CookieManager. The session, lang and service id
     * cookies go to each regional HTTPS base URL, and the hashed session and lang cookies go to
     * the domain and path given in the reply. All JSON fields are read before any cookie is
     * written, so a missing field aborts the method without setting any cookies.
     */
    private static void setCookies(Context context, JSONObject json)
    {
        try{

            ArrayList<String> list = new ArrayList<String>();

            // The contains checks skip a URL that is already listed, so a URL shared by several
            // getters receives the cookies only once.
            if(list.contains(RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS)) == false)
                list.add(RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS));

            if(list.contains(RegionManager.getInstance().getStore(RegionManager.TYPE_URL_HTTPS)) == false)
                list.add(RegionManager.getInstance().getStore(RegionManager.TYPE_URL_HTTPS));

            if(list.contains(RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS)) == false)
                list.add(RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS));

            if(list.contains(RegionManager.getInstance().getSocial(RegionManager.TYPE_URL_HTTPS)) == false)
                list.add(RegionManager.getInstance().getSocial(RegionManager.TYPE_URL_HTTPS));
            //0. Cookie url 생성
            JSONObject cookie = json.getJSONObject("cookie");
            String domain = cookie.getString("domain");
            String path = cookie.getString("path");
            String cookieDomainName = domain + path;

            if(cookieDomainName.startsWith("http") == false)
            {
                cookieDomainName = "http://" + cookieDomainName;
            }

            //1. session value
            String exValue = "rlylolmlal_lalplpl_lsltlolrlel_lslelslslilolnl_lklelyl=".replace("l", "");
            String value = json.getString("sessionId");
            value = exValue + value; //value write
            String cookieValue = "";
            // Only the session and service id cookies carry the Secure attribute; the hashed
            // session and lang cookies are set without it.
            cookieValue = value + "; Secure";

            //2. hashed session value
            String exHashedValue = "rzyzozmzaz_zazpzpz_zsztzozrzez_zszezszszizoznz_zkzezyz_zhzazszhz=".replace("z", "");
            String hashedValue = json.getString("hashedSessionId");
            hashedValue = exHashedValue + hashedValue; //value write

            // 3. lang value
            String exLangValue = "lang=";
            // A locale string such as en_US becomes en-US.
            String langValue = context.getResources().getConfiguration().locale.toString().replace("_", "-");
            langValue = exLangValue + langValue;

            // 4. service id
            String exServerIdValue = "service_id=";
            // e.g. service id 7 ends up as service_id=7; Secure after the reassignments below.
            String serviceIdValue = String.valueOf(ServiceManager.getInstance().getServiceId());
            serviceIdValue = exServerIdValue + serviceIdValue;
            exServerIdValue = serviceIdValue;
            serviceIdValue = exServerIdValue + "; Secure";

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(cookieDomainName, hashedValue);
            cookieManager.setCookie(cookieDomainName, langValue);


            for (String url : list) {
                 cookieManager.setCookie(url, cookieValue);
                 cookieManager.setCookie(url, langValue);
                 cookieManager.setCookie(url, serviceIdValue);
            }

            // Flushes the cookie store through the sync manager so that WebViews see the new
            // cookies.
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.sync();

            // Passes the same session cookie string, Secure suffix included.
            ResourceLoader.setSessionCookie(context, cookieValue);
        }catch(Exception e){
            RuntimeLog.e("setCookie error", e);
        }
    }

    /**
     * Sends one form request and returns the body decoded as UTF-8, or an empty string when
     * opening fails, the status is not 2xx, or any exception occurs.
     */
    private static String request(Context context, String httpUrl, Map<String, String> keyValues)
    {
        String response = "";
        try {
            HttpConnector httpConnector = new HttpConnector(0);
            httpConnector.setTag(-1);
            httpConnector.setContext(context);
            httpConnector.setTimeouts(5000, 10000);
            int result = httpConnector.open(httpUrl, 0, 2, 0);

            // open returns 0 on success; any other code ends the call before anything is sent.
            if(result != 0) {
                RuntimeLog.d("httpUtil init error");
                return response;
            }

            String key = "";
            if(keyValues != null) {
                for (Iterator<String> iter = keyValues.keySet().iterator(); iter.hasNext(); ) {
                    key = iter.next();
                    // Null keys and null values are skipped, so a user field that was never set is
                    // simply left out.
                    if (key == null) continue;
                    if(keyValues.get(key) == null) continue;

                    // Pairs are added in HashMap iteration order, which is not fixed.
                    httpConnector.setPostKey(key);
                    httpConnector.setPostValue(keyValues.get(key));
                }
            }

            httpConnector.connect();

            int resultCode = httpConnector.getResponseCode();
            // Integer division keeps only 200–299, e.g. 204/100 is 2 and passes, while 404/100 is
            // 4 and returns empty.
            if (resultCode / 100 != 2) {
                return response;
            }

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // getBody holds the current chunk, which is written before readNextBody fetches the
            // next one; the loop ends when a read reports zero bytes.
            while(httpConnector.getBytesRead() > 0){//다운로드한 bytes가 0이 될때까지
                bo.write(httpConnector.getBody());
                httpConnector.readNextBody();
            }
            byte[] data = bo.toByteArray();

            try {
                response = new String(data, "UTF-8");
            }catch(Exception e) {
                RuntimeLog.e("getResponse error", e);
            }

        }catch(Exception e) {
            RuntimeLog.e("getResponse error", e);
        }

        return response;
    }
}
