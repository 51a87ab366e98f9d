/*
 * Abstract login screen that checks on each resume whether tokens are stored: with tokens it
 * fetches the local user, otherwise it starts authorization. The auth paths share one response
 * handler built in onCreate. Success opens this package's launcher activity and finishes the login
 * screen, and an error goes to the subclass through onLoginError. A failed user fetch either
 * finishes the activity (status -400) or shows a retry dialog.
 */
package com.norratro.kakao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.norratro.kakao.auth.KakaoSession;
import com.norratro.service.PackageResource;
import com.norratro.utils.ActivityTrackSimpleBase;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;
import com.norratro.utils.service.TrackingUtil;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakao.api.Logger;

import java.util.List;

import org.json.JSONObject;

/**
 * KakaoSDKに内部で使用されるログインActivity.
 * <p>
 * 一度ログインされた場合は自動的にログインしスプラッシュ画面に遷移されます.
 * </p>
 */
public abstract class GgeeKakaoLogin extends ActivityTrackSimpleBase implements noSdkProguardInterface {

	/** Kakao. */
	private Kakao mKakao;

	/** ログインレスポンスハンドラ. */
	private KakaoResponseHandler mLoginResponseHandler;

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Activityをガベージコレクションされた場合、保存したBundleを渡して、以前のActivityの状態を復元する
		super.onCreate(savedInstanceState);
		// Kakao取得
		mKakao = KakaoSession.getSession(getApplicationContext());

		// Built once and reused by authorize, login and onActivityResult, so every auth path ends
		// in startSplash or onLoginError.
		mLoginResponseHandler = new KakaoResponseHandler(getApplicationContext()) {
			@Override
			public void onStart() {
				RuntimeLog.d("mLoginResponseHandler onStart");
				super.onStart();
			}

			@Override
			public void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				RuntimeLog.d("mLoginResponseHandler onComplete");
				startSplash();
			}

			@Override
			public void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				RuntimeLog.d("mLoginResponseHandler onError");
				String errorMessage = "";
				if (result != null) {
					errorMessage = result.toString();
				}
				onLoginError(kakaoStatus, errorMessage);
			}
		};
	}

	/**
	 * ログイン処理.
	 */
	protected void login() {
		// Posted to the UI thread so subclasses may call login from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mKakao.login(GgeeKakaoLogin.this, mLoginResponseHandler);
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from another screen repeats the token check and its
		// request.
		if (mKakao.hasTokens()) {
			localUser();
		} else {
			// 認証されていない場合の処理.
			mKakao.authorize(mLoginResponseHandler);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returns the result to the session so it can finish authorization through the shared
		// handler.
		mKakao.onActivityResult(requestCode, resultCode, data, this, mLoginResponseHandler);
	}

	/**
	 * スプラッシュ画面遷移.
	 */
	private synchronized void startSplash() {
		RuntimeLog.d("startSplash start");
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Searches all launcher activities for the first one in this package; if none matches,
		// className stays empty.
		List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, 0);
		String className = "";
		for (ResolveInfo info : resolveInfoList) {
			if (info.activityInfo.packageName.equals(getPackageName())) {
				className = info.activityInfo.name;
				break;
			}
		}
		// The same MAIN/LAUNCHER intent is aimed at that class, and finish removes the login
		// screen so back does not return to it.
		intent.setClassName(GgeeKakaoLogin.this, className);
		startActivity(intent);
		finish();
	}

	/**
	 * カカオユーザー取得.
	 */
	private void localUser() {
		KakaoResponseHandler responseHandler = new KakaoResponseHandler(getApplicationContext()) {

			@Override
			public void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				// -400 finishes the screen with no dialog; any other status offers a retry.
				if (kakaoStatus == -400) {
					finish();
				} else {
					String message = getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_re_localUser"));
					// The dialog cannot be cancelled and has only a confirm button, so the user
					// can only retry; a retry repeats the request and may show the dialog again.
					new AlertDialog.Builder(GgeeKakaoLogin.this).setCancelable(false).setMessage(message)
							.setPositiveButton(getString(PackageResource.getInstance().getIdentifier("string", "ggee_Main_Yes")),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(final DialogInterface dialog, final int which) {
											localUser();
										}
									})
							.create().show();

				}
			}

			@Override
			public void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				Logger.getInstance().d(
						"localUser():onComplete() - httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
				// Only this path records the page view; success through the shared login handler
				// goes to startSplash without it.
				TrackingUtil.trackPageView("kakao_login_complete");
				startSplash();
			}

		};
		mKakao.localUser(responseHandler);
	}

	/**
	 * ログインエラー.<br>
	 * @param status Kakaoリクエストステータスコード
	 * @param errorMessage エラーメッセージ
	 */
	protected abstract void onLoginError(int status, String errorMessage);
}
