/*
 * Shows a non-cancelable wait message in a ProgressDialog until dismiss is called. It ignores the
 * listener, so it never signals completion.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.norratro.service.PackageResource;

public class UIThreadDialogProgress implements UIThreadDialogInterface {
	private Activity mAct;
	private AlertDialog mDialog;
	
	UIThreadDialogProgress(Activity act) {
		mAct = act;
	}

	/*
	 * プログレスダイアログを表示する。
	 */
	public void show(UIThreadDialogListener listener) {
		mDialog = new ProgressDialog(mAct) {
			@Override
			public boolean onSearchRequested() {
				return false;
			}
		};
		mDialog.setMessage(mAct.getString(PackageResource.getInstance().getIdentifier("string", "ggee_main_wait_message")));
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	public void dismiss() {
		if(( mDialog != null)&&( mDialog.isShowing() )) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
}
