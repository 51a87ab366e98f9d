package com.norratro.utils.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The foreground service: an ongoing notification while the game plays. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {

    @Before
    public void setUp() {
        GgeeSdk.createInstance(RuntimeEnvironment.getApplication(), 0, "test", 0, Activity.class.getName(),
                ServiceManager.TICKET_JAPAN);
    }

    private static ServiceController<ForegroundService> start(Intent intent) {
        return Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void foregroundShowsTheGameAndBackgroundRemovesIt() {
        ServiceController<ForegroundService> service = start(new Intent("com.norratro.FOREGROUND")
                .putExtra("title", "Dragon Quest").putExtra("class_name", "com.norratro.ios.nativerpg"));
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Dragon Quest", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.norratro.ios.nativerpg", open.getComponent().getClassName());

        service.withIntent(new Intent("com.norratro.BACKGROUND")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        // restarted by the system after its process was killed: no intent
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 3));
    }

    @Test
    public void messageReplacesTheTitleAndAMissingTitleFallsBackToTheAppId() {
        Notification message = shadowOf(start(new Intent("com.norratro.FOREGROUND").putExtra("appid", "1955")
                .putExtra("message", "playing")).get()).getLastForegroundNotification();
        assertEquals("playing", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Notification appId = shadowOf(start(new Intent("com.norratro.FOREGROUND").putExtra("appid", "1955")).get())
                .getLastForegroundNotification();
        assertEquals("1955", appId.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
