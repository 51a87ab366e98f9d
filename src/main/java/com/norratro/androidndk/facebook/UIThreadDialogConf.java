/*
 * Shows a yes/cancel confirmation dialog and reports the choice to the listener given to show.
 * Only the positive button sets mRet, so result stays false after cancel or before any click. The
 * dialog is not cancelable and the search button is disabled, so the two buttons are the only way
 * out.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.norratro.service.PackageResource;
import com.norratro.utils.android.DialogUtil;

public class UIThreadDialogConf implements UIThreadDialogInterface {
	/**
	 * Once Yes has been pressed this stays true, because show never resets it.
	 */
	private boolean mRet = false;
	
	private Activity mAct;
	private AlertDialog mDialog;
	
	private UIThreadDialogListener mListener;
	
	UIThreadDialogConf(Activity act) {
		mAct = act;
	}

	/*
	 * 確認ダイアログを表示する。
	 */
	public void show(UIThreadDialogListener listener) {
		mListener = listener;
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
		builder.setTitle(mAct.getString(PackageResource.getInstance().getIdentifier("string", "ggee_check_activity_dialog_title")));
		builder.setMessage(mAct.getString(PackageResource.getInstance().getIdentifier("string", "ggee_check_activity_dialog_msg")));
		DialogUtil.setInvalidSearchButton(builder);
		builder.setCancelable(false);
		builder.setPositiveButton(mAct.getString(PackageResource.getInstance().getIdentifier("string", "ggee_Main_Yes")),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mRet = true;
				mListener.onConplite(true);
			}
		});
		builder.setNegativeButton(mAct.getString(PackageResource.getInstance().getIdentifier("string", "ggee_cancel")),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				mListener.onConplite(false);
			}
		});
		mDialog = builder.create();	
		mDialog.show();
	}
	
	public void dismiss() {
		// Acts only on a dialog that is showing, then clears the reference, so later calls do
		// nothing.
		if(( mDialog != null)&&( mDialog.isShowing() )) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	public boolean result() {
		return mRet;
	}
}
