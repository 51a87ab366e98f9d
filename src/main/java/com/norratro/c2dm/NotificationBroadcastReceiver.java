package com.norratro.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.LauncherActivityResolver;

/**
 * プッシュ通知をタップしたときにアプリを起動するレシーバ
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClassName(context, LauncherActivityResolver.getLauncherClassName(context));
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // b, u, g
        launchIntent.putExtras(intent);
        context.startActivity(launchIntent);
    }
}
