package com.norratro.service;

/**
 * 地域とサーバー環境ごとのホスト等の設定
 */
public interface RegionData {
    /** カテゴリ(RegionManager.TYPE_CATEGORY_*)ごとのポート */
    int getHttpPort(int category);
    int getHttpsPort(int category);
    /** 0:プロダクション 1:ステージング */
    int getMode();
    String getAvatarPackage();
    String getApHost();
    String getGameHost();
    String getLoginHost();
    String getStoreHost();
    String getJacketHost();
    String getGHost();
    String getApiHost();
    String getSupportEmail();
    String getPaymentErrorUrl();
    String getPfHost();
    String getPfApiHost();
    String getRegionName();
    String getAppId();
    String getStoreId();
}
