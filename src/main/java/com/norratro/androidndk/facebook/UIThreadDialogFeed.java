/*
 * Opens a feed web dialog from the Facebook SDK for the active session, addressed to mId. It turns
 * the completion into a boolean and a result code, which the listener and the getters expose. The
 * outcome counts as success only when a non-empty values bundle arrives with no error.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.norratro.utils.android.RuntimeLog;

public class UIThreadDialogFeed implements UIThreadDialogInterface {
	private boolean mRet = false;
	private int mResultCode = 0;
	
	private Activity mAct;
	private AlertDialog mDialog;
	private Bundle mParams;
	private String mId;
	
	private UIThreadDialogListener mListener;
	
	UIThreadDialogFeed(Activity act, Bundle params, String id) {
		mAct = act;
		mParams = params;
		mId = id;
	}

	/*
	 * フィードダイアログを表示する。
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	public void show(UIThreadDialogListener listener) {
		mListener = listener;
		WebDialog feedDialog;
		feedDialog = (new WebDialog.FeedDialogBuilder(mAct, Session.getActiveSession(), mParams))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values,
							FacebookException error) {
						RuntimeLog.d("values:" + values);
						RuntimeLog.d("error:" + error);
						mRet = true;
						if (values == null || values.isEmpty()) {
							mRet = false;
						}
						if (error != null) {
							mRet = false;
						}
						// On failure, a cancellation exception gives -9, any other exception gives
						// -6, and a null or empty bundle with no error also gives -9. For example,
						// values=null with error=null yields mRet false and code -9. On success
						// mResultCode keeps its earlier value, which is 0 on a new object.
						if (mRet == false) {
							if (error != null) {
								if (error instanceof FacebookOperationCanceledException) {
									mResultCode = -9;
								} else {
									mResultCode = -6;	
								}
							} else {
								mResultCode = -9;
							}
						}
						mListener.onConplite(mRet);
					}
				}).setTo(mId).build();
		feedDialog.show();
	}
	
	public void dismiss() {
		if(( mDialog != null)&&( mDialog.isShowing() )) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	public boolean result() {
		return mRet;
	}
	
	public int resultCode() {
		return mResultCode;
	}
}
