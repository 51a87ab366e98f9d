/*
 * Shows or hides one registered view and sets its tag by posting the change to that view's handler
 * with a 10 ms delay. The posted runnable reads the static flag when it runs, so only the latest
 * request takes effect.
 */
package com.norratro.androidndk;

import android.os.Handler;
import android.view.View;

public class GgeeJNIProgressAnimation {
	private static View mView = null;
	private static boolean mVisible = false;

	public static synchronized void setView(
			View v) {
		mView = v;
	}

	public static synchronized int setVisibility(boolean visible) {
		if (mVisible != visible) {
			mVisible = visible;
			if (mView != null) {
				try {
					// getHandler is null while the view is detached, and the resulting exception
					// is caught below.
					Handler handler = mView.getHandler();
					Runnable r = new Runnable() {
						@Override
						public void run() {
							int visible = mView.getVisibility();
							int v = mVisible ? View.VISIBLE : View.GONE;

							if (v != visible) {
								mView.setVisibility(v);
							}
						}
					};
					handler.postDelayed(r, 10);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}

	public static synchronized void setTag(Object tag) {
		try {
			// A tag that is not a String throws here, and the exception is printed.
			final String localTag = (String) tag;

			if (mView != null) {
				Handler handler = mView.getHandler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mView.setTag(localTag);
					}
				}, 10);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
