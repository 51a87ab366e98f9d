package com.norratro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norratro.facebook.FacebookApiError;
import com.norratro.facebook.FacebookManager;
import com.norratro.service.PackageResource;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.sns.JacketActivity;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceQuery;
import com.norratro.utils.service.TrackingUtil;

/**
 * SDKの窓口クラス
 *
 * アプリケーション起動時に{@link #createInstance}で生成し、以降は{@link #getInstance()}で取得する。
 */
public final class GgeeSdk {

    private static GgeeSdk instance = null;

    /** タイトル(ソーシャル画面に表示する) */
    private final String title;

    /** 起動クラス名 */
    private final String className;

    private GgeeSdk(String title, String className) {
        this.title = title;
        this.className = className;
    }

    /**
     * SDKを初期化する
     *
     * @param context アプリケーションのコンテキスト
     * @param configXmlResId 設定XML(ggee_config)のリソースID
     * @param title タイトル
     * @param iconDrawableResId アイコンのリソースID
     * @param launchClassName 起動Activityのクラス名
     * @param serviceId サービスID
     */
    public static void createInstance(Context context, int configXmlResId, String title, int iconDrawableResId,
            String launchClassName, int serviceId) {
        RuntimeLog.d("createInstance serviceId:" + serviceId + " config:" + configXmlResId + " icon:" + iconDrawableResId);
        instance = new GgeeSdk(title, launchClassName);

        PackageResource.getInstance().setApplicaionContext(context);
        SdkPurchaseManager manager = SdkPurchaseManager.getInstance();
        manager.init(context, serviceId);

        ServiceManager.getInstance().set(serviceId);
        int server = (manager.isEnvironmentSet() == 1) ? RegionManager.SB : RegionManager.AP;
        RegionManager.getInstance().set(server, getRegion(serviceId));
        ServiceManager.getInstance().setAppId(manager.getAppId2(serviceId));
        manager.initAppKey();
        ServiceQuery.makeDefaultQuery(context);

        FacebookManager.getInstance().setInterface(new FacebookApiError());
    }

    /**
     * サービスIDに対応する地域
     */
    private static int getRegion(int serviceId) {
        switch (serviceId) {
            case ServiceManager.TICKET_GLOBAL:
            case ServiceManager.TICKET_AMAZON:
            case ServiceManager.TICKET_SAMSUNG:
            case ServiceManager.GLOBAL_GAMECENTER:
                return RegionManager.GLOBAL;
            case ServiceManager.TICKET_KOREA:
                return RegionManager.KOREA;
            case ServiceManager.TICKET_KOREA_KAKAO:
                return RegionManager.KOREA_KAKAO;
            case ServiceManager.TICKET_ASIA:
            case ServiceManager.TICKET_ASIA_NON_MARKET:
                return RegionManager.ASIA;
            default:
                return RegionManager.JAPAN;
        }
    }

    public static GgeeSdk getInstance() {
        return instance;
    }

    /**
     * リソースIDを取得する
     *
     * @param key "R.type.name" 形式のキー
     * @return リソースID (取得できない場合は0)
     */
    public int getResourceId(String key) {
        return PackageResource.getInstance().getResourceId(key);
    }

    public int getServiceId() {
        return SdkPurchaseManager.getInstance().getServiceId2();
    }

    public String getApplicationId() {
        return ServiceManager.getInstance().getAppId();
    }

    /**
     * 会員番号を取得する
     */
    public String getUid() {
        return SdkPurchaseManager.getInstance().getUserId();
    }

    /**
     * 接続先サーバ
     *
     * @return 0:本番 1:開発
     */
    public int getServerId() {
        return SdkPurchaseManager.getInstance().isEnvironmentSet();
    }

    public String getClassName() {
        return className;
    }

    /**
     * ゲームの画面を設定する(トラッキングのルートタグをアプリIDにし、起動を記録する)
     */
    public void setCurrentActivity(Activity activity) {
        SdkPurchaseManager.getInstance().setActivity(activity);
        TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
        TrackingUtil.launchGame();
    }

    /**
     * onActivityResultの結果を課金・ソーシャル画面へ渡す
     *
     * @return 処理した場合true
     */
    public boolean onPurchaseActivityResult(int requestCode, int resultCode, Intent data) {
        SdkPurchaseManager manager = SdkPurchaseManager.getInstance();
        return manager.onActivityResult2(requestCode, resultCode, data)
                || manager.onSocialActivityResult(requestCode, resultCode, data);
    }

    public void startPurchaseActivityForResult(Purchase purchase, int requestCode) {
        SdkPurchaseManager.getInstance().startPurchaseForResult(purchase, requestCode);
    }

    public void startCoinSelectPurchaseActivityForResult(Purchase purchase, int requestCode) {
        SdkPurchaseManager.getInstance().startCoinSelectPurchaseForResult(purchase, requestCode);
    }

    public void startCoinChargePurchaseActivityForResult(Purchase purchase, int requestCode) {
        SdkPurchaseManager.getInstance().startCoinChargePurchaseForResult(purchase, requestCode);
    }

    public void startShowTermsPurchaseActivityForResult(int requestCode) {
        SdkPurchaseManager.getInstance().startShowTermsPurchaseForResult(requestCode);
    }

    /**
     * ゲーム内Web課金画面を開く
     *
     * @param url 課金画面のURL
     * @param addPostData 追加のPOSTデータ (null可)
     * @param listener 課金画面の結果を受け取るリスナー
     */
    public void startWebPurchaseActivityForResult(String url, String addPostData,
            GgeeGameWebPurchaseOnResultListener listener) {
        SdkPurchaseManager.getInstance().startWebPurchaseForResult(url, addPostData, listener);
    }

    /**
     * ソーシャルゲームのWeb課金画面を開く
     *
     * @param listener 課金画面の終了を受け取るリスナー
     * @param paymentId ペイメントID
     * @param appId アプリケーションID
     * @param price 価格
     */
    public void startSocialWebPurchaseActivityForResult(GgeeGameWebViewOnListener listener, String paymentId,
            String appId, String price) {
        SdkPurchaseManager.getInstance().startSocialWebPurchase(listener, paymentId, appId, price);
    }

    /**
     * ソーシャル画面(マイページ)を開く
     */
    public void startSocialActivity() {
        startSocial(null);
    }

    /**
     * ソーシャル画面(サークルTOP)を開く
     */
    public void startSocialCircleActivity() {
        startSocial(ServiceUrls.getCircleTopUrl());
    }

    /**
     * ソーシャル画面を指定のURLで開く
     *
     * @param url 表示するURL
     */
    public void startSocialDirectPageActivity(String url) {
        startSocial(url);
    }

    private void startSocial(String startUrl) {
        Activity activity = SdkPurchaseManager.getInstance().getActivity();
        Intent intent = new Intent(activity, JacketActivity.class);
        intent.putExtra("appid", ServiceManager.getInstance().getAppId());
        intent.putExtra("cookie_url", ServiceManager.getInstance().getServerAddress());
        intent.putExtra("title", title);
        if (startUrl != null) {
            intent.putExtra("start_url", startUrl);
        }
        activity.startActivityForResult(intent, 65539);
    }
}
