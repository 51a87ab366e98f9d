/*
 * Shows a two-button consent dialog, but only when Status reports it as pending, using text from
 * ButtonItem. Either button commits SHOW_FLG false, so later calls skip the dialog. The positive
 * button also stores SEND_DATA true and starts tracking, while the negative button stores
 * SEND_DATA false.
 */
package jp.privavio.tracking.sp.android.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.privavio.tracking.sp.android.BrowserInterceptor;
import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class ButtonDialog extends AbstractDialog {

	/**
	 * show dialog
	 */
	public final void show(final Activity activity, final BrowserInterceptor interceptor) {
		try {

			// Preferences and metadata are read through the application context, while the builder
			// and views below take the activity, which an AlertDialog needs to attach its window.
			final Context context = activity.getApplicationContext();
			final SharedPreferences sp = MetaDataProxy.getPreferences(context);

			Status status = Status.getInstance(context);

			// This is false when no metadata title is set, when the dialog was already answered,
			// or when reading state failed; nothing is shown in those cases.
			if (status.isShowDialog()) {

				final ButtonItem items = new ButtonItem(context);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(items.getTitle());

				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);

				TextView tv = new TextView(activity);
				tv.setText(items.getDescription());

				tv.setTextSize(17f);

				tv.setPadding(10, 1, 10, 1);
				tv.setTextColor(Color.WHITE);

				layout.addView(tv);

				builder.setView(layout);
				builder.setPositiveButton(items.getPositiveButtonName(),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog,
									final int which) {
								// The flags are committed before tracking starts, so the choice is
								// already stored even if the track call throws.
								sp.edit().putBoolean(SHOW_FLG, false).commit();
								sp.edit().putBoolean(SEND_DATA, true).commit();
								PrivaVioConnector.track(context,
										interceptor);
							}
						});

				builder.setNegativeButton(items.getNegativeButtonName(),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(
									final DialogInterface dialog,
									final int which) {
								sp.edit().putBoolean(SHOW_FLG, false).commit();
								sp.edit().putBoolean(SEND_DATA, false)
										.commit();
							}
						});

				builder.show();

			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	}
}
