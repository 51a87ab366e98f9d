/*
 * Posts a story to the user's own feed through the Facebook SDK: facebookFeedMe runs login, an
 * optional confirmation dialog and the feed web dialog in that order, and stops at the first
 * nonzero code. The asynchronous SDK callbacks pass their outcome back through the shared field
 * mListenerError and wake the caller through mArg, which is set only for the span of a waitResult
 * call. stop dismisses whatever is showing, sets the cancel code -9 and signals the waiter.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.norratro.facebook.FacebookApiInterface;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UtilArgument;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.TrackingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class FacebookApiTicket implements noProguardInterface, FacebookApiInterface {

    private	final static int		FLG_ACTIVITY_CONF		= 0x01;

	private static final String MY_FEED			= "me/feed";
	private static final String MY_PHOTOS		= "me/photos";
	private static final String MY_FRIENDS		= "me/friends";

    private Activity            mActivity       = null;

	private UtilArgument		mArg			= null;

	private UIThreadDialogUtil	mUIDialog		= null;
	
	private ArrayList<Friend>	mFriendList		= null;

	private Dialog				mDialog			= null;

	/**
	 * Outcome shared by the callbacks and the waiting caller: 0 on success, -9 when cancelled or
	 * stopped, -6 on an authorization failure, -1 on other errors, or the parser's code from
	 * feedMe.
	 */
	private int					mListenerError	= 0;

	private static final List<String> PERMISSIONS	= Arrays.asList("publish_actions");

	private String mApplicationId = null;

	public FacebookApiTicket( String applicationId ) {

		mFriendList	= new ArrayList<Friend>();
		mApplicationId = applicationId;
	}

	public void focusChange( boolean flg ) {

	}
	/**
	 * Sets -9 before dismissing and signalling, so the waiting caller returns the cancel code
	 * instead of whatever value was stored earlier.
	 */
	public void stop(){

		if ( mDialog != null ) {
	  		mListenerError = -9;
	  		mDialog.dismiss();
	  		mDialog = null;
	  	}

		if ( mUIDialog != null ) {
			mUIDialog.dismiss();
		}

		if ( mArg != null ) {
			mArg.signal( false );
		}

	}

	public void onActivityResult( int requestCode, int resultCode, Intent intent) {

		try {
			Session session = Session.getActiveSession();
			if ( session != null ) {
				session.onActivityResult( mActivity, requestCode, resultCode, intent );
			}
		} catch ( Exception e ) {
			RuntimeLog.e( "onActivityResult error", e );
		}

	}

	/**
	 * Maps the session outcome onto mListenerError and signals the login wait. Any error signals
	 * false, but a success signals true only once the session is open, so successful updates on a
	 * session that is not yet open keep the caller waiting.
	 */
	private Session.StatusCallback mCallback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {

	    	boolean	ret					= false;
	    	
	    	if ( exception instanceof FacebookOperationCanceledException ) {
	    		mListenerError = -9;
	    	}
	    	else if ( exception instanceof FacebookAuthorizationException ) {
	    		mListenerError = -6;
	    	}
	    	else if ( exception != null ) {
	    		mListenerError = -1;
	    	}
	    	else {
	    		mListenerError = 0;
	    		ret	= true;
	    	}

	    	if ( ret == false || session.isOpened() == true ) {

				// mArg is assigned only after openForRead returns, so a callback that arrives
				// first waits 500 ms once for it; if mArg is still null, the signal is dropped.
				if ( mArg == null ) {
					try{
						Thread.sleep( 500 );
					}
					catch( Exception e ) {

					}
				}

				if ( mArg != null ) {
					mArg.signal( ret );
				}

	    	}

	    }
	};

	public String getAppId() {
		return mApplicationId;
	}

	public int socialFacebookActivity( Activity activity, String json, int conf ) {

		return -2;
	}

	public int socialFacebookInvite( Activity activity, String json, int conf ) {

		return -2;
	}

	/**
	 * Returns 0 when the post completes with a non-empty result, -2 when SDK_INT is 7 or lower,
	 * and -1 on any thrown exception. Otherwise it returns the first nonzero code from login,
	 * confirmation or the post; e.g. conf = 1 with the confirmation declined gives -9 before any
	 * feed dialog opens.
	 */
	public int facebookFeedMe( Activity activity, String json, int conf ) {

        mActivity = activity;

		int ret = 0;

		try {
			if ( Build.VERSION.SDK_INT <= 7 ) {
				ret = -2;
			}
			else {
				
				// 認証処理
				ret = loginFacebook( activity );
				if ( ret == 0 ) {
					
					// Feed投稿実行
					ret = setConfDialog( activity, conf );
					if ( ret == 0 ) {
						ret = feedMe( activity, json );
						if ( ret == 0 ) {
							ret = 0;
						}
					}
				}
			}
		} catch ( Exception e ) {
			ret = -1;

		}

		return ret;
	}
	public int facebookFeedFriend( Activity activity,  String json, String to ) {
		
		return -2;
	}
	public int facebookApplicationRequest( Activity activity,  String json, String to, int conf ) {
		return -2;
	}
	/**
	 * Resets mListenerError, so an existing session that is not closed yields 0 at once. Only a
	 * missing or closed session is replaced, with a new one built from getAppId; if that one is
	 * not open, it opens for read with mCallback and waits on mArg for the callback's code.
	 */
	@SuppressWarnings( "deprecation" )
	private int loginFacebook( Activity activity ) throws Exception {
		
		mListenerError	= 0;
		
	    Session session = Session.getActiveSession();

		if ( session == null || session.getState().isClosed() == true ) {

		    RuntimeLog.d( "session builder" );
			Session.setActiveSession(
			    new Session.Builder( activity )
		        .setApplicationId( getAppId())
		        .build() );

		    RuntimeLog.d( "opne check status:"+Session.getActiveSession().getState() );
		    RuntimeLog.d( "Session.getActiveSession().isOpened:"+Session.getActiveSession().isOpened() );
			
		    if ( Session.getActiveSession().isOpened() == false ) {
		        Session.OpenRequest openRequest =
		                new Session.OpenRequest( activity )
		                .setCallback( mCallback );
		        Session.getActiveSession().openForRead( openRequest );

		        TrackingUtil.trackPageView( "facebook/login" );			// Facebook接続を計測

		        mArg	= new UtilArgument();
		        
		        
		        mArg.waitResult();
		        mArg	= null;
		    }
		}
		RuntimeLog.d( "loginFacebook return:"+mListenerError );
		return mListenerError;
	}

	/**
	 * Returns -9 only when the FLG_ACTIVITY_CONF bit is set in conf and the dialog's result is
	 * false after showWait; e.g. conf = 2 has the bit clear and returns 0 without showing a
	 * dialog.
	 */
	private int setConfDialog( Activity activity, int conf ) {
		
		RuntimeLog.d( "setConfDialog flg:"+conf );
		
		if ( (conf&FLG_ACTIVITY_CONF) > 0 ) {

			UIThreadDialogConf	d	= new UIThreadDialogConf( activity );
			mUIDialog	= new UIThreadDialogUtil( activity, d );
			mUIDialog.showWait();
			
			if ( d.result() == false ) {
				return -9;
			}
		}
		
		return 0;
	}

	/**
	 * Stops with the parser's code (-5) when json is rejected. Otherwise it posts the feed dialog
	 * to the UI thread, where the WebDialog is built, and waits on mArg. An error or an empty
	 * result Bundle sets -9, and any other completion keeps 0.
	 */
	private int feedMe( Activity activity,  String json ) {

		RuntimeLog.d( "feedMe json:"+json );

		mListenerError = 0;

		final Bundle params = new Bundle();

		mListenerError = FacebookUtils.createParameterBundleReport( params, json );

		if ( mListenerError != 0 ) {
			return mListenerError;
		}
		try {

			RuntimeLog.d( "Request start" );

			activity.runOnUiThread(new Runnable() {
    			public void run() {
					WebDialog feedDialog = (
				        new WebDialog.FeedDialogBuilder( mActivity,
				        								 Session.getActiveSession(),
				            params))
				        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

				            @Override
				            public void onComplete( Bundle values,
				                FacebookException error) {
							    try {
							        if ( error != null ) {
										mListenerError = -9;
							        } else {
								        Set<String> keys	= values.keySet();
								        if ( keys.size() == 0 ) {
											mListenerError = -9;
								        }
							        }
							    } catch ( Exception e ) {
							    }
								// The signal value is always false here; the caller reads the
								// outcome from mListenerError after the wait.
								mDialog = null;
								UtilArgument arg = mArg;
								if ( arg != null ) {
									arg.signal( false );
								}
				            }

				        }).build();
				    // Kept so that stop can dismiss the dialog while the caller is still waiting.
				    mDialog = feedDialog;
				    feedDialog.show();
    			}
			});

			mArg	= new UtilArgument();

			mArg.waitResult();
			mArg	= null;

		} catch ( Exception e ) {
			RuntimeLog.e( "FacebookApiTicket activityToMine", e );
			mListenerError = -1;
		}

		RuntimeLog.d( "activityToMyFeed ret:"+mListenerError );

		return mListenerError;
	}
}
