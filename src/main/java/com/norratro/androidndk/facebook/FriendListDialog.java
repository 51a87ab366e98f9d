/*
 * Shows a list of friends with a cancel button, then blocks the calling thread until the user
 * picks one or cancels, and returns the picked index or -1. The builder is set up on the calling
 * thread, and the dialog is created and shown through runOnUiThread. Clicks write mSelected before
 * dismissing, and onDismiss opens the ConditionVariable, so the value is in place when block()
 * returns.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.ConditionVariable;
import android.view.KeyEvent;

import com.norratro.androidndk.R;

import java.util.ArrayList;

public class FriendListDialog implements DialogInterface.OnClickListener,
		DialogInterface.OnKeyListener,
		DialogInterface.OnDismissListener {

	/**
	 * Index of the tapped row. It is reset to -1 on each call, so a cancel leaves -1.
	 */
	private int mSelected;
	private ConditionVariable mLock;
	private Dialog mDialog;

	public void onClick(DialogInterface dialog, int whichButton) {
		switch (whichButton) {
		case DialogInterface.BUTTON_NEGATIVE:
			mDialog.dismiss();
			break;
		default:
			mSelected = whichButton;
			mDialog.dismiss();
			break;
		}
	}

	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return false;
	}

	public void onDismiss(DialogInterface dialog) {
		// Both cancel and item clicks end in dismiss, so every close releases the waiting thread.
		mLock.open();
	}

	int showOnUIThreadAndWait(Activity activity, final ArrayList<Friend> friendList) {
		mSelected = -1;
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setOnKeyListener(this);
		builder.setCancelable(false);
		builder.setTitle(activity.getString(R.string.ggee_frined_list_title));
		builder.setNegativeButton(activity.getString(R.string.ggee_cancel), this);

		FriendListAdapter adapter = new FriendListAdapter(activity, friendList);

		builder.setAdapter(adapter, this);

		mLock = new ConditionVariable();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				mDialog = builder.create();
				mDialog.setOnDismissListener(FriendListDialog.this);
				mDialog.show();
			}
		});
		mLock.block();
		adapter.deleteCache();
		return mSelected;
	}
}
