package com.norratro.utils;

import android.app.Activity;
import android.os.Bundle;

import com.norratro.utils.service.TrackingUtil;

/**
 * 生存中はトラッキングを有効にしておくActivity.
 */
public abstract class ActivityTrackSimpleBase extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrackingUtil.setContext(getApplicationContext());
		TrackingUtil.lock(getClass().getSimpleName());
	}

	@Override
	protected void onDestroy() {
		TrackingUtil.unlock(getClass().getSimpleName());
		super.onDestroy();
	}
}
