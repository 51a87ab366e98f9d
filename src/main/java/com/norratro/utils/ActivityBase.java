package com.norratro.utils;

import com.norratro.utils.service.TrackingUtil;

/**
 * 表示中はgetPageName()のページビューをトラッキングするActivity.
 */
public abstract class ActivityBase extends ActivityTrackSimpleBase {

	/**
	 * @return トラッキングするページ名 (nullならトラッキングしない)
	 */
	public String getPageName() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (getPageName() != null) {
			TrackingUtil.trackPageView(getPageName());
		}
	}

	@Override
	protected void onPause() {
		if (getPageName() != null) {
			TrackingUtil.pausePageView(getPageName());
		}
		super.onPause();
	}
}
