/*
 * Static helpers for the ticket app: an external-storage check that can show a finishing dialog,
 * two login checks, a root directory resolver cached in sRootDir, a one-time home-screen shortcut
 * prompt, and a process-wide reward browser flag. Most methods catch their own exceptions and fall
 * back to a fixed return value instead of throwing.
 */
package com.norratro.ticket.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;
import com.norratro.utils.service.ResourceLoader;
import com.norratro.utils.service.ServiceQuery;

import java.util.List;

public class TicketLoaderUtil implements noSdkProguardInterface {

    /**
     * Returns false, after a finish dialog, when storage is not mounted or the app files directory
     * cannot be obtained. In the unmounted case the dialog is shown only if activity is non-null.
     * An exception outside the inner try is logged and the method returns true.
     */
    public static boolean isSDCardStatus(Activity activity, Context context) {
	try {
	    String result = "";
	    result = Environment.getExternalStorageState();
	    boolean vExec = false;
	    if (result.equals(Environment.MEDIA_MOUNTED)) {
		vExec = true;
	    }
	    if (vExec == false) {
		if (activity != null) {
		    String msg = "";
		    // MEDIA_SHARED means the storage is currently exported over USB, so it gets the busy
		    // message; every other unmounted state gets the no-card message.
		    if (result.equals(Environment.MEDIA_SHARED)) {
			msg = context
				.getString(PackageResource
					.getInstance()
					.getIdentifier("string",
						"ggee_Main_sdcard_busy_dlg_msg"));
		    } else {
			msg = context
				.getString(PackageResource
					.getInstance()
					.getIdentifier("string",
						"ggee_Main_no_sdcard_dlg_msg"));
		    }
		    DialogUtil.drawFinishDlg(activity, context, msg, true, null);
		}
		return false;
	    }
	    try {
		String vWrPath = "";
		if (Build.VERSION.SDK_INT >= 8) {
		    // If getExternalFilesDir returns null, getPath throws, and the catch below treats that
		    // the same as busy storage.
		    vWrPath = context.getExternalFilesDir(null).getPath();
		}
	    } catch (Exception e) {
		String msg = context
			.getString(PackageResource
				.getInstance()
				.getIdentifier("string",
					"ggee_Main_sdcard_busy_dlg_msg"));
		DialogUtil.drawFinishDlg(activity, context, msg, true, null);
		return false;
	    }
	} catch (Exception ex) {
	    RuntimeLog.e("isSDCardStatus error", ex);
	}

	return true;
    }

    public static boolean isLogin(Context context, String uri) {
	try {
	    RuntimeLog.d("isLogin");
	    boolean result = false;
	    try {
		// A user counts as logged in when loading uri returns a non-empty string; an empty result
		// or any exception gives false.
		if (ResourceLoader.load(context, uri, true, true).length() > 0) {
		    result = true;
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	    return result;
	} catch (Exception ex) {
	    RuntimeLog.e("isLogin error:" + ex.toString());
	}
	return false;
    }

    // 共有データにログイン情報が存在しているか否かをチェックする
    public static boolean isLoginShareData(Context context) {
	try {
	    RuntimeLog.d("isLoginShareData");
	    boolean result = false;
	    try {
		String key = PreferenceStore.get(context, "local_lsik",
			"nvme0oda4tyu3gjs");
		// A null key from PreferenceStore would throw here, and the catch turns that into false.
		if (key.length() != 0) {
		    result = true;
		}
	    } catch (Exception ex) {
		ex.printStackTrace();
	    }
	    return result;
	} catch (Exception ex) {
	    RuntimeLog.e("isLoginShareData error:" + ex.toString());
	}
	return false;
    }

    /**
     * Lazy cache for getRootDir. setRootDir overrides it, and setting it to null makes the next
     * getRootDir call resolve it again.
     */
    private static String sRootDir = null;

    public static void setRootDir(String rootDir) {
	RuntimeLog.d("setRootDir:" + rootDir);
	sRootDir = rootDir;
    }

    public static String getRootDir(Context context) {
        if (sRootDir == null) {
            sRootDir = getAppRootDir(context);
        }
        return sRootDir;
    }

    /**
     * From API 8 the path comes from getExternalFilesDir, which has no trailing slash. Older
     * versions, and any exception, build the path by hand instead: for package com.example.app
     * that is <external storage>/Android/data/com.example.app/files/, with a trailing slash.
     */
    public static String getAppRootDir(Context context) {
	try {
	String vWrPath = "";
	if (Build.VERSION.SDK_INT >= 8) {
		vWrPath = context.getExternalFilesDir(null).getPath();
	} else {
		vWrPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/"
				+ context.getPackageName()
				+ "/files/";
	}
	return vWrPath;
	} catch (Exception ex) {
		RuntimeLog.e("error getAppRootDir", ex);
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/Android/data/"
			+ context.getPackageName()
			+ "/files/";
	}

	// 旧形式のルートディレクトリ(RuntimeApps配下)を取得する
	public static String getOldRootDir() {
	    return Environment.getExternalStorageDirectory().getAbsolutePath()
		    + "/RuntimeApps/"
		    + ServiceManager.getInstance().getTicketDataDirectory();
	}

	// 旧形式のファイルパス文字列を変換する
	public static String oldConvertStringLocal(Context context, String filepath) {
	    return ServiceQuery.replaceLocale(context, filepath);
	}

	// ショートカットの作成
	public static void makeShortcutCheck(Context context, Handler handler) {
	    //既にショートカットを作成しているか確認する
	    String mark = PreferenceStore.get(context, "make_shortcut",
		    "uowi3ujlsadf43fj");
	    // An empty mark means the prompt has never been shown. "1" is stored before the dialog
	    // appears, so the prompt shows at most once, even if the user declines.
	    if (mark.length() == 0) {
		RuntimeLog.d("makeShortcutCheck dialog");

		//表示したことを記録する
		PreferenceStore.put(context, "make_shortcut", "1",
			"uowi3ujlsadf43fj");

		//ショートカット作成の確認ダイアログ
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			makeShortcut(context);
		    }
		};
		// The dialog is posted through handler onto the UI thread; only the yes button has a
		// listener, which creates the shortcut.
		DialogUtil.showUIThreadYesNoPopup(handler, context,
			PackageResource.getInstance().getIdentifier("string",
				"ggee_ticket_rpk_shortcut_confirm"), listener, null);
	    }
	}

	/**
	 * Uses the first launcher activity of this package, with its label and icon, falling back to
	 * the application's own. It returns silently when no such activity exists, and any exception
	 * is swallowed.
	 */
	public static void makeShortcut(Context context) {
	    try {
		RuntimeLog.d("makeShortcut");
		String startname = null;
		String appName = context.getString(PackageResource.getInstance()
			.getIdentifier("string", "ggee_application_game_name"));
		int drawableId = PackageResource.getInstance().getIdentifier(
			"drawable", "ggee_icon");

		// 起動実行アクティビティ取得
		{
		    Intent intent = new Intent(Intent.ACTION_MAIN, null);
		    intent.addCategory(Intent.CATEGORY_LAUNCHER);

		    List<ResolveInfo> appList = context.getPackageManager()
			.queryIntentActivities(intent, 0);
		    for (int l = 0; l < appList.size(); l++) {
			ResolveInfo info = appList.get(l);
			if (info.activityInfo.packageName
			    .equals(context.getPackageName())) {
			    // スプラッシュのアクティビティ名を利用する
			    startname = info.activityInfo.name;

			    // アクティビティのラベルが無ければアプリのラベルを使う
			    int labelResId = info.activityInfo.labelRes;
			    if (labelResId == 0) {
				labelResId = context.getApplicationInfo().labelRes;
			    }
			    // If neither the activity nor the application has a label, getString(0) throws and
			    // no shortcut is created.
			    appName = context.getString(labelResId);

			    drawableId = info.activityInfo.icon;
			    if (drawableId == 0) {
				drawableId = context.getApplicationInfo().icon;
			    }
			    break;
			}
		    }
		}

		RuntimeLog.d("startname:" + startname);
		RuntimeLog.d("iconId:" + drawableId);

		if (startname == null)
		    return;

		// ショートカットのおまじない部分
		Intent mainLauncher = new Intent(Intent.ACTION_MAIN);
		mainLauncher.setClassName(context.getPackageName(), startname);
		// NEW_TASK is needed because the launcher starts this intent from outside the app's task.
		mainLauncher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mainLauncher.addFlags(
			Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		mainLauncher.addCategory(Intent.CATEGORY_LAUNCHER);
		Intent.ShortcutIconResource iconResource =
			Intent.ShortcutIconResource.fromContext(
				context, drawableId);
		Intent installIntent = new Intent(
			"com.android.launcher.action.INSTALL_SHORTCUT");
		installIntent.putExtra(
			Intent.EXTRA_SHORTCUT_INTENT, mainLauncher);
		installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		installIntent.putExtra(
			Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		context.sendBroadcast(installIntent);
	    } catch (Exception ex) {
	    }
	}

	/**
	 * Static, so the flag is shared across the whole process and starts as false in each new
	 * process.
	 */
	private static boolean mStart = false;
    // リワードブラウザの起動状態フラグ用ユーティリティ
    public static void startRewardBrowser() {
	mStart = true;
    }
    public static void resetRewardBrowser() {
	mStart = false;
    }
    public static boolean isRewardBrower() {
        return mStart;
    }
}
