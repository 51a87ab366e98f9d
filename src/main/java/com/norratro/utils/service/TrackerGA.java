/*
 * Sends page views, events and item purchases to Google Analytics v3 through the default Tracker,
 * and only once a context, a root tag and a non-empty tracking ID are all present. setContext
 * reads the ID from the ggee_ga_id string resource if none is set and installs the tracker. setKey
 * and setRootTag may arrive in any order, and each re-runs setupSession, which is what sets
 * mIsValid. Attributes given to setAttributeInt/String wait in AttributeStore slots, are written
 * as custom dimensions on the next hit, and are then wiped by end(). The send paths catch and log
 * any Throwable instead of passing it on.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.content.res.Resources;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Vector;

final class TrackerGA implements noProguardInterface, ITracker {

	private static final String PAGE_EVENT_PREFIX = "page/";

	// 正規ID
	private static final String TrackingUA = ""; 

	// ====================================================
	// member
	// ====================================================

	// GA v3
	private String mSessionKey = "";

	private Context mContext = null;

	/**
	 * True once setupSession has seen a context, a root tag and an ID; every tracking call is
	 * skipped while it is false. While true, mRootTag is non-null.
	 */
	private boolean mIsValid = false;

	private String mRootTag = null;

	/**
	 * Last page given to trackPageView, reset to null by every setup or stop; here it is only
	 * logged.
	 */
	private String mPageName = null;

	private AttributeStore mAttr = new AttributeStore();

	private GoogleAnalytics mGa = null;

	// ====================================================
	// GA
	// ====================================================

	/*
	 * @see com.norratro.utils.service.ITracker#setContext(android.content.Context)
	 */
	@Override
	public void setContext(Context context) {
		// Configures only once: a call while valid is ignored, so the context can only be replaced
		// after stopSession.
		if (!mIsValid) {
			try {
				// An ID already set by setKey wins over the resource; a missing resource leaves
				// the ID empty and setup incomplete.
				if (mSessionKey.equals("")) {
					Resources resources = context.getResources();
					int resId = resources.getIdentifier("ggee_ga_id",
							"string", context.getPackageName());
					if (resId != 0) {
						mSessionKey = context.getString(resId);
					}
				}
			} catch (Exception e) {
				RuntimeLog.e("resource error", e);
			}

			// GA setup
			try {
				mContext = context;
				mGa = GoogleAnalytics.getInstance(mContext);
				Tracker t = mGa.getTracker(mSessionKey);
				mGa.setDefaultTracker(t);
				setupSession();
			} catch (NoClassDefFoundError e) {// Not included GA library
				return;
			}
		}
	}

	/*
	 * @see com.norratro.utils.service.ITracker#setKey(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void setKey(String key, String secret) {
		// Re-runs setup when the ID changes, and also while invalid, so an ID arriving after the
		// context and root tag completes setup.
		if (!mIsValid || !mSessionKey.equals(key)) {
			mSessionKey = key;
			if (mGa != null) {
				// Switching the ID swaps the default tracker that later hits are sent through.
				mGa.setDefaultTracker(mGa.getTracker(mSessionKey));
			}
			setupSession();
		}
	}

	/**
	 * set root tag
	 * 
	 * @param tag
	 */
	@Override
	public void setRootTag(String tag) {
		// mRootTag.equals is only reached while valid, where setupSession has guaranteed a
		// non-null tag. A new tag while valid is only stored; later hits use it without re-running
		// setup.
		if (!mIsValid || !mRootTag.equals(tag)) {
			mRootTag = tag;
			if (!mIsValid) {
				setupSession();
			}
		}
	}

	/**
	 * Try to start session.
	 */
	private void setupSession() {
		try {
			RuntimeLog.d("setupSession() Key=" + mSessionKey);

			// stop session if started session
			if (mIsValid) {
				stopSession();
			}

			if (!mIsValid && mContext != null && mRootTag != null
					&& !mSessionKey.equals("")) {
				mIsValid = true;
				RuntimeLog.d(".. setupSession() success");
			}
		} catch (NoClassDefFoundError e) {// Not included GA library
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
		mPageName = null;
	}

	/*
	 * @see com.norratro.utils.service.ITracker#stopSession()
	 */
	@Override
	public void stopSession() {
		try {
			if (mIsValid) {
				RuntimeLog.d("stopSession()");
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
		mIsValid = false;
		mPageName = null;
	}

	/*
	 * @see com.norratro.utils.service.ITracker#dispatch()
	 */
	@Override
	public void dispatch() {
		try {
			if (mIsValid) {
				RuntimeLog.d("dispatch()");
				GAServiceManager.getInstance().dispatchLocalHits();
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}

	/**
	 * Holds 20 custom-dimension slots as a flat vector of key/value pairs: slot i keeps its key at
	 * 2i and its value at 2i+1. Slots 0-9 are for start-up attributes and slots 10-19 for the
	 * rest.
	 */
	final class AttributeStore {
		private String lastName = null;

		private int dimensionCount = 20;
		private Vector<String> dimensions = new Vector<String>(
				dimensionCount * 2);

		private int systemSlotCount = 10;

		AttributeStore() {
			// The constructor capacity alone leaves size 0; setSize fills all 40 entries with null
			// so set() and get() by index work.
			dimensions.setSize(dimensionCount * 2);
		}

		void begin(String path, String name, TrackerGA self, Tracker t) {
			setName(path, name);
			TrackingUtil.Attribute.setTracker(self);
			applyDimensions(t);
		}

		/**
		 * Clearing every slot after each hit means a stored attribute goes out with the next hit
		 * only.
		 */
		void end() {
			setName(null, null);

			for (int i = 0; i < dimensions.size(); i++) {
				dimensions.set(i, null);
			}
		}

		@SuppressWarnings("unused")
		private void setName(String path, String name) {
			lastName = name;
		}

		/**
		 * A start-up index is used as is and dropped if 10 or more. Any other index is moved up by
		 * 10 and dropped if that gives 20 or more. For example, fStart false with idx 3 gives slot
		 * 13, so the vector is written at 26 and 27.
		 */
		void setSlot(boolean fStart, int idx, String key, String value) {
			if (fStart) {
				if (idx >= systemSlotCount) {
					return;
				}
			} else {
				idx += systemSlotCount;
			}

			if (idx < dimensionCount) {
				dimensions.set(idx * 2, key);
				dimensions.set(idx * 2 + 1, value);
			}
		}

		void applyDimensions(Tracker t) {
			// Only slots with both key and value set are sent, as "key:value". Dimension numbers
			// are 1-based, so slot 13 becomes custom dimension 14.
			for (int i = 0; i < dimensionCount; i++) {
				String key = dimensions.get(i * 2);
				String value = dimensions.get(i * 2 + 1);
				if (key == null || value == null) {
					continue;
				}
				String d = key + ":" + value;
				t.set(Fields.customDimension(i + 1), d);
			}
		}
	};

	/**
	 * Sends an event under the root tag category.
	 * 
	 * @param str
	 *            event action
	 * @param value
	 *            event label
	 */
	private void _trackEvent(String str, String value) {
		try {
			if (mIsValid) {
				RuntimeLog.d("trackEvent(" + str + "," + value + ")");
				Tracker t = mGa.getDefaultTracker();
				// Dimensions go onto the tracker before send so they travel with this hit.
				mAttr.begin("/v2/" + mRootTag, str + "/", this, t);
				t.send(MapBuilder.createEvent("/v2/" + mRootTag, str, value,
						0L).build());
				// Clears the screen name that trackPageView set on the shared tracker, so it does
				// not carry over to later hits.
				t.set("&cd", null);
				mAttr.end();
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}

	/**
	 * Stores an attribute in a custom dimension slot used by the next hits.
	 * 
	 * @param fStart
	 * @param idx
	 * @param key
	 * @param value
	 */
	private void _setAttribute(boolean fStart, int idx, String key, String value) {
		try {
			if (mIsValid) {
				RuntimeLog.d("setAttribute(" + fStart + "," + idx + ","
						+ key + "," + value + ")");
				mAttr.setSlot(fStart, idx, key, value);
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackPageView(java.lang.String)
	 */
	@Override
	public void trackPageView(String part) {
		try {
			if (mIsValid) {
				RuntimeLog.d("trackPageView(" + part + ") src=" + mPageName);
				Tracker t = mGa.getDefaultTracker();
				mAttr.begin("/v2/" + mRootTag, PAGE_EVENT_PREFIX + part + "/",
						this, t);
				// The screen name is the root path plus the page, e.g. root game and part title
				// give /v2/game/title.
				t.set("&cd", "/v2/" + mRootTag + "/" + part);
				t.send(MapBuilder.createAppView().build());
				mAttr.end();
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
		// Recorded even when the tracker is invalid or the send failed.
		mPageName = part;
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackEvent(java.lang.String)
	 */
	@Override
	public void trackEvent(String part) {
		_trackEvent(part, null);
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackEventWithInt(java.lang.String,
	 * com.norratro.utils.service.TrackingUtil.IntFormat, int)
	 */
	@Override
	public void trackEventWithInt(String part, TrackingUtil.IntFormat fmt, int value) {
		_trackEvent(part, fmt.getString(value));
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackEventWithString(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void trackEventWithString(String part, String value) {
		_trackEvent(part, value);
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackPurchaseItem(java.lang.String,
	 * java.lang.String, int, int, java.lang.String)
	 */
	@Override
	public void trackPurchaseItem(String pn, String pk, int pp, int pq,
			String pcc) {
		try {
			if (mIsValid) {
				RuntimeLog
						.d("trackPurchaseItem(" + pn + "," + pk + "," + pp
								+ "," + pq + "," + pcc + ")");
				Tracker t = mGa.getDefaultTracker();
				String cat = "/v2/" + mRootTag;
				mAttr.begin(null, null, this, t);
				// The item hit uses pcc as both transaction ID and SKU, pk as the name, the root
				// path as the category, pp as the price and a quantity of 1.
				t.send(MapBuilder
						.createItem(pcc, pk, pcc, cat, (double) pp, (long) 1, "")
						.build());
				mAttr.end();
			}
		} catch (Throwable e) {
			RuntimeLog.e(e);
		}
		// An item purchase also sends a purchase_item event whose label is the price, and this
		// happens even if the item hit failed.
		_trackEvent("purchase_item", Integer.toString(pp));
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackPurchaseCoin(java.lang.String,
	 * int, java.lang.String)
	 */
	@Override
	public void trackPurchaseCoin(String pk, int pp, String pcc) {
		_trackEvent("purchase_coin", Integer.toString(pp));
	}

	/*
	 * @see
	 * com.norratro.utils.service.ITracker#setAttributeInt(boolean, int,
	 * java.lang.String, com.norratro.utils.service.TrackingUtil.IntFormat, int)
	 */
	@Override
	public void setAttributeInt(boolean fTime, int attrId, String key,
			TrackingUtil.IntFormat fmt, int value) {
		_setAttribute(fTime, attrId, key, fmt.getString(value));
	}

	/*
	 * @see com.norratro.utils.service.ITracker#setAttributeString(boolean, int,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void setAttributeString(boolean fTime, int attrId, String key,
			String value) {
		_setAttribute(fTime, attrId, key, value);
	}
}
