package com.norratro.utils.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;

import com.norratro.service.PackageResource;

/**
 * ダイアログの共通処理.
 */
public class DialogUtil {

	/**
	 * 検索キーでダイアログが閉じないようにする.
	 */
	public static void setInvalidSearchButton(AlertDialog.Builder builder) {
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
	}

	/**
	 * 閉じるボタンだけのメッセージダイアログ. 閉じるとき、指定があればActivityを終了する.
	 *
	 * @param activity 終了するActivity (無ければnull)
	 * @param listener 閉じるボタンのリスナ (無ければnull)
	 */
	public static void drawFinishDlg(final Activity activity, Context context, String message,
			final boolean finishActivity, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		setInvalidSearchButton(builder);
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton(PackageResource.getInstance().getIdentifier("string", "ggee_button_close"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onClick(dialog, which);
						}
						if (finishActivity && activity != null) {
							activity.finish();
						}
					}
				});
		builder.show();
	}

	/**
	 * UIスレッドで「はい」「いいえ」のダイアログを出す.
	 */
	public static void showUIThreadYesNoPopup(Handler handler, final Context context, final int msgId,
			final DialogInterface.OnClickListener yesListener, final DialogInterface.OnClickListener noListener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				new YesNoDialog(context, msgId, yesListener, noListener).show();
			}
		});
	}
}
