/*
 * Keeps the application Context in a process-wide singleton and turns dotted resource names into
 * Android resource ids through it. setApplicaionContext must run first: until then the null
 * context makes every lookup throw, which is caught and turned into 0.
 */
package com.norratro.service;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

public final class PackageResource implements noSdkProguardInterface {
    private static PackageResource instance = new PackageResource();
    private Context mApplicaionContext;

    private PackageResource() {}
    public static PackageResource getInstance(){
        return instance;
    }

    public void setApplicaionContext(Context context) {
        RuntimeLog.d("setApplicaionContext:" + context);
        this.mApplicaionContext = context;
    }

    /**
     * Takes the text between the first and last dot as the resource type and the text after the
     * last dot as the name, so "R.drawable.icon" gives type "drawable" and name "icon". With one
     * dot, as in "a.b", both indexes are 1 and substring(2, 1) throws; that case and a null
     * argument are caught and return 0.
     */
    public int getResourceId(String idString) {
        int resId  = 0;
        try {
            int startPoint  = idString.indexOf(".");
            int endPoint    = idString.lastIndexOf(".");

            if (startPoint == -1 || endPoint == -1) {
                RuntimeLog.e("Get ResourceId Fail");
                return 0;
            }

            String lastString   = idString.substring(endPoint + 1, idString.length());
            String firstString  = idString.substring(startPoint + 1, endPoint);

            resId   = getIdentifier(firstString, lastString);
        } catch (Exception e) {
            RuntimeLog.e("getResourceId error resName:" + idString, e);
        }

        return resId;
    }

    public int getIdentifier(String defType, String name) {
        int resId  = 0;
        try {
            // Resources.getIdentifier returns 0 when no resource matches, the same value returned
            // after an exception, so 0 alone never says which happened.
            resId   = mApplicaionContext.getResources().getIdentifier(name, defType, mApplicaionContext.getPackageName());
        } catch (Exception e) {
            RuntimeLog.e("getIdentifier error name:" + name + " defType:" + defType, e);
        }

        return resId;
    }

    public Context getApplicationContext() {
        return mApplicaionContext;
    }
}
