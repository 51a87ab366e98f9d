/*
 * Builds an alert dialog showing the given message with a yes button and a no button; the button
 * labels are looked up through SDK resource ids and each click goes to its own listener.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norratro.GgeeSdk;

public class YesNoDialog extends AlertDialog.Builder {
	public YesNoDialog(Context context, int msgId, DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener) {
		super(context);
		DialogUtil.setInvalidSearchButton(this);
		setMessage(msgId);
		setPositiveButton(GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_Yes"), yesListener);
		setNegativeButton(GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_No"), noListener);
	}
}
