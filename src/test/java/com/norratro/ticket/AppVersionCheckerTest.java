package com.norratro.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.GameServer;
import stubs.server.TicketService;

/** The app and SDK version and maintenance check against the jacket server's versionInfo. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionCheckerTest {

    private GameServer server;
    private Activity activity;
    private String appId;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        GgeeSdk.createInstance(RuntimeEnvironment.getApplication(), 0, "test", 0, Activity.class.getName(),
                ServiceManager.TICKET_JAPAN);
        appId = ServiceManager.getInstance().getAppId();
        activity = Robolectric.setupActivity(Activity.class);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private AlertDialog check(boolean expected) {
        assertEquals(expected, new AppVersionChecker().checkAppVersion(activity));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerAppVersionAsksForTheUpdateInTheMarket() {
        TicketService.release(appId, 2, 0);

        AlertDialog dialog = check(false);
        // versionInfo/{serviceId}/{appId}/{versionCode}
        assertEquals(1, server.received("/jacket/1.0.0/rest/versionInfo/1/" + appId + "/1").size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(ServiceManager.getInstance().getMarketSearchBase() + activity.getPackageName(), market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void maintenanceShowsTheServersMessageAndEnds() {
        TicketService.maintenance("maintenance until 15:00");

        AlertDialog dialog = check(false);
        assertEquals("maintenance until 15:00", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upToDateAppPasses() {
        TicketService.release(appId, 1, 0);

        assertNull(check(true));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sdkVersionAboveTheAppsVersionNameAsksForTheUpdate() {
        // versionName 1.0 counts as 10
        TicketService.release(appId, 1, 11);

        assertTrue(shadowOf(check(false)).getMessage().toString().contains(ServiceManager.getInstance().getMarketName()));
    }

    @Test
    public void unreachableServerLetsTheAppStart() {
        server.stop();
        server = null;

        assertNull(check(true));
    }
}
