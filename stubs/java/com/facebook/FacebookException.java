/*
 * Stand-in for com.facebook.FacebookException of the Facebook Android SDK 3.x (not rebuilt here): the
 * unchecked base of the SDK's errors.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
