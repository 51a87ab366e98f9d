/*
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x: the states of a login Session.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED;

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED;
    }
}
