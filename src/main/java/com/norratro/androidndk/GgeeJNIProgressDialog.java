/*
 * Shows a non-cancelable progress dialog from a background thread and blocks that thread until the
 * dialog is on screen. Dismissal is requested the same way and waits until onDismiss opens the
 * shared ConditionVariable.
 */
package com.norratro.androidndk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.ConditionVariable;

public class GgeeJNIProgressDialog implements DialogInterface.OnDismissListener {

	private ProgressDialog mDialog;
	private ConditionVariable mLock;
	private Activity mActivity;

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (mLock != null) {
			mLock.open();
		}
	}

	public void showOnUIThread(final Activity activity) {
		mActivity = activity;
		mLock = new ConditionVariable();

		Runnable r = new Runnable() {
			public void run() {
				mDialog = new ProgressDialog(activity) {
					@Override
					public boolean onSearchRequested() {
						return false;
					}

				};
				mDialog.setMessage(activity.getString(R.string.ggee_main_wait_message));
				mDialog.setCancelable(false);
				mDialog.setOnDismissListener(GgeeJNIProgressDialog.this);
				mDialog.show();
				mLock.open();
			}
		};
		activity.runOnUiThread(r);
		mLock.block();
		// Resetting the variable makes the block in dismiss wait for onDismiss rather than pass
		// straight through.
		mLock.close();
	}

	public void dismiss() {
		if (mLock != null) {
			Runnable r = new Runnable() {
				public void run() {
					mDialog.dismiss();
				}
			};
			mActivity.runOnUiThread(r);
			mLock.block();
		} else {
			mDialog.dismiss();
		}
	}
}
