/*
 * The callback through which dialogs report success or failure to a waiting thread.
 */
package com.norratro.androidndk.facebook;

public abstract class UIThreadDialogListener {
	abstract void onConplite(boolean ret);
}
