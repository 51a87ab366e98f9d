package com.norratro.utils.service;

import android.content.Context;

/**
 * Common contract for the tracking back ends: TrackerGA sends Google Analytics v3 hits,
 * TrackerGameOriginal sends Apsalar events and TrackerLog only writes to the log. The setAttribute
 * calls store values for following hits instead of sending anything themselves. In the GA
 * implementation, attributes are dropped after the next hit. Nothing is recorded until context,
 * key and root tag have made a session valid.
 */
interface ITracker {

	/**
	 * Set context
	 * 
	 * @param context
	 */
	void setContext(Context context);

	/**
	 * Set tracking key
	 * 
	 * @param key
	 *            tracking key
	 * @param secret
	 *            tracking secret
	 */
	void setKey(String key, String secret);

	/**
	 * Set root tag
	 * 
	 * @param tagRootTag
	 */
	void setRootTag(String tagRootTag);

	/**
	 * Stop session
	 */
	void stopSession();

	/**
	 * Dispatch queued events
	 */
	void dispatch();

	/**
	 * Track page view
	 * 
	 * @param part
	 *            part of trackin event
	 */
	void trackPageView(String part);

	/**
	 * Track event
	 * 
	 * @param part
	 *            part of trackin event
	 */
	void trackEvent(String part);

	/**
	 * Track event
	 * 
	 * @param part
	 *            part of trackin event
	 * @param fmt
	 *            format used to turn the value into a string
	 * @param value
	 *            An integer value can be filled in here.
	 */
	void trackEventWithInt(String part, TrackingUtil.IntFormat fmt, int value);

	/**
	 * Track event
	 * 
	 * @param part
	 *            part of trackin event
	 * @param value
	 *            A string value can be filled in here.
	 */
	void trackEventWithString(String part, String value);

	/**
	 * Track item purchase
	 * 
	 * @param pn
	 *            product name
	 * @param pk
	 *            product key
	 * @param pp
	 *            price of item
	 * @param pq
	 *            item id
	 * @param pcc
	 *            payment id
	 */
	void trackPurchaseItem(String pn, String pk, int pp, int pq, String pcc);

	/**
	 * Track coin purchase
	 * 
	 * @param pk
	 *            source of the purchase
	 * @param pp
	 *            amount of coins
	 * @param pcc
	 *            payment id
	 */
	void trackPurchaseCoin(String pk, int pp, String pcc);

	/**
	 * Set attribute
	 * 
	 * @param fTime
	 *            on start or anytime
	 * @param attrId
	 *            attribute id
	 * @param key
	 *            attribute key
	 * @param fmt
	 *            format used to turn the value into a string
	 * @param value
	 *            attribute value
	 */
	void setAttributeInt(boolean fTime, int attrId, String key, TrackingUtil.IntFormat fmt, int value);

	/**
	 * Set attribute
	 * 
	 * @param fTime
	 *            on start or anytime
	 * @param attrId
	 *            attribute id
	 * @param key
	 *            attribute key
	 * @param value
	 *            attribute value
	 */
	void setAttributeString(boolean fTime, int attrId, String key, String value);
}
