/*
 * Web dialog that loads, at construction, the publish-migration-token URL from ServiceManager's
 * configuration; unlike the accept dialog, it registers no token listener.
 */
package com.norratro.dialog;

import android.content.Context;

import com.norratro.dialog.platform.ServiceWebDialog;
import com.norratro.service.ServiceManager;
import com.norratro.utils.noProguardInterface;

public class GgeePublishMigrationTokenDialog extends ServiceWebDialog implements
        noProguardInterface {

    public GgeePublishMigrationTokenDialog(Context context) {
        super(context);

        String url = ServiceManager.getInstance().get()
                .getPublishMigrationTokenDialogUrl();

        setUrl(url);
    }
}
