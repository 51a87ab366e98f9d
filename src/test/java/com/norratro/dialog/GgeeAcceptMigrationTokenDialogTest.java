package com.norratro.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratro.GgeeSdk;
import com.norratro.R;
import com.norratro.asia.AnotherDevice;
import com.norratro.asia.AsiaUserData;
import com.norratro.asia.LoginApi;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.ShadowPostingWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import stubs.server.GameServer;

/** The Asia service's web dialogs: notification settings, and taking over a user with a migration code. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class GgeeAcceptMigrationTokenDialogTest {

    private GameServer server;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        app = RuntimeEnvironment.getApplication();
        GgeeSdk.createInstance(app, 0, "test", 0, Activity.class.getName(), ServiceManager.TICKET_ASIA);
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static WebView webView(Dialog dialog) {
        return (WebView) ((ViewGroup) dialog.findViewById(R.id.ggee_id_service_web_dialog_layout)).getChildAt(0);
    }

    /** Waits for the migration task's result dialog. */
    private static AlertDialog resultDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(20);
        }
        return null;
    }

    /** The accept page's form leads back to the page's own URL with the code. */
    private static boolean enterCode(Dialog dialog, String token) {
        WebView web = webView(dialog);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                ServiceManager.getInstance().get().getAcceptMigrationTokenDialogUrl() + "?token=" + token);
    }

    @Test
    public void acceptedCodeMovesTheUserHereAndRestartsTheApp() throws Exception {
        AnotherDevice other = new AnotherDevice("OTHERDEVICE");
        String token = AnotherDevice.publishToken(other.login());
        GgeeAcceptMigrationTokenDialog dialog = new GgeeAcceptMigrationTokenDialog(activity);
        dialog.show();
        ShadowPostingWebView web = Shadow.extract(webView(dialog));
        assertEquals(ServiceManager.getInstance().get().getAcceptMigrationTokenDialogUrl(), web.getPostedUrl());

        assertTrue(enterCode(dialog, token));
        assertFalse(dialog.isShowing());
        AlertDialog result = resultDialog();
        assertEquals(activity.getString(R.string.ggee_accept_migration_token_success),
                shadowOf(result).getMessage().toString());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals("com.norratro.ios.nativerpg", restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        LoginApi.login(app);
        assertEquals(other.getUserId(), AsiaUserData.getInstance().getGgeeId());
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        GgeeAcceptMigrationTokenDialog dialog = new GgeeAcceptMigrationTokenDialog(activity);
        dialog.show();

        assertTrue(enterCode(dialog, "nosuchcode"));
        assertEquals(activity.getString(R.string.ggee_accept_migration_token_error),
                shadowOf(resultDialog()).getMessage().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationSettingsPageClosesWithBackWhenItHasNoHistory() {
        GgeeNotificationSettingsDialog dialog = new GgeeNotificationSettingsDialog(activity);
        dialog.show();
        WebView web = webView(dialog);
        ShadowPostingWebView posted = Shadow.extract(web);
        assertEquals(ServiceManager.getInstance().get().getDialogNotificationUrl(), posted.getPostedUrl());
        assertTrue(posted.getPostedData().contains("applicationId=" + ServiceManager.getInstance().getAppId()));

        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
