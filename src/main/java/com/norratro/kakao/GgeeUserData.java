package com.norratro.kakao;

import com.norratro.utils.noSdkProguardInterface;

/**
 * Holds a user id and a URL that are set only by the package-private constructor and never changed
 * afterwards.
 */
public final class GgeeUserData implements noSdkProguardInterface {

    /** User's ID . */
    private String mUserId;
    /** URL. */
    private String mUrl;

    /**
     * GgeeUserData constructor.
     * @param userId User's id
     * @param url URL
     */
    GgeeUserData(final String userId, final String url) {
        mUserId= userId;
        mUrl   = url;
    }
    
    /**
     * Return user's ID.
     * @return user's id
     */
    public String getUserId() {
        return mUserId;
    }
    
    /**
     * @return the URL
     */
    public String getUrl() {
        return mUrl;
    }
}
