/*
 * Runs the splash screen in front of the game. It checks the launch intent, then logs in and
 * checks the app version on separate threads while a Handler sequences the UI through message
 * codes. Message 2 ends the minimum splash time and later shows progress. A successful login posts
 * 0, and startGame keeps re-posting 0 until both splashDone and versionChecked are true before
 * launching the game activity. Login failures post 3 or 4 to show dialogs, and the register path
 * logs out and posts 5 to restart the app. While the splash is paused, any message finishes the
 * activity; once an update is required, messages are ignored.
 */
package com.norratro.asia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.ActivityCallback;
import com.norratro.GgeeSdk;
import com.norratro.c2dm.C2dmManager;
import com.norratro.purchase.googlev3.BalanceListener;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.service.PackageResource;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.AppVersionChecker;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.utils.service.ServiceQuery;

import java.util.List;

import org.json.JSONObject;

/**
 * Splash activity helper
 */
public class SplashActivityHelper implements ActivityCallback {
    private Activity activity;
    /**
     * Used both for the minimum splash time and for the further delay before the progress view
     * shows. At 2000 ms, message 2 arrives about 2 s after onCreate and message 1 about 4 s after
     * it.
     */
    private int splashDelayMs = 2000;
    /**
     * Set by message 2; startGame launches only when this and versionChecked are both true.
     */
    private boolean splashDone = false;
    /**
     * Set by the version-check thread on every outcome, including an exception, so a failed check
     * does not hold up startGame.
     */
    private boolean versionChecked = false;
    /**
     * When true, the handler drops every message unless paused, so the game is not started from
     * this class.
     */
    private boolean versionUpdateRequired = false;
    private boolean paused = false;
    /**
     * Limits onResume to one extra message 2 until onCreate resets it.
     */
    private boolean resumeScheduled = false;
    /**
     * The dialog currently shown, kept so the handler's pause branch can dismiss it before
     * finishing.
     */
    private AlertDialog dialog = null;
    /**
     * Error code from the last failed login; empty until the server reports a non-ok stat. It
     * chooses the register dialog variant and appears in the support mail subject and body.
     */
    private String errorCode = "";

    /**
     * Built with the no-argument constructor, so it delivers on the looper of the thread that
     * creates this helper; the worker threads post here to reach the UI.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                // activity is null after onDestroy, or may be finishing, when a delayed or
                // worker-thread message arrives; in either case the message is dropped.
                if ((SplashActivityHelper.this.activity == null) 
                        || SplashActivityHelper.this.activity.isFinishing()) {
                    return;
                }

                // Any message that reaches a paused splash closes it. For example, if the user
                // leaves within the first 2 s, the pending message 2 dismisses the dialog and
                // finishes the activity.
                if (SplashActivityHelper.this.paused) {
                    RuntimeLog.d("mIsPause finish");
                    if ((SplashActivityHelper.this.dialog != null) 
                            && SplashActivityHelper.this.dialog.isShowing()) {
                        SplashActivityHelper.this.dialog.dismiss();
                    }
                    SplashActivityHelper.this.activity.finish();
                    return;
                } else if (SplashActivityHelper.this.versionUpdateRequired) {
                    RuntimeLog.d("VersionUP dialog handle return");
                    return;
                }
                RuntimeLog.d("handler what:" + msg.what);
                switch (msg.what) {
                case 0:
                    SplashActivityHelper.this.startGame();
                    break;
                case 1:
                    SplashActivityHelper.this.showProgress();
                    break;
                case 2:
                    // The minimum splash time is over; the progress view appears only after one
                    // more splashDelayMs.
                    SplashActivityHelper.this.splashDone = true;
                    SplashActivityHelper.this.handler.sendEmptyMessageDelayed(1, 
                            SplashActivityHelper.this.splashDelayMs);
                    break;
                case 3:
                    // obj carries the message string already resolved by the login thread.
                    SplashActivityHelper.this.showErrorDialog((String) msg.obj);
                    break;
                case 4:
                    SplashActivityHelper.this.showRegisterErrorDialog();
                    break;
                case 5:
                    SplashActivityHelper.this.showUninstallCompleteDialog();
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                RuntimeLog.e("handleMessage Error", e);
            }
        }
    };

    /**
     * onCreate
     * @param savedInstanceState savedInstanceState
     * @param activity activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState, Activity activity) {
        this.activity = activity;

        // False means the activity was finished as a duplicate or relaunched after a browser
        // return, so none of the setup runs.
        if (handleLaunchIntent()) {
            // Initialize variables
            TrackingUtil.trackPageView("asia_splash");
            // Reset so that a helper reused for another onCreate starts a fresh sequence; paused
            // is left as it is.
            this.splashDone = false;
            this.versionChecked = false;
            this.versionUpdateRequired = false;
            this.resumeScheduled = false;

            InAppBillingV3.startRecoveryAsync(activity.getApplicationContext(), 
                    ServiceManager.getInstance().getAppId(), 
                    new BalanceListener() {
                @Override
                public void onBalanceUpdated(String balance) {
                }
            });

            // Set content view
            activity.setContentView(
                    PackageResource.getInstance().getIdentifier("layout", "ggee_asia_splash"));

            // User Login
            checkLoginStatus();

            // Check Version
            checkAppVersion();

            // Show Progress state
            this.handler.sendEmptyMessageDelayed(2, this.splashDelayMs);
        }
    }

    @Override
    public void onPause() {
        this.paused = true;
        RuntimeLog.d("onPause");
    }

    @Override
    public void onResume() {
        this.paused = false;
        RuntimeLog.d("onResume");
        // onCreate has already posted message 2, so the first onResume after it posts a second
        // one; later resumes post nothing until onCreate runs again.
        if (!this.resumeScheduled) {
            this.resumeScheduled = true;
            this.handler.sendEmptyMessageDelayed(2, this.splashDelayMs);
        }
    }

    @Override
    public void onDestroy() {
        // Nulled so the handler and the login thread's error path stop touching the destroyed
        // activity.
        this.activity = null;
        RuntimeLog.d("onDestroy");
    }

    /**
     * Runs the login request off the UI thread and turns its outcome into handler messages. It
     * runs again each time the error dialog's button is pressed.
     */
    private void checkLoginStatus() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String content = LoginApi.login(SplashActivityHelper.this.activity);
                    // An empty response counts as a connection failure; a null one throws and
                    // reaches the same dialog through the catch.
                    if (content.length() == 0) {
                        SplashActivityHelper.this.handler.sendMessage(SplashActivityHelper.this.handler
                                .obtainMessage(3, SplashActivityHelper.this.activity
                                        .getString(PackageResource.getInstance().getIdentifier(
                                                "string", "ggee_error_dialog_msg_conn_error"))));
                    } else {
                        JSONObject root = new JSONObject(content);
                        String stat = root.getString("stat");
                        // A stat of ok posts message 0 at once; startGame itself then waits for
                        // the splash and version flags.
                        if (stat.equals("ok")) {
                            // login success;
                            SplashActivityHelper.this.handler.sendEmptyMessage(0);
                            try {
                                // Push registration runs only when getState returns 0 for argument
                                // 1. Its failures are ignored, so they cannot turn a successful
                                // login into an error dialog.
                                if (C2dmManager.getInstance().getSettings()
                                        .getState(SplashActivityHelper.this.activity, 1) == 0) {
                                    C2dmManager.getInstance().getRegistrar()
                                            .register(SplashActivityHelper.this.activity, "1");
                                }
                            } catch (Exception e) {
                            }
                        } else {
                            // The server code is kept for later dialogs and the mail. P112 gets
                            // the generic dialog with a retry button; every other code gets the
                            // register error dialog through message 4.
                            SplashActivityHelper.this.errorCode = root.getString("code");
                            RuntimeLog.e("login error : " + SplashActivityHelper.this.errorCode);
                            if (SplashActivityHelper.this.errorCode.equals("P112")) {
                                SplashActivityHelper.this.handler.sendMessage(SplashActivityHelper.this.handler
                                        .obtainMessage(3, SplashActivityHelper.this.activity
                                                .getString(PackageResource.getInstance().getIdentifier(
                                                        "string", "ggee_asia_register_unknown_error"))));
                            } else {
                                // Publish migration token error or register
                                // error
                                SplashActivityHelper.this.handler.sendMessage(SplashActivityHelper.this.handler
                                        .obtainMessage(4));
                            }
                        }
                    }
                } catch (Exception e) {
                    // JSON errors, missing fields and network failures all land here; the
                    // connection-error dialog is posted only if the activity is still alive.
                    RuntimeLog.e("login error", e);
                    if ((SplashActivityHelper.this.activity == null) 
                            || SplashActivityHelper.this.activity.isFinishing()) {
                        return;
                    }
                    SplashActivityHelper.this.handler.sendMessage(SplashActivityHelper.this.handler
                            .obtainMessage(3, SplashActivityHelper.this.activity
                                    .getString(PackageResource.getInstance().getIdentifier(
                                            "string", "ggee_error_dialog_msg_conn_error"))));
                }
            }
        }).start();
    }

    /**
     * Polls every 500 ms until both flags are set. For example, if login succeeds at 300 ms and
     * the splash is done at 2000 ms, it runs near 300, 800, 1300 and 1800 ms and launches near
     * 2300 ms, provided the version check has finished. The splash finishes even if the game
     * activity fails to start.
     */
    private synchronized void startGame() {
        RuntimeLog.d("startGame start");
        if (this.splashDone && this.versionChecked) {
            TrackingUtil.trackPageView("playgame");
            this.activity.overridePendingTransition(android.R.anim.fade_in, 
                    android.R.anim.fade_out);
            Intent gameIntent = new Intent(Intent.ACTION_MAIN);
            // The game's activity class name comes from GgeeSdk and is resolved inside this app's
            // package.
            gameIntent.setComponent(new ComponentName(this.activity.getPackageName(), 
                    GgeeSdk.getInstance().getClassName()));
            try {
                this.activity.startActivity(gameIntent);
            } catch (Exception e) {
                RuntimeLog.e("start Game error", e);
            }
            this.activity.finish();
        } else {
            this.handler.sendEmptyMessageDelayed(0, 500);
        }
    }

    /**
     * Returns true only when the splash should run normally; in both other cases this activity is
     * finished first.
     */
    private boolean handleLaunchIntent() {
        boolean ret = false;
        RuntimeLog.d("" + this.activity.getIntent());
        // Check duplicated intent
        if (!this.activity.isTaskRoot() 
                && ((this.activity.getIntent().getFlags() & 
                        Intent.FLAG_ACTIVITY_NEW_TASK) != 0)) {
            // Duplicated intent found. Finish this activity.
            RuntimeLog.d("intent finish");
            this.activity.finish();
        } else if (!this.activity.isTaskRoot() 
                && (this.activity.getIntent().getFlags() == 0) 
                && Intent.ACTION_VIEW.equals(this.activity.getIntent().getAction())) {
            // backButton event from browser.
            RuntimeLog.d("get back from browser");
            // restart app
            Intent intent = this.activity.getIntent();
            // setFlags replaces every flag on the reused intent, and REORDER_TO_FRONT brings an
            // existing instance forward instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            this.activity.finish();
            this.activity.startActivity(intent);
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Runs AppVersionChecker off the UI thread. Only a false result sets versionUpdateRequired,
     * and versionChecked becomes true whatever happens.
     */
    private void checkAppVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppVersionChecker appVersionCheck = new AppVersionChecker();
                    boolean versionOk = appVersionCheck.checkAppVersion(SplashActivityHelper.this.activity);
                    if (!versionOk) {
                        SplashActivityHelper.this.versionUpdateRequired = true;
                    }
                } catch (Exception e) {
                    RuntimeLog.d("AppVersionCheckDalvik error");
                    SplashActivityHelper.this.versionChecked = true;
                }
                SplashActivityHelper.this.versionChecked = true;
                RuntimeLog.d("Version check ok");
            }
        }).start();
    }

    /**
     * Handles message 1. The view id is looked up by name through PackageResource, so the layout
     * must contain ggee_asia_id_splash_progress.
     */
    private void showProgress() {
        RuntimeLog.d("visibleProgress start");

        // getting Views
        this.activity.findViewById(PackageResource.getInstance().getIdentifier(
                "id", "ggee_asia_id_splash_progress")).setVisibility(View.VISIBLE);
    }

    /**
     * Shows a one-button dialog whose button clears the stored dialog and restarts the login,
     * which may bring this dialog back on another failure.
     */
    private void showErrorDialog(final String message) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SplashActivityHelper.this.dialog = new AlertDialog.Builder(SplashActivityHelper.this.activity)
                        .setCancelable(false)
                        .setMessage(message)
                        .setPositiveButton(SplashActivityHelper.this.activity.getString(
                                PackageResource.getInstance().getIdentifier("string", "ggee_Main_Yes")), 
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SplashActivityHelper.this.dialog = null;
                                SplashActivityHelper.this.checkLoginStatus();
                            }
                        }).create();
                SplashActivityHelper.this.dialog.show();
            }
        });
    }

    /**
     * Code P75 gets a close-only dialog that finishes the activity. Any other code offers a
     * register retry, a support mail and a plain exit; the last two both finish the activity.
     */
    private void showRegisterErrorDialog() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivityHelper.this.activity)
                        .setCancelable(false);

                if (SplashActivityHelper.this.errorCode.equals("P75")) {
                    builder.setMessage(PackageResource.getInstance().getIdentifier(
                            "string", "ggee_asia_publish_migration_token_error"));
                    builder.setPositiveButton(SplashActivityHelper.this.activity.getString(PackageResource
                            .getInstance().getIdentifier("string", "ggee_button_close")), 
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SplashActivityHelper.this.dialog = null;
                            SplashActivityHelper.this.activity.finish();
                        }
                    });
                } else {
                    builder.setMessage(PackageResource.getInstance().getIdentifier(
                            "string", "ggee_asia_register_error"));
                    builder.setPositiveButton(SplashActivityHelper.this.activity.getString(PackageResource
                            .getInstance().getIdentifier("string", "ggee_Main_Yes")), 
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // try again
                            showConfirmRegisterDialog();
                        }
                    }).setNegativeButton(SplashActivityHelper.this.activity.getString(PackageResource
                            .getInstance().getIdentifier("string", "ggee_asia_support_button")), 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // support mail
                                    SplashActivityHelper.this.dialog = null;
                                    sendSupportMail();
                                    SplashActivityHelper.this.activity.finish();
                                }
                            }).setNeutralButton(SplashActivityHelper.this.activity.getString(PackageResource
                                    .getInstance().getIdentifier("string", "ggee_MainFinish_OKButton")), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SplashActivityHelper.this.dialog = null;
                                            SplashActivityHelper.this.activity.finish();
                                        }
                                    });
                }

                SplashActivityHelper.this.dialog = builder.create();
                SplashActivityHelper.this.dialog.show();
            }
        });
    }

    /**
     * Called from a dialog click, so it already runs on the UI thread. Yes logs out, which leads
     * to message 5; the other button finishes the activity.
     */
    private void showConfirmRegisterDialog() {
        this.dialog = new AlertDialog.Builder(this.activity).setCancelable(false)
                .setMessage(PackageResource.getInstance().getIdentifier(
                        "string", "ggee_asia_register_confirm"))
                .setPositiveButton(this.activity.getString(PackageResource.getInstance().getIdentifier(
                        "string", "ggee_Main_Yes")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // try again
                        logout();
                    }
                }).setNegativeButton(this.activity.getString(PackageResource.getInstance().getIdentifier(
                        "string", "ggee_MainFinish_OKButton")), 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog, int which) {
                        SplashActivityHelper.this.dialog = null;
                        SplashActivityHelper.this.activity.finish();
                    }
                }).create();
        this.dialog.show();
    }

    /**
     * Reached through message 5 after logout; its button restarts the app.
     */
    private void showUninstallCompleteDialog() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SplashActivityHelper.this.dialog = new AlertDialog.Builder(SplashActivityHelper.this.activity)
                        .setCancelable(false)
                        .setMessage(PackageResource.getInstance().getIdentifier(
                                "string", "ggee_ticket_rpk_all_uninstall_complete"))
                        .setPositiveButton(SplashActivityHelper.this.activity.getString(PackageResource
                                .getInstance().getIdentifier("string", "ggee_Main_Yes")), 
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SplashActivityHelper.this.dialog = null;
                                restartApp();
                            }
                        }).create();
                SplashActivityHelper.this.dialog.show();
            }
        });
    }

    /**
     * Builds a mail to the region's support address. Under a fixed heading it carries the error
     * code, the user agent and the session support info, with three blank lines left above for the
     * user's own text.
     */
    private void sendSupportMail() {
        int versionCode = 0;
        try {
            PackageInfo pi = this.activity.getPackageManager().getPackageInfo(
                    this.activity.getPackageName(), PackageManager.GET_META_DATA);
            versionCode = pi.versionCode;
        } catch (Exception e) {
        }

        String body = "\n\n\n";
        body += this.activity.getString(PackageResource.getInstance().getIdentifier(
                "string", "ggee_support_mail_do_not_delete_this_section"));
        body += "\n";
        body += "Error Code: " + this.errorCode + "\n";
        body += "User Agent: " + ServiceQuery.getUserAgent() + "\n";
        SessionInfo sessionInfo = new SessionInfo("/");
        body += sessionInfo.getSupportInfo(this.activity.getApplicationContext());

        Uri uri = Uri.parse("mailto:" + RegionManager.getInstance().getSupportEmailAddress());
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        // The subject joins service id, app id and error code with dots; for example svc, 42 and
        // P80 give svc.42.P80.
        it.putExtra(Intent.EXTRA_SUBJECT, ServiceManager.getInstance().getServiceId() + "." 
                + ServiceManager.getInstance().getAppId() + "." + this.errorCode);
        it.putExtra(Intent.EXTRA_TEXT, body);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failure to start a mail app, such as when none is installed, is ignored; the caller
        // finishes the activity anyway.
        try {
            this.activity.startActivity(it);
        } catch (Exception e) {
        }
    }

    /**
     * Clears the session, all WebView cookies and the preference store, then posts message 5.
     * Because it goes through the handler, a splash paused by then is finished instead of showing
     * the dialog.
     */
    private void logout() {
        RuntimeLog.d("resign");

        // Clear SessionID
        SessionInfo sessionInfo = new SessionInfo("/");
        sessionInfo.clear();

        // Delete cookie
        CookieManager cookieMan = CookieManager.getInstance();
        cookieMan.removeSessionCookie();
        cookieMan.removeAllCookie();

        // Make Sure Cookie be removed
        CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
        // Flushes the cookie removal to persistent storage.
        cookieSyncManager.sync();

        PreferenceStore.clear(this.activity.getApplicationContext());

        this.handler.sendMessage(this.handler.obtainMessage(5));
    }

    /**
     * Finds this package's launcher activity by querying ACTION_MAIN with CATEGORY_LAUNCHER and
     * queues its launch. It then kills the current process, so the relaunched activity starts in a
     * new process after the logout.
     */
    private void restartApp() {
        TrackingUtil.unlock(this.getClass().getSimpleName());
        this.activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        String classname = "";
        List<ResolveInfo> list = this.activity.getPackageManager().queryIntentActivities(i, 0);
        for (ResolveInfo resolve : list) {
            if (resolve.activityInfo.packageName.equals(this.activity.getPackageName())) {
                classname = resolve.activityInfo.name;
                break;
            }
        }
        i.setClassName(this.activity, classname);
        this.activity.finish();
        this.activity.startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
