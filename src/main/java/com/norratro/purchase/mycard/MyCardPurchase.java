/*
 * Drives one MyCard purchase. create builds the instance and its purchase data, extractData7 fills
 * in social-game inputs from an Intent and marks the instance ready, and start registers the
 * purchase with the server and then opens the MyCard payment dialog. start must run off the main
 * thread because registration runs synchronously in MyCardRegister. After a successful
 * registration, onReady and the dialog step are posted to the main looper. Errors reach the
 * MyCardCallback on whichever thread hits them.
 */
package com.norratro.purchase.mycard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norratro.purchase.googlev3.BillingLogger;
import com.norratro.utils.android.RuntimeLog;

import tw.com.mycard.mycardsdk.MyCardActivity;

public final class MyCardPurchase {

    ////////////////////////////////////////////////////////////////////////
    // Params
    ////////////////////////////////////////////////////////////////////////
    
    // mycard activity
    private MyCardActivity myCardActivity;

    private GgeePurchaseData purchaseData = null;

    // 初期化フラグ
    private boolean initialized = false;

    // 購入トランザクション開始フラグ
    private boolean transactionStarted = false;

    private Activity activity;
    
    private Context context;

    private MyCardCallback callback;
    
    private MyCardPurchase(){
        
    }
    
    /**
     * The only way to build an instance; an empty app id makes setAppId throw
     * IllegalArgumentException.
     */
    public static MyCardPurchase create(Context context, Activity activity,  String appId, MyCardCallback callback) throws IllegalStateException {
        MyCardPurchase myCardPurchase = new MyCardPurchase();
        myCardPurchase.init(context, activity, appId, callback);
        
        return myCardPurchase;
    }
    
    private void init( Context context, Activity activity, String appId, MyCardCallback callback ) throws IllegalStateException{
        purchaseData = new GgeePurchaseData();
        
        this.activity = activity;
        myCardActivity = new MyCardActivity(this.activity);
        this.callback = callback;
        this.context = context;
        
        purchaseData.setAppId(appId);
    }
    
    /*
     * Used when MyCard_SocialGame
     */
    public boolean extractData7(Intent intent, String sessionKey) {
        // A missing or empty session key returns false before the purchase data is touched.
        if( (sessionKey == null) || (sessionKey.length() == 0)) {
            return false;
        }

        // A missing coinId extra becomes -1, which the check below rejects. The fields set before
        // that check stay on the purchase data even when this returns false.
        purchaseData.setCoinId(intent.getIntExtra("coinId", -1));
        if (purchaseData.getAppId() == ""){
          BillingLogger.verboseIfVerboseEnabled("getAppId is null");            
          //appId = 空なら入れる
          purchaseData.setAppId(intent.getStringExtra("appId"));
        }
        purchaseData.setAccessToken("null");

        purchaseData.setSessionKey(sessionKey);
        purchaseData.setSocialGame(true);

        // ValidatePurchase

        // check coinId > 0
        if (purchaseData.getCoinId() <= 0) {
            BillingLogger.verboseIfVerboseEnabled("invalid coinId");
            return false;
        }

        BillingLogger.verboseIfDebugEnabled("extractData() social "
                + purchaseData.toString());

        // 初期化完了
        initialized = true;

        return true;
    }

    //////////////////////////////////////////
    // 購入処理実行
    //////////////////////////////////////////    
    
    /** MyCardの登録と購入処理を実行 */
    public void start(final Activity activity) throws IllegalStateException {
        // Registration waits for its result on the calling thread, so start refuses the main
        // thread with IllegalStateException. It also throws IllegalStateException when
        // extractData7 has not succeeded, and NullPointerException for a null activity.
        if (MyCardPurchase.isUIThread()) {
            throw new IllegalStateException();
        }
        
        if(!initialized){
            BillingLogger.verboseIfVerboseEnabled("is not init");
            throw new IllegalStateException();
        }
        
        if(activity == null){
            BillingLogger.verboseIfVerboseEnabled("Activity is null");
            throw new NullPointerException();
        }
        
        this.activity = activity;

        // Ggeeサーバー接続およびレスポンスチェック
        if(MyCardRegister.runMyCardRegister(this)){
            // On false, runMyCardRegister has already reported onError on this background thread,
            // so nothing more happens here. On true, the callback and dialog run on the main
            // thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if ( callback != null) {
                        callback.onReady();
                    }
                    
                    callUniqueTransaction();
                }
            });
        }
    }
    
    private void callUniqueTransaction(){
        // 購入ダイアログ表示
        try {
            // These values come from the registration response; a null here, or a price that
            // getCoinPrice cannot parse, is caught below.
            if (activity == null || purchaseData.getGgeeTxId() == null || purchaseData.getCoinName() == null) {
                throw new NullPointerException();
            }
            transactionStarted = true;
            myCardActivity.callUniqueTransaction(purchaseData.getCoinPrice(), 
                    purchaseData.getCoinName(),
                    purchaseData.getGgeeTxId());
        } catch (Exception e) {

            RuntimeLog.e(
                    "MyCardActivity Initialize fail:", e);

            // Records the invalid-extra internal code before telling the callback to end the whole
            // flow.
            MyCardErrorCode.setPurchaseErrorInvalid();
            callback.onError(MyCardPurchaseDialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
        }    
    }

    //////////////////////////////////////////
    // Others
    //////////////////////////////////////////
    
    private static boolean isUIThread(){
        boolean result = false;
        
        // True only on the thread that owns the main looper.
        if (Looper.getMainLooper().getThread().equals(Thread.currentThread())) {
            result = true;
        }
        
        return result;
    }
    
    public Context getContext(){
        return this.context;
    }
    
    public MyCardCallback getCallback(){
        return this.callback;
    }
    
    public GgeePurchaseData getPurchaseData(){
        return this.purchaseData;
    }
}
