package com.norratro.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.norratro.androidndk.GgeeJNI;
import com.norratro.ios.GameHost;
import com.norratro.ios.nativerpg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.GameServer;

/** Local alarms the game sets: a notification or a dialog at the time, kept over a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private GameServer server;
    private Application app;
    private AlarmManager alarms;
    private int inAnHour;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        GameHost.start();
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        inAnHour = (int) (System.currentTimeMillis() / 1000) + 3600;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void notificationAtTheTime() throws Exception {
        assertEquals(0, GgeeJNI.alarmSet(inAnHour, 7, 0, 1, "Your stamina is full"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(inAnHour * 1000L, alarm.getTriggerAtMs());
        assertEquals("30007,", AlarmUtil.getAlarmList(app));

        ring(alarm);

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(30007);
        assertEquals("Your stamina is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(nativerpg.class.getName(), open.getComponent().getClassName());
        assertEquals("direct", open.getStringExtra("playtype"));
        assertEquals("1955", open.getStringExtra("appid"));
        assertEquals("", AlarmUtil.getAlarmList(app));
        assertFalse(AlarmReceiverService.wakeLock.isHeld());
    }

    @Test
    public void dialogAtTheTime() throws Exception {
        assertEquals(0, GgeeJNI.alarmSet(inAnHour, 8, 1, 0, "The event starts"));
        ring(shadowOf(alarms).getNextScheduledAlarm());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
        AlarmActivity dialog = Robolectric.buildActivity(AlarmActivity.class, started).setup().get();
        assertEquals(app.getString(app.getApplicationInfo().labelRes), text(dialog, "ggee_dialog_title"));
        assertEquals("The event starts", text(dialog, "ggee_dialog_message"));
        assertEquals("閉じる", text(dialog, "ggee_dialog_btn_negative"));
        ((Button) view(dialog, "ggee_dialog_btn_positive")).performClick();
        Intent open = shadowOf(dialog).getNextStartedActivity();
        assertEquals(nativerpg.class.getName(), open.getComponent().getClassName());
        assertNull(open.getStringExtra("playtype"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void cancelledAlarmDoesNotRing() {
        assertEquals(0, GgeeJNI.alarmSet(inAnHour, 7, 0, 0, "Your stamina is full"));
        assertEquals(0, GgeeJNI.alarmCancel(7));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals("", AlarmUtil.getAlarmList(app));
    }

    @Test
    public void rearmedAfterReboot() {
        assertEquals(0, GgeeJNI.alarmSet(inAnHour, 7, 0, 0, "Stamina: full, come back"));
        assertEquals(0, GgeeJNI.alarmSet(inAnHour - 7200, 9, 0, 0, "Already past"));
        // the alarms are gone after a reboot
        for (ShadowAlarmManager.ScheduledAlarm alarm : new java.util.ArrayList<>(shadowOf(alarms).getScheduledAlarms())) {
            alarms.cancel(alarm.operation);
        }

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm rearmed = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(inAnHour * 1000L, rearmed.getTriggerAtMs());
        assertEquals("Stamina: full, come back", shadowOf(rearmed.operation).getSavedIntent().getStringExtra("msg"));
        assertEquals("30007,", AlarmUtil.getAlarmList(app));
    }

    @Test
    public void alarmTypes() {
        // action 0 notification / 1 dialog, launch 0 social / 1 the game, and a message
        assertEquals(-5, GgeeJNI.alarmSet(inAnHour, 7, 2, 0, "?"));
        assertEquals(-5, GgeeJNI.alarmSet(inAnHour, 7, 0, 2, "?"));
        assertEquals(-5, GgeeJNI.alarmSet(inAnHour, 7, 0, 0, ""));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /** The time comes: the alarm's broadcast, then the service it starts. */
    private void ring(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmReceiverService.class.getName(), service.getComponent().getClassName());
        assertTrue(AlarmReceiverService.wakeLock.isHeld());
        ServiceController<AlarmReceiverService> controller =
                Robolectric.buildService(AlarmReceiverService.class, service).create().startCommand(0, 1);
        GameHost.waitFor(() -> !AlarmReceiverService.wakeLock.isHeld());
        controller.destroy();
    }

    private static android.view.View view(AlarmActivity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    private static String text(AlarmActivity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }
}
