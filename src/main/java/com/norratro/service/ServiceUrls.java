/*
 * Builds service URLs by taking a base address from RegionManager and appending fixed path
 * suffixes. Market, store and jacket bases are requested as HTTPS, while the social variants use
 * HTTP. Two URLs also append the app id held by ServiceManager.
 */
package com.norratro.service;

public class ServiceUrls {

    public static String getMarketUrl() {
        return RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS);
    }

    public static String getStoreUrl( ) {
        return RegionManager.getInstance().getStore(RegionManager.TYPE_URL_HTTPS);
    }

    public static String getJacketUrl() {
        return RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS);
    }


    public static String getSocialJacketUrl() {
        return RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTP);
    }

    public static String getSocialGameUrl() {
        String useAppId = ServiceManager.getInstance().getAppId();
        // The app id is appended directly with no separator, so the returned base must already end
        // where the id belongs.
        return RegionManager.getInstance().getSocialGame(RegionManager.TYPE_URL_HTTP) + useAppId;
    }

    /**
     * マーケット API のベース URL
     */
    public static String getApiBaseUrl() {
        return getMarketUrl() + "app/1.0.0/api/";
    }

    public static String getUserNoUrl() {
        return getMarketUrl() + "app/1.0.0/api/user.getUserNo";
    }

    public static String getJacketViewBaseUrl() {
        return getJacketUrl() + "jacket/1.0.0/view/";
    }

    public static String getRedirectToSocialUrl() {
        return getJacketUrl() + "jacket/1.0.0/view/jacket/redirectToSocial.html";
    }

    /* 現在のアプリIDでサークルTOPページのURLを生成する */
    public static String getCircleTopUrl() {
        String useAppId = ServiceManager.getInstance().getAppId();
        // The app id is appended as stored, without URL encoding; an empty id leaves the URL
        // ending in "app_id=".
        return getJacketUrl() + "jacket/circle/top?app_id=" + useAppId;
    }

    public static String getMailSettingUrl() {
        return getJacketUrl() + "jacket/mailSetting";
    }
}
