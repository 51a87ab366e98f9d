/*
 * Implements the Facebook API without any Facebook calls: each posting, invite or request method
 * shows an alert titled with the method's name and blocks its caller until the alert is answered
 * or the wait is released. Every such method posts the dialog creation to the UI thread, puts a
 * new UtilArgument in mArg and waits on it. The OK button signals true, while stop, regaining
 * focus, or a failure to build the dialog signal false. The dialog is kept in mDialog so that stop
 * can dismiss it, and every call returns 0 however the wait ended.
 */
package com.norratro.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UtilArgument;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.ServiceQuery;

/**
 * FacebookError
 * 
 */
public class FacebookApiError implements FacebookApiInterface, noProguardInterface{

    // 引数クラス
    private UtilArgument     mArg    = null;
    
    // 表示するダイアログ
    private Dialog              mDialog = null;
    
	/**
	 * コンストラクタ
	 */
	public FacebookApiError() {
		RuntimeLog.v("FacebookApiError create");
	}
	
	@Override
	public void focusChange(boolean bActive) {
	    // Only regaining focus releases a waiting call, with false; losing focus is only logged.
	    RuntimeLog.v("FacebookApiError focusChange focus: " + bActive);

	    // フォーカス復帰時のみ
        if(bActive) {
	        // finish待受解除
            if(mArg != null) {
                mArg.signal(false);
            }
        }
	}

    @Override
    public void stop() {
        RuntimeLog.v("FacebookApiError stop");

        // ダイアログを閉じる
        if(mDialog != null) {
            // The dialog is dismissed and cleared before the waiter is released, so the blocked
            // method returns with no alert left on screen.
            mDialog.dismiss();
            mDialog = null;
        }

        // finish待受解除
        if(mArg != null) {
            mArg.signal(false);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results are only logged.
        RuntimeLog.v("FacebookApiError onActivityResult requestCode: " + requestCode);
    }
	
    @Override
    public String getAppId() {
        RuntimeLog.v("FacebookApiError getAppId");

        // There is no app id to report.
        return "";
    }
    
    @Override
    public int socialFacebookActivity(final Activity activity, final String json, int option) {
        RuntimeLog.v("FacebookApiTicket socialFacebookActivity json: " + json + " flg: " + option);

        // Dialog building is posted to the UI thread and the calling thread then waits, so these
        // methods must be called off the UI thread. On the UI thread, runOnUiThread runs
        // immediately and the wait would block the thread that delivers the OK click.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mDialog = createDialogActivity(activity, json);
            }
        });

        // ダイアログの結果が返るまでblock
        mArg = new UtilArgument();
        // The wait ends through signal from the OK button, stop, focusChange or the failure path
        // in createDialog; its outcome is not used.
        mArg.waitResult();
        
        return 0;
    }
	
    @Override
    public int socialFacebookInvite(final Activity activity, final String json, int flg) {
        RuntimeLog.v("FacebookApiTicket socialFacebookInvite json: " + json + " flg: " + flg);

        // Same post-then-wait sequence as socialFacebookActivity, with json as the alert message
        // and flg only logged.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mDialog = createDialogInvite(activity, json);
            }
        });

        // ダイアログの結果が返るまでblock
        mArg = new UtilArgument();
        mArg.waitResult();
            
        return 0;
    }
	
    @Override
    public int facebookFeedMe(final Activity activity, final String json, int isDialog) {
        RuntimeLog.v("FacebookApiTicket facebookFeedMe json: " + json + " isDaialog: " + isDialog);

        // Same sequence; isDialog is only logged and does not change what is shown.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mDialog = createDialogFeedMe(activity, json);
            }
        });

        // ダイアログの結果が返るまでblock
        mArg = new UtilArgument();
        mArg.waitResult();
            
        return 0;
    }
	
    @Override
    public int facebookFeedFriend(final Activity activity, final String json, String user) {
        RuntimeLog.v("FacebookApiTicket facebookFeedFriend json: " + json + " to: " + user);

        // Same sequence; the target user is only logged.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mDialog = createDialogFeedFriend(activity, json);
            }
        });

        // ダイアログの結果が返るまでblock
        mArg = new UtilArgument();
        mArg.waitResult();
        
        return 0;
    }
	
    @Override
    public int facebookApplicationRequest(final Activity activity, final String json, String user, int flg) {
        RuntimeLog.v("FacebookApiTicket facebookApplicationRequest message: " + json + " to: " + user + " isInstall: " + flg);

        // Same sequence; user and flg are only logged.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                mDialog = createDialogRequest(activity, json);
            }
        });

        // ダイアログの結果が返るまでblock
        mArg = new UtilArgument();
        mArg.waitResult();
        
        return 0;
    }
    
    private Dialog createDialogActivity(Activity activity, String message) {
        // Each wrapper passes its interface method's name so that the alert title shows which call
        // was made.
        return createDialog(activity, message, "socialFacebookActivity");
    }
    
    private Dialog createDialogInvite(Activity activity, String message) {
        return createDialog(activity, message, "socialFacebookInvite");
    }
    
    private Dialog createDialogFeedMe(Activity activity, String message) {
        return createDialog(activity, message, "facebookFeedMe");
    }
    
    private Dialog createDialogFeedFriend(Activity activity, String message) {
        return createDialog(activity, message, "facebookFeedFriend");
    }
    
    private Dialog createDialogRequest(Activity activity, String message) {
        return createDialog(activity, message, "facebookApplicationRequest");
    }
    
    /**
     * ダミーAPIコールのエラーメッセージを作成する。
     * @param activity コンテキスト
     * @param message エラーメッセージ
     * @param method メソッド名
     * @return 表示したダイアログ、失敗時はnull
     */
    private Dialog createDialog(Activity activity, String message, String method) {
        Dialog dialog;
        
        try {
            // エラーメッセージ表示、タイトルに関数名を表示
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle(method);
            
            // When isOriginalMarket is true, the body is the not-supported string resource instead
            // of the json passed in.
            if(ServiceQuery.isOriginalMarket()) {
                // 非対応SDK(エラー)
                alertDialogBuilder.setMessage(GgeeSdk.getInstance().getResourceId("R.string.ggee_not_support_msg"));
            }
            else {
                // メッセージを表示
                alertDialogBuilder.setMessage(message);
            }
            
            DialogUtil.setInvalidSearchButton(alertDialogBuilder);
            alertDialogBuilder.setCancelable(false);
            
            // OKボタンのみ表示する
            alertDialogBuilder.setPositiveButton(activity.getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_button_ok")),
                    new DialogInterface.OnClickListener() {
                    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finish待受解除
                            if(mArg != null) {
                                // OK releases the waiter with true, and the alert then closes as
                                // alert buttons do.
                                mArg.signal(true);
                            }
                        }
            
                    });
            
            // ダイアログ表示
            dialog = alertDialogBuilder.create();
            dialog.show();
        }
        catch (Exception e) {
            // If building or showing the alert throws, null is returned and the waiter is released
            // with false, so the caller does not stay blocked.
            dialog = null;
            // finish待受解除
            if(mArg != null) {
                mArg.signal(false);
            }
        }
        
        return dialog;
    }
}
