/*
 * Re-arms stored alarms on any broadcast it receives by handing the context to
 * AlarmUtil.resetAlarm, which rebuilds them from saved parameters.
 */
package com.norratro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		RuntimeLog.d("********** BootReceiver onReceive:" + intent);

		// アラーム再設定
		AlarmUtil.resetAlarm(context);
	}

}
