/*
 * Hosts the game as a Cocos2d-x activity and connects it to the native bridge. setContentView
 * wraps the engine's layout with a game control layer and a hidden web-view container. The flag
 * set by startActivityForResult and cleared in onActivityResult keeps pause/resume tracking from
 * firing for trips to external screens.
 */
package com.norratro.ios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.apsalar.sdk.Apsalar;
import com.norratro.GgeeSdk;
import com.norratro.androidndk.GgeeJNI;
import com.norratro.game.utils.GameUtils;
import com.norratro.game.view.GameFrameLayout;
import com.norratro.utils.service.TrackingUtil;

import org.cocos2dx.lib.Cocos2dxActivity;

public class nativerpg extends Cocos2dxActivity {
	/**
	 * True from startActivityForResult until the result comes back; onPause and onResume read it.
	 */
	private boolean mActivityForResult = false;

	static {
		// Runs once when the class loads, before any native bridge call.
		System.loadLibrary("app");
	}

	private GameFrameLayout mGameFrameLayout;

	/**
	 * 画面初期化処理.
	 * 
	 * @param savedInstanceState
	 *            保存されたアクティビティの状態.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		TrackingUtil.setContext(getApplicationContext());
		// The lock key is the simple class name; onDestroy unlocks with the same key.
		TrackingUtil.lock(getClass().getSimpleName());

		super.onCreate(savedInstanceState);

		GgeeJNI.setActivity(this);
		GgeeJNI.setWebviewUnfocusView(getCocosView());
		getCocosView().requestFocus();

		GgeeSdk.getInstance().setCurrentActivity(this);

	}

	/**
	 * GlSurfaceViewをセットするための処理をします.
	 * 
	 * @param view
	 *            GlSurfaceViewにあたるビューをセットします.
	 */
	@Override
	public void setContentView(View view) {

		// GLビュー生成
		FrameLayout gLayoutView = (FrameLayout) view;

		// アプリ画面のひな形を提供します
		mGameFrameLayout = (GameFrameLayout) getLayoutInflater().inflate(
				GameUtils.getResourcesLayoutId(getContext(), "game_frame"),
				null);

		if (mGameFrameLayout != null) {
			// コントロール生成
			gLayoutView.addView(mGameFrameLayout);
		}

		// Starts GONE and is handed to the bridge for showing web content later; added after the
		// control layer, it draws above it.
		FrameLayout webViewLayout = new FrameLayout(this);
		webViewLayout.setVisibility(View.GONE);
		GgeeJNI.setWebViewView(webViewLayout);
		gLayoutView.addView(webViewLayout);

		// コントロールビュー登録
		super.setContentView(gLayoutView);

		// コントロール初期化
		mGameFrameLayout.init(this);
		GgeeJNI.setProgress(mGameFrameLayout.getProgress());
		// GLビュー登録
		super.setContentView(view);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 起動した画面からの戻りの時
		mActivityForResult = false;
		// This callback runs before onResume, so with the flag now false the resume that follows
		// records game_resume.
		GgeeJNI.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void startActivityForResult(final Intent intent,final int requestCode) {
		//外部向け画面を起動時の時(ブラウザ、ログインなど)
		mActivityForResult =true;
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * アクティビティの実行を中断したときの処理です.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Each block has its own try, so a failure in the bridge pause does not stop tracking or
		// receiver unregistering.
		try {
			GgeeJNI.onPause();
		}catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (!mActivityForResult) {
				TrackingUtil.pauseGameView();
				TrackingUtil.trackEvent("game_pause");
			}
			Apsalar.unregisterApsalarReceiver();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * アクティビティが前面に展開されたときの処理です.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Unlike the tracking below, this call is not wrapped, so an exception here escapes
		// onResume.
		GgeeJNI.onResume();
		try {
			if (!mActivityForResult) {
				TrackingUtil.trackGameView(null);
				TrackingUtil.trackEvent("game_resume");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		TrackingUtil.unlock(getClass().getSimpleName());
	}
}
