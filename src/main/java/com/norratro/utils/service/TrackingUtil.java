/*
 * Collects analytics calls from the app (page views, events, purchases, attributes) and passes
 * each one to every ITracker implementation that could be loaded by reflection. It also keeps
 * per-root-tag usage statistics and attributes in app-private files. Trackers become active only
 * once setContext, setRootTag and at least one lock call have all happened; when unlock brings the
 * count back to zero, invalidate stops every tracker session. Every public entry point
 * synchronizes on the single mLock, and the nested Statistics and Attribute classes save and
 * reload their state whenever the root tag changes. Statistics adds play time and counts into
 * UserStat records, sends daily, weekly and monthly events when the calendar period rolls over,
 * and mirrors totals into system attributes that IntFormat turns into bucket labels.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import com.norratro.service.ServiceConstants;
import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.CRC32;

public final class TrackingUtil {
	// constant
	private static final int ID_SYSTEM = 0x8000;
	/**
	 * The ID_SYSTEM bit sends these IDs to the system AttrList, and AttrList masks that bit off,
	 * so they use slots 0 to 6; for example, ID_PLAY_DAY is 0x8004 and lands in slot 4.
	 */
	private static final int ID_PLAY_TIME      = ID_SYSTEM + 0x0 + 0;
	private static final int ID_PLAY_COUNT     = ID_SYSTEM + 0x0 + 1;
	private static final int ID_COIN_CONSUMPTION = ID_SYSTEM + 0x0 + 2;
	private static final int ID_COIN_REVENUE   = ID_SYSTEM + 0x0 + 3;
	private static final int ID_PLAY_DAY       = ID_SYSTEM + 0x0 + 4;
	private static final int ID_INSTALL_DAY    = ID_SYSTEM + 0x0 + 5;
	private static final int ID_TERMINAL_INSTALL_COUNT = ID_SYSTEM + 0x0 + 6;
	
	/**
	 * Event actions sent through UserStat.track when a period rolls over; ACTION_STAT is sent when
	 * Statistics leaves a root tag, and ACTION_FIRST when no stat file could be restored.
	 */
	private static final String ACTION_DAILY	= "daily";
	private static final String ACTION_WEEKLY	= "weekly";
	private static final String ACTION_MONTHLY	= "monthly";
	private static final String ACTION_STAT		= "stat";
	private static final String ACTION_FIRST	= "first";
	
	/**
	 * Files are named with these prefixes followed by "." and the root tag, for example
	 * "stat.<tag>", so each root tag keeps separate data.
	 */
	private static final String ATTR_FILE = "attr";
	private static final String STAT_FILE = "stat";

	/**
	 * Game pages are tracked as "game/<name>"; the default and recovery page is "game/top".
	 */
	private static final String PAGE_GAME_PREFIX = "game/";
	private static final String PAGE_GAME_DEFAULT = "top";
	private static final String NAME_TERMINAL_INSTALL_COUNT = "TerminalInstallCount";
	/**
	 * Key under which the stored map keeps the checkDigit1 CRC of all the other fields.
	 */
	private static final String NAME_CHECK = "Check";
	private static final String NAME_INSTALL_DAY = "InstallDay";
	private static final String NAME_PLAY_DAY = "PlayDay";
	private static final String NAME_COIN_REVENUE = "CoinRevenue";
	private static final String NAME_COIN_CONSUMPTION = "CoinConsumption";
	private static final String NAME_ITEM_COUNT = "PurchaseItemCount";
	private static final String NAME_COIN_COUNT = "PurchaseGCoinCount";
	private static final String NAME_PLAY_COUNT = "PlayCount";
	private static final String NAME_DATE = "Date";
	private static final String NAME_INSTALL_DATE = "InstallDate";
	private static final String NAME_PLAY_TIME = "PlayTime";

	static final String TAG_PREFIX_VER = "/v2/";
	/**
	 * Prepended to the tag passed to trackGlobalEvent and to "crash" in sendCrashLog, while each
	 * tracker is briefly retagged.
	 */
	static final String TAG_PREFIX_GLOBAL = "global.";
	
	/**
	 * Sent only to mTrackerMARS, by launchGame.
	 */
	static final String ACTION_EVENT_LAUNTCH = "launch";
	static final String ACTION_EVENT_INITIAL = "initial";
	static final String ACTION_PURCHASE_ITEM = "purchase_item";
	static final String ACTION_PURCHASE_COIN = "purchase_coin";
	static final String ACTION_USER_PREFIX = "user/";

	// static member variable
	private static Object mLock = new Object();

	/**
	 * Set by the first setContext call; later calls keep the existing context.
	 */
	private static Context mContext = null;
	private static String mRootTag = null;
	/**
	 * Stays null until validate first gets past its guard; from then on it holds only the trackers
	 * that loaded, and it is never rebuilt.
	 */
	private static ITracker[] mTrackers = null;
	private static ITracker mTrackerGA = null;
	private static ITracker mTrackerMARS = null;
	private static ITracker mTrackerGameOriginal = null;
	/**
	 * Number of lock calls without a matching unlock; trackers stay active only while it is above
	 * zero.
	 */
	private static int mRefCnt = 0;
	/**
	 * True from a successful validate until invalidate runs; most tracker calls are skipped while
	 * it is false.
	 */
	private static boolean mIsValid = false;
	private static String mVersion = null;
	/**
	 * Current page; trackPageView and the game view code compare against it to tell a resume from
	 * a new page view.
	 */
	private static String mPageName = null;
	/**
	 * Last game page shown, used by pauseGameView and by _trackGameView when it is called with
	 * null.
	 */
	private static String mLastGamePage = PAGE_GAME_PREFIX + PAGE_GAME_DEFAULT;

	// for traffic
	static long mFirstTxBytes = 0;
	/**
	 * Byte counts recorded on the first getTraffic call, so later log lines show traffic since
	 * then.
	 */
	static long mFirstRxBytes = 0;

	/**
	 * Labels for seconds. ConvTable.get returns the first entry whose limit is above the value,
	 * and -1 matches anything; for example, 45 passes 4, 10 and 30 and stops at 60, giving "30-60
	 * secs".
	 */
	static final ConvTable[] sTimeConv = { new ConvTable(4, "0-3 secs"),
			new ConvTable(10, "3-10 secs"), new ConvTable(30, "10-30 secs"),
			new ConvTable(60, "30-60 secs"), new ConvTable(180, "1-3 mins"),
			new ConvTable(600, "3-10 mins"),
			new ConvTable(1800, "10-30 mins"),
			new ConvTable(3600, "30-60 mins"),
			new ConvTable(3600 * 3, "1-3 hours"),
			new ConvTable(3600 * 8, "3-8 hours"),
			new ConvTable(3600 * 12, "8-12 hours"),
			new ConvTable(3600 * 24, "12-24 hours"),
			new ConvTable(3600 * 24 * 3, "1-3 days"),
			new ConvTable(3600 * 24 * 7, "3-7 days"),
			new ConvTable(3600 * 24 * 30, "7-30 days"),
			new ConvTable(-1, "30days-") };
	
	/**
	 * Labels for counts, using the same upper-exclusive lookup; 0 gives "0", and 5 stops at limit
	 * 10 and gives "4-9".
	 */
	static final ConvTable[] sCountConv = {
		new ConvTable(1, "0"),
		new ConvTable(2, "1"),
		new ConvTable(3, "2"),
		new ConvTable(4, "3"),
		new ConvTable(10, "4-9"),
		new ConvTable(30, "10-29"),
		new ConvTable(100, "30-99"),
		new ConvTable(300, "100-299"),
		new ConvTable(1000, "300-1000"),
		new ConvTable(10000, "1-10 K"),
		new ConvTable(100000, "10-100 K"),
		new ConvTable(1000000, "100-1000 K"),
		new ConvTable(10000000, "1-10 M"),
		new ConvTable(100000000, "10-100 M"),
		new ConvTable(1000000000, "100-1000 M"),
		new ConvTable(-1, "1 G-")
	};

	// static method
	public static void onCreate(final Activity arg_activity) {
		// The method is looked up by name on that class and invoked on mTrackerGameOriginal, so
		// nothing happens until validate has loaded that tracker; a missing class or method, or
		// any failure inside it, is logged and swallowed.
		synchronized (mLock) {
			RuntimeLog.d("onCreate()");
			try {
				if (mTrackerGameOriginal != null) {
					Class<?> cls = Class.forName("com.norratro.utils.service.TrackerGameOriginal");
					Method method = cls.getMethod("onCreate", Activity.class);
					if (method != null) {
						method.invoke(mTrackerGameOriginal, arg_activity);
					}
				}
			} catch (Exception e) {
				RuntimeLog.e(e);
			}
		}
	}

	/**
	 * Same reflective forwarding as onCreate; each lifecycle method passes the Activity to the
	 * method of the same name.
	 */
	public static void onResume(final Activity arg_activity) {
		synchronized (mLock) {
			RuntimeLog.d("onResume()");
			try {
				if (mTrackerGameOriginal != null) {
					Class<?> cls = Class.forName("com.norratro.utils.service.TrackerGameOriginal");
					Method method = cls.getMethod("onResume", Activity.class);
					if (method != null) {
						method.invoke(mTrackerGameOriginal, arg_activity);
					}
				}
			} catch (Exception e) {
				RuntimeLog.e(e);
			}
		}		
	}

	public static void onStart(final Activity arg_activity) {
		synchronized (mLock) {
			RuntimeLog.d("onStart()");
			try {
				if (mTrackerGameOriginal != null) {
					Class<?> cls = Class.forName("com.norratro.utils.service.TrackerGameOriginal");
					Method method = cls.getMethod("onStart", Activity.class);
					if (method != null) {
						method.invoke(mTrackerGameOriginal, arg_activity);
					}
				}
			} catch (Exception e) {
				RuntimeLog.e(e);
			}
		}
		
	}

	public static void onStop(final Activity arg_activity) {
		synchronized (mLock) {
			RuntimeLog.d("onStop()");
			try {
				if (mTrackerGameOriginal != null) {
					Class<?> cls = Class.forName("com.norratro.utils.service.TrackerGameOriginal");
					Method method = cls.getMethod("onStop", Activity.class);
					if (method != null) {
						method.invoke(mTrackerGameOriginal, arg_activity);
					}
				}
			} catch (Exception e) {
				RuntimeLog.e(e);
			}
		}
		
	}

	public static void onPause(final Activity arg_activity) {
		synchronized (mLock) {
			RuntimeLog.d("onPause()");
			try {
				if (mTrackerGameOriginal != null) {
					Class<?> cls = Class.forName("com.norratro.utils.service.TrackerGameOriginal");
					Method method = cls.getMethod("onPause", Activity.class);
					if (method != null) {
						method.invoke(mTrackerGameOriginal, arg_activity);
					}
				}
			} catch (Exception e) {
				RuntimeLog.e(e);
			}
		}
	}

	public static void onDestroy(final Activity arg_activity) {
		synchronized (mLock) {
			RuntimeLog.d("onDestroy()");
			try {
				if (mTrackerGameOriginal != null) {
					Class<?> cls = Class.forName("com.norratro.utils.service.TrackerGameOriginal");
					Method method = cls.getMethod("onDestroy", Activity.class);
					if (method != null) {
						method.invoke(mTrackerGameOriginal, arg_activity);
					}
				}
			} catch (Exception e) {
				RuntimeLog.e(e);
			}
		}		
	}

	/**
	 * Calls validate so that the order of setContext, setRootTag and lock does not matter:
	 * whichever call comes last turns the trackers on.
	 */
	public static void setContext(final Context arg_context) {
		synchronized (mLock) {
			RuntimeLog.d("setContext()");
			if (mContext == null) {
				mContext = arg_context;
			}
			validate();			
		}
	}

	/**
	 * Pushes mRootTag to each tracker on its own thread and joins all of them, so the caller keeps
	 * mLock until every tracker has finished; an interruption while joining is logged.
	 */
	private static void _setRootTag() {
		try {
			Thread[] threads = new Thread[mTrackers.length];

			for (int i = 0; i < mTrackers.length; i++) {
				// The local class stores the tracker and tag as fields so that each thread gets
				// its own pair.
				class SetupSessionRunnable implements Runnable {
					private ITracker mTracker = null;
					private String mRootTag = null;

					public SetupSessionRunnable(ITracker arg_tracker,
							String arg_rootTag) {
						mTracker = arg_tracker;
						mRootTag = arg_rootTag;
					}

					@Override
					public void run() {
						mTracker.setRootTag(mRootTag);
					}
				}

				threads[i] = new Thread(
						new SetupSessionRunnable(mTrackers[i], mRootTag));
				threads[i].start();
			}

			for (Thread t : threads) {
				t.join();
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}

	/**
	 * For a new non-null tag, clears page state, makes Statistics and Attribute save under the old
	 * tag, retags or activates the trackers, and then loads the new tag's data. Calling again with
	 * the current tag only runs a period check. A null tag with a tag already set changes nothing.
	 */
	public static void setRootTag(final String arg_rootTag) {
		synchronized (mLock) {
			try {
				RuntimeLog.d("setRootTag(" + arg_rootTag + ")");
				if (!strequals(mRootTag, arg_rootTag) && arg_rootTag != null) {
					mRootTag = arg_rootTag;
					mPageName = null;
					mLastGamePage = PAGE_GAME_PREFIX + PAGE_GAME_DEFAULT;
					// Passing null first makes Statistics run a final renew-and-save and Attribute
					// store, while their own old tags still name the files to write.
					Statistics.setRootTag(null);
					Attribute.setRootTag(null);

					// When the trackers are already active, they only need the new tag; otherwise
					// the new tag may be what validate was waiting for, and validate calls
					// _setRootTag itself.
					if (mIsValid) {
						_setRootTag();
					} else {
						validate();
					}
					
					// Loading happens after the trackers are retagged, so the "first" event that
					// restore may send goes out under the new tag.
					Statistics.setRootTag(mRootTag);
					Attribute.setRootTag(mRootTag);
				} else if (strequals(mRootTag, arg_rootTag)) {
					Statistics.setRootTag(mRootTag);
				}
			} catch (Throwable e) {
				RuntimeLog.e(e);
			}
		}
	}

	public static void lock(String arg_caller) {
		synchronized (mLock) {
			RuntimeLog.d("lock(" + arg_caller + ") ref=" + mRefCnt
					+ getTraffic());
			// Incremented before validate, so the mRefCnt == 0 guard passes on the first lock.
			mRefCnt++;
			validate();
		}
	}

	public static void unlock(String arg_caller) {
		synchronized (mLock) {
			mRefCnt--;
			RuntimeLog.d("unlock(" + arg_caller + ") ref=" + mRefCnt
					+ getTraffic());
			// At zero or below, trackers are stopped, and the count is reset to 0 so that an extra
			// unlock does not leave it negative.
			if (mRefCnt <= 0) {
				invalidate();
				mRefCnt = 0;
			}
			RuntimeLog.d(".. unlock(" + arg_caller + ") done"
					+ getTraffic());
		}
	}

	private static void validate() {
		// Each of these must hold before activating: not already active, a context, a root tag,
		// and an outstanding lock.
		if (mIsValid || mContext == null || mRootTag == null || mRefCnt == 0) {
			return;
		}

		try {
			if (mTrackers == null) {
				String[] trackers = { "com.norratro.utils.service.TrackerLog", 
						"com.norratro.utils.service.TrackerGA",
						"com.norratro.utils.service.TrackerApsalar",
						"com.norratro.utils.service.TrackerFlurry",
						"com.norratro.utils.service.TrackerMars",
						"com.norratro.utils.service.TrackerGameOriginal"
						};
				// The slots are filled in order: valid is both the count of loaded trackers and
				// the next free slot. If the second class fails to load, the third takes slot 1.
				ITracker[] objs = new ITracker[trackers.length];

				int valid = 0;
				for (String tracker : trackers) {
					try {
						objs[valid] = (ITracker) Class.forName(tracker)
								.newInstance();

						if (objs[valid] == null) {
							continue;
						}

						objs[valid].setContext(mContext);

						// These trackers are also kept in their own fields for the calls that go
						// to only one of them.
						if (strequals(tracker, "com.norratro.utils.service.TrackerGA")) {
							mTrackerGA = objs[valid];
						}

						if (strequals(tracker, "com.norratro.utils.service.TrackerMars")) {
							mTrackerMARS = objs[valid];
						}

						if (strequals(tracker, "com.norratro.utils.service.TrackerGameOriginal")) {
							mTrackerGameOriginal = objs[valid];
						}

						// Counted only after setContext has returned, so a tracker that throws
						// there leaves its slot to be overwritten by the next class.
						valid++;
						try {
							RuntimeLog.d("setContext() +" + tracker);
						} catch (Throwable e) {
						}
							
					} catch (Throwable e) {
						// trackers that cannot be loaded are skipped
					}
				}

				// Trims the array down to the trackers that loaded.
				mTrackers = new ITracker[valid];
				System.arraycopy(objs, 0, mTrackers, 0, valid);
			}

			// The version name is read once; if the package manager or the package info is null,
			// validate returns with mIsValid still false, so a later call tries again.
			if (mVersion == null) {
				PackageManager packMgr = mContext.getPackageManager();
				if (packMgr == null) {
					return;
				}
				PackageInfo packInfo = packMgr.getPackageInfo(
						mContext.getPackageName(), 0);
				if (packInfo == null) {
					return;
				}
				mVersion = packInfo.versionName;
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
			return;
		}

		// Set before _setRootTag, so trackers get the root tag only after activation has
		// succeeded.
		mIsValid = true;
		_setRootTag();
	}

	private static void invalidate() {
		if (!mIsValid) {
			return;
		}

		// The flag is cleared before the _dispatch call and before sessions stop.
		mIsValid = false;
		_dispatch();

		try {
			// Stops every tracker session on parallel threads and waits for all of them, as
			// _setRootTag does.
			Thread[] threads = new Thread[mTrackers.length];

			for (int i = 0; i < mTrackers.length; i++) {
				class StopSessionRunnable implements Runnable {
					private ITracker mTracker = null;

					public StopSessionRunnable(ITracker arg_tracker) {
						mTracker = arg_tracker;
					}

					@Override
					public void run() {
						mTracker.stopSession();
					}
				}

				threads[i] = new Thread(new StopSessionRunnable(mTrackers[i]));
				threads[i].start();
			}

			for (Thread t : threads) {
				t.join();
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}
	
	private static void _dispatch() {
		// Flushes each tracker only while active, logging the traffic before and after.
		if (mIsValid) {
			RuntimeLog.d("dispatch()" + getTraffic());
			for (ITracker tracker : mTrackers) {
				tracker.dispatch();
			}
			RuntimeLog.d(".. dispatch() done" + getTraffic());
		}
	}

	public static void dispatch() {
		synchronized (mLock) {
			_dispatch();
		}
	}

	/**
	 * Saves statistics first, then attributes, and then flushes the trackers.
	 */
	private static void pause(boolean arg_isGame) {
		Statistics.pause(arg_isGame);
		Attribute.store();
		_dispatch();
	}

	private static void resume(boolean arg_isGame) {
		Statistics.resume(arg_isGame);
		_dispatch();
	}

	/**
	 * update first adds the elapsed in-game time to the play time, so the stored record is
	 * current.
	 */
	private static void store() {
		Statistics.update();
		Statistics.store();
		Attribute.store();
		_dispatch();
	}
	
	private static void setPageView() {
		// Sent only while active and once a page has been set.
		if (mIsValid && mPageName != null) {
			for (ITracker tracker : mTrackers) {
				tracker.trackPageView(mPageName);
			}
		}
	}

	private static void _trackPageView(final String arg_page) {
		// The page is set before store runs, but Statistics.update still uses the mIsInGame value
		// from the last pause or resume when it adds the elapsed time.
		mPageName = arg_page;
		store();
		setPageView();
		_dispatch();
	}

	public static void trackPageView(final String arg_page) {
		synchronized (mLock) {
			RuntimeLog.d("trackPageView(" + arg_page + ") src=" + mPageName);
			// The same page again means a return to it: resume adds up the sleep time and restarts
			// the timer without a new page view.
			if (strequals(mPageName, arg_page)) {
				resume(false);
			} else {
				_trackPageView(arg_page);
			}
		}
	}

	public static void pausePageView(final String arg_page) {
		synchronized (mLock) {
			RuntimeLog.d("pausePageView(" + arg_page + ")");
			// Ignored unless the page is the current one, so a pause for a page that has already
			// been replaced does nothing.
			if (strequals(mPageName, arg_page)) {
				pause(false);
			}
		}
	}

	public static void launchGame() {
		synchronized (mLock) {
			RuntimeLog.d("launchGame()");
			// The play count is added before the view, so the store inside _trackPageView saves
			// the new count.
			Statistics.addPlayCount();
			_trackGameView(PAGE_GAME_DEFAULT);
			if (mTrackerMARS != null) {
				mTrackerMARS.trackEvent(ACTION_EVENT_LAUNTCH);
			}
		}
	}

	public static void trackGameView(final String arg_page) {
		synchronized (mLock) {
			_trackGameView(arg_page);
		}
	}

	static void _trackGameView(final String arg_page) {
		// prefix the page with the game path; null recovers the last game page
		String page = null;
		if (arg_page != null) {
			page = PAGE_GAME_PREFIX + arg_page;
			RuntimeLog.d("trackGameView(" + page + ")");
		} else {
			page = mLastGamePage;
			RuntimeLog.d("trackGameView(recover " + page + ")");
		}

		// For example, "stage1" becomes "game/stage1". When it differs from the current page it is
		// tracked and remembered as mLastGamePage for pauseGameView and for recovery with null.
		if (strequals(mPageName, page)) {
			resume(true);
		} else {
			_trackPageView(page);
			mLastGamePage = page;
		}
	}

	public static void pauseGameView() {
		synchronized (mLock) {
			RuntimeLog.d("pauseGameView()");
			// Pauses only while the current page is the last game page, and passes true so the
			// time up to now counts as play time.
			if (strequals(mPageName, mLastGamePage)) {
				pause(true);
			}
		}
	}

	public static void trackGlobalEvent(String arg_tag, String arg_action,
			String arg_label) {
		synchronized (mLock) {
			RuntimeLog.d("trackGlobalEvent(" + arg_tag + "," + arg_action + ","
					+ arg_label + ")");
			// Statistics are updated even when trackers are inactive.
			Statistics.update();

			if (mIsValid) {
				// For example, the tag "boot" becomes "global.boot"; each tracker is set back to
				// mRootTag after its event.
				String tag = TAG_PREFIX_GLOBAL + arg_tag;

				for (ITracker tracker : mTrackers) {
					tracker.setRootTag(tag);
					tracker.trackEventWithString(arg_action, arg_label);
					tracker.setRootTag(mRootTag);
				}
			}
		}
	}

	/**
	 * Package-private because UserStat.track and Statistics.restore send events through it; update
	 * first brings play time up to the moment of the event.
	 */
	static void _trackEvent(String arg_action) {
		Statistics.update();

		if (mIsValid) {
			for (ITracker tracker : mTrackers) {
				tracker.trackEvent(arg_action);
			}
		}
	}

	public static void trackEvent(String arg_action) {
		synchronized (mLock) {
			RuntimeLog.d("trackEvent(" + arg_action + ")");
			_trackEvent(arg_action);
		}
	}

	private static void _trackEventWithString(String arg_action,
			String arg_label) {
		Statistics.update();

		if (mIsValid) {
			for (ITracker tracker : mTrackers) {
				tracker.trackEventWithString(arg_action, arg_label);
			}
		}
	}

	public static void trackEvent(String arg_action, String arg_label) {
		synchronized (mLock) {
			RuntimeLog.d("trackEvent(" + arg_action + "," + arg_label + ")");
			_trackEventWithString(arg_action, arg_label);
		}
	}

	public static void trackUserEventWithValue(String arg_action,
			String arg_label) {
		synchronized (mLock) {
			RuntimeLog.d("trackUserEventWithValue(" + arg_action + ","
					+ arg_label + ")");
			// For example, the action "level" is sent as "user/level".
			_trackEventWithString(ACTION_USER_PREFIX + arg_action, arg_label);
		}
	}

	public static void trackPurchaseItem(String arg_itemName, String arg_itemCode,
			int arg_coins, int arg_itemId, String arg_transactionId) {
		synchronized (mLock) {
			RuntimeLog.d("trackPurchaseItem(" + arg_itemName + "," + arg_itemCode + ","
					+ arg_coins + "," + arg_itemId + "," + arg_transactionId + ")");

			// Statistics ignore a non-positive coin amount, but the trackers still get the
			// purchase.
			Statistics.addItemCount(arg_coins);

			if (mIsValid) {
				for (ITracker tracker : mTrackers) {
					tracker.trackPurchaseItem(arg_itemName, arg_itemCode, arg_coins,
							arg_itemId, arg_transactionId);
				}
			}
		}
	}

	public static void trackPurchaseCoin(String arg_source, int arg_rmbs,
			String arg_transactionId) {
		// Uses the same amount for both the mTrackerMARS value and the value sent to all other
		// trackers.
		trackPurchaseCoin(arg_source, arg_rmbs, arg_rmbs, arg_transactionId);
	}
	
	public static void trackPurchaseCoin(String arg_source, int arg_marsCoins, int arg_rmbs,
			String arg_transactionId) {
		synchronized (mLock) {
			RuntimeLog.d("trackPurchaseCoin(" + arg_source + "," + arg_marsCoins + "," + arg_rmbs + "," + arg_transactionId + ")");

			// Statistics always record arg_rmbs. Inside the loop, mTrackerMARS gets arg_marsCoins
			// and every other tracker gets arg_rmbs; an exception from one tracker ends the loop
			// for the rest.
			Statistics.addCoinCount(arg_rmbs);

			if (mIsValid) {
				try {
					for (ITracker tracker : mTrackers) {
						if (mTrackerMARS != null && tracker == mTrackerMARS) {
							tracker.trackPurchaseCoin(arg_source, arg_marsCoins,
									arg_transactionId);
						} else {
							tracker.trackPurchaseCoin(arg_source, arg_rmbs,
									arg_transactionId);
						}
					}
				} catch (Exception e) {
					RuntimeLog.e(e);
				}
			}
		}
	}

	public static void trackInitialStartup() {
		synchronized (mLock) {
			RuntimeLog.d("trackInitialStartup()");
			if (!mIsValid) {
				return;
			}
			// Only mTrackerMARS receives this event.
			if (mTrackerMARS != null) {
				mTrackerMARS.trackEvent(ACTION_EVENT_INITIAL);
			}
		}
	}

	public static void assignAttribute(int arg_index, String arg_key) {
		synchronized (mLock) {
			RuntimeLog.d("assignAttribute(" + arg_index + "," + arg_key + ")");
			// An index with the ID_SYSTEM bit goes to the system list, which is not saved; any
			// other index goes to the user list, which is saved per root tag.
			Attribute.assign(arg_index, arg_key);
		}
	}

	public static void removeAttribute(int arg_index) {
		synchronized (mLock) {
			RuntimeLog.d("removeAttribute(" + arg_index + ")");
			Attribute.remove(arg_index);
		}
	}

	public static void setAttribute(int arg_index, String arg_value) {
		synchronized (mLock) {
			RuntimeLog.d("setAttribute(" + arg_index + "," + arg_value + ")");
			Attribute.set(arg_index, arg_value);
		}
	}

	public static void sendCrashLog(String arg_value) {
		synchronized (mLock) {
			RuntimeLog.d("sendCrashLog(" + arg_value + ")");
			if (!mIsValid) {
				return;
			}

			// Only mTrackerGA gets the crash event, under the "global.crash" tag, and is then set
			// back to mRootTag.
			if (mTrackerGA != null) {
				mTrackerGA.setRootTag(TAG_PREFIX_GLOBAL + "crash");
				mTrackerGA.trackEvent(arg_value);
				mTrackerGA.setRootTag(mRootTag);
			}
		}
	}
	
	public static void setInstallReferer(String arg_referer) {
		synchronized (mLock) {
			RuntimeLog.d("setInstallReferer(" + arg_referer + ")");
			if (!mIsValid) {
				return;
			}

			if (mTrackerGA != null) {
				// The referer string itself is sent as the event action to mTrackerGA only.
				mTrackerGA.trackEvent(arg_referer);
			}
		}
	}
	
	// user statistics
	final static class UserStat implements Serializable {
		/**
		 * One snapshot of the counters. It is saved as a string map from toMap rather than as the
		 * object itself.
		 */
		private static final long serialVersionUID = -205502006553448842L;
		/**
		 * Time in milliseconds of the last update; 0 means the snapshot was never set, and track
		 * relies on that.
		 */
		private long mDate = 0;
		private int mPlayTime = 0;
		private int mPlayCount = 0;
		private int mCoinConsumption = 0;
		private int mCoinRevenue = 0;
		private int mItemCount = 0;
		private int mCoinCount = 0;
		private int mPlayDay = 0;
		private int mInstallDay = 0;
		/**
		 * Set at the first daily rollover; 0 means it has not been set yet.
		 */
		private long mInstallDate = 0;
		private int mTerminalInstallCount = 0;

		/**
		 * Feeds an int to the CRC low byte first, and a long as its low 32 bits and then its high
		 * 32 bits; 0x01020304 goes in as bytes 04, 03, 02, 01.
		 */
		static final class myCRC32 extends CRC32 {
			public void updateInt(int val) {
			    update((val >> 0) & 0xFF);
			    update((val >> 8) & 0xFF);
			    update((val >> 16) & 0xFF);
			    update((val >> 24) & 0xFF);
			}
			public void updateLong(long val) {
				updateInt((int)(val & 0xffffffffL));
				updateInt((int)((val >> 32)  & 0xffffffffL));
			}
		}

		UserStat() {
			reset();
		}

		UserStat(final UserStat arg_stat) {
			set(arg_stat);
		}

		void reset() {
			mDate = 0;
			mPlayTime = 0;
			mPlayCount = 0;
			mCoinConsumption = 0;
			mCoinRevenue = 0;
			mItemCount = 0;
			mCoinCount = 0;
			mPlayDay = 0;
			mInstallDay = 0;
			mInstallDate = 0;
			mTerminalInstallCount = 0;
		}

		void set(final UserStat arg_stat) {
			mDate = arg_stat.mDate;
			mPlayTime = arg_stat.mPlayTime;
			mPlayCount = arg_stat.mPlayCount;
			mCoinConsumption = arg_stat.mCoinConsumption;
			mCoinRevenue = arg_stat.mCoinRevenue;
			mItemCount = arg_stat.mItemCount;
			mCoinCount = arg_stat.mCoinCount;
			mPlayDay = arg_stat.mPlayDay;
			mInstallDay = arg_stat.mInstallDay;
			mInstallDate = arg_stat.mInstallDate;
			mTerminalInstallCount = arg_stat.mTerminalInstallCount;
		}

		/**
		 * A CRC over every field in a fixed order; changing the fields or their order changes the
		 * value, so stored files would fail the check and be reset.
		 */
		private long checkDigit1() {
			myCRC32 crc32 = new myCRC32();
			crc32.updateLong(mDate);
			crc32.updateInt(mPlayTime);
			crc32.updateInt(mPlayCount);
			crc32.updateInt(mCoinConsumption);
			crc32.updateInt(mCoinRevenue);
			crc32.updateInt(mItemCount);
			crc32.updateInt(mCoinCount);
			crc32.updateInt(mPlayDay);
			crc32.updateInt(mInstallDay);
			crc32.updateLong(mInstallDate);
			crc32.updateInt(mTerminalInstallCount);
			return crc32.getValue();
		}

		/**
		 * Every field is stored as a decimal string, plus the Check entry computed from the same
		 * values.
		 */
		HashMap<String, String> toMap() {
			HashMap<String, String> map = new HashMap<String, String>();

			map.put(NAME_DATE, Long.toString(mDate));
			map.put(NAME_PLAY_TIME, Integer.toString(mPlayTime));
			map.put(NAME_PLAY_COUNT, Integer.toString(mPlayCount));
			map.put(NAME_COIN_CONSUMPTION, Integer.toString(mCoinConsumption));
			map.put(NAME_COIN_REVENUE, Integer.toString(mCoinRevenue));
			map.put(NAME_ITEM_COUNT, Integer.toString(mItemCount));
			map.put(NAME_COIN_COUNT, Integer.toString(mCoinCount));
			map.put(NAME_PLAY_DAY, Integer.toString(mPlayDay));
			map.put(NAME_INSTALL_DAY, Integer.toString(mInstallDay));
			map.put(NAME_INSTALL_DATE, Long.toString(mInstallDate));
			map.put(NAME_TERMINAL_INSTALL_COUNT, Integer.toString(mTerminalInstallCount));
			map.put(NAME_CHECK, Long.toString(checkDigit1()));

			return map;
		}

		/**
		 * An empty map leaves all zeros, and unknown keys are only logged. A parse error throws to
		 * the caller (restore treats it as no file). A map without Check is accepted unchecked,
		 * and one whose Check does not match is reset.
		 */
		void fromMap(final HashMap<String, String> arg_map) {
			reset();
			if (arg_map.isEmpty()) {
				return;
			}

			long checkDigit = -1; // stays -1 when no check digit is stored

			for (String key : arg_map.keySet()) {
				String value = arg_map.get(key);
				RuntimeLog.d("fromMap() key=" + key + " value=" + value);
				if (key.equals(NAME_DATE)) {
					mDate = Long.parseLong(value);
					continue;
				}
				if (key.equals(NAME_PLAY_TIME)) {
					mPlayTime = Integer.parseInt(value);
					continue;
				}
				if (key.equals(NAME_PLAY_COUNT)) {
					mPlayCount = Integer.parseInt(value);
					continue;
				}
				if (key.equals(NAME_COIN_CONSUMPTION)) {
					mCoinConsumption = Integer.parseInt(value);
					continue;
				}
				if (key.equals(NAME_COIN_REVENUE)) {
					mCoinRevenue = Integer.parseInt(value);
					continue;
				}
				if (key.equals(NAME_ITEM_COUNT)) {
					mItemCount = Integer.parseInt(value);
					continue;
				}
				if (key.equals(NAME_COIN_COUNT)) {
					mCoinCount = Integer.parseInt(value);
					continue;
				}
				if (key.equals(NAME_PLAY_DAY)) {
					mPlayDay = Integer.parseInt(value);
					continue;
				}
				if (key.equals(NAME_INSTALL_DAY)) {
					mInstallDay = Integer.parseInt(value);
					continue;
				}
				if (key.equals(NAME_INSTALL_DATE)) {
					mInstallDate = Long.parseLong(value);
					continue;
				}
				if (key.equals(NAME_TERMINAL_INSTALL_COUNT)) {
					mTerminalInstallCount = Integer.parseInt(value);
					continue;
				}
				if (key.equals(NAME_CHECK)) {
					checkDigit = Long.parseLong(value);
					continue;
				}
				RuntimeLog.d("fromMap() unknown key=" + key);
			}

			// CRC32 values are never negative, so -1 can only mean that no Check entry was read.
			if (checkDigit != -1 && checkDigit1() != checkDigit) {
				RuntimeLog.d("invalid checkDigit\n");
				reset();
			}
		}

		/**
		 * Sends the action only if the record has been set before, then copies this snapshot into
		 * it. The first rollover after a reset therefore only records a starting point.
		 */
		void track(String arg_action, UserStat arg_statRecord) {
			if (arg_statRecord.mDate != 0) {
				_trackEvent(arg_action);
			}
			arg_statRecord.set(this);
		}
	}


	// user statistics
	final static class Statistics {
		/**
		 * Root tag of the data now loaded; null means no file is loaded.
		 */
		private static String mRootTag = null;
		/**
		 * mCurrent holds the live counters. mPrevious is the snapshot taken when a root tag is
		 * loaded, and the mLast records are the snapshots from the last daily, weekly and monthly
		 * rollover.
		 */
		private final static UserStat mCurrent = new UserStat();
		private final static UserStat mPrevious = new UserStat();
		private final static UserStat mLastDaily = new UserStat();
		private final static UserStat mLastWeekly = new UserStat();
		private final static UserStat mLastMonthly = new UserStat();

		/**
		 * Total milliseconds spent between pause and resume, and the start of the pause now
		 * running (0 if none).
		 */
		private static long mSleepingTimeInMillis = 0;
		private static long mBeginSleepTimeInMillis = 0;
		/**
		 * Whether the time since the last update counts as play time.
		 */
		private static boolean mIsInGame = false;

		// local function
		private static void adjustCalendar(Calendar arg_calendar) {

		}

		/**
		 * year*366 + day-of-year - 1 gives a different number for each day, since day-of-year
		 * never exceeds 366; a zero mDate maps to the epoch, so it never matches a current day.
		 */
		private static long getDayIndex(long arg_time) {
			final Calendar calender = Calendar.getInstance();
			calender.setTimeInMillis(arg_time);
			adjustCalendar(calender);
			return calender.get(Calendar.YEAR) * 366
					+ calender.get(Calendar.DAY_OF_YEAR) - 1;
		}

		/**
		 * Same scheme with 54 slots a year, enough for any WEEK_OF_YEAR value.
		 */
		private static long getWeekIndex(long arg_time) {
			final Calendar calender = Calendar.getInstance();
			calender.setTimeInMillis(arg_time);
			adjustCalendar(calender);
			return calender.get(Calendar.YEAR) * 54
					+ calender.get(Calendar.WEEK_OF_YEAR) - 1;
		}

		/**
		 * Month number counted from year zero; Calendar.MONTH starts at 0.
		 */
		private static long getMonthIndex(long arg_time) {
			final Calendar calender = Calendar.getInstance();
			calender.setTimeInMillis(arg_time);
			adjustCalendar(calender);
			return calender.get(Calendar.YEAR) * 12
					+ calender.get(Calendar.MONTH);
		}

		// local function
		private static void updateTerminalCount() {
			// Keeps a counter in a file named after the root tag under storageDir + "t/". Each
			// call adds one to the stored value, or to the current count if there is no file, and
			// writes it back; for example, "2" becomes 3. Any exception is ignored.
			try {
				final String storageBaseDir = ServiceConstants.storageDir + "t/";
				File directory = new File(storageBaseDir);
				if (!directory.isDirectory()) {
					directory.mkdirs();
				}
				File file = new File(directory, mRootTag);
				if (!file.exists()) {
					mCurrent.mTerminalInstallCount++;
				} else {
					BufferedReader reader = null;
					try {
						reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
						StringBuffer buffer = new StringBuffer();
						while (true) {
							int c = reader.read();
							if (c != -1) {
								buffer.append((char) c);
							} else {
								break;
							}
						}
						mCurrent.mTerminalInstallCount = Integer.parseInt(buffer.toString());
					} finally {
						reader.close();
					}
					mCurrent.mTerminalInstallCount++;
				}
				
				OutputStream out = new FileOutputStream(file);
				out.write(Integer.toString(mCurrent.mTerminalInstallCount).getBytes("UTF-8"));
				out.close();
				
			} catch(Exception e) {
				// ignored
			}
		}

		private static void checkPeriodical(boolean arg_renew, boolean arg_save) {
			// update sets mCurrent.mDate to now before each period is compared with its last
			// snapshot.
			Statistics.update();

			boolean isDirty = false;

			isDirty |= arg_renew;
			isDirty |= arg_save;

			if (getDayIndex(mLastDaily.mDate) != getDayIndex(mCurrent.mDate)) {

				// A play day is added only after an earlier daily snapshot exists, so the first
				// day after a reset does not count.
				if (mLastDaily.mDate != 0) {
					addPlayDay();
				}

				// Runs before track so that the daily snapshot includes the new install day.
				updateInstallDay();

				mCurrent.track(ACTION_DAILY, mLastDaily);

				isDirty = true;
			}

			if (getWeekIndex(mLastWeekly.mDate) != getWeekIndex(mCurrent.mDate)) {
				mCurrent.track(ACTION_WEEKLY, mLastWeekly);
				isDirty = true;
			}

			if (getMonthIndex(mLastMonthly.mDate) != getMonthIndex(mCurrent.mDate)) {
				mCurrent.track(ACTION_MONTHLY, mLastMonthly);
				isDirty = true;
			}

			// renew is passed only when leaving a root tag; the "stat" event compares against the
			// snapshot taken when that tag was loaded.
			if (arg_renew) {
				mCurrent.track(ACTION_STAT, mPrevious);
			}

			// Writes the stat file if asked to, or if any period rolled over.
			if (isDirty) {
				store();
			}
		}

		// static method
		static void setRootTag(String arg_rootTag) {
			// A different or null tag makes a final renew-and-save under the old tag before
			// switching; the same tag only runs a period check.
			if (mRootTag != null) {
				if (arg_rootTag == null || !mRootTag.equals(arg_rootTag)) {
					checkPeriodical(true, true);
				} else {
					checkPeriodical(false, false);
					return;
				}
			}

			mRootTag = arg_rootTag;
			mSleepingTimeInMillis = 0;
			mBeginSleepTimeInMillis = 0;

			if (mRootTag != null) {
				restore();
				mPrevious.set(mCurrent);
				// Checks right after loading, so rollovers that happened while the app was closed
				// are sent.
				checkPeriodical(false, false);
			}
		}

		static void update() {
			long millis = Calendar.getInstance().getTimeInMillis();

			if (mCurrent.mDate != 0 && mIsInGame) {
				// Whole seconds since the last update, added only while in game; 2500 ms adds 2,
				// and the remainder is not carried over because mDate moves to now.
				addPlayTime((int) ((millis - mCurrent.mDate) / 1000));
			}

			mCurrent.mDate = millis;
		}

		static void pause(boolean arg_isGamePage) {
			// The pause starts at the last update time; checkPeriodical then updates with the new
			// mIsInGame flag and saves.
			mBeginSleepTimeInMillis = mCurrent.mDate;
			mIsInGame = arg_isGamePage;
			checkPeriodical(false, true);
		}

		static void resume(boolean arg_isGamePage) {
			long millis = Calendar.getInstance().getTimeInMillis();

			if (mBeginSleepTimeInMillis != 0) {
				// For example, a pause that started 30000 ms ago adds 30000 to the sleeping total.
				mSleepingTimeInMillis += millis - mBeginSleepTimeInMillis;
				mBeginSleepTimeInMillis = 0;
			}

			// Resetting mDate to now keeps the pause from being counted as play time at the next
			// update.
			mCurrent.mDate = millis;
			mIsInGame = arg_isGamePage;

			checkPeriodical(false, true);
		}

		static long getSleepingTime() {
			return mSleepingTimeInMillis;
		}

		static void addPlayCount() {
			mCurrent.mPlayCount++;
			// Each counter change also updates its system attribute.
			Attribute.set(ID_PLAY_COUNT, IntFormat.COUNT, mCurrent.mPlayCount);
		}

		static void addPlayTime(int arg_sec) {
			if (arg_sec > 0) {
				mCurrent.mPlayTime += arg_sec;
				Attribute.set(ID_PLAY_TIME, IntFormat.SECOND, mCurrent.mPlayTime);
			}
		}

		static void addItemCount(int arg_coins) {
			// A non-positive amount changes nothing, not even the item count.
			if (arg_coins > 0) {
				mCurrent.mCoinConsumption += arg_coins;
				mCurrent.mItemCount++;
				Attribute.set(ID_COIN_CONSUMPTION, IntFormat.COUNT,
						mCurrent.mCoinConsumption);
				update();
			}
		}

		static void addCoinCount(int arg_coins) {
			// Counts any amount, including zero or negative.
			mCurrent.mCoinCount++;
			mCurrent.mCoinRevenue += arg_coins;
			Attribute.set(ID_COIN_REVENUE, IntFormat.COUNT,
					mCurrent.mCoinRevenue);
			update();
		}

		static void addPlayDay() {
			mCurrent.mPlayDay++;
			Attribute.set(ID_PLAY_DAY, IntFormat.COUNT, mCurrent.mPlayDay);
		}

		static void updateInstallDay() {
			// The first call records the install time as day 0. Later calls store the whole days
			// since then; 3.5 days gives 3. If the clock is earlier than the install time, the
			// install time is cleared, and the next call records a new one.
			if (mCurrent.mInstallDate == 0) {
				mCurrent.mInstallDate = mCurrent.mDate;
				mCurrent.mInstallDay = 0;
			} else {
				long duration = mCurrent.mDate - mCurrent.mInstallDate;

				if (duration < 0) {
					mCurrent.mInstallDate = 0;
				} else {
					mCurrent.mInstallDay = (int) (duration / (60 * 60 * 24 * 1000));
					Attribute.set(ID_INSTALL_DAY, IntFormat.COUNT,
							mCurrent.mInstallDay);
				}
			}
		}

		/**
		 * Writes four maps in the order restore reads them; mPrevious is not saved. A null stream,
		 * as when there is no context, skips writing.
		 */
		static void store() {
			try {
				FileOutputStream out = openFileOutput(STAT_FILE + "."
						+ mRootTag);
				if (out != null) {
					ObjectOutputStream os = new ObjectOutputStream(out);
					os.writeObject(mCurrent.toMap());
					os.writeObject(mLastDaily.toMap());
					os.writeObject(mLastWeekly.toMap());
					os.writeObject(mLastMonthly.toMap());
					os.close();
				}
			} catch (Throwable e) {
				RuntimeLog.e(e);
			}
		}

		/**
		 * A missing file, a bad cast or a parse error leaves valid false: all four records are
		 * reset, "first" is sent and the terminal count goes up. A Check mismatch inside fromMap
		 * resets only that record.
		 */
		private static void restore() {
			boolean valid = false;

			try {
				FileInputStream in = openFileInput(STAT_FILE + "." + mRootTag);
				if (in != null) {
					ObjectInputStream is = new ObjectInputStream(in);
					mCurrent.fromMap((HashMap<String, String>) is.readObject());
					mLastDaily
							.fromMap((HashMap<String, String>) is.readObject());
					mLastWeekly
							.fromMap((HashMap<String, String>) is.readObject());
					mLastMonthly
							.fromMap((HashMap<String, String>) is.readObject());
					is.close();
					valid = true;
				}
			} catch (Throwable e) {
				RuntimeLog.e(e);
			}

			try {
				if (!valid) {
					mCurrent.reset();
					mLastDaily.reset();
					mLastWeekly.reset();
					mLastMonthly.reset();

					RuntimeLog.d("Track: First time");
					_trackEvent(ACTION_FIRST);
					
					updateTerminalCount();
				}

				// Starts timing from now, so time before the load is not counted as play time.
				mCurrent.mDate = Calendar.getInstance().getTimeInMillis();

				// System attribute names are assigned again on every load because only the user
				// list is saved.
				Attribute.assign(ID_PLAY_TIME, NAME_PLAY_TIME);
				Attribute.assign(ID_PLAY_COUNT, NAME_PLAY_COUNT);
				Attribute.assign(ID_COIN_CONSUMPTION, NAME_COIN_CONSUMPTION);
				Attribute.assign(ID_COIN_REVENUE, NAME_COIN_REVENUE);
				Attribute.assign(ID_PLAY_DAY, NAME_PLAY_DAY);
				Attribute.assign(ID_INSTALL_DAY, NAME_INSTALL_DAY);
				Attribute.assign(ID_TERMINAL_INSTALL_COUNT, NAME_TERMINAL_INSTALL_COUNT);

				Attribute.set(ID_PLAY_TIME, IntFormat.SECOND,
						mCurrent.mPlayTime);
				Attribute.set(ID_PLAY_COUNT, IntFormat.COUNT,
						mCurrent.mPlayCount);
				Attribute.set(ID_COIN_CONSUMPTION, IntFormat.COUNT,
						mCurrent.mCoinConsumption);
				Attribute.set(ID_COIN_REVENUE, IntFormat.COUNT,
						mCurrent.mCoinRevenue);
				Attribute.set(ID_PLAY_DAY, IntFormat.COUNT, mCurrent.mPlayDay);
				Attribute.set(ID_INSTALL_DAY, IntFormat.COUNT,
						mCurrent.mInstallDay);
				Attribute.set(ID_TERMINAL_INSTALL_COUNT, IntFormat.COUNT,
						mCurrent.mTerminalInstallCount);
			} catch (Throwable e) {
				RuntimeLog.e(e);
			}
		}
	}

	/**
	 * A number together with the IntFormat used to turn it into text.
	 */
	final static class IntAttr implements Serializable {
		private static final long serialVersionUID = 2331308237874536021L;

		private IntFormat mFormat = IntFormat.INT;
		private int mValue = 0;

		IntAttr(IntFormat arg_format, int arg_value) {
			mFormat = arg_format;
			mValue = arg_value;
		}

		IntFormat format() {
			return mFormat;
		}

		int value() {
			return mValue;
		}
	}

	/**
	 * Two parallel vectors indexed by slot; a null name marks a free slot, and both vectors are
	 * kept the same size.
	 */
	final static class AttrList {
		private Vector<String> mName = new Vector<String>();
		private Vector<Object> mValue = new Vector<Object>();

		void clear() {
			mName.clear();
			mValue.clear();
		}

		void readObject(ObjectInputStream arg_is) {
			try {
				mName = (Vector<String>) arg_is.readObject();
				mValue = (Vector<Object>) arg_is.readObject();
			} catch (Throwable e) {
				RuntimeLog.e(e);
				clear();
			}
			// Pads the value vector to the number of names, so index access stays in range even if
			// fewer values were saved or both were cleared.
			mValue.setSize(mName.size());
		}

		void writeObject(ObjectOutputStream arg_os) {
			try {
				arg_os.writeObject(mName);
				arg_os.writeObject(mValue);
			} catch (Throwable e) {
				RuntimeLog.e(e);
			}
		}

		void assign(int arg_index, String arg_key) {
			// Masking the system bit lets system and user IDs share slot numbers 0 to 127; 0x8003
			// becomes 3.
			final int index = arg_index & ~ID_SYSTEM;

			if (index >= 128  || index < 0 || arg_key == null) {
				return;
			}

			if (mName.size() <= index) {
				mName.setSize(index + 1);
				mValue.setSize(index + 1);
			} else {
				String name = mName.get(index);
				// Giving a slot the same name again keeps its value; a new name clears the value.
				if (name != null && name.equals(arg_key)) {
					return;
				}
			}

			mName.set(index, arg_key);
			mValue.set(index, null);
		}

		void remove(int arg_index) {
			final int index = arg_index & ~ID_SYSTEM;

			if (index >= 128  || index < 0) {
				return;
			}

			if (mName.size() <= index) {
				RuntimeLog.d("Track: remove(" + index + ") unknown index");
				return;
			}

			mName.set(index, null);
			mValue.set(index, null);

			// Trims empty slots from the end; names [a, null, c] with slot 2 removed scan down to
			// a at 0, so pos becomes 1 and both vectors shrink to size 1.
			int pos = mName.size() - 1;
			while (pos >= 0 && mName.get(pos) == null) {
				pos--;
			}

			if (pos >= 0 && mName.get(pos) != null) {
				pos++;
			}

			// All slots empty leaves pos at -1, which becomes size 0.
			if (pos < 0) {
				pos = 0;
			}

			if (pos < mName.size()) {
				mName.setSize(pos);
				mValue.setSize(pos);
			}
		}

		void set(int arg_index, IntFormat arg_format, int arg_value) {
			final int index = arg_index & ~ID_SYSTEM;

			if (index >= 128  || index < 0) {
				return;
			}

			// The slot must be inside the current size, which an earlier assign provides;
			// otherwise the value is logged and dropped.
			if (mName.size() <= index) {
				RuntimeLog.e("Track: set(" + index + "," + arg_value + ") unknown index");
				return;
			}

			RuntimeLog.d("Track: set(" + index + ":" + mName.get(index) + ","
					+ arg_value + ")");

			mValue.set(index, new IntAttr(arg_format, arg_value));
		}

		void set(int arg_index, String arg_value) {
			final int index = arg_index & ~ID_SYSTEM;

			if (index >= 128  || index < 0) {
				return;
			}

			if (mName.size() <= index) {
				RuntimeLog.e("Track: set(" + index + "," + arg_value + ") unknown index");
				return;
			}

			RuntimeLog.d("Track: set(" + index + ":" + mName.get(index) + ","
					+ arg_value + ")");

			mValue.set(index, arg_value);
		}

		void setTracker(ITracker arg_tracker, boolean arg_isSystem) {
			// Pushes every slot that has both a name and a value, passing the slot index, the
			// system flag and the name; ints go with their format, strings go as they are.
			for (int i = 0; i < mName.size(); i++) {
				String name = mName.get(i);
				Object value = mValue.get(i);

				if (name == null || value == null) {
					continue;
				}

				if (value instanceof IntAttr) {
					IntAttr data = (IntAttr) value;
					arg_tracker.setAttributeInt(arg_isSystem, i, name,
							data.format(), data.value());
				} else if (value instanceof String) {
					arg_tracker.setAttributeString(arg_isSystem, i, name,
							(String) value);
				} else {
					RuntimeLog.e("Track: setTracker() unknown attribute " + value.toString());
				}
			}
		}
	}

	/**
	 * System attributes live only in memory; user attributes are saved per root tag in
	 * "attr.<tag>".
	 */
	final static class Attribute {
		private static String mRootTag = null;
		private static AttrList mSystem = new AttrList();
		private static AttrList mUser = new AttrList();

		static void setRootTag(String arg_rootTag) {
			// As in Statistics.setRootTag: a change saves under the old tag, and the same tag
			// returns at once.
			if (mRootTag != null) {
				if (arg_rootTag == null || !mRootTag.equals(arg_rootTag)) {
					store();
				} else {
					return;
				}
			}

			mRootTag = arg_rootTag;

			if (mRootTag != null) {
				restore();
			}
		}

		static void store() {
			try {
				FileOutputStream out = openFileOutput(ATTR_FILE + "."
						+ mRootTag);
				if (out != null) {
					ObjectOutputStream os = new ObjectOutputStream(out);
					mUser.writeObject(os);
					os.close();
				}
			} catch (Throwable e) {
				RuntimeLog.e(e);
			}
		}

		private static void restore() {
			boolean done = false;

			try {
				FileInputStream in = openFileInput(ATTR_FILE + "." + mRootTag);
				if (in != null) {
					ObjectInputStream is = new ObjectInputStream(in);
					mUser.readObject(is);
					is.close();
					done = true;
				}
			} catch (Throwable e) {
				RuntimeLog.e(e);
			}

			// With no file, or a stream that failed, the user list starts empty;
			// AttrList.readObject handles its own read errors by clearing.
			if (!done) {
				mUser.clear();
			}
		}

		private static AttrList getAttrList(int arg_index) {
			if ((arg_index & ID_SYSTEM) != 0) {
				return mSystem;
			} else {
				return mUser;
			}
		}

		static void assign(int arg_index, String arg_key) {
			getAttrList(arg_index).assign(arg_index, arg_key);
		}

		static void remove(int arg_index) {
			getAttrList(arg_index).remove(arg_index);
		}

		static void set(int arg_index, IntFormat arg_format, int arg_value) {
			getAttrList(arg_index).set(arg_index, arg_format, arg_value);
		}

		static void set(int arg_index, String arg_value) {
			getAttrList(arg_index).set(arg_index, arg_value);
		}

		static void setTracker(ITracker arg_tracker) {
			mSystem.setTracker(arg_tracker, true);
			mUser.setTracker(arg_tracker, false);
		}
	}
	
	/**
	 * One bucket: values below mLimit get mValue, and a limit of -1 accepts any value.
	 */
	final static class ConvTable {
		private int mLimit = 0;
		private String mValue = "";
	
		ConvTable(int arg_limit, String arg_value) {
			mLimit = arg_limit;
			mValue = arg_value;
		}
		
		static String get(ConvTable[] arg_table, int arg_value) {
			for(ConvTable data : arg_table) {
				// Returns the first entry whose limit is above the value, or the -1 entry; "" only
				// if a table has no entry that matches.
				if (data.mLimit != -1 && arg_value >= data.mLimit) {
					continue;
				}
				return data.mValue;
			}
			return "";
		}
	}
	
	/**
	 * INT prints the number; COUNT and SECOND print bucket labels, so COUNT turns 250 into
	 * "100-299".
	 */
	enum IntFormat {
		INT {
			@Override
			String getString(int arg_value) {
				return Integer.toString(arg_value);
			}
		},
		COUNT {
			@Override
			String getString(int arg_value) {
				return ConvTable.get(sCountConv, arg_value);
			}
			
		},
		SECOND {
			@Override
			String getString(int arg_value) {
				return ConvTable.get(sTimeConv, arg_value);
			}
		};

		String getString(int arg_value) {
			return "";
		}
	}

	// static private method
	private final static boolean strequals(String arg_s0, String arg_s1) {
		// Two nulls count as equal, and a null never equals a non-null string.
		return (arg_s0 == null && arg_s1 == null)
				|| (arg_s0 != null && arg_s1 != null && arg_s0.equals(arg_s1));
	}

	/**
	 * Returns null when there is no name or context, or the file does not exist; callers take null
	 * to mean no stored data.
	 */
	static FileInputStream openFileInput(String arg_name) {
		FileInputStream in = null;

		if (arg_name != null && mContext != null) {
			try {
				in = mContext.openFileInput(arg_name);
			} catch (FileNotFoundException e) {
				/* nothing */
			} catch (Throwable e) {
				RuntimeLog.e(e);
			}
		}

		return in;
	}

	static FileOutputStream openFileOutput(String arg_name) {
		FileOutputStream out = null;

		if (arg_name != null && mContext != null) {
			try {
				// MODE_PRIVATE replaces any existing file with the same name.
				out = mContext.openFileOutput(arg_name, Context.MODE_PRIVATE);
			} catch (Throwable e) {
				RuntimeLog.e(e);
			}
		}

		return out;
	}

	static boolean mTrafficInitialized = false;

	/**
	 * TrafficStats needs API level 8, so older systems get an empty string. The first call only
	 * records the baseline; later calls report bytes since then, so 5000 received at the baseline
	 * and 7000 now gives " RX=2000".
	 */
	static final String getTraffic() {
		if (Build.VERSION.SDK_INT < 8) {
			return "";
		}

		int uid = android.os.Process.myUid();
		long rx = TrafficStats.getUidRxBytes(uid);
		long tx = TrafficStats.getUidTxBytes(uid);

		if (!mTrafficInitialized) {
			mFirstTxBytes = tx;
			mFirstRxBytes = rx;
			mTrafficInitialized = true;
			return "";
		}

		return " RX=" + (rx - mFirstRxBytes) + " TX=" + (tx - mFirstTxBytes);
	}
}
