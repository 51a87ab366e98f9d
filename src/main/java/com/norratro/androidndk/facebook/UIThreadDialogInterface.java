/*
 * The show/dismiss contract that UIThreadDialogUtil runs on the UI thread.
 */
package com.norratro.androidndk.facebook;

public interface UIThreadDialogInterface {
	public void show(UIThreadDialogListener listener);
	public void dismiss();
}
