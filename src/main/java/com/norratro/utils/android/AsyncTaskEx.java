/*
 * Adds executeEX, which starts the task on any Android version: on API level 10 or lower it calls
 * execute, and above that it looks up executeOnExecutor and THREAD_POOL_EXECUTOR by reflection and
 * runs the task on that pool.
 */
package com.norratro.utils.android;

import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	@SuppressWarnings("unchecked")
	 public final AsyncTask<Params, Progress, Result> executeEX(Params... params) {
		try {
			if (Build.VERSION.SDK_INT <= 10) {
				execute(params);
			} else {
				Method execMethod = super.getClass().getMethod("executeOnExecutor", Executor.class, Object[].class);
		        Field tpeField = super.getClass().getField("THREAD_POOL_EXECUTOR");
		        Executor exec = (Executor) tpeField.get(null);
		        
		        execMethod.invoke(this, exec, params);
			}
		} catch (Exception e) {
			// If the lookup or invoke throws, the error is only logged and this task is still
			// returned.
			RuntimeLog.e("executeMethod error:" + e.toString(), e);
		}
        return this;
    }
}
