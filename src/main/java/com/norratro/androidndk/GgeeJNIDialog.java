/*
 * Shows an Android alert dialog described by an XML file and returns which button was pressed.
 * exec parses the file and keeps the dialog element in a field. It then posts createDialogNormal
 * to the main looper, which builds the dialog with this object as click listener. For every type
 * except Message, exec blocks until onClick stores the button in mResult and opens the lock; a
 * Message dialog returns 0 at once.
 */
package com.norratro.androidndk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ConditionVariable;
import android.os.Handler;

public class GgeeJNIDialog implements DialogInterface.OnClickListener
{
	private int  mResult;
	private Type mType;

	private static final int GGEE_DIALOG_BUTTON_YES    = 0;
	private static final int GGEE_DIALOG_BUTTON_NO     = 1;
	private static final int GGEE_DIALOG_BUTTON_CANCEL = 2;

	private enum Type
	{
		Message,
		Prompt,
		YesNo,
		YesNoCancel
	}

	/**
	 * Created only for dialog types that wait for a button; while it is null, exec does not block
	 * and onClick does not signal.
	 */
	private ConditionVariable mLock;
	private GgeeJNIXML.Element mDialogElement;

	/**
	 * Returns the parser's nonzero code unchanged, -5 when the dialog element, its text or a known
	 * type is missing, otherwise the button code. Must not run on the main looper thread, since
	 * blocking there would keep the posted runnable from ever creating the dialog.
	 */
	public int exec(String xmlPath)
	{
        final GgeeJNIXML xmlDocument;
        GgeeJNIXML.Element element;
        String text;
        String type;
        int ret;

		// parse xml
		xmlDocument = new GgeeJNIXML();
		ret = xmlDocument.parse(xmlPath);
		if(ret != 0) return ret;

		// get dialog element
		element = xmlDocument.root().firstChild("dialog");
		if(element == null) return -5;
		mDialogElement = element;

		// get text element
		text = element.firstChildText("text");
		if(text == null) return -5;

		// get type element
		type = element.firstChildText("type");
		if(type == null)
		{
			mType = Type.Message;
		}
		else if(type.equals("message"))
		{
			mType = Type.Message;
		}
		else if(type.equals("prompt"))
		{
			mType = Type.Prompt;
		}
		else if(type.equals("yesno"))
		{
			mType = Type.YesNo;
		}
		else if(type.equals("yesnocancel"))
		{
			mType = Type.YesNoCancel;
		}else{
			return -5;
		}

		mResult = 0;
		// The lock is set up before the post so it already exists when onClick can first run.
		if(mType != Type.Message)
		{
			// create lock object
			mLock = new ConditionVariable();
		}
    	Handler handler = new Handler(GgeeJNI.getContext().getMainLooper());
    	handler.post(
    		new Runnable()
	    	{
				public void run()
		    	{
		    		createDialogNormal();
		        }
		    }				
    	);
		
		if(mLock != null)
		{
			// Waits until onClick opens the lock; clearing it afterwards keeps a later Message
			// dialog from seeing a stale lock.
			mLock.block();
			mLock = null;
		}

		return mResult;
	}

    private void createDialogNormal()
    {
    	String s;
    	Context cx = GgeeJNI.getActivity();
    	AlertDialog.Builder builder = new AlertDialog.Builder(cx);
        Dialog d;

        // Not cancelable, so the back key cannot dismiss the dialog; a waiting exec is released
        // only by onClick opening the lock.
        builder.setCancelable(false);

    	// Titleが指定されている場合に設定
    	s = mDialogElement.firstChildText("caption");
    	if(s != null) builder.setTitle(s);

		// Messageを設定
		s = mDialogElement.firstChildText("text");
		builder.setMessage(s);

		// Yes を設定
		s = mDialogElement.firstChildText("yes");
		if(s == null)
		{
			s = GgeeJNI.getContext().getString(R.string.ggee_Main_Yes);
		}
		builder.setPositiveButton(s, this);

		if(mType == Type.YesNo || mType == Type.YesNoCancel)
		{
			// No を設定
			s = mDialogElement.firstChildText("no");
			if(s == null)
			{
				s = GgeeJNI.getContext().getString(R.string.ggee_Main_No);
			}
			// No uses the neutral slot and Cancel the negative slot; onClick maps them back to 1
			// and 2.
			builder.setNeutralButton(s, this);
		}

		if(mType == Type.YesNoCancel)
		{
			// cancel を設定
			s = mDialogElement.firstChildText("cancel");
			if(s == null)
			{
				s = GgeeJNI.getContext().getString(R.string.ggee_cancel);
			}
			builder.setNegativeButton(s, this);
		}

		s = mDialogElement.firstChildText("icon");
		if(s != null)
		{
			if(s.equals("alert") == true)
			{
				builder.setIcon(R.drawable.ggee_dialog_alert);
			}
			else if(s.equals("error") == true)
			{
				builder.setIcon(R.drawable.ggee_dialog_error);
			}
			else if(s.equals("info") == true)
			{
				builder.setIcon(R.drawable.ggee_dialog_info);
			}
		}

		// ダイアログ作成
		d = builder.create();
		d.show();
    }

	public void onClick(DialogInterface dialog, int which)
	{
		switch(which)
		{
		case Dialog.BUTTON_POSITIVE: mResult = GGEE_DIALOG_BUTTON_YES    ; break;
		case Dialog.BUTTON_NEUTRAL:  mResult = GGEE_DIALOG_BUTTON_NO     ; break;
		case Dialog.BUTTON_NEGATIVE: mResult = GGEE_DIALOG_BUTTON_CANCEL ; break;
		}
		if(mLock != null)
		{
			mLock.open();
		}
	}
}
