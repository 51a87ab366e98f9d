package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norratro.utils.android.RuntimeLog;

import java.io.IOException;

/**
 * C2DMの登録結果とメッセージを処理するクラスの基底
 */
public abstract class C2dmServiceBase implements C2dmListener {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected Handler mainHandler;

    /**
     * 登録状態をサーバに送る
     *
     * @param status "1":登録
     * @return 成功時true
     */
    public abstract boolean postServer(Context context, String status);

    @Override
    public boolean isRegisteredWith(Context context, String registrationId) {
        String current = C2dmRegistration.getRegistrationId(context);
        return current != null && current.length() > 0 && current.equals(registrationId);
    }

    @Override
    public void initialize(Context context) {
        if (mainHandler == null) {
            mainHandler = new Handler(context.getMainLooper());
        }
    }

    @Override
    public void reset() {
        mainHandler = null;
    }

    @Override
    public boolean canHandle(Context context, Intent intent) {
        return ACTION_REGISTRATION.equals(intent.getAction()) || ACTION_RECEIVE.equals(intent.getAction());
    }

    @Override
    public void handleIntent(Context context, Intent intent, int startId) {
        initialize(context);
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
            return;
        }
        String registrationId = intent.getStringExtra("registration_id");
        if (intent.getStringExtra("error") != null) {
            onRegistrationError(context, intent.getStringExtra("error"));
        } else if (intent.getStringExtra("unregistered") != null) {
            C2dmRegistration.clearRegistrationId(context);
        } else if (registrationId != null && registrationId.length() == 0) {
            onRegistrationError(context, "empty registration_id");
        } else if (registrationId != null && !isRegisteredWith(context, registrationId)) {
            try {
                sendRegistration(context, registrationId);
            } catch (IOException e) {
                RuntimeLog.e("sendRegistration error", e);
            }
        }
    }

    @Override
    public void sendRegistration(Context context, String registrationId) throws IOException {
        C2dmRegistration.saveRegistrationId(context, registrationId);
        if (!postAndRecord(context, "1")) {
            throw new IOException("registration not accepted");
        }
    }

    /**
     * 登録状態をサーバに送り、結果を保存する(成功時は状態、失敗時は再送待ち)
     *
     * @return 成功時true
     */
    boolean postAndRecord(Context context, String status) {
        if (!postServer(context, status)) {
            C2dmRegistration.saveRetry(context, "true");
            return false;
        }
        C2dmRegistration.saveGcmStatus(context, status);
        C2dmRegistration.clearRetry(context);
        return true;
    }

    @Override
    public void onRegistrationError(Context context, String error) {
        RuntimeLog.d("c2dm registration error:" + error);
        C2dmRegistration.saveRetry(context, "true");
    }
}
