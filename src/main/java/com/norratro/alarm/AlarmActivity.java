/*
 * Shows the alarm message on a dialog-style screen built from the SDK's layout and lets the user
 * either open the app or close the screen. onCreate sets the layout, whose resource ids are looked
 * up by name through GgeeSdk, and passes the starting intent to showDialog. showDialog copies the
 * msg extra into the views and gives the ltype and appid extras to the button handlers.
 */
package com.norratro.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.LauncherActivityResolver;
import com.norratro.utils.android.RuntimeLog;

public class AlarmActivity extends android.app.Activity {

    /**
     * Kept so the click handler can start the launch activity.
     */
    private Activity activity = null;

    /**
     * This is the application context, used by the click handler to resolve and name the launcher
     * activity.
     */
    private Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RuntimeLog.d("********** AlarmActivity create");

        setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_dialog"));

        activity = this;
        context = getApplicationContext();
        showDialog(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void showDialog(Intent intent) {
        RuntimeLog.d("setDialog");
        String msg = intent.getStringExtra("msg");
        // ltype defaults to 0, which is LAUNCH_TYPE_SNS, when absent; both values are final so
        // that the click handler below can capture them.
        final int launchType = intent.getIntExtra("ltype", 0);
        final String appId = intent.getStringExtra("appid");
        try {
            TextView title = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_dialog_title"));
            TextView message = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_dialog_message"));
            Button btnPositive = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_dialog_btn_positive"));
            Button btnNegative = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_dialog_btn_negative"));
            Button btnNeutral = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_dialog_btn_neutral"));

            title.setText(getText(GgeeSdk.getInstance().getResourceId("R.string.ggee_application_name")));
            message.setText(msg);
            btnPositive.setVisibility(View.VISIBLE);
            btnPositive.setText(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_button_open")));
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Relaunches the app's launcher activity in a new task, bringing an existing
                    // task forward through RESET_TASK_IF_NEEDED, and then closes this screen.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setClassName(context, LauncherActivityResolver.getLauncherClassName(context));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    if (appId != null) {
                        intent.putExtra("appid", appId);
                    }
                    // Only the game launch type adds playtype=direct, and appid is forwarded only
                    // when the alarm carried one.
                    if (launchType == AlarmConstans.LAUNCH_TYPE_GAME) {
                        intent.putExtra("playtype", "direct");
                    }
                    activity.startActivity(intent);
                    AlarmActivity.this.finish();
                }
            });

            btnNeutral.setVisibility(View.VISIBLE);
            btnNegative.setText(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_button_close")));
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlarmActivity.this.finish();
                }
            });
            btnNeutral.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

}
