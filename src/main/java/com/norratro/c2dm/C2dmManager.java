package com.norratro.c2dm;

import android.content.Context;

import com.norratro.ticket.c2dm.C2dmMessageHandler;
import com.norratro.ticket.c2dm.RegistrationChecker;

/**
 * C2DMの登録状態、登録処理、受信処理をまとめるクラス
 */
public final class C2dmManager {

    private static C2dmManager sInstance;

    private final C2dmRegisterChecker mChecker = new RegistrationChecker();
    private final C2dmServiceBase mListener = new C2dmMessageHandler();
    private final Registrar mRegistrar = new Registrar();
    private final Settings mSettings = new Settings();
    private final LoginCallback mLoginCallback = new LoginCallback();

    private C2dmManager() {
    }

    public static synchronized C2dmManager getInstance() {
        if (sInstance == null) {
            sInstance = new C2dmManager();
        }
        return sInstance;
    }

    C2dmServiceBase getListener() {
        return mListener;
    }

    public Registrar getRegistrar() {
        return mRegistrar;
    }

    public Settings getSettings() {
        return mSettings;
    }

    public LoginCallback getLoginCallback() {
        return mLoginCallback;
    }

    /**
     * 登録処理
     */
    public final class Registrar {
        public void register(Context context, String status) {
            if (!mChecker.isCheckRegister(context)) {
                return;
            }
            String registrationId = C2dmRegistration.getRegistrationId(context);
            if (registrationId == null || registrationId.length() == 0) {
                // 登録IDはREGISTRATIONで届き、そこでサーバに送る
                C2dmRegistration.register(context, C2dmRegistration.getSenderId(context));
            } else {
                mListener.postAndRecord(context, status);
            }
        }
    }

    /**
     * 登録状態
     */
    public final class Settings {
        /**
         * @return 0:未登録(再送待ちを含む) 1:登録済み
         */
        public int getState(Context context, int type) {
            if ("true".equals(C2dmRegistration.getRetryStatus(context))) {
                return 0;
            }
            return String.valueOf(type).equals(C2dmRegistration.getGcmStatus(context)) ? 1 : 0;
        }
    }

    /**
     * ログイン結果の通知
     */
    public final class LoginCallback {
        public void onLoginResult(Context context, int result) {
            if (result == 1 && mSettings.getState(context, 1) == 0) {
                mRegistrar.register(context, "1");
            }
        }
    }
}
