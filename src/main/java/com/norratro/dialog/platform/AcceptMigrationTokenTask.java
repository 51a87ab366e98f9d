/*
 * Runs the user migration request off the main thread behind a progress spinner, then reports the
 * outcome in a dialog. The caller sets the context with setContext and executes the task with the
 * one-time token as the first parameter. onPreExecute shows the spinner, doInBackground passes the
 * token to LoginApi.acceptMigrationToken, and onPostExecute hands the response string to
 * showResult. The token is kept in a field so that, after a connection error, a retry can start a
 * new task with the same token and context. A successful response relaunches the app's launcher
 * activity and ends the current process.
 */
package com.norratro.dialog.platform;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.ProgressBar;

import com.norratro.asia.LoginApi;
import com.norratro.service.PackageResource;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.AsyncTaskEx;

import java.util.List;

import org.json.JSONObject;

/**
 * ユーザ移行のタスククラス
 *
 */
public class AcceptMigrationTokenTask extends AsyncTaskEx{

	// コンテキスト
	private Context context;
	// プログレスダイアログ
	private Dialog progressDialog;
	// ワンタイムトークン保持
	private String token;
	
	@Override
	protected Object doInBackground(Object... params) {
		// Saves params[0] as the token for a later retry and returns the raw API response string,
		// which onPostExecute then receives as result.
		return requestAcceptMigrationToken(params);
	}

	@Override
    protected void onPostExecute(Object result) {
        showResult((String) result);
    }
	
	@Override
    protected void onPreExecute() {
		// プログレスを表示
        super.onPreExecute();
        // setContext must be called before execution, because the context is read here on the main
        // thread before any background work starts.
        progressDialog = new Dialog(context, PackageResource.getInstance().getIdentifier("style", "ggee_DialogStyleTranslucentProgressDialog"));
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyle);
        progressDialog.setContentView(progressBar);
        // The spinner cannot be cancelled, so it stays up until showResult dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
	
	/**
	 * ユーザ移行API
	 * @param params ワンタイムトークン
	 * @return API結果
	 */
	protected String requestAcceptMigrationToken(Object... params) {
        
		// ワンタイムトークンを取出す
		// 受け取ったトークンを保持する
		token = (String) params[0];
		
		// ユーザー移行API
		return LoginApi.acceptMigrationToken(context, token);
    }
	
	// レスポンス結果
	protected void showResult(String result) {
        super.onPostExecute(result);
        
        // プログレスを非表示
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        
        RuntimeLog.d("result:" + result);
        // A null or empty response counts as a communication failure, and OK on that dialog starts
        // a fresh task with the same token, so the user can retry as many times as it keeps
        // failing.
        if (result == null || result.length() == 0) {
        	// 通信エラー処理
        	  String msg = context.getString(PackageResource.getInstance().getIdentifier("string", "ggee_error_dialog_msg_conn_error"));
        	  // コールバックを設定してエラーメッセージを表示
        	  showMessageDialog(msg,new DialogInterface.OnClickListener() {
  	            @Override
  	            public void onClick(DialogInterface dialog, int which) {
  	            	// リトライ処理
  	        		Object[] param = {token};
  	        		// The retry uses a new instance that gets the same context, and setContext
  	        		// must come before executeEX because onPreExecute reads the context at once.
  	        		AcceptMigrationTokenTask task = new AcceptMigrationTokenTask();
  	        		task.setContext(context);
  	        		task.executeEX(param);
  	            }
  	          });
        	return;
        }
        
        try {
            JSONObject json = new JSONObject(result);
            // getString throws JSONException when "stat" is missing, and that lands in the catch
            // and then the failure dialog. For example, {"stat":"ok"} shows the success message,
            // while {"stat":"ng"} skips the if and falls through to the failure message.
            String state = json.getString("stat");
            if (state.equals("ok")) {
                // 成功したのを伝えるメッセージを表示
                String msg = context.getString(PackageResource.getInstance().getIdentifier("string", "ggee_accept_migration_token_success"));
                showMessageDialog(msg,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The app restarts only after the user confirms the success message.
                        restartApp();
                    }
                });
                return;
            }
        }
        catch (Exception ex) {
        	RuntimeLog.e(ex);}

        // 失敗したのを伝えるメッセージを出す
        String msg = context.getString(PackageResource.getInstance().getIdentifier("string", "ggee_accept_migration_token_error"));
        // With a null listener, the OK button only closes the dialog and nothing else happens.
        showMessageDialog(msg, null);
    }
	
	/**
	 * コンテキストを設定
	 * @param context コンテキスト
	 */
	public void setContext(Context context) {
        this.context = context;
    }
	
	/**
	 * メッセージを表示するだけ
	 * @param msg ユーザーに表示するメッセージ
	 * @param listener 終了ボタンのリスナー
	 */
	private void showMessageDialog(String msg,
            DialogInterface.OnClickListener listener) {
        AlertDialog.Builder msgDialogBuilder = new AlertDialog.Builder(context);
        msgDialogBuilder.setCancelable(false);
        msgDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The search key is consumed by returning true, and other keys return false and
                // get default handling; together with setCancelable(false), back does not close
                // the dialog.
                if (android.view.KeyEvent.KEYCODE_SEARCH == keyCode) {
                    return true;
                }
                return false;
            }
        });

        msgDialogBuilder.setMessage(msg);
        msgDialogBuilder.setPositiveButton(
                context.getString(PackageResource.getInstance().getIdentifier("string", "ggee_button_ok")), listener);
        msgDialogBuilder.show();
    }
    
    /**
     * アプリを再起動
     */
    private void restartApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Lists every launcher activity on the device so that the one belonging to this package
        // can be found.
        List<ResolveInfo> apps = context.getPackageManager()
                .queryIntentActivities(intent, 0);
        String activityName = "";
        String pack = context.getPackageName();
        // Takes the first launcher activity in this package, starts it, and only then kills the
        // current process, so the launch is requested before the process ends.
        for(ResolveInfo appInfo : apps) {
            if (appInfo.activityInfo.packageName.equals(pack)) {
                activityName = appInfo.activityInfo.name;
                break;
            }
        }
        // パッケージ名/アクティビティ名を Intent に設定する
        intent.setClassName(context, activityName);
        // Main アクティビティを再起動
        context.startActivity(intent);
        // プロセスを終了
        Process.killProcess(Process.myPid());
    }
}
