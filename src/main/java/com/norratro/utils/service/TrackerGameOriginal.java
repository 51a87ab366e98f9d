/*
 * Reports page views, events and purchases through the Apsalar SDK, where each event carries a
 * JSON object of options. setContext fills the key and secret from the apsalar_api_key and
 * apsalar_secret string resources when they are empty. setupSession then starts a session once a
 * context, a key and a secret are all present. setKey and setRootTag re-run setupSession, which
 * restarts a live session at most once every ten minutes. The events game_pause and game_resume
 * are not sent; they end and restart the session, and mIsGamePause makes repeats have no effect.
 * The static Activity lifecycle hooks only log.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;

import com.apsalar.sdk.Apsalar;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

import org.json.JSONObject;

final class TrackerGameOriginal implements ITracker, noProguardInterface {

	private final static String GLOBAL_EVENT_PREFIX = "global.";

	private final static String PAGE_EVENT_PREFIX = "page/";

	private static final String PAGE_QUIT = "quit";

	private static final String ATTR_VALUE = "value";

	private static final String ATTR_REVENUE_ITEM_NAME = "name";

	private static final String ATTR_REVENUE_ITEM = "item";

	private static final String ATTR_REVENUE_COIN = "coin";

	// ====================================================
	// 掲載時必ず切り替え
	// ====================================================

	// 正規ID
	private final static String TrackingKey = "";
	private final static String TrackingSecret = "";

	// ====================================================
	// member
	// ====================================================

	private String mSessionKey = TrackingKey;

	private String mSessionSecret = TrackingSecret;

	private Context mContext = null;

	/**
	 * Set only by a successful startSession, and never cleared in this class.
	 */
	private boolean mIsValid = false;

	private String mLongRootTag = null;

	private String mShortRootTag = null;

	private String mPageName = null;

	/**
	 * Time since boot, in milliseconds, of the last session start or restart; it spaces out the
	 * restarts in setupSession.
	 */
	private long mElapsedRealtime = 0;

	/**
	 * True between game_pause and game_resume, so a repeated pause or resume makes no further SDK
	 * call.
	 */
	private boolean mIsGamePause = false;

	/**
	 * Holds event options only during a _trackEvent call; it is null before and after.
	 */
	private JSONObject mAttr = null;

	/**
	 * Constructor
	 */
	public TrackerGameOriginal() {
		RuntimeLog.d("TrackingOriginal");
	}

	/*
	 * @see com.norratro.utils.service.ITracker#setContext(android.content.Context)
	 */
	@Override
	public void setContext(Context context) {
		RuntimeLog.d("TrackingOriginal.Context");

		// Only runs while no session has started; later calls change nothing, not even the stored
		// context.
		if (!mIsValid) {
			try {
				if (mSessionKey.equals("")) {
					Resources resources = context.getResources();
					int resId = resources.getIdentifier("apsalar_api_key",
							"string", context.getPackageName());
					if (resId != 0) {
						mSessionKey = context.getString(resId);
					}
				}

				if (mSessionSecret.equals("")) {
					Resources resources = context.getResources();
					int resId = resources.getIdentifier("apsalar_secret",
							"string", context.getPackageName());
					if (resId != 0) {
						mSessionSecret = context.getString(resId);
					}
				}
			} catch (Exception e) {
				RuntimeLog.e("Resource access error", e);
			}

			// Apsalar setup
			RuntimeLog.d("TrackerGameOriginal.setupSession");
			mContext = context;
			setupSession();
		}
	}

	/*
	 * @see com.norratro.utils.service.ITracker#setKey(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void setKey(String key, String secret) {
		// Re-runs setup if either value changed, or while no session has started.
		if (!mIsValid || !mSessionKey.equals(key)
				|| !mSessionSecret.equals(secret)) {
			mSessionKey = key;
			mSessionSecret = secret;
			setupSession();
		}
	}

	/**
	 * Removes all trailing dots.
	 */
	static final String removeTailDot(String tag) {
		// len follows the current length of tag as dots are cut. For example, "a.b.." becomes
		// "a.b." and then "a.b", and the loop stops because the last dot is at 1, not 2. The input
		// ".." becomes "".
		int len = tag.length();

		// remove all tail dots of long root tag
		for (;;) {
			int p = tag.lastIndexOf('.');
			if (p == -1 || p != len - 1) {
				break;
			}

			len -= 1;
			if (len == 0) {
				tag = "";
				break;
			} else {
				tag = tag.substring(0, len);
			}
		}

		return tag;
	}

	/**
	 * set root tag
	 * 
	 * @param tag
	 */
	@Override
	public void setRootTag(String tag) {
		// A call while valid with an unchanged long root tag does nothing; any other call re-runs
		// setupSession.
		if (!mIsValid || !tag.equals(mLongRootTag)) {
			mLongRootTag = TrackingKey;
			mShortRootTag = TrackingSecret;
			setupSession();
		}
	}

	/**
	 * Try to start session.
	 */
	private void setupSession() {
		try {
			RuntimeLog.d("setupSession() Key=" + mSessionKey + " Secret=***");

			// restart session if started session
			if (mIsValid) {
				// Restarts only after 10 * 60 * 1000 = 600000 ms. For example, a session stamped
				// at 1,000,000 is not restarted at 1,500,000 but is restarted at 1,700,000, and
				// that becomes the new stamp.
				long cur = SystemClock.elapsedRealtime();
				if (cur >= mElapsedRealtime + 10 * 60 * 1000) {
					mElapsedRealtime = cur;
					Apsalar.restartSession(mContext, mSessionKey, mSessionSecret);
					RuntimeLog.d(".. restartSession() success");
				}
			} else {
				// Each of the three must be present; otherwise nothing starts and a later
				// setContext, setKey or setRootTag tries again.
				if (mContext != null && !mSessionKey.equals("")
						&& !mSessionSecret.equals("")) {
					Apsalar.startSession(mContext, mSessionKey, mSessionSecret);
					mIsValid = true;
					RuntimeLog.d(".. setupSession() success");
	
					mElapsedRealtime = SystemClock.elapsedRealtime();
				}
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
		mPageName = null;
	}

	private void endSession(){
		if (mIsValid) {
			try {
				// A pause that is already in effect is skipped, so endSession runs once per pause.
				// Heartbeat is switched off with it and back on in reStartSession.
				if (!mIsGamePause) {
					RuntimeLog.d("end session");
					mIsGamePause = true;
					Apsalar.endSession();
					Apsalar.enableHeartbeat(false);
				}
			} catch (Exception e) {
				RuntimeLog.e("endSession", e);
			}
		}
	}

	private void reStartSession(){
		if (mIsValid) {
			try {
				if (mIsGamePause) {
					RuntimeLog.d("restart session");
					mIsGamePause = false;
					Apsalar.restartSession();
					Apsalar.enableHeartbeat(true);
				}
			} catch (Exception e) {
				RuntimeLog.e("reStartSession", e);
			}
		}
	}

	/**
	 * Stop session
	 */
	@Override
	public void stopSession() {
		// Neither ends the SDK session nor clears mIsValid. It only sends a page/quit event when a
		// page view was tracked since the last setup, and that event leaves mPageName as quit.
		try {
			if (mIsValid) {
				RuntimeLog.d("stopSession()");
				if (mPageName != null) {
					trackPageView(PAGE_QUIT);
				}
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}

	/**
	 * Dispatch queued events.
	 */
	@Override
	public void dispatch() {
		try {
			if (mIsValid) {
				RuntimeLog.d("dispatch()");
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}

	/**
	 * Sends a tracking event with an optional value.
	 * 
	 * @param name
	 *            name of tracking event
	 * @param optName
	 *            name of option
	 * @param optValue
	 *            value of option
	 */
	private void _trackEvent(String name, String optName, String optValue) {
		try {
			if (mIsValid) {
				RuntimeLog.d("trackEvent(" + name + "," + optName + "," + optValue + ")");
				// A new object for each event, so options never leak from one event to the next.
				// An option is added only when both its name and value are non-null.
				mAttr = new JSONObject();
				if(optName != null && optValue != null){
					mAttr.put(optName, optValue);
				}
				TrackingUtil.Attribute.setTracker(this);
				Apsalar.event(name, mAttr);
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}

		// Reset even when sending failed, leaving mAttr null between events.
		mAttr = null;
	}

	/**
	 * Sends a tracking event with two optional values.
	 * 
	 * @param name
	 *            name of tracking event
	 * @param optName
	 *            name of option
	 * @param optValue
	 *            value of option
	 * @param optName2
	 *            name of option
	 * @param optValue2
	 *            value of option
	 */
	private void _trackEvent(String name, String optName, String optValue, String optName2, String optValue2) {
		try {
			if (mIsValid) {
				
				RuntimeLog.d("trackEvent(" + name + "," + optName + "," + optValue + "," + optName2 + "," + optValue2 + ")");
				mAttr = new JSONObject();
				if(optName != null && optValue != null){
					mAttr.put(optName, optValue);
				}
				if(optName2 != null && optValue2 != null){
					mAttr.put(optName2, optValue2);
				}
				TrackingUtil.Attribute.setTracker(this);
				Apsalar.event(name, mAttr);
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
		mAttr = null;
	}
	
	/**
	 * Sends an in-app purchase event.
	 * 
	 * @param pk
	 *            product key, "undefined" if empty
	 * @param pn
	 *            product name, "undefined" if empty
	 * @param pp
	 *            price of item
	 */
	private void _trackIAPEvent(String pk, String pn, int pp) {
		// A null or empty key or name is sent as undefined. For example, pk "" and pn "Gem" are
		// sent as pk undefined and pn Gem.
		String pk2 = "undefined";
		String pn2 = "undefined";
		try {
			if(pk != null && pk.length() != 0){
				pk2 = pk;
			}
			if(pn != null && pn.length() != 0){
				pn2 = pn;
			}
		} catch (Exception e) {
			RuntimeLog.e(e);
		}

		
		// The currency is fixed as JPY and the quantity as 1, and pp is sent under both pp and r.
		// This call does not check mIsValid and has no try, so an SDK exception reaches the
		// caller.
		Apsalar.event(
				"__iap__",
				"ps",
				mSessionKey,
				"pk", pk2,
				"pn", pn2,
				"pcc", "JPY",
				"pq", 1,
				"pp", pp,
				"r", pp);
	}


	/**
	 * Attach tracking value for next tracking.
	 * 
	 * @param sysValue
	 *            on start if it is true
	 * @param optName
	 *            name of option
	 * @param optValue
	 *            value of option
	 */
	private void _setAttribute(boolean sysValue, int optNo, String optName, String optValue) {
		try {
			if (mIsValid) {
				String name;
				
				// A start-up attribute keeps its key; any other gets a user/ prefix, e.g. level
				// becomes user/level. optNo plays no part.
				if(sysValue){
					name = optName;
				}else{
					name = "user/" + optName;
				}
				
				mAttr.put(name, optValue);
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}

	/*
	 * @see
	 * com.norratro.utils.service.ITracker#trackPageView(java.lang.String)
	 */
	@Override
	public void trackPageView(String part) {
		_trackEvent(PAGE_EVENT_PREFIX + part, null, null);

		mPageName = part;
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackEvent(java.lang.String)
	 */
	@Override
	public void trackEvent(String part) {
		// A null part sends nothing. The two session words only toggle the session and are never
		// sent as events.
		if( part != null ){
			if (part.equals("game_resume")){
				reStartSession();
			} else if (part.equals("game_pause")) {
				endSession();
			} else {
				_trackEvent(part, null, null);
			}
		}
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackEventWithInt(java.lang.String,
	 * com.norratro.utils.service.TrackingUtil.IntFormat, int)
	 */
	@Override
	public void trackEventWithInt(String part, TrackingUtil.IntFormat fmt, int value) {
		// The formatted number goes under the option name value.
		_trackEvent(part, ATTR_VALUE, fmt.getString(value));
	}

	/*
	 * @see
	 * com.norratro.utils.service.ITracker#trackEventWithString(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void trackEventWithString(String part, String value) {
		_trackEvent(part, ATTR_VALUE, value);
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackPurchaseItem(java.lang.String,
	 * java.lang.String, int, int, java.lang.String)
	 */
	@Override
	public void trackPurchaseItem(String pn, String pk, int pp, int pq, String pcc) {
		// For example, pn Gem, pk gem01 and pp 120 send purchase_item with item=120 and name=Gem,
		// and then the __iap__ event with pk gem01, pn Gem and pp 120.
		_trackEvent("purchase_item", ATTR_REVENUE_ITEM, Integer.toString(pp), ATTR_REVENUE_ITEM_NAME, pn);
		_trackIAPEvent(pk, pn, pp);
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackPurchaseCoin(java.lang.String,
	 * int, java.lang.String)
	 */
	@Override
	public void trackPurchaseCoin(String pk, int pp, String pcc) {
		// Only the coin amount is sent, under coin.
		_trackEvent("purchase_coin", ATTR_REVENUE_COIN, Integer.toString(pp));
	}

	/*
	 * @see com.norratro.utils.service.ITracker#setAttributeInt(boolean, int,
	 * java.lang.String, com.norratro.utils.service.TrackingUtil.IntFormat, int)
	 */
	@Override
	public void setAttributeInt(boolean fTime, int attrId, String key, TrackingUtil.IntFormat fmt, int value) {
		_setAttribute(fTime, attrId, key, fmt.getString(value));
	}

	/*
	 * @see com.norratro.utils.service.ITracker#setAttributeString(boolean, int,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void setAttributeString(boolean fTime, int attrId, String key, String value) {
		_setAttribute(fTime, attrId, key, value);
	}

	/**
	 * Logs onCreate.
	 * 
	 * @param act
	 */
	public static void onCreate(Activity act) {
		// These hooks only write a debug line; they touch no session state.
		RuntimeLog.d(TrackerGameOriginal.class.getName() + ".onCreate()");
	}

	/**
	 * Logs onResume.
	 * 
	 * @param act
	 */
	public static void onResume(Activity act) {
		RuntimeLog.d(TrackerGameOriginal.class.getName() + ".onResume()");
	}

	/**
	 * Logs onStart.
	 * 
	 * @param act
	 */
	public static void onStart(Activity act) {
		RuntimeLog.d(TrackerGameOriginal.class.getName() + ".onStart()");
	}

	/**
	 * Logs onStop.
	 * 
	 * @param act
	 */
	public static void onStop(Activity act) {
		RuntimeLog.d(TrackerGameOriginal.class.getName() + ".onStop()");
	}

	/**
	 * Logs onPause.
	 * 
	 * @param act
	 */
	public static void onPause(Activity act) {
		RuntimeLog.d(TrackerGameOriginal.class.getName() + ".onPause()");
	}

	/**
	 * Logs onDestroy.
	 * 
	 * @param act
	 */
	public static void onDestroy(Activity act) {
		RuntimeLog.d(TrackerGameOriginal.class.getName() + ".onDestroy()");

	}
}
