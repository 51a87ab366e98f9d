package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norratro.GgeeSdk;

public class YesNoDialog extends AlertDialog.Builder {
	public YesNoDialog(Context context, int MsgId, DialogInterface.OnClickListener YesNoListener,
			DialogInterface.OnClickListener NoListener) {
		super(context);
		DialogUtil.setInvalidSearchButton(this);
		setMessage(MsgId);
		setPositiveButton(GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_Yes"), YesNoListener);
		setNegativeButton(GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_No"), NoListener);
	}
}
