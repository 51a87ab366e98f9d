/*
 * Builds the push intent action from a fixed prefix, service id and app id; service 1 with app
 * "abc" ends "_1_abc".
 */
package com.norratro.service;

public class PushIntents {

    // プッシュ用のインテントアクションを生成
    public static final String getPushIntentAction() {
        return "android.intent.action.vividruntime.push_" + ServiceManager.getInstance().getServiceId() + "_"
            + ServiceManager.getInstance().getAppId();
    }
}
