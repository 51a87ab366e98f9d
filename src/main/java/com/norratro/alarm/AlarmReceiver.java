/*
 * Receives the alarm broadcast, deletes the stored settings and list entry for the alarm id, and
 * passes the same intent to AlarmReceiverService, which does the work under a wake lock.
 */
package com.norratro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

/**
 * アラームのブロードキャストを受け取るレシーバ。
 * 実行ロジック自体は、別IntentService(AlarmReceiverService)に移譲する。
 *
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		RuntimeLog.d("********** AlarmReceiver onReceive:" + intent);
		// Without an "id" extra nothing is cleared, but the intent is still forwarded.
		if (intent.hasExtra("id")) {
			int id = intent.getIntExtra("id", 0);
			// アラームの設定値を削除
			AlarmUtil.clearAlarmParams(context, id);
			AlarmUtil.clearAlarmList(context, id);
		}

		// 別Intentとして処理をさせるためのサービスの起動。
		AlarmReceiverService.startInService(context, intent);
	}
}
