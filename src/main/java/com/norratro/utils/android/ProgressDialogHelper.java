/*
 * Shows and hides one non-cancelable wait dialog for an activity, posting every show and dismiss
 * to the given handler so the dialog is touched only on that handler's thread. The dialog is
 * created on the first show and reused afterwards.
 */
package com.norratro.utils.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Handler;

import com.norratro.service.PackageResource;

public class ProgressDialogHelper {
	private Handler handler;
	private AlertDialog dialog = null;
	private Activity activity;
	
	public ProgressDialogHelper(Handler handler, Activity activity) {
		this.handler = handler;
		this.activity = activity;
	}
	
	private void createDialog() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(PackageResource.getInstance().getIdentifier("string", "ggee_main_wait_message")));
		dialog.setCancelable(false);
	}
	
	public void showProgress() {
		handler.post(new Runnable() {
			public void run() {
				try{
					if(dialog == null)
						createDialog();
					dialog.show();
				}catch(Exception e){
					RuntimeLog.e("visible error", e);
				}
			}
		});
	}
	
	public void dismissProgress() {
		handler.post(new Runnable() {
			public void run() {
				try{
					// A dismiss that comes before any show finds no dialog and does nothing;
					// errors are logged, not thrown.
					if(null != dialog) {
						if(dialog.isShowing())
							dialog.dismiss();
						}
				}catch(Exception e){
					RuntimeLog.e("gone error", e);
				}
			}
		});	
	}
}
