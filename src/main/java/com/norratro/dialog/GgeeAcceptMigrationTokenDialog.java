/*
 * Web dialog that loads the accept-migration-token URL from ServiceManager and registers a
 * listener for the returned token. When a token arrives, the dialog is dismissed if still showing.
 * For service ids 16 or 18, the token is passed as the only argument to an
 * AcceptMigrationTokenTask. Other service ids only log the token.
 */
package com.norratro.dialog;

import android.content.Context;

import com.norratro.dialog.platform.AcceptMigrationTokenTask;
import com.norratro.dialog.platform.GgeeAcceptMigrationTokenListener;
import com.norratro.dialog.platform.ServiceWebDialog;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

public class GgeeAcceptMigrationTokenDialog extends ServiceWebDialog implements
        noProguardInterface {

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    GgeeAcceptMigrationTokenListener mListener = new GgeeAcceptMigrationTokenListener() {

      @Override
      public void onComplete(String token) {
          // Forces dismissal of the dialog if shown.
          if (isShowing()) {
              dismiss();
          }

          RuntimeLog.d("token" + token);
          if (ServiceManager.getInstance().getServiceId() == 16
                  || ServiceManager.getInstance().getServiceId() == 18) {
              // The task receives its input as an Object array holding just the token.
              Object[] tempdata = new Object[1];
              tempdata[0] = token;

              AcceptMigrationTokenTask task = new AcceptMigrationTokenTask();
              task.setContext(getContext());
              task.executeEX(tempdata);
          }
      }
    };

    public GgeeAcceptMigrationTokenDialog(Context context) {
        super(context);

        String url = ServiceManager.getInstance().get().getAcceptMigrationTokenDialogUrl();
        setMigrationTokenListener(mListener);
        setUrl(url);


    }
}
