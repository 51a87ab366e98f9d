/*
 * Shows a modal text-entry dialog to a caller on a non-UI thread and hands back what was typed.
 * doModal builds an EditText and an AlertDialog on the UI thread through runOnUiThread, then
 * blocks on mLock. Button clicks go to onClick, which stores the text in mText and dismisses the
 * dialog. onDismiss then opens mLock so doModal can resume and copy mText into args[0]. Because
 * doModal and the three listener callbacks share mEdit, mLock and mText, one instance should run
 * one dialog at a time.
 */
package com.norratro.androidndk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class GgeeJNITextInput implements DialogInterface.OnClickListener,
                                         DialogInterface.OnShowListener,
                                         DialogInterface.OnDismissListener
{
    /**
     * callback
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // which is BUTTON_POSITIVE for the first button set in doModal and BUTTON_NEGATIVE for the
        // second. Only the positive case changes mText, so cancelling leaves it as it was.
        switch (which) {
        case DialogInterface.BUTTON_POSITIVE:
        {
            mText = mEdit.getText().toString();
            // An empty box is reported as null, the same as a cancel, so the caller cannot tell an
            // empty confirm from a cancel.
            if(mText.length() == 0){
                mText = null;
            }
            break;
        }
        case DialogInterface.BUTTON_NEGATIVE:
        {
            break;
        }
        case DialogInterface.BUTTON_NEUTRAL:
        {
            break;
        }
        }
        // The waiting caller is released by the dismiss, through onDismiss, not by the click
        // itself.
        dialog.dismiss();
    }
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Runs for every way the dialog closes, including the back key, so the block() in doModal
        // returns once the dialog is gone.
        mLock.open();
    }
    @Override
    public void onShow(DialogInterface dialog)
    {
    }

    /**
     * Dialog mode
     */
    private static final int MODE_DEFAULT          = 0;
    /**
     * Values of extras[1] that pick the input type in doModal; any other value, including
     * MODE_DEFAULT, keeps the EditText's default type.
     */
    private static final int MODE_PASSWORD         = 1;
    private static final int MODE_MULTI            = 2;
    private static final int MODE_NUMBER           = 3;

    //
    // Edit box shown in the dialog
    EditText mEdit;
    //
    // Released when the dialog is dismissed
    ConditionVariable mLock;
    //
    // Entered text, or null when empty or cancelled
    String mText;

    /**
     * Modal dialog
     */
    public int doModal (final Activity activity,
                        String[] args,   // s, s, s
                        int[] extras)    // i, i, i
    {
        // Arguments
        final String prompt = args[0];
        // args holds prompt, caption and initial text in that order, and extras holds max length,
        // mode and a focus flag. A null prompt or caption leaves the dialog without a message or
        // title.
        final String caption = args[1];
        final String initial_text = args[2];
        final int maxlen = extras[0];
        final int mode = extras[1];
        final int focus = extras[2];

        // Blocks the caller until the dialog is dismissed
        mLock = new ConditionVariable();



        // Go to a dialog display for the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Get the context
                Context context = activity.getApplicationContext();
                // To generate an edit box
                mEdit = new EditText(activity);

                // Inhibit the line break
                mEdit.setSingleLine();

                // A maxlen of 0 or less sets no length limit; with maxlen 8, for example, the box
                // rejects a ninth character.
                if ( maxlen > 0 ) {
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(maxlen);
                    mEdit.setFilters(FilterArray);
                }

                // Default character string
                if (initial_text != null) {
                    mEdit.setText(initial_text, TextView.BufferType.NORMAL);
                }

                // Mode password, multi-line
                switch ( mode ) {
                case MODE_PASSWORD:
                {
                    // Password mode masks the typed characters, and number mode asks for numeric
                    // input.
                    mEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                                       InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    break;
                }
                case MODE_MULTI:
                {
                    mEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                                       InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    break;
                }
                case MODE_NUMBER:
                {
                    mEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                }
                // MODE_DEFAULT
                default:
                    break;
                }



                // Dialog
                AlertDialog dialog = new AlertDialog(activity) {

                    //---------------------------------------------------------------------
                    // The search button is invalid
                    //---------------------------------------------------------------------
                    @Override
                    public boolean onSearchRequested()
                    {
                        return false;
                    }

                    boolean mOnce;
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus)
                    {
                        // Window focus can be regained many times, for example after another
                        // window closes. mOnce limits the focus-and-keyboard step to the first
                        // gain, and the step runs only when extras[2] is positive.
                        if (hasFocus && focus>0 && !mOnce) {
                            mOnce = true;

                            // Once the dialog has window focus, focus the edit box,
                            // move the cursor to the end and show the keyboard.
                            // This is posted to the handler queue so it runs after
                            // the focus change has been processed.
                            Handler handler = new Handler();
                            Message msg = Message.obtain(handler, new Runnable() {
                                    public void run()
                                    {
                                        mEdit.requestFocus(); // FOCUS
                                        // With the cursor after the last character, the user can
                                        // add to the initial text right away.
                                        mEdit.setSelection(mEdit.getText().length());
                                        InputMethodManager manager =
                                            (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        manager.showSoftInput(mEdit, 0);
                                    }
                                });
                            handler.sendMessage(msg);
                        }
                    }
                };

                // Setting
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(GgeeJNITextInput.this);
                dialog.setOnShowListener(GgeeJNITextInput.this);
                // Both button labels come from the app's string resources through the application
                // context, and both buttons report to this object's onClick.
                dialog.setButton(context.getString(R.string.ggee_TextInput_OKButton), GgeeJNITextInput.this);
                dialog.setButton2(context.getString(R.string.ggee_TextInput_OKCancel), GgeeJNITextInput.this);
                if (prompt != null) {
                    dialog.setMessage(prompt);
                }
                if (caption != null) {
                    dialog.setTitle(caption);
                }

                // Modal dialog begins
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                // The EditText is wrapped in a vertical LinearLayout, which serves as the dialog's
                // custom view.
                layout.addView(mEdit);
                dialog.setView(layout);
                dialog.show();

            }
        });

        // Wait until the dialog is dismissed
        mLock.block();

        //
        // Return the entered text through args[0]
        args[0] = mText;

        // The status is always 0. The real result is the entered text, or null, passed back in
        // args[0].
        return 0;
    }

}
