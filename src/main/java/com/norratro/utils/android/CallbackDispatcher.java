/*
 * Holds a handler, a payload and a callback, and delivers the payload to the callback on the
 * handler's thread.
 */
package com.norratro.utils.android;

import android.os.Handler;

public class CallbackDispatcher {
	private Handler handler;
	private Object payload;
	private Callback callback;
	
	public interface Callback {
		public void onResult(Object payload);
	}
	
	public CallbackDispatcher(Handler handler, Object payload) {
		this.handler = handler;
		this.payload = payload;
	}
	
	/**
	 * setCallback must be called before the posted runnable runs; any exception from the callback,
	 * including a missing one, is caught and dropped.
	 */
	public void dispatchCallback() {
		handler.post(new Runnable() {
			public void run() {
				try {
					callback.onResult(payload);
				} catch (Exception e) { }
			}
		});
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
