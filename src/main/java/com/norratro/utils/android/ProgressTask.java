/*
 * Runs an Action in the background while a non-cancelable wait dialog is shown, then closes the
 * dialog and passes the action's int result to the listener on the UI thread. The dialog is built
 * in the constructor, shown in onPreExecute and dismissed in onPostExecute before the listener is
 * called.
 */
package com.norratro.utils.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.norratro.GgeeSdk;

public class ProgressTask extends AsyncTaskEx {
	private AlertDialog progressDialog = null;
	private Action action;
	private ResultListener listener;
	
	public interface Action {
		int compute();
	}
	
	public interface ResultListener {
		void onFinished(ProgressTask task, int result);
	}
	
	public ProgressTask(Context context, ResultListener listener, Action action) {
		this.listener = listener;
		this.action = action;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_main_wait_message")));
        progressDialog.setCancelable(false);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progressDialog != null) {
			progressDialog.show();
		}
	}
	
	protected Integer runAction(Object... params) {
		// If compute throws, the exception is dropped and -1 is reported as the result.
		int ret = -1;
		try {
			ret = action.compute();
		} catch (Exception e) { }
		return ret;
	}
	
	protected void handleResult(Integer result) {
		super.onPostExecute(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		listener.onFinished(this, result);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return runAction(params);
	}

	/**
	 * Because the AsyncTaskEx type is raw, the result arrives as an Object; it is always the
	 * Integer that runAction returned.
	 */
	@Override
	protected void onPostExecute(Object result) {
		handleResult((Integer) result);
	}
}
