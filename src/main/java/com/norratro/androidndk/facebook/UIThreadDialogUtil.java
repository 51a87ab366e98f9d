/*
 * Runs a dialog's show and dismiss on the UI thread for callers on other threads. showWait posts
 * show with mListener, then waits on mArg until onConplite or dismiss signals it. show only posts
 * the dialog and returns at once.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;

import com.norratro.utils.android.UtilArgument;

public class UIThreadDialogUtil {
	private Activity mAct;
	private UIThreadDialogInterface mInterface;
	
	private UtilArgument mArg = null;
	
	UIThreadDialogUtil(Activity act, UIThreadDialogInterface ind) {
		mAct = act;
		mInterface = ind;
	}
	
	/**
	 * ダイアログの表示待ちユーティリティ
	 */
	void showWait() {
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mInterface.show(mListener);
			}
		});
		
		mArg = new UtilArgument();
		mArg.waitResult();
	}
	
	/**
	 * 表示のみ
	 */
	UIThreadDialogUtil show() {
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null listener fits dialogs that never call back, such as the progress dialog.
				mInterface.show(null);
			}
		});
		return this;
	}
	
	/**
	 * ダイアログの排除
	 */
	void dismiss() {
		if (mInterface != null) {
			mAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mInterface.dismiss();
				}
			});
		}
		// Signalling false releases a thread that is still waiting in showWait.
		if (mArg != null) {
			mArg.signal(false);
		}
	}
	
	/**
	 * ダイアログの処理完了を受けるリスナ
	 */
	UIThreadDialogListener mListener = new UIThreadDialogListener() {
		@Override
		void onConplite(boolean ret) {
			try {
				if (mArg == null) {
					// mArg がまだ設定されていない場合があるので少し待つ。
					Thread.sleep(500);
				}
				if (mArg != null) {
					mArg.signal(ret);
				}
			} catch (Exception e) {
			}
		}
	};
}
