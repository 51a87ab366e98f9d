package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日付の比較です。
 */
public final class DiffDays {

	/** 前回trackした日付 */
	private static final String TRACK_DAY = "trackDay";

	private DiffDays() {

	}

	/**
	 * 前回と同じ日かを判定します。違う日の場合は今日の日付を保存します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 今日すでに呼ばれている場合true
	 */
	public static boolean isSameday(Context context) {

		SharedPreferences sp = MetaDataProxy.getPreferences(context);
		String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

		if (today.equals(sp.getString(TRACK_DAY, null))) {
			return true;
		}

		sp.edit().putString(TRACK_DAY, today).commit();
		return false;
	}
}
