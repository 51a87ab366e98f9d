/*
 * Initializes the SDK once per process: it hands the application to the native bridge, looks up
 * the config XML, app name and icon by resource name, then creates the SDK instance with nativerpg
 * as the launch class.
 */
package com.norratro.ios;

import android.app.Application;

import com.norratro.GgeeSdk;
import com.norratro.androidndk.GgeeJNI;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

		//SDK初期化
		GgeeJNI.setContext(this);
		GgeeJNI.setFacebookApplicationId("YOUR_FACEBOOK_APP_ID");
		int resourceId = getResources().getIdentifier("ggee_config", "xml",
				getPackageName());
		int titleResourceId = getResources().getIdentifier("app_name",
				"string", getPackageName());
		int drawableResourceId = getResources().getIdentifier("icon",
				"drawable", getPackageName());
		String launchClass = nativerpg.class.getName();
		// getIdentifier returns 0 for a name it cannot find, and getString then throws, so an
		// app_name string must be packaged.
		String title = getString(titleResourceId);
		GgeeSdk.createInstance(this, resourceId, title, drawableResourceId, launchClass,
				1);
	}
}
