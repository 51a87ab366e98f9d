/*
 * Holds shared constants computed once when the class loads: a hidden directory under external
 * storage, a download subdirectory inside it, and two user-agent strings built from the device's
 * Build fields. The user agents keep literal %NAME% tokens such as %HASH_IMEI% and %VERSION_NAME%,
 * which stay in the text unless something replaces them before use.
 */
package com.norratro.service;

import android.os.Build;
import android.os.Environment;

/**
 * サービス定数提供クラス
 */
public class ServiceConstants {

    /** ストレージのディレクトリパス */
    public static final String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ggee/";

    /** ダウンロードのディレクトリパス */
    public static final String downloadDir = storageDir + "RuntimeDownloads/";

    /**
     * デフォルトのユーザーエージェント
     */
    public static final String userAgent = "Mozilla/5.0 (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; "
        + Build.BRAND + "; Build/" + Build.DISPLAY + "; " + Build.MANUFACTURER + "; " + Build.VERSION.CODENAME
        + "; %HASH_IMEI%; %HASH_IMSI%) AppleWebKit/533.1(KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    /**
     * ggee用ユーザーエージェント
     */
    public static final String ggeeUserAgent = "Mozilla/5.0 (" + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; "
        + Build.BRAND + "; Build/" + Build.DISPLAY + "; " + Build.MANUFACTURER + "; " + Build.VERSION.CODENAME
        + "; %HASH_IMEI%; %HASH_IMSI%) AppleWebKit/533.1(KHTML, like Gecko) Mobile GGEE/%VERSION_NAME%(%SERVICE_ID%; %VERSION_CODE%; %GAME_VERSION_CODE%; %APPID%)";

    /**
     * Mutable and not final, starting true; any code can change it at runtime and every later
     * reader sees the new value.
     */
    public static boolean enabled = true;
}
