/*
 * Web dialog that loads, at construction, the notification-settings URL from ServiceManager's
 * configuration; it adds nothing beyond setting that URL.
 */
package com.norratro.dialog;

import android.content.Context;

import com.norratro.dialog.platform.ServiceWebDialog;
import com.norratro.service.ServiceManager;
import com.norratro.utils.noProguardInterface;

public final class GgeeNotificationSettingsDialog extends ServiceWebDialog implements
		noProguardInterface {

	public GgeeNotificationSettingsDialog(Context context) {
		super(context);
		String url = ServiceManager.getInstance().get().getDialogNotificationUrl();

		setUrl(url);
	}
	
}
