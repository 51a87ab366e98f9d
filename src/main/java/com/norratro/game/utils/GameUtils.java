package com.norratro.game.utils;

import android.content.Context;

/**
 * ゲーム側から使うユーティリティ.
 */
public class GameUtils {

	/**
	 * @return レイアウト名のリソースID (無ければ0)
	 */
	public static int getResourcesLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}
}
