/*
 * Holds the process-wide choice of service variant and answers configuration questions by
 * delegating to it. A single eagerly created instance starts with the game center data, and
 * set(int) replaces the held ServiceDataInterface with a new implementation chosen by a type
 * constant, or with null for an unknown type. Each getter forwards to that object, logs the
 * answer, and on any exception, including the NullPointerException raised when nothing is held,
 * logs it and returns a fixed fallback. The app id is stored separately and is read by PushIntents
 * and ServiceUrls when they build action strings and URLs.
 */
package com.norratro.service;

import android.content.Context;
import android.content.Intent;

import com.norratro.service.data.DataGameBox;
import com.norratro.service.data.DataGameCenter;
import com.norratro.service.data.DataGameGlobal;
import com.norratro.service.data.TicketDataAmazon;
import com.norratro.service.data.TicketDataAsia;
import com.norratro.service.data.TicketDataAsiaNonMarket;
import com.norratro.service.data.TicketDataGlobal;
import com.norratro.service.data.TicketDataJapan;
import com.norratro.service.data.TicketDataJapanAmazon;
import com.norratro.service.data.TicketDataJapanAmazonOpenSocial;
import com.norratro.service.data.TicketDataKorea;
import com.norratro.service.data.TicketDataKoreaKakao;
import com.norratro.service.data.TicketDataOpenSocial;
import com.norratro.service.data.TicketDataSamsung;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

public class ServiceManager implements noSdkProguardInterface {

    /**
     * Created when the class loads; its constructor calls set(ORIGINAL_GAMECENTER), so get()
     * returns a game center implementation until set is called with another type.
     */
    private static ServiceManager instance = new ServiceManager();
    /**
     * The active service variant. set replaces it with a fresh object on every call, so any state
     * inside the previous one is dropped; an unrecognized type leaves it null.
     */
    private ServiceDataInterface mData = null;

    /**
     * Starts empty rather than null, so URLs built before setAppId have nothing after the app id,
     * e.g. getCircleTopUrl() ends in "app_id=".
     */
    private String mAppId = "";

    private static final String GGEE_KEY_SERVER_INFO = "ggee_c2VydmVyX2Vudmlyb25tZW50X2lk";
    private static final String GGEE_KEY_SERVICE_INFO = "ggee_c2VydmljZV9pbmZv";
    private static final String GGEE_KEY_APP_INFO = "ggee_YXBwaWRfaW5mbw==";
    /**
     * Type codes accepted by set. They are not contiguous: 0 to 6, then 10, 11, 12, 14, 16, 18 and
     * 999; any other int, such as 7 or 13, reaches the default branch and clears the service.
     */
    public final static int ORIGINAL_GAMECENTER = 0;
    public final static int TICKET_JAPAN = 1;
    public final static int TICKET_GLOBAL = 2;
    public final static int TICKET_AMAZON = 3;
    public final static int GAMEBOX = 4;
    public final static int TICKET_SAMSUNG = 5;
    public final static int TICKET_OPENSOCIAL = 6;
    public final static int GLOBAL_GAMECENTER = 999;

    public final static int TICKET_JAPAN_AMAZON = 11;
    public final static int TICKET_JAPAN_AMAZON_OPENSOCIAL = 12;
    public final static int TICKET_KOREA = 10;

    public final static int TICKET_KOREA_KAKAO = 14;

    public final static int TICKET_ASIA = 16;
    public final static int TICKET_ASIA_NON_MARKET = 18;

    /**
     * Private so the only instance is the static one above.
     */
    private ServiceManager() {
        set(ORIGINAL_GAMECENTER);
    }

    /**
     * Returns false only when the context's package name equals the single launcher package
     * checked below; every other package, and any exception such as a NullPointerException from a
     * null context, yields true.
     */
    public static boolean isTicketType(Context context) {
        try {
            if (context.getPackageName().equals("com.acrodea.vividruntime.launcher")) {
                return false;
            }
        } catch (Exception e) {
            // do nothing
        }
        return true;
    }

    /**
     * サービスを取得します.
     *
     * @return サービス
     */
    public static ServiceManager getInstance() {
        return instance;
    }

    /**
     * サービス設定
     *
     * @param serviceType サービスタイプ #ORIGINAL /TICKET
     */
    public void set(int serviceType) {
        RuntimeLog.d("set service:" + serviceType);
        // Each case builds a new object, so calling set twice with the same type still replaces
        // the old instance.
        switch (serviceType) {
            case ORIGINAL_GAMECENTER:
                mData = new DataGameCenter();
                break;
            case TICKET_JAPAN:
                mData = new TicketDataJapan();
                break;
            case TICKET_GLOBAL:
                mData = new TicketDataGlobal();
                break;
            case TICKET_AMAZON:
                mData = new TicketDataAmazon();
                break;
            case GAMEBOX:
                mData = new DataGameBox();
                break;
            case TICKET_SAMSUNG:
                mData = new TicketDataSamsung();
                break;
            case TICKET_OPENSOCIAL:
                mData = new TicketDataOpenSocial();
                break;
            case GLOBAL_GAMECENTER:
                mData = new DataGameGlobal();
                break;

            case TICKET_JAPAN_AMAZON:
                mData = new TicketDataJapanAmazon();
                break;
            case TICKET_JAPAN_AMAZON_OPENSOCIAL:
                mData = new TicketDataJapanAmazonOpenSocial();
                break;
            case TICKET_KOREA:
                mData = new TicketDataKorea();
                break;
            case TICKET_KOREA_KAKAO:
                mData = new TicketDataKoreaKakao();
                break;
            case TICKET_ASIA:
                mData = new TicketDataAsia();
                break;
            case TICKET_ASIA_NON_MARKET:
                mData = new TicketDataAsiaNonMarket();
                break;
            default:
                // Unknown type: from here on every delegating getter catches the resulting
                // NullPointerException and returns its fallback, while get() returns null.
                mData = null;
        }
    }

    /**
     * ログ出力のみ行います.
     *
     * @param context コンテキスト
     */
    public void storeServiceInfo(Context context) {
        RuntimeLog.d("storeServiceInfo");
    }

    /**
     * ログ出力のみ行います.
     *
     * @param context コンテキスト
     */
    public void restoreServiceInfo(Context context) {
        // Only logging runs inside the try; the context argument is not read.
        try {
            RuntimeLog.d("restoreServiceInfo");
        } catch (Exception e) {
            RuntimeLog.e("restoreServiceInfo error", e);
        }
    }

    /**
     * アプリIDを設定します.
     *
     * @param appId アプリID
     */
    public void setAppId(String appId) {
        RuntimeLog.d("setAppid:" + appId);
        // Stored without checks; a null value is kept and later string concatenation renders it as
        // "null", e.g. setAppId(null) makes the push action end in "_null".
        mAppId = appId;
    }

    /**
     * アプリIDを取得します.
     *
     * @return アプリID
     */
    public String getAppId() {
        return mAppId;
    }

    /**
     * サービスを取得します.
     *
     * @return サービス
     */
    public ServiceDataInterface get() {
        // Returns the raw held object with no fallback, so callers get null after set receives an
        // unknown type.
        return mData;
    }

    /**
     * Pattern shared by the getters below: call the held implementation, log the value, and on any
     * Exception log it and return a neutral default, here "". A null returned by the
     * implementation passes through as null, since only exceptions trigger the fallback.
     */
    public String getMarketName() {
        String ret = "";
        try {
            ret = mData.getMarketName();
            RuntimeLog.d("getMarketName:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    public String getServerAddress() {
        String ret = "";
        try {
            ret = mData.getServerAddress();
            RuntimeLog.d("getServerAddress:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    public String getLoginUrl() {
        String ret = "";
        try {
            ret = mData.getLoginUrl();
            RuntimeLog.d("getLoginUrl:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    public String getAccountUrl() {
        String ret = "";
        try {
            ret = mData.getAccountUrl();
            RuntimeLog.d("getAccountUrl:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }
    public String getGameDataUpdateUrl() {
        String ret = "";
        try {
            ret = mData.getGameDataUpdateUrl();
            RuntimeLog.d("getGameDataUpdateUrl:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    /**
     * Boolean getters fall back to false when the implementation throws or is missing.
     */
    public boolean getIsCancelRPKDownload() {
        boolean ret = false;
        try {
            ret = mData.getIsCancelRPKDownload();
            RuntimeLog.d("getIsCancelRPKDownload:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = false;
        }
        return ret;
    }
    public boolean getIsFinishRPKSizeOver() {
        boolean ret = false;
        try {
            ret = mData.getIsFinishRPKSizeOver();
            RuntimeLog.d("getIsFinishRPKSizeOver:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = false;
        }
        return ret;
    }

    public String getTicketDataDirectory (){
        String ret = "";
        try {
            ret = mData.getTicketDataDirectory();
            RuntimeLog.d("getTicketDataDirectory:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    /**
     * The intent and data directory are passed through unchanged to the implementation.
     */
    public String getTicketAddPostData(Intent intent, String dataDir) {
        String ret = "";
        try {
            ret = mData.getTicketAddPostData(intent, dataDir);
            RuntimeLog.d("getTicketAddPostData:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    public String getFindMoreGamePackage() {
        String ret = "";
        try {
            ret = mData.getFindMoreGamePackage();
            RuntimeLog.d("getFindMoreGamePackage:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    public String getScheme() {
        String ret = "";
        try {
            ret = mData.getScheme();
            RuntimeLog.d("getScheme:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    /**
     * @brief 共有ファイル参照先、プロパティマッチング
     *
     * @param  key  参照するファイルタイプ(キー)
     * @return コモンファイル用URL
     */
    public String getCommonAppDir(String key){
        String ret = "";
        try {
            // The key is forwarded as given; mapping it to a directory is left entirely to the
            // implementation.
            ret = mData.getCommonAppDir(key);
            RuntimeLog.d("getCommonAppDir:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }
    /**
     * 他のゲーム検索ページのURLを取得する.
     *
     * @param packageName パッケージ名
     * @param applicationId アプリケーションID
     * @return String 他のゲーム検索ページのURL string
     */
    public String getFindMoreGameUrl(String packageName, String applicationId) {

        String ret = "";
        try {
            ret = mData.getFindMoreGameUrl(packageName, applicationId);
            RuntimeLog.d("getFindMoreGameUrl:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    /**
     * 古いxmlのcookie情報を取得する
     * @return 古いxmlのcookie情報を開く際の範囲が格納されているリスト
     */
    public String [] getOldCookieUrl() {
        // The fallback here is null, not an empty array. If the implementation returns null, the
        // logging loop throws a NullPointerException, which is caught, so null is returned.
        String [] ret = null;
        try {
            ret = mData.getOldCookieUrl();
            for (String v : ret) {
                RuntimeLog.d("getOldCookieUrl:" + v);
            }
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = null;
        }
        return ret;
    }

    /**
     * RO認証ログインを表示する必要を調べる.
     * @return 表示する場合はtrue、表示しない場合はfalse.
     */
    public boolean getIsRoTrial() {
        boolean ret = false;
        try {
            ret = mData.getIsRoTrial();
            RuntimeLog.d("getIsRoTrial:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * APKアップデートチェックの必要を調べる
     * @return チェックする場合true、しない場合false
     */
    public boolean getIsApkUpdateCheck() {
        boolean ret = false;
        try {
            ret = mData.getIsApkUpdateCheck();
            RuntimeLog.d("getIsApkUpdateCheck:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * サービスIDを取得します.
     *
     * @return サービスID
     */
    public int getServiceId() {
        // Falls back to 0; PushIntents then builds an action ending in "_0_" plus the app id, e.g.
        // "_0_abc" for app id "abc".
        int ret = 0;
        try {
            ret = mData.getServiceId();
            RuntimeLog.d("getServiceId:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = 0;
        }
        return ret;
    }

    /**
     * マーケット検索用のベースURLを取得します.
     *
     * @return マーケット検索用のベースURL
     */
    public String getMarketSearchBase() {
        String ret = "";
        try {
            ret = mData.getMarketSearchBase();
            RuntimeLog.d("getMarketSearchBase:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    /**
     * ツイート/メール送信URLを取得します.
     *
     * @param context コンテキスト
     * @param appId アプリID
     * @return ツイート/メール送信URL
     */
    public String getShareUrl(Context context, String appId){
        String ret = "";
        try {
            ret = mData.getShareUrl(context, appId);
            RuntimeLog.d("getShareUrl:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    /**
     * getAddDefaultQuery
     *
     * @return 追加するデフォルトクエリ、取得できない場合は ""
     */
    public String getAddDefaultQuery() {
        String ret = "";
        try {
            ret = mData.getAddDefaultQuery();
            RuntimeLog.d("getAddDefaultQuery:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    /**
     * getEnableForegroundService
     *
     * @return force Foreground Service or not
     */
    public boolean getEnableForegroundService() {
        // Unlike the other boolean getters, both the starting value and the fallback are true, so
        // a missing or failing implementation still reports the foreground service as enabled.
        boolean ret = true;
        try {
            ret = mData.getEnableForegroundService();
            RuntimeLog.d("getEnableForegroundService:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = true;
        }
        return ret;
    }


    /**
     * isjacket
     *
     * @return ジャケット使用判定
     */
    public boolean isjacket() {
        boolean ret = false;
        try {
            ret = mData.isjacket();
            RuntimeLog.d("isjacket:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * isPaypal
     *
     * @return Paypal使用判定
     */
    public boolean isPaypal() {
        boolean ret = false;
        try {
            ret = mData.isPaypal();
            RuntimeLog.d("isPaypal:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * isBillingCoinCtn
     *
     * @return BillingCoinCtn使用判定
     */
    public boolean isBillingCoinCtn() {
        boolean ret = false;
        try {
            ret = mData.isBillingCoinCtn();
            RuntimeLog.d("isBillingCoinCtn:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * @brief        Android過剰配信判定フラグ
     * @return true：過剰配信あり false:なし
     */
    public boolean isAPKOverspread() {
        boolean ret = false;
        try {
            ret = mData.isAPKOverspread();
            RuntimeLog.d("isAPKOverspread:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * @brief        単体ゲーム活性切替取得
     * @return true：単体ゲーム　false:なし
     */
    public boolean isSingleFinish() {
        boolean ret = false;
        try {
            ret = mData.isSingleFinish();
            RuntimeLog.d("isSingleFinish:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = false;
        }
        return ret;
    }

    /**
     * C2dmSenderId
     *
     * @return C2DM送信者ID
     */
    public String getC2dmSenderId() {
        String ret = "";
        try {
            ret = mData.getC2dmSenderId();
            RuntimeLog.d("getC2dmSenderId:" + ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = "";
        }
        return ret;
    }

    /**
     * ジャケット起動Intentを取得する
     */
    public Intent getLaunchIntent(String appId){
        // Returns null when no intent can be obtained, whether the implementation returns null or
        // throws, so callers must check before starting an activity.
        Intent ret = null;
        try {
            ret = mData.getLaunchIntent(appId);
            RuntimeLog.d("getLaunchIntent:"+ret);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
            ret = null;
        }
        return ret;
    }
}
