package com.norratro.utils.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.norratro.service.ServiceManager;

import java.util.Arrays;

/**
 * パッケージ構成とassetsのパス.
 */
public class AssetPathResolver {
	private static final String ASSET_URL = "file:///android_asset/";

	/**
	 * パッケージの種別.
	 *
	 * @param packageName パッケージ名 (nullなら自身)
	 * @return 2:パッケージ名がパッケージ接頭辞+アプリIDのもの(ticket / 2.0) 0:それ以外(direct)
	 */
	public static int getPackageType(Context context, String packageName) {
		String name = packageName != null ? packageName : context.getPackageName();
		String appId = ServiceManager.getInstance().getAppId();
		return appId.length() != 0 && name.endsWith(appId) ? 2 : 0;
	}

	public static int getInstallType(Context context, String packageName) {
		return getPackageType(context, packageName);
	}

	public static int getAssetId(Context context, String packageName) {
		return getPackageType(context, packageName);
	}

	public static int getLaunchType(Context context, String packageName) {
		return getPackageType(context, packageName);
	}

	/**
	 * @return パッケージ接頭辞 (アプリIDを付けるとそのアプリのパッケージ名になる)
	 */
	public static String getPackageHead(Context context) {
		String name = context.getPackageName();
		String appId = ServiceManager.getInstance().getAppId();
		return name.endsWith(appId) ? name.substring(0, name.length() - appId.length()) : name;
	}

	public static String getTicketId(Context context) {
		return getPackageHead(context);
	}

	/**
	 * @return assetsのURLならassets内のパス、そうでなければnull
	 */
	public static String toAssetPath(String url) {
		return url != null && url.startsWith(ASSET_URL) ? url.substring(ASSET_URL.length()) : null;
	}

	public static String resolveAssetPath(String url) {
		return toAssetPath(url);
	}

	public static String getAssetPath(String url) {
		return toAssetPath(url);
	}

	/**
	 * @return レシーバーがマニフェストに宣言されていればtrue
	 */
	public static boolean isComponentValid(Context context, String className) {
		try {
			context.getPackageManager().getReceiverInfo(new ComponentName(context, className), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean hasComponent(Context context, String className) {
		return isComponentValid(context, className);
	}

	/**
	 * @return パッケージがパーミッションを要求していればtrue
	 */
	public static boolean hasPermission(Context context, String packageName, String permission) {
		try {
			String[] permissions = context.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			return permissions != null && Arrays.asList(permissions).contains(permission);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
