/*
 * Chain-of-responsibility base for incoming push intents. dispatch runs the first handler whose
 * accepts returns true, forwards to the next link otherwise, and logs when no link accepts.
 */
package com.norratro.c2dm.handler;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norratro.utils.android.RuntimeLog;

public abstract class ChainedIntentHandler {

	protected Context context;
	protected Handler handler;
	private ChainedIntentHandler next = null;
	
	public  ChainedIntentHandler(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	protected abstract boolean accepts(Intent intent);

	protected abstract void execute(Intent intent);

	/**
	 * Only the first accepting handler executes; links after it never see that intent.
	 */
	public final void dispatch(Intent intent) {
		if (accepts(intent) == true) {
			execute(intent);
		} else {
			if (next != null) {
				next.dispatch(intent);
			} else {
				RuntimeLog.d("putIntent: impossible all.");
			}
		}
	}
	
}
