/*
 * Shows the game version, optionally with the platform version, in a cancelable alert dialog whose
 * single OK button dismisses it.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norratro.GgeeSdk;

public class GameVersionDialog {

	private Context context = null;

	public GameVersionDialog(Context context) {
		this.context = context;
	}

	public void showGameVersion(String version) {
		String body = "Game Version : " + version;
		showVersionDialog(body);
	}

	public void showGameAndPlatformVersion(String gameVersion, String platformVersion) {
		// Example: "1.2" and "3.4" give two lines, "Game Version : 1.2" and "Platform Version :
		// 3.4".
		String body = "Game Version : " + gameVersion + "\nPlatform Version : "
				+ platformVersion;
		showVersionDialog(body);
	}

	private void showVersionDialog(String message) {
		String dialogMessage = "" + message;

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		DialogUtil.setInvalidSearchButton(builder);
		builder.setMessage(dialogMessage);
		// The OK label is looked up by resource name through GgeeSdk; the button only cancels the
		// dialog.
		builder.setNegativeButton(this.context.getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_button_ok")), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setCancelable(true);
		builder.show();
	}

}
