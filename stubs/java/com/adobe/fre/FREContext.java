/*
 * Stand-in for the Adobe AIR native-extension API (FlashRuntimeExtensions.jar, shipped with the AIR SDK,
 * not on Maven Central): a context made by an FREExtension, holding its function map and the Activity
 * the AIR runtime runs in (the runtime, here the caller, sets it).
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {

    private Activity activity;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
