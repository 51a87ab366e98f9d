package com.norratro.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.norratro.GgeeSdkTest;
import com.norratro.R;
import com.norratro.ios.GameHost;
import com.norratro.utils.service.ServiceQuery;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.GameServer;

/** The fallback GgeeSdk installs for the web pages' Facebook calls: one dialog per call, answered by OK. */
@RunWith(RobolectricTestRunner.class)
public class FacebookApiErrorTest {

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachCallShowsADialogNamedAfterItAndReturns0OnOk() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GgeeSdkTest.createInstance(activity.getApplication(), 1);
        final FacebookApiInterface facebook = FacebookManager.getInstance().getInterface();

        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.facebookFeedMe(activity, "{\"version\":\"1\"}", 0));
        GameHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        assertEquals("facebookFeedMe", shadowOf(dialog).getTitle().toString());
        assertTrue(ServiceQuery.isOriginalMarket());    // the store's own market: the call is not supported
        assertEquals(activity.getString(R.string.ggee_not_support_msg), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, (int) call.get(10, TimeUnit.SECONDS));
    }
}
