/*
 * Stand-in for com.facebook.FacebookRequestError of the Facebook Android SDK 3.x: why a Graph request failed.
 */
package com.facebook;

public class FacebookRequestError {

    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return mErrorMessage;
    }
}
