/*
 * Selects one configuration object for a server and region, then builds host names and URLs from
 * it. set replaces the shared mRegionData, and every getter reads whatever was set last; the
 * constructor starts on production Japan. URL getters pass a host and a category through
 * convertAddrType, which adds a scheme and any non-default port. applyServerSetting then may swap
 * the scheme, host and port for the ggee.server system property. Most getters catch exceptions and
 * return "", but getServerEnvironmentId, getSupportEmailAddress, getPaymentErrorUrl and
 * getSocialGame do not.
 */
package com.norratro.service;

import com.norratro.service.data.ProductionConfigs.ProductionAConfig;
import com.norratro.service.data.ProductionConfigs.ProductionBaseConfig;
import com.norratro.service.data.ProductionConfigs.ProductionGgConfig;
import com.norratro.service.data.ProductionConfigs.ProductionJpConfig;
import com.norratro.service.data.ProductionConfigs.ProductionKrConfig;
import com.norratro.service.data.StagingConfigs.StagingAConfig;
import com.norratro.service.data.StagingConfigs.StagingBaseConfig;
import com.norratro.service.data.StagingConfigs.StagingGgConfig;
import com.norratro.service.data.StagingConfigs.StagingJpConfig;
import com.norratro.service.data.StagingConfigs.StagingKrConfig;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

public class RegionManager implements noSdkProguardInterface {
    /**
     * Region ids for the second argument of set(int, int); any other value leaves mRegionData
     * null.
     */
    public static final int JAPAN       = 0x00;
    public static final int KOREA       = 0x01;
    public static final int GLOBAL      = 0x02;
    public static final int KOREA_KAKAO = 0x03;
    public static final int ASIA        = 0x04;

    /**
     * TYPE_DOMAIN returns the bare host, the two URL types add a scheme and a trailing slash, and
     * any other value yields "".
     */
    public static final int TYPE_DOMAIN             = 0x0;
    public static final int TYPE_URL_HTTP           = 0x1;
    public static final int TYPE_URL_HTTPS          = 0x2;

    /**
     * Category passed to getHttpPort and getHttpsPort, so each group of hosts can carry its own
     * ports.
     */
    public static final int TYPE_CATEGORY_GAMEWEB       = 0;
    public static final int TYPE_CATEGORY_BILLING       = 1;
    public static final int TYPE_CATEGORY_RANKING       = 2;
    public static final int TYPE_CATEGORY_SOCIAL        = 3;
    public static final int TYPE_CATEGORY_SOCIAL_GAME   = 4;
    public static final int TYPE_CATEGORY_MARKET        = 5;

    /**
     * Server ids for set: only SB selects staging configs, and AP, STG and any other value take
     * the production branch.
     */
    public static final int AP  = 0;
    public static final int SB  = 1;
    public static final int STG = 2;

    /**
     * Created eagerly when the class loads, so a configuration exists before any caller reaches
     * getInstance.
     */
    private static RegionManager    instance= new RegionManager();
    private RegionData              mRegionData = null;

    /**
     * set(AP) goes through set(int type), which treats AP as a region; AP is 0, equal to JAPAN, so
     * the start-up configuration is ProductionJpConfig.
     */
    private RegionManager(){
        set(AP);
    }

    public static RegionManager getInstance(){
        return instance;
    }

    /**
     * Always selects production; the argument is a region id, not a server id.
     */
    public void set(int type){
        set(AP, type);
    }

    /**
     * An unknown region sets mRegionData to null rather than keeping the previous value, after
     * which the catching getters return "" and the others throw NullPointerException.
     */
    public void set(int server, int region) {
        RuntimeLog.d("set server:" + server + " region:" + region);
        switch ( server ) {
        case SB:
            switch ( region ){
            case JAPAN:
                mRegionData = new StagingJpConfig();
                break;
            case GLOBAL:
                mRegionData = new StagingGgConfig();
                break;
            case KOREA:
                mRegionData = new StagingKrConfig();
                break;
            case KOREA_KAKAO:
                mRegionData = new StagingBaseConfig();
                break;
            case ASIA:
                mRegionData = new StagingAConfig();
                break;
            default:
                mRegionData = null;
                break;
            }
            break;
        case AP:
        default:
            switch ( region ){
            case JAPAN:
                mRegionData = new ProductionJpConfig();
                break;
            case GLOBAL:
                mRegionData = new ProductionGgConfig();
                break;
            case KOREA:
                mRegionData = new ProductionKrConfig();
                break;
            case KOREA_KAKAO:
                mRegionData = new ProductionBaseConfig();
                break;
            case ASIA:
                mRegionData = new ProductionAConfig();
                break;
            default:
                mRegionData = null;
                break;
            }
            break;
        }
    }

    private String convertAddrType(int type, int category, String url) {
            String httpPort = "";
            String httpsPort = "";

            // \u6a19\u6e96\u30dd\u30fc\u30c8(80)\u304b\u5426\u304b\u3067\u30dd\u30fc\u30c8\u306e\u6709\u7121\u3092\u5207\u308a\u66ff\u3048\u308b
            if (mRegionData.getHttpPort(category) != 80) {
                httpPort = ":" + mRegionData.getHttpPort(category);
            }
            // \u6a19\u6e96\u30dd\u30fc\u30c8(443)\u304b\u5426\u304b\u3067\u30dd\u30fc\u30c8\u306e\u6709\u7121\u3092\u5207\u308a\u66ff\u3048\u308b
            if (mRegionData.getHttpsPort(category) != 443) {
                httpsPort = ":" + mRegionData.getHttpsPort(category);
            }

            // A TYPE_DOMAIN host or an empty result contains no "://", so applyServerSetting
            // returns either unchanged.
            switch ( type ) {
            case TYPE_DOMAIN:
                break;
            case TYPE_URL_HTTP:
                url = "http://" + url + httpPort +"/";
                break;
            case TYPE_URL_HTTPS:
                url = "https://" + url + httpsPort + "/";
                break;
            default:
                url = "";
                break;
            }

        return applyServerSetting(url);
    }

    /*
     * The server setting: the system property ggee.server (e.g. http://127.0.0.1:8080; absent on a device)
     * replaces scheme, host and port of the URL.
     */
    public static String applyServerSetting(String url) {
        String server = System.getProperty("ggee.server");
        int host = url.indexOf("://");
        if (server == null || server.length() == 0 || host == -1) {
            return url;
        }
        int path = url.indexOf('/', host + 3);
        return server + (path == -1 ? "/" : url.substring(path));
    }

    public int getServerEnvironmentId() {
        return mRegionData.getMode();
    }

    public String getOldMarket(int type){
        String url  = "";
        try {
            // Built from the game host, while getOriginalMarket uses the AP host and getMarket the
            // login host, all with the market category's ports.
            url= convertAddrType(type, TYPE_CATEGORY_MARKET, mRegionData.getGameHost());
            RuntimeLog.d("getOldMarket:" + url);
        } catch(Exception e) { url = ""; }

        return url;
    }

    public String getOriginalMarket(int type){
        String url  = "";
        try {
            url= convertAddrType(type, TYPE_CATEGORY_MARKET, mRegionData.getApHost());
            RuntimeLog.d("getOriginalMarket:" + url);
        } catch(Exception e) { url = ""; }

        return url;
    }

    public String getMarket(int type){
        String url  = "";
        try {
            url = convertAddrType(type, TYPE_CATEGORY_MARKET, mRegionData.getLoginHost());
            RuntimeLog.d("getMarket:" + url);
        } catch(Exception e) { url = ""; }

        return url;
    }

    public String getStore(int type){
        String url  = "";
        try {
            url = convertAddrType(type, TYPE_CATEGORY_BILLING, mRegionData.getStoreHost());
            RuntimeLog.d("getStore:" + url);
        } catch(Exception e) { url = ""; }

        return url;
    }

    public String getJacket(int type){
        String url  = "";
        try {
            url = convertAddrType(type, TYPE_CATEGORY_RANKING, mRegionData.getJacketHost());
            RuntimeLog.d("getJacket:" + url);
        } catch(Exception e) { url = ""; }

        return url;
    }

    public String getGameWeb(int type){
        String url  = "";
        try {
            url = convertAddrType(type, TYPE_CATEGORY_GAMEWEB, mRegionData.getGHost());
            RuntimeLog.d("getGameWeb:" + url);
        } catch(Exception e) { url = ""; }

        return url;
    }

    public String getSocial(int type) {
        String url  = "";
        try {
            url = convertAddrType(type, TYPE_CATEGORY_SOCIAL, mRegionData.getApiHost());
            RuntimeLog.d("getSocial:" + url);
        } catch(Exception e) { url = ""; }

        return url;
    }

    public String getSupportEmailAddress() {
        // Nothing is caught here, so a null configuration throws NullPointerException to the
        // caller.
        String email = mRegionData.getSupportEmail();
        RuntimeLog.d("getSupportEmailAddress:" + email);

        return email;
    }

    public String getPaymentErrorUrl() {
        // The configured value is used whole, with no scheme or port added, but it still passes
        // through the server override.
        String url = applyServerSetting(mRegionData.getPaymentErrorUrl());
        RuntimeLog.d("getPaymentErrorUrl:" + url);

        return url;
    }

    public String getSocialGame(int scheme) {
        // Unlike the other URL getters, this one adds no port suffix and catches nothing, so a
        // null configuration throws.
        String url = mRegionData.getPfHost();
        switch(scheme) {
        case TYPE_DOMAIN:
            break;
        case TYPE_URL_HTTP:
            url = "http://" + url + "/";
            break;
        case TYPE_URL_HTTPS:
            url = "https://" + url + "/";
            break;
        default:
            url = "";
            break;
        }
        url = applyServerSetting(url);
        RuntimeLog.d("getSocialGame:" + url);

        return url;
    }

    /*
     * for SocialGame (API Server)
     */
    public String getSocialGameApi(int scheme) {
        String url = "";
        try {
            // Uses the social game category's ports with the platform API host, whereas
            // getSocialGame builds from getPfHost without any ports.
            url = convertAddrType(scheme, TYPE_CATEGORY_SOCIAL_GAME, mRegionData.getPfApiHost());
            RuntimeLog.d("getSocialGameApi:" + url);
        } catch(Exception e) { url = ""; }

        return url;
    }

    public String getRegionString(){
        String regionName = "";

        try {
            regionName = mRegionData.getRegionName();
            RuntimeLog.d("getRegionString:" + regionName);
        } catch(Exception e){
            RuntimeLog.e(e.toString());
            regionName = "";
        }

        return regionName;
    }

    public String getAvatarAppID(){
        String App = "";

        try {
            App = mRegionData.getAppId();
            RuntimeLog.d("getAvatarAppID:" + App);
        } catch(Exception e){
            RuntimeLog.e(e.toString());
            App = "";
        }

        return App;
    }

    public String getAvatarPackage(){
        String packageName = "";

        try {
            packageName = mRegionData.getAvatarPackage();
            RuntimeLog.d("getAvatarPackage:" + packageName);
        } catch(Exception e){
            RuntimeLog.e(e.toString());
            packageName = "";
        }

        return packageName;
    }

    public String getAvatarPlatformAppID(){
        String App = "";

        try {
            // The platform app id is read from the configuration's store id.
            App = mRegionData.getStoreId();
            RuntimeLog.d("getAvatarPlatformAppID:" + App);
        } catch(Exception e){
            RuntimeLog.e(e.toString());
            App = "";
        }

        return App;
    }
}
