/*
 * Thread that runs the given Runnable and holds the Context passed when it is built.
 */
package com.norratro.kakao.auth;

import android.content.Context;

public class ContextThread extends Thread {
    private Context context;

    public ContextThread(Context context, Runnable r) {
        super(r);

        this.context = context;

        return;
    }
}
