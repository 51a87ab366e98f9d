package com.norratro.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * C2DMの登録結果とメッセージを受信するレシーバ。
 * 処理は通信を伴うため別スレッドで行う。
 */
public class BaseC2dmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        final Context appContext = context.getApplicationContext();
        final C2dmListener listener = C2dmManager.getInstance().getListener();
        if (!listener.canHandle(appContext, intent)) {
            return;
        }
        if (C2dmServiceBase.ACTION_RECEIVE.equals(intent.getAction())) {
            // 受信時の画面状態(オフならC2DMScreenServiceが画面オン時に通知し直す)
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            intent.putExtra("screen_status", pm.isInteractive());
        }
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.handleIntent(appContext, intent, 0);
                } finally {
                    result.finish();
                }
            }
        }).start();
    }
}
