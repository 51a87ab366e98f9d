/*
 * Runs a splash screen that fades one symbol out and another in, then sends the user either to a
 * login activity or to the game's launch activity. onCreate starts a background version check. If
 * the session already holds tokens, it chains localUser, friends and ggeeLogin through network
 * callbacks; otherwise it polls startLogin. Timers, worker-thread results and dialog requests all
 * pass through mHandler on the main thread. The handler ends the activity if a message arrives
 * while paused, and drops every message once a version-update result is flagged. startLogin and
 * startGame only proceed after both mIsFinshSplash and mIsVersionCheck are set.
 */
package com.norratro.kakao;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.norratro.GgeeTrackBase;
import com.norratro.c2dm.C2dmManager;
import com.norratro.kakao.auth.KakaoAccountHelper;
import com.norratro.kakao.auth.KakaoSession;
import com.norratro.purchase.googlev3.BalanceListener;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.service.PackageResource;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.AppVersionChecker;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;
import com.norratro.utils.service.ServiceQuery;
import com.norratro.utils.service.TrackingUtil;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import org.json.JSONObject;

/**
 * Splash activity whose behavior is driven by the message codes below, each dispatched in
 * mHandler's switch.
 */
public class GgeeKakaoSplash extends GgeeTrackBase implements noSdkProguardInterface {
    /**
     * Message codes for mHandler; the two START codes are re-posted by startLogin and startGame
     * until their gate opens.
     */
    private static final int HANDLER_START_LOGIN           = 0;
    private static final int HANDLER_START_GAME            = 1;
    private static final int HANDLER_INVISIBLE_KAKAO_SPLASH= 2;
    private static final int HANDLER_VISIBLE_GGEE_SPLASH   = 3;
    private static final int HANDLER_VISIBLE_PROGRESS      = 4;
    private static final int HANDLER_FINISH_SPLASH         = 5;
    private static  final int HANDLER_GGEE_LOGIN           = 6;
    private static  final int HANDLER_ERROR_DIALOG         = 7;
    private static  final int HANDLER_CONTACT_DIALOG       = 8;
    /**
     * Base step for every splash timer in milliseconds. With tokens, 2000 gives these delays after
     * the first resume: symbol fade at 2000, second symbol at 2300, splash done at 4300, progress
     * at 6300. Without tokens, 1000 gives 1000, 1300, 2300 and 3300.
     */
    private static final int TIME_SPLASH_LOGIN = 1000;
    private static final int TIME_SPLASH_GAME  = 2000;

    private int     mSplashTime = TIME_SPLASH_LOGIN;
    /**
     * Set only by HANDLER_FINISH_SPLASH; one of the two gates for leaving the splash.
     */
    private boolean mIsFinshSplash = false;
    /**
     * Set by the version-check worker thread in every outcome; the other gate read by startLogin
     * and startGame.
     */
    private boolean mIsVersionCheck = false;
    /**
     * Once true, mHandler returns without dispatching any message, so no timer or retry advances
     * the flow.
     */
    private boolean mIsShowVersionUPDialog = false;
    /**
     * Any handler message that arrives while this is true dismisses the open dialog and finishes
     * the activity.
     */
    private boolean mIsPause = false;
    /**
     * Keeps the splash timers from being posted again on later resumes.
     */
    private boolean mIsSplashStart = false;
    private Kakao   mKakao;
    /**
     * Dialog currently shown by errorDialog or errorContactDialog; cleared by its button handlers.
     */
    private AlertDialog mErrorDialog = null;
    /**
     * Error code from the login response, written by the login thread before it posts
     * HANDLER_CONTACT_DIALOG; used in the contact mail subject and body and in the "R7" check.
     */
    private String      mContactErrorCode = "";
    

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A false result means initIntent already finished this instance, and possibly relaunched
        // it, so no setup is done.
        if ( initIntent() == true ){
            TrackingUtil.trackPageView("kakao_splash");

            mIsFinshSplash = false;
            mIsVersionCheck = false;
            mIsShowVersionUPDialog = false;
            mIsSplashStart = false;
            // Starts billing recovery in the background; the balance result is ignored here.
            InAppBillingV3.startRecoveryAsync( this.getApplicationContext() , ServiceManager.getInstance().getAppId() , new BalanceListener() {

                @Override
                public void onBalanceUpdated(String balance) {
                }
                
            });
            
            setContentView( PackageResource.getInstance().getIdentifier("layout", "ggee_kakao_splash")); 

            mKakao = KakaoSession.getSession( this.getApplicationContext() );
            // Existing tokens mean a longer splash and a direct profile, friends and login chain;
            // without tokens, startLogin keeps polling until both gates open.
            if ( mKakao.hasTokens() == true ){
                mSplashTime = TIME_SPLASH_GAME;
                localUser();
            }else{
                startLogin();
            }
            // Runs in parallel with the splash timers; its result is one of the two gates.
            checkAppVersion();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mIsPause = true;
        RuntimeLog.d("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsPause = false;
        RuntimeLog.d("onResume");
        
        // Timers start on the first resume rather than in onCreate, so the splash timing begins
        // when the screen is shown.
        if ( mIsSplashStart == false ){
            mIsSplashStart = true;
            mHandler.sendEmptyMessageDelayed( HANDLER_INVISIBLE_KAKAO_SPLASH , mSplashTime );
            mHandler.sendEmptyMessageDelayed( HANDLER_VISIBLE_GGEE_SPLASH    , mSplashTime + 300 );
        }
    }
    
    
    private boolean initIntent(){
        boolean result = false;
        
        RuntimeLog.d("" + this.getIntent());
        
        // A non-root instance launched with FLAG_ACTIVITY_NEW_TASK is a duplicate, so it finishes
        // and leaves the existing task in place.
        if ( isTaskRoot() == false && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK ) != 0 ) {
            RuntimeLog.d("intent finish");
            finish();
        }else if ( isTaskRoot() == false && getIntent().getFlags() == 0 && Intent.ACTION_VIEW.equals(getIntent().getAction()) ){
            RuntimeLog.d("get back from browser");
            Intent intent = getIntent();
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            finish();
            startActivity(intent);
        }else{
            result = true;
        }
        
        return result;
    }

    /**
     * Synchronized alongside startGame, and polled through mHandler every 500 ms, so the pause and
     * version-dialog checks apply to each retry.
     */
    private synchronized void startLogin() {
        RuntimeLog.d("startLogin start");
        if ( mIsFinshSplash  == true && mIsVersionCheck == true ){
            try {
                TrackingUtil.trackPageView("kakao_login");

                // Picks the first activity in the manifest whose meta-data has
                // "kakao_login_activity" set to true. Any exception from the lookup or the launch
                // is only logged, and the splash finishes regardless.
                PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName() , PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA );
                String className = "";
                for (ActivityInfo info : packageInfo.activities) {
                    if (info.metaData != null) {
                        if (info.metaData.getBoolean("kakao_login_activity", false)){
                            className = info.name;
                            break;
                        }
                    }
                }
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(getPackageName(), className));
                startActivity(intent);
            } catch (Exception e) {
                RuntimeLog.e("startLogin error", e);
            }
            
            RuntimeLog.d("startLogin activity");
            this.finish();
        }else{
            mHandler.sendEmptyMessageDelayed( HANDLER_START_LOGIN,500 );
        }
    }
    
    private synchronized void startGame(){
        RuntimeLog.d("startGame start");
        if ( mIsFinshSplash  == true && mIsVersionCheck == true ){
            TrackingUtil.trackPageView("kakao_game");
            // Fades into the game activity launched by name from the base class's
            // getGameLaunchName.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(new ComponentName(this.getPackageName(), this.getGameLaunchName()));
            try {
                startActivity(intent);
            } catch (Exception e) {
                RuntimeLog.e("start Game error", e);
            }
            this.finish();
        }else{
            mHandler.sendEmptyMessageDelayed( HANDLER_START_GAME,500 );
        }
    }
    
    /**
     * Performs the blocking account login on a worker thread and reports back only through
     * mHandler messages. An empty response or any exception, JSON parsing included, posts the
     * retry dialog. A "stat" of "ok" posts HANDLER_START_GAME. Any other stat stores "code" and
     * posts the contact dialog.
     */
    private void ggeeLogin(){
        Thread thread = new Thread( new Runnable(){
            @Override
            public void run() {
                try {
                    String response = KakaoAccountHelper.login( GgeeKakaoSplash.this );
                    if (response.length() == 0) {
                        mHandler.sendMessage(mHandler.obtainMessage(HANDLER_ERROR_DIALOG,
                                getString(PackageResource.getInstance().getIdentifier("string","ggeekakao_re_localUser"))));
                    } else {
                        JSONObject json = new JSONObject(response);
                        String stat = json.getString("stat");
                        if (stat.equals("ok")) {
                            mHandler.sendEmptyMessage(HANDLER_START_GAME);
                            
                            try {
                                // Reports success with 1 to the registered login callback; a
                                // failure here is swallowed, so it cannot turn a successful login
                                // into the error dialog.
                                C2dmManager.getInstance().getLoginCallback().onLoginResult(
                                        GgeeKakaoSplash.this,
                                        1);
                            } catch (Exception e) {
                            }
                                
                        } else {
                            mContactErrorCode = json.getString("code");
                            mHandler.sendMessage(mHandler.obtainMessage(HANDLER_CONTACT_DIALOG,
                                    getString(PackageResource.getInstance().getIdentifier("string","ggeekakao_register_error"))));
                        }
                    }
                } catch (Exception error) {
                    RuntimeLog.e("login error", error);
                    mHandler.sendMessage(mHandler.obtainMessage(HANDLER_ERROR_DIALOG,
                            getString(PackageResource.getInstance().getIdentifier("string","ggeekakao_re_localUser"))));
                }
                
            }
            
        });
        thread.start();
    }
    
    private  void checkAppVersion(){
        // A false result from the checker raises mIsShowVersionUPDialog, which freezes mHandler.
        // An exception still counts as a finished check, so startLogin and startGame are not
        // blocked.
        Thread check = new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    AppVersionChecker checker = new AppVersionChecker();
                    if ( checker.checkAppVersion( GgeeKakaoSplash.this ) == false ){
                        mIsShowVersionUPDialog = true;
                    }
                } catch (Exception e) {
                    RuntimeLog.d("AppVersionCheckDalvik error");
                    mIsVersionCheck = true;
                }
                
                mIsVersionCheck = true;
                
                RuntimeLog.d("Version check ok");
            }
            
        });
        check.start();
    }
    
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Messages still queued after the activity starts finishing are ignored.
                if ( GgeeKakaoSplash.this.isFinishing() == false ){
                    if( mIsPause ){
                        RuntimeLog.d("mIsPause finish");
                        if ( mErrorDialog != null && mErrorDialog.isShowing()){
                            mErrorDialog.dismiss();
                        }
                        finish();
                    }else if (mIsShowVersionUPDialog){
                        RuntimeLog.d("VersionUP dialog handle return");
                    }else{
                        RuntimeLog.d("handler what:" + msg.what);
                        switch(msg.what) {
                            case HANDLER_START_LOGIN:
                                startLogin();
                                break;
                            case HANDLER_START_GAME:
                                startGame();
                                break;
                            case HANDLER_INVISIBLE_KAKAO_SPLASH:
                                invisibleKakaoSplash();
                                break;
                            case HANDLER_VISIBLE_GGEE_SPLASH:
                                visibleGgeeSplash();
                                // The splash counts as done mSplashTime after the second symbol
                                // appears.
                                mHandler.sendEmptyMessageDelayed(HANDLER_FINISH_SPLASH, mSplashTime);
                                break;
                            case HANDLER_VISIBLE_PROGRESS:
                                visibleProgress();
                                break;

                            case HANDLER_FINISH_SPLASH:
                                mIsFinshSplash = true;
                                // The progress indicator appears mSplashTime later still, visible
                                // only if the activity is still waiting on login or the version
                                // check.
                                mHandler.sendEmptyMessageDelayed( HANDLER_VISIBLE_PROGRESS,  mSplashTime);
                                break;
                            case HANDLER_GGEE_LOGIN:
                                ggeeLogin();
                                break;

                            case HANDLER_ERROR_DIALOG:
                                errorDialog(0, (String) msg.obj);
                                break;
                            case HANDLER_CONTACT_DIALOG:
                                errorContactDialog( (String)msg.obj );
                                break;

                        }
                    }
                }
            } catch (Exception error) {
                RuntimeLog.e("handleMessage Error", error);
            }
        }
    };

    /**
     * Fetches the signed-in profile and stores its "user_id". Whether the profile is null or
     * "user_id" is missing, the chain still continues to friends. A request error opens the retry
     * dialog with the status code.
     */
    private void localUser() {
        RuntimeLog.d("localUser");
        KakaoResponseHandler handler = new KakaoResponseHandler(this.getApplicationContext()) {
            @Override
            public void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonObject) {
                if ( jsonObject != null ){
                    RuntimeLog.d("result:" + jsonObject.toString()); 
                    try{
                        com.norratro.kakao.auth.KakaoUser.getInstance().setExternalUserNo( jsonObject.getString( "user_id" ) ); 
                    }catch ( Exception e ){
                        RuntimeLog.e("user json error", e);
                    }
                }
                friends();
            }
            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject jsonObject) {
                errorDialog( kakaoStatus , getString(PackageResource.getInstance().getIdentifier("string","ggeekakao_re_localUser")));
            }
        };
        mKakao.localUser(handler);
    }
    
    /**
     * The friends result itself is unused; success only moves on to ggeeLogin, and failure opens
     * the retry dialog.
     */
    private void friends() {
        KakaoResponseHandler handler = new KakaoResponseHandler(this.getApplicationContext()) {
            @Override
            public void onComplete(int httpStatus, int kakaoStatus, JSONObject jsonObject) {
                ggeeLogin();
            }
            @Override
            public void onError(int httpStatus, int kakaoStatus, JSONObject jsonObject) {
                errorDialog( kakaoStatus , getString(PackageResource.getInstance().getIdentifier("string","ggeekakao_re_friendsList")));
            }
        };
        mKakao.friends(handler);
    }
    
    private void invisibleKakaoSplash(){
        RuntimeLog.d("invisibleKakaoSplash start");
        View view = findViewById( PackageResource.getInstance().getIdentifier("id", "ggeekakao_id_splash_layout_kakao_symbol") );
        
        view.startAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), PackageResource.getInstance().getIdentifier("anim", "ggee_fade_out")));
    }
    
    private void visibleGgeeSplash(){
        RuntimeLog.d("visibleGgeeSplash start");
        View view = findViewById( PackageResource.getInstance().getIdentifier("id", "ggeekakao_id_splash_layout_ggee_symbol") );
        view.setVisibility(View.VISIBLE);
        view.startAnimation(AnimationUtils.loadAnimation(this.getApplicationContext(), PackageResource.getInstance().getIdentifier("anim", "ggee_fade_in")));
    }

    private void visibleProgress(){
        RuntimeLog.d("visibleProgress start");
        findViewById( PackageResource.getInstance().getIdentifier("id", "ggeekakao_id_splash_progress") ).setVisibility(View.VISIBLE);
    }
    
    /**
     * Status -400 skips the dialog and goes to startLogin. Any other reason, including the 0
     * posted by the handler, shows a non-cancelable dialog whose button restarts the whole chain
     * from localUser. The dialog is built through runOnUiThread because this is also called from
     * response callbacks.
     */
    private void errorDialog(final int reason , final String message){
        
        if ( reason == -400 ){
            startLogin();
        }else{
            runOnUiThread( new Runnable(){
                @Override
                public void run() {
                    mErrorDialog = new AlertDialog.Builder(GgeeKakaoSplash.this)
                        .setCancelable(false)
                        .setMessage( message )
                        .setPositiveButton(getString(PackageResource.getInstance().getIdentifier("string","ggee_Main_Yes")),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mErrorDialog = null;
                                    localUser();
                                }
                            }).create();
                    mErrorDialog.show(); 
                }
            });
        }
    }

    private void errorContactDialog(final String message){
        runOnUiThread( new Runnable(){
            @Override
            public void run() {
                // For code "R7", gameUnregister is called before the dialog is shown.
                if ( mContactErrorCode.equals("R7")){
                    GgeeKakaoApi.gameUnregister( GgeeKakaoSplash.this, null);
                }
                mErrorDialog = new AlertDialog.Builder(GgeeKakaoSplash.this)
                    .setCancelable(false)
                    .setMessage( message )
                    .setPositiveButton(
                            getString(PackageResource.getInstance().getIdentifier("string","ggeekakao_support_button")),
                            new DialogInterface.OnClickListener() {
                                // The support button opens the mail composer and then ends the
                                // splash.
                                public void onClick(DialogInterface dialog,
                                    int which) {
                                    mErrorDialog = null;
                                    contact();
                                    finish();
                                }
                            })
                    .setNegativeButton(getString(PackageResource.getInstance().getIdentifier("string","ggee_MainFinish_OKButton")),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                    int which) {
                                    mErrorDialog = null;
                                    finish();
                                }
                            }).create();
                    mErrorDialog.show();
                }
        });
    }
    
    /**
     * Opens a mail composer addressed to the region's support address. The subject is service id,
     * app id and error code joined by dots, e.g. "svc.app.R3". The body starts with three blank
     * lines, then a marker line, the error code and the user agent.
     */
    private void contact() {
        String subject = "";
        String body = "";
        int appVersion = 0;
        
        try{
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA );
            appVersion = packageInfo.versionCode;
        }catch(Exception e){
            
        }
        body += "\n\n\n";

        body += getString( PackageResource.getInstance().getIdentifier("string", "ggee_support_mail_do_not_delete_this_section") ) + "\n";
        body += "ErrorCode: " + mContactErrorCode + "\n";
        body += "User Agent: " + ServiceQuery.getUserAgent() + "\n";
        
        String mailto = "mailto:" + RegionManager.getInstance().getSupportEmailAddress();
        
        Uri uri = Uri.parse(mailto);
        Intent contactactivity = new Intent(Intent.ACTION_SENDTO,uri);
        subject = ServiceManager.getInstance().getServiceId() + "." + ServiceManager.getInstance().getAppId() + "." + mContactErrorCode  ;
        contactactivity.putExtra( Intent.EXTRA_SUBJECT , subject);
        contactactivity.putExtra( Intent.EXTRA_TEXT, body);
        // NEW_TASK lets the mail app outlive this activity, which finishes right after the launch.
        contactactivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // With no app to handle the intent, the exception is ignored and the splash still
            // finishes.
            startActivity(contactactivity);
        } catch (Exception e) {
        }
    }
}
