/*
 * Process-wide singleton that holds the external user number, the app user number and the
 * post-login URL. KakaoAccountHelper.login reads the first of these and fills in the other two.
 */
package com.norratro.kakao.auth;

public class KakaoUser {

    private String externalUserNo;
    private String appUserNo;
    private String url;

    private static KakaoUser instance = new KakaoUser();

    private KakaoUser(){}

    public static KakaoUser getInstance() {
        return instance;
    }

    public String getExternalUserNo() {
        return externalUserNo;
    }

    public void setExternalUserNo(String externalUserNo) {
        this.externalUserNo = externalUserNo;
    }

    public String getAppUserNo() {
        return appUserNo;
    }

    public void setAppUserNo(String appUserNo) {
        this.appUserNo = appUserNo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
