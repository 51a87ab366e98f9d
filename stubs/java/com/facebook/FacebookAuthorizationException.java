/*
 * Stand-in for com.facebook.FacebookAuthorizationException of the Facebook Android SDK 3.x: a login that
 * could not be made.
 */
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
