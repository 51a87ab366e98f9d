/*
 * Holds a user's ggee id and first URL for the whole process; both stay null until their setters
 * run.
 */
package com.norratro.asia;

import com.norratro.utils.noSdkProguardInterface;

/**
 * Asia user data
 */
public class AsiaUserData implements noSdkProguardInterface {
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static AsiaUserData instance = new AsiaUserData();
    private String mGgeeId;
    private String mFirstUrl;

    private AsiaUserData() {
    }

    public static AsiaUserData getInstance() {
        return instance;
    }

    public String getGgeeId() {
        return mGgeeId;
    }

    public void setGgeeId(String mGgeeId) {
        this.mGgeeId = mGgeeId;
    }

    public String getFirstUrl() {
        return mFirstUrl;
    }

    public void setFirstUrl(String mFirstUrl) {
        this.mFirstUrl = mFirstUrl;
    }
}
