/*
 * Entry point for the consent dialogs: setup picks the dialog class by DialogType and shows it,
 * repair reopens an answered dialog, and getStatus exposes the current flags.
 */
package jp.privavio.tracking.sp.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import jp.privavio.tracking.sp.android.BrowserInterceptor;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class PermissionProxy {

    public final void setup(final DialogType type, final Activity activity,
            final BrowserInterceptor interceptor) {
        // A null or unknown type matches neither branch and shows nothing.
        if (DialogType.button.equals(type)) {
            ButtonDialog dialog = new ButtonDialog();
            dialog.show(activity, interceptor);
        } else if (DialogType.checkbox.equals(type)) {
            ChecBoxDialog dialog = new ChecBoxDialog();
            dialog.show(activity, interceptor);
        }
    }

    /**
     * 表示済みフラグを戻してアラートを再表示する
     */
    public final void repair(final DialogType type, final Activity activity,
            final BrowserInterceptor interceptor) {
        final Context context = activity.getApplicationContext();
        final SharedPreferences sp = MetaDataProxy.getPreferences(context);
        // Resetting SHOW_FLG makes Status report the dialog as pending again. SEND_DATA keeps the
        // previous answer until the user chooses again, and nothing is shown if no metadata title
        // is set.
        sp.edit().putBoolean(AbstractDialog.SHOW_FLG, true).commit();
        this.setup(type, activity, interceptor);
    }

    /**
     * アラートのステータスを取得する
     * @param context アプリケーションコンテキスト
     */
    public static final Status getStatus(final Context context) {
        return Status.getInstance(context);
    }

}
