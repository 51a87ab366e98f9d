/*
 * Stand-in for com.kakao.api.Logger of the Kakao SDK v1 (its log), with only the members this project
 * calls: it writes to the Android log while the log level (Kakao.setLogLevel) is Debug.
 */
package com.kakao.api;

import android.util.Log;

public class Logger {

    private static final Logger instance = new Logger();

    Kakao.LogLevel level = Kakao.LogLevel.Debug;

    public static Logger getInstance() {
        return instance;
    }

    public void d(String message) {
        if (level == Kakao.LogLevel.Debug) {
            Log.d("Kakao", message);
        }
    }
}
