package com.norratro.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.norratro.ios.GameHost;
import com.norratro.ios.nativerpg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;

/** Push: the app registers for C2DM and with the platform server; a pushed message becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private GameServer server;
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        activity = GameHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** One test only reaches the server: RegistUrl takes the server's address once, at its first use. */
    @Test
    public void registersWithThePlatformServer() throws Exception {
        // C2DM reports an error: the registration is due again
        registration("error", "SERVICE_NOT_AVAILABLE");
        GameHost.waitFor(() -> "true".equals(C2dmRegistration.getRetryStatus(app)));
        assertEquals(0, C2dmManager.getInstance().getSettings().getState(app, 1));

        // with the id of an earlier registration: not sent before the login, sent after it
        C2dmRegistration.saveRegistrationId(app, "APA91-device-0");
        C2dmManager.getInstance().getLoginCallback().onLoginResult(activity, 1);
        assertTrue(server.received("gcm.registNotification").isEmpty());
        GameHost.login();
        C2dmManager.getInstance().getLoginCallback().onLoginResult(activity, 1);
        assertEquals("APA91-device-0", server.received("gcm.registNotification").get(0).param("registrationId"));
        assertEquals(1, C2dmManager.getInstance().getSettings().getState(app, 1));

        // C2DM gives a new id: the app hands it to the platform server
        registration("registration_id", "APA91-device-1");
        GameHost.waitFor(() -> server.received("gcm.registNotification").size() == 2);
        GameServer.Request posted = server.received("gcm.registNotification").get(1);
        assertEquals("1", posted.param("status"));
        assertEquals("APA91-device-1", posted.param("registrationId"));
        assertEquals("1955", posted.param("appId"));
        assertEquals("APA91-device-1", C2dmRegistration.getRegistrationId(app));

        // an empty id keeps the stored one for the retry
        GameHost.waitFor(() -> C2dmManager.getInstance().getSettings().getState(app, 1) == 1);
        registration("registration_id", "");
        GameHost.waitFor(() -> C2dmManager.getInstance().getSettings().getState(app, 1) == 0);
        assertEquals("APA91-device-1", C2dmRegistration.getRegistrationId(app));
    }

    @Test
    public void messageBecomesANotificationThatOpensTheGame() throws Exception {
        push("5");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        GameHost.waitFor(() -> shadowOf(nm).getNotification(5) != null);
        Notification n = shadowOf(nm).getNotification(5);
        assertEquals("A friend sent you a gift", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // tapped: the receiver opens the game with the message's parameters
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(nativerpg.class.getName(), open.getComponent().getClassName());
        assertEquals("gift=12", open.getStringExtra("b"));
        assertEquals("1955", open.getStringExtra("g"));
    }

    @Test
    public void messageWhileTheScreenIsOffIsShownAgainWhenItTurnsOn() throws Exception {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        push("0");
        GameHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent later = shadowOf(app).getNextStartedService();
        assertEquals(C2DMScreenService.class.getName(), later.getComponent().getClassName());
        long received = later.getLongExtra("receive_time", 0);

        C2DMScreenService service =
                Robolectric.buildService(C2DMScreenService.class, later).create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(received, n.when);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** C2DM's answer to the app's registration. */
    private void registration(String key, String value) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName()).putExtra(key, value));
    }

    /** C2DM delivers a message (version 2) for the game. */
    private void push(String id) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).setPackage(app.getPackageName())
                .putExtra("v", "2").putExtra("m", "A friend sent you a gift").putExtra("b", "gift=12")
                .putExtra("id", id).putExtra("g", "1955"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
