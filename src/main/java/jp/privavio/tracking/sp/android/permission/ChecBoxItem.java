/*
 * Supplies the checkbox dialog's labels from app metadata: the checkbox text and the close button
 * name. Each is replaced by a fixed Japanese default when the entry is null or empty.
 */
package jp.privavio.tracking.sp.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class ChecBoxItem extends AbstractItem {


	public ChecBoxItem(Context context) throws PackageManager.NameNotFoundException {
		super(context);
	}

	public final String getDenySelection() {
		String denySelection = MetaDataProxy.getString(getContext(), MetaData.alertDenySelection);
		if (denySelection == null || denySelection.equals("")) {
			denySelection = "IMEIを送信しない";
		}

		return denySelection;
	}

	public final String getPositiveButtonName() {
		// Reads the close-button entry, not the yes-button entry that ButtonItem uses.
		String positiveButtonName = MetaDataProxy.getString(getContext(), MetaData.alertButtonClose);
		if (positiveButtonName == null || positiveButtonName.equals("")) {
			positiveButtonName = "閉じる";
		}

		return positiveButtonName;
	}

}
