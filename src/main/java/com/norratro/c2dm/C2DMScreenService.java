package com.norratro.c2dm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.norratro.c2dm.handler.MessageVersion2Handler;

/**
 * 画面オフ時に受信したプッシュを、画面オン時に通知し直すサービス
 */
public class C2DMScreenService extends Service {

    private Intent mPushIntent;
    private BroadcastReceiver mScreenOnReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        mPushIntent = intent;
        if (mScreenOnReceiver == null) {
            mScreenOnReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent screenOn) {
                    Intent push = new Intent(mPushIntent);
                    push.putExtra("screen_on", true);
                    new MessageVersion2Handler(C2DMScreenService.this, new Handler()).dispatch(push);
                    stopSelf();
                }
            };
            registerReceiver(mScreenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mScreenOnReceiver != null) {
            unregisterReceiver(mScreenOnReceiver);
            mScreenOnReceiver = null;
        }
        super.onDestroy();
    }
}
