/*
 * Shows a yes/cancel confirmation dialog on the UI thread and blocks the calling thread until it
 * is dismissed, returning 0 for yes and -9 otherwise. The button, key and dismiss listeners are
 * all this same object, and onDismiss releases the ConditionVariable that showOnUIThreadAndWait
 * blocks on.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ConditionVariable;
import android.view.KeyEvent;

import com.norratro.androidndk.GgeeJNI;
import com.norratro.androidndk.R;

public class ConfirmDialog
    implements
     DialogInterface.OnClickListener,
     DialogInterface.OnKeyListener,
     DialogInterface.OnDismissListener {

    private int mResult;
    private ConditionVariable mLock;

    public void onClick(DialogInterface dialog, int whichButton) {
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            mResult = 0;
        }
        dialog.dismiss();
    }

    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes the search key so it is not acted on; every other key is left to default
        // handling.
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }

    public void onDismiss(DialogInterface dialog) {
        mLock.open();
    };

    /**
     * Must be called off the UI thread, because block() waits for a dialog that the UI thread
     * itself has to create and show.
     */
    public int showOnUIThreadAndWait(Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Context context = GgeeJNI.getContext();

        builder.setOnKeyListener(this);
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.ggee_check_activity_dialog_title));
        builder.setMessage(context.getString(R.string.ggee_check_activity_dialog_msg));
        builder.setPositiveButton(context.getString(R.string.ggee_Main_Yes), this);
        builder.setNegativeButton(context.getString(R.string.ggee_cancel), this);

        // -9 stays the result unless the positive button is pressed; cancel only dismisses.
        mResult = -9;
        mLock = new ConditionVariable();
        activity.runOnUiThread(
            new Runnable() {
                public void run() {
                    Dialog dialog = builder.create();
                    dialog.setOnDismissListener(ConfirmDialog.this);
                    dialog.show();
                }
            });

        mLock.block();

        return mResult;
    }
}
