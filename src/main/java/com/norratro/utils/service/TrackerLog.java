/*
 * Implements ITracker by writing each call to the debug log and sending nothing, so the call
 * sequence can be seen without any analytics library. It keeps no state, so calls can come in any
 * order and none of them can fail for lack of setup. Each log line names the method and most of
 * its arguments.
 */
package com.norratro.utils.service;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

final class TrackerLog implements noProguardInterface, ITracker {

	/*
	 * @see com.norratro.utils.service.ITracker#setContext(android.content.Context)
	 */
	@Override
	public void setContext(Context context) {
		RuntimeLog.d("setContext()");
	}

	/*
	 * @see com.norratro.utils.service.ITracker#setKey(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void setKey(String key, String secret) {
		// Only the key is logged; the secret is printed as asterisks.
		RuntimeLog.d("setKey(" + key + ",***)");
	}

	@Override
	public void setRootTag(String tag) {
		RuntimeLog.d("setRootTag(" + tag + ")");
	}

	/**
	 * Stop session
	 */
	@Override
	public void stopSession() {
		RuntimeLog.d("stopSession()");
	}

	/**
	 * Dispatch queued events.
	 */
	@Override
	public void dispatch() {
		RuntimeLog.d("dispatch()");
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackPageView(java.lang.String)
	 */
	@Override
	public void trackPageView(String part) {
		RuntimeLog.d("trackPageView(" + part + ")");
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackEvent(java.lang.String)
	 */
	@Override
	public void trackEvent(String part) {
		RuntimeLog.d("trackEvent(" + part + ")");
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackEventWithInt(java.lang.String,
	 * com.norratro.utils.service.TrackingUtil.IntFormat, int)
	 */
	@Override
	public void trackEventWithInt(String part, TrackingUtil.IntFormat fmt, int value) {
		// Logs the raw int; the format is never applied, so fmt may be null here.
		RuntimeLog.d("trackEventInt(" + part + "," + value + ")");
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackEventWithString(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void trackEventWithString(String part, String value) {
		RuntimeLog.d("trackEventString(" + part + "," + value + ")");
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackPurchaseItem(java.lang.String,
	 * java.lang.String, int, int, java.lang.String)
	 */
	@Override
	public void trackPurchaseItem(String pn, String pk, int pp, int pq, String pcc) {
		// Every argument is logged as given, null included, so this line shows exactly what a real
		// tracker would receive.
		RuntimeLog.d("trackPurchaseItem(" + pn + "," + pk + "," + pp + "," + pq + "," + pcc + ")");
	}

	/*
	 * @see com.norratro.utils.service.ITracker#trackPurchaseCoin(java.lang.String,
	 * int, java.lang.String)
	 */
	@Override
	public void trackPurchaseCoin(String pk, int pp, String pcc) {
		RuntimeLog.d("trackPurchaseCoin(" + pk + "," + pp + "," + pcc + ")");
	}

	/*
	 * @see com.norratro.utils.service.ITracker#setAttributeInt(boolean, int,
	 * java.lang.String, com.norratro.utils.service.TrackingUtil.IntFormat, int)
	 */
	@Override
	public void setAttributeInt(boolean fTime, int attrId, String key, TrackingUtil.IntFormat fmt, int value) {
		// Logs the raw int; fmt is never used.
		RuntimeLog.d("setAttributeInt(" + fTime + "," + attrId + "," + key + "," + value + ")");
	}

	/*
	 * @see com.norratro.utils.service.ITracker#setAttributeString(boolean, int,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void setAttributeString(boolean fTime, int attrId, String key, String value) {
		// The value is left out of this line, so only the flag, slot and key show.
		RuntimeLog.d("setAttributeString(" + fTime + "," + attrId + "," + key + ")");
	}
}
