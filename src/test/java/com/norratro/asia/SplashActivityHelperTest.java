package com.norratro.asia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import com.norratro.GgeeSdk;
import com.norratro.R;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubs.server.GameServer;
import stubs.server.TicketService;

/** The Asia splash: login, version check and push registration, then the game's launch class. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityHelperTest {

    /** The host app's splash activity, which hands its lifecycle to the helper. */
    public static class SplashActivity extends Activity {
        final SplashActivityHelper helper = new SplashActivityHelper();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            helper.onCreate(savedInstanceState, this);
        }

        @Override
        protected void onResume() {
            super.onResume();
            helper.onResume();
        }

        @Override
        protected void onPause() {
            helper.onPause();
            super.onPause();
        }

        @Override
        protected void onDestroy() {
            helper.onDestroy();
            super.onDestroy();
        }
    }

    /** The game's launch class. */
    public static class GameActivity extends Activity {
    }

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        GgeeSdk.createInstance(RuntimeEnvironment.getApplication(), 0, "test", 0, GameActivity.class.getName(),
                ServiceManager.TICKET_ASIA);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the splash until it starts the next activity, shows a dialog or the time is out. */
    private static Intent runSplash(SplashActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent started = shadowOf(activity).getNextStartedActivity();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (started != null || (dialog != null && dialog.isShowing())) {
                return started;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void loggedInSplashStartsTheLaunchClass() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent started = runSplash(activity);
        assertNotNull(started);
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // the register API knows the device, the session is set for the service hosts
        assertEquals(1, server.received("/app/am/1.0.0/api/user/register/"
                + ServiceManager.getInstance().getAppId() + "/16/").size());
        assertNotNull(AsiaUserData.getInstance().getGgeeId());
        assertTrue(CookieManager.getInstance().getCookie(AsiaUserData.getInstance().getFirstUrl())
                .contains("ryoma_app_store_session_key_hash="));
    }

    @Test
    public void requiredUpdateKeepsTheGameFromStarting() throws Exception {
        TicketService.release(ServiceManager.getInstance().getAppId(), 2, 0);
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertNull(runSplash(activity));
        assertEquals(activity.getString(R.string.ggee_ticket_loader_init_error)
                .replaceAll("%%market_name%%", ServiceManager.getInstance().getMarketName()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void unreachableServerOffersToTryAgain() throws Exception {
        server.stop();
        server = null;
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertNull(runSplash(activity));
        assertEquals(activity.getString(R.string.ggee_error_dialog_msg_conn_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void userMovedToAnotherDeviceIsToldSo() throws Exception {
        // this device logs in, then its user publishes a code that another device takes
        LoginApi.login(RuntimeEnvironment.getApplication());
        String token = AnotherDevice.publishToken(
                CookieManager.getInstance().getCookie(ServiceManager.getInstance().getServerAddress()));
        assertTrue(new AnotherDevice("OTHERDEVICE").accept(token).contains("\"ok\""));

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertNull(runSplash(activity));
        assertEquals(activity.getString(PackageResource.getInstance().getIdentifier(
                "string", "ggee_asia_publish_migration_token_error")),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // closing the message ends the splash
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
