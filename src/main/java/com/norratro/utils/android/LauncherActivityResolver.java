package com.norratro.utils.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * 自パッケージのランチャーActivity.
 */
public class LauncherActivityResolver {

	/**
	 * @return ランチャーActivityのクラス名 (無ければnull)
	 */
	public static String getLauncherClassName(Context context) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return intent == null ? null : intent.getComponent().getClassName();
	}

	public static String getLauncherActivityName(Context context) {
		return getLauncherClassName(context);
	}

	/**
	 * @return ランチャーActivityのアイコン (無ければアプリのアイコン)
	 */
	public static int getIconResourceId(Context context) {
		String className = getLauncherClassName(context);
		if (className == null) {
			return context.getApplicationInfo().icon;
		}
		try {
			return context.getPackageManager().getActivityInfo(
					new ComponentName(context, className), 0).getIconResource();
		} catch (PackageManager.NameNotFoundException e) {
			return context.getApplicationInfo().icon;
		}
	}
}
