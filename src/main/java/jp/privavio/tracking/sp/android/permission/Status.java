/*
 * Builds a fresh snapshot of the consent flags on each getInstance call; the setters change only
 * that object, not the stored preferences.
 */
package jp.privavio.tracking.sp.android.permission;

import android.content.Context;
import android.content.SharedPreferences;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class Status {

	private boolean send = true;

	/**
	 * trueの場合送信する。
	 */
	public final boolean isSend() {
		return send;
	}

	public final void setSend(boolean value) {
		send = value;
	}

	private boolean showDialog = false;

	public final boolean isShowDialog() {
		return showDialog;
	}

	public final void setShowDialog(boolean value) {
		showDialog = value;
	}

	/**
	 * インスタンスを取得する メタデータのタイトル設定がない場合はアラートを出さずに送信する
	 *
	 * @param context
	 * @return sendフラグでアラート送信可否を決めるインスタンスを返す
	 */
	public static final Status getInstance(final Context context) {
		Status status = new Status();

		try {
			SharedPreferences sp = MetaDataProxy.getPreferences(context);

			String title = MetaDataProxy.getString(context, MetaData.alertTitle);

			// Without a title, no dialog is shown and sending is allowed, whatever the preferences
			// hold.
			if (title == null || title.equals("")) {

				Logger.debug("SDK don't find Title ", null);
				status.setSend(true);
				status.setShowDialog(false);
			} else {
				// With these defaults, a first run reports send false and show true; after the
				// positive button, both flip to send true and show false.
				status.setSend(sp.getBoolean(AbstractDialog.SEND_DATA, false));
				status.setShowDialog(sp
						.getBoolean(AbstractDialog.SHOW_FLG, true));
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure falls back to neither sending nor showing.
			status.setSend(false);
			status.setShowDialog(false);
		}

		return status;
	}

}
