/*
 * Shows a Facebook feed or requests web dialog addressed to one recipient, and blocks the calling
 * thread on a ConditionVariable until the dialog is dismissed. onComplete records a result code
 * and dismisses the dialog. That dismissal fires onDismiss, which opens the lock and lets the
 * waiting show method return the code.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ConditionVariable;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

public class FacebookDialog implements WebDialog.OnCompleteListener, DialogInterface.OnDismissListener {
	
	private ConditionVariable	mLock;
	private int					mErrorCode;
	private WebDialog			mDialog;
	
	/**
	 * Sets 0 for a non-empty result without an error, and -9 for a cancellation or a null or empty
	 * result. Any other FacebookException gives -6.
	 */
	@Override
	public void onComplete( Bundle values, FacebookException error ) {
		
	    mErrorCode = 0;
	    if (values == null || values.isEmpty() || error != null) {
		    if ( error != null ) {
		    	if ( error instanceof FacebookOperationCanceledException ) {
			    	mErrorCode = -9;
		    	}
		    	else {
			    	mErrorCode = -6;
		    	}
		    }
		    else {
		    	mErrorCode = -9;
		    }
	    }
	    mDialog.dismiss();
	}

	@Override
	public void onDismiss( DialogInterface dialog ) {
		mLock.open();
	}

	/**
	 * Must run off the UI thread, because block() would otherwise hold the thread that has to show
	 * the dialog. mErrorCode starts at -9, so a dismissal without onComplete returns -9.
	 */
	public int showOnUIThreadAndWait_feed( Activity activity,  final Bundle params, String id ) {

	    mErrorCode	= -9;

		final WebDialog.FeedDialogBuilder	builder	= new WebDialog.FeedDialogBuilder(activity,
			  								    		  Session.getActiveSession(),
			  								    		  params);
		builder.setOnCompleteListener( this );
		builder.setTo( id );
		
        mLock	= new ConditionVariable();

        activity.runOnUiThread(
        	new Runnable(){
               	public void run(){
               		mDialog = builder.build();
               		mDialog.setOnDismissListener( FacebookDialog.this );
               		mDialog.show();
            	}
        	}
        );

	    mLock.block();
	    return mErrorCode;
	}
	
	
	public int showOnUIThreadAndWait_request( Activity activity,  final Bundle params, String id ) {

	    mErrorCode	= -9;

		final WebDialog.RequestsDialogBuilder	builder	= new WebDialog.RequestsDialogBuilder(activity,
			  								    		  Session.getActiveSession(),
			  								    		  params);
		builder.setOnCompleteListener( this );
		builder.setTo( id );
		
        mLock	= new ConditionVariable();

        activity.runOnUiThread(
        	new Runnable(){
               	public void run(){
               		mDialog = builder.build();
               		mDialog.setOnDismissListener( FacebookDialog.this );
               		mDialog.show();
            	}
        	}
        );

	    mLock.block();
	    return mErrorCode;
	}
}
