/*
 * Stand-in for com.kakao.api.KakaoResponseHandler of the Kakao SDK v1 (the answer of a Kakao request),
 * with only the members this project calls. The Kakao stand-in calls it later on the main thread.
 */
package com.kakao.api;

import android.content.Context;

import org.json.JSONObject;

public abstract class KakaoResponseHandler {

    private final Context context;

    public KakaoResponseHandler(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** The request has started. */
    public void onStart() {
    }

    public abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

    public abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
