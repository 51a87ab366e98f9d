/*
 * Builds an alert dialog with the given message and a single close button whose label comes from
 * an SDK string resource and whose clicks go to closeListener.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norratro.GgeeSdk;

public class CloseDialog extends AlertDialog.Builder {
	public CloseDialog(Context context, int msgId, DialogInterface.OnClickListener closeListener) {
		super(context);
		DialogUtil.setInvalidSearchButton(this);
		setMessage(msgId);
		setPositiveButton(GgeeSdk.getInstance().getResourceId("R.string.ggee_button_close"), closeListener);
	}
}
