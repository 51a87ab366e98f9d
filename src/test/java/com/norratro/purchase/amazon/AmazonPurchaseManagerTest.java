package com.norratro.purchase.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.norratro.GgeeSdkTest;
import com.norratro.Network;
import com.norratro.R;
import com.norratro.ios.GameHost;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.WebApiImpl;

import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    /** the program's access token of its login */
    private String token;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        GgeeSdkTest.createInstance(app, 1);
        GameHost.login();
        token = Network.getAccessToken();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A paid Amazon (v1) purchase left in AIA.bin is completed on the store at the next store call, once,
     * and the user is told of the charge.
     */
    @Test
    public void cachedPurchaseIsCompletedAtTheNextStoreCall() throws Exception {
        PendingPurchaseData data = new PendingPurchaseData();
        data.accessToken = token;
        data.coinId = 101;
        data.settlementType = "D";
        data.settlementNo = "amzn-1";
        data.settlementResult = "receipt-1";
        ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("AIA.bin", 0));
        out.writeObject(data);
        out.close();

        WebApiImpl.getUserCoinBalance(app, token);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        long end = System.currentTimeMillis() + 20000;
        while (notifications.size() == 0) {
            if (System.currentTimeMillis() > end) {
                fail("not completed");
            }
            Thread.sleep(20);
        }

        assertFalse(app.getFileStreamPath("AIA.bin").exists());
        WebApiImpl.JsonResult balance = WebApiImpl.getUserCoinBalance(app, token);
        assertEquals("600", ((BalanceResponse) balance.getJsonResult()).getCoinBalance());
        assertEquals(1, server.received("purchase.coinPurchaseComplete").size());
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.ggee_notification_msg_coin_charge_success, app.getString(R.string.ggee_monetary_unit)),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
