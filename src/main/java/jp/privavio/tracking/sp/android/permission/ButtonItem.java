/*
 * Supplies the button dialog's labels from app metadata, falling back to fixed defaults.
 */
package jp.privavio.tracking.sp.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class ButtonItem extends AbstractItem {

	public ButtonItem(Context context) throws PackageManager.NameNotFoundException {
		super(context);
	}

	public final String getPositiveButtonName() {
		String positiveButtonName = MetaDataProxy.getString(getContext(), MetaData.alertButtonYes);
		// Null and empty both fall back, so a metadata entry set to an empty string still yields
		// the visible label "OK".
		if (positiveButtonName == null || positiveButtonName.equals("")) {
			positiveButtonName = "OK";
		}

		return positiveButtonName;
	}

	public final String getNegativeButtonName() {
		String negativeButtonName = MetaDataProxy.getString(getContext(), MetaData.alertButtonNo);
		// Same fallback rule as the positive label, with "NG" as the default.
		if (negativeButtonName == null || negativeButtonName.equals("")) {
			negativeButtonName = "NG";
		}

		return negativeButtonName;
	}
}
