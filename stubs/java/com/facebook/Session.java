/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (the login session), with only the
 * members this project calls. It holds no real account and starts no login screen: a login (openForRead,
 * openForPublish, requestNewPublishPermissions) is answered by the activity result with request code 64206
 * handed to onActivityResult (RESULT_OK grants what was asked, any other result is the user's refusal). If no
 * answer has come by the main looper's next turn, the login fails as not connected. The callback always runs
 * later on the main thread, never inside the open call.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    private static final int AUTHORIZE_ACTIVITY_CODE = 0xface;

    private static volatile Session sActiveSession;

    private volatile SessionState mState = SessionState.CREATED;
    private final List<String> mPermissions = new ArrayList<String>();
    private AuthorizationRequest mPending;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class Builder {

        public Builder(Context context) {
        }

        /** There is no Facebook app to identify here: the id is not used. */
        public Builder setApplicationId(String applicationId) {
            return this;
        }

        public Session build() {
            return new Session();
        }
    }

    static class AuthorizationRequest {
        StatusCallback mCallback;
        List<String> mPermissions = Collections.emptyList();
    }

    public static class OpenRequest extends AuthorizationRequest {

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest extends AuthorizationRequest {

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            mPermissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    public boolean isOpened() {
        return mState == SessionState.OPENED;
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public SessionState getState() {
        return mState;
    }

    public List<String> getPermissions() {
        synchronized (this) {
            return new ArrayList<String>(mPermissions);
        }
    }

    public void openForRead(OpenRequest openRequest) {
        authorize(openRequest);
    }

    public void openForPublish(OpenRequest openRequest) {
        authorize(openRequest);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        authorize(newPermissionsRequest);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        AuthorizationRequest request;
        synchronized (this) {
            request = mPending;
        }
        if (requestCode != AUTHORIZE_ACTIVITY_CODE || request == null) {
            return false;
        }
        finish(request, resultCode == Activity.RESULT_OK ? null
                : new FacebookOperationCanceledException("login canceled"));
        return true;
    }

    private void authorize(final AuthorizationRequest request) {
        synchronized (this) {
            if (mState == SessionState.CREATED) {
                mState = SessionState.OPENING;
            }
            mPending = request;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                finish(request, new FacebookAuthorizationException("not connected"));
            }
        });
    }

    /** Answers request once (a later answer to the same request is dropped) and calls its callback. */
    private void finish(AuthorizationRequest request, Exception exception) {
        synchronized (this) {
            if (mPending != request) {
                return;
            }
            mPending = null;
            if (exception == null) {
                mPermissions.addAll(request.mPermissions);
                mState = SessionState.OPENED;
            } else if (mState != SessionState.OPENED) {
                mState = SessionState.CLOSED_LOGIN_FAILED;
            }
        }
        if (request.mCallback != null) {
            request.mCallback.call(this, mState, exception);
        }
    }
}
