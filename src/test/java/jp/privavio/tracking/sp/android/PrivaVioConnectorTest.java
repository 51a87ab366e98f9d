package jp.privavio.tracking.sp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import java.util.List;

import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.flash.FlashConnector;
import jp.privavio.tracking.sp.android.permission.DialogType;
import jp.privavio.tracking.sp.android.unity.UnityConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.GameServer;

/** The PrivaVio jobs against the tracking server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrivaVioConnectorTest {

	private static final String ACCESS_CODE = "CHANGE_ME_ACCESS_CODE";

	private GameServer server;
	private Context app;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences("PRIVAVIOSharedPreference", Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void referrerBroadcastIsStoredSentAndOpensTheBrowser() throws Exception {
		metaData("GMO_MARS_REFERRER", "utm_source%3Dcampaign");
		metaData("GMO_MARS_BROWSER", "referrer");

		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source%3Dcampaign%23tok42%23"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("tok42", prefs.getString("Mark", null));
		assertEquals("utm_source%3Dcampaign", prefs.getString("Referrer", null));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith(server.getUrl() + "/app/virgin?"));
		assertTrue(prefs.getBoolean("OpenedBrowser", false));

		GameServer.Request sent = await("/app/referrer", 1).get(0);
		assertEquals("tok42", sent.param("mark"));
		assertEquals("utm_source=campaign", sent.param("referrer"));
		assertEquals(ACCESS_CODE, sent.param("accessCode"));
	}

	@Test
	public void trackIsSentOnceADayAndOpensTheBrowserOnce() throws Exception {
		PrivaVioConnector.track(app);

		GameServer.Request track = await("/app/track", 1).get(0);
		assertEquals("start", track.param("eventType"));
		assertEquals(ACCESS_CODE, track.param("accessCode"));
		assertEquals("000000000000000", prefs.getString("googleAdId", null));
		assertEquals(1, server.received("/app/status").size());
		Intent browser = nextStartedActivity();
		assertTrue(browser.getDataString().startsWith(server.getUrl() + "/app/virgin?"));

		PrivaVioConnector.track(app);
		settle();
		assertEquals(1, server.received("/app/track").size());

		prefs.edit().putString("trackDay", "20000101").commit();
		PrivaVioConnector.track(app);
		await("/app/track", 2);
		settle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void eventAndOrderAreSentWithTheirFields() throws Exception {
		PrivaVioConnector.event(app, "E100", "member1");
		PrivaVioOrderDetail detail = new PrivaVioOrderDetail();
		detail.add("A1", "Sword", 300, 4);
		PrivaVioConnector.order(app, "order1", 1200, "member1", detail);

		GameServer.Request event = await("/app/event", 1).get(0);
		assertEquals("custom", event.param("eventType"));
		assertEquals("E100", event.param("eventCode"));
		assertEquals("member1", event.param("memberId"));
		assertEquals(ACCESS_CODE, event.param("accessCode"));
		GameServer.Request order = await("/app/order", 1).get(0);
		assertEquals("itemOrder", order.param("eventType"));
		assertEquals("order1", order.param("orderId"));
		assertEquals("1200", order.param("total"));
		assertEquals("{A1,Sword,300.0,4,1200.0}", order.param("detail"));

		// the detail is Serializable: its order lines go with it
		new java.io.ObjectOutputStream(new java.io.ByteArrayOutputStream()).writeObject(detail);
	}

	@Test
	public void permissionChoiceIsStoredAndHonoured() throws Exception {
		metaData("GMO_MARS_ALERT_TITLE", "Send usage data?");
		metaData("GMO_MARS_ALERT_BUTTON_NO", "No");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		PrivaVioConnector.setupPermission(DialogType.button, activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs.getBoolean("showedDialog", true));
		assertFalse(prefs.getBoolean("sendData", true));

		ShadowAlertDialog.reset();
		PrivaVioConnector.setupPermission(DialogType.button, activity);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		PrivaVioConnector.event(app, "E1");
		settle();
		assertEquals(0, server.received("/app/event").size());

		PrivaVioConnector.repairPermission(DialogType.checkbox, activity);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean("sendData", false));
		await("/app/track", 1);
		PrivaVioConnector.event(app, "E2");
		assertEquals("E2", await("/app/event", 1).get(0).param("eventCode"));
	}

	@Test
	public void flashFunctionReachesTheConnector() throws Exception {
		FREContext context = new FlashConnector().createContext("");
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());

		context.getFunctions().get("order").call(context, new FREObject[] { FREObject.newObject("order7"),
				FREObject.newObject(500), FREObject.newObject("member7"),
				FREObject.newObject("{A1,Sword,250.0,2,500.0}{B2,Shield,0.0,1,0.0}") });

		GameServer.Request order = await("/app/order", 1).get(0);
		assertEquals("500", order.param("total"));
		assertEquals("{A1,Sword,250.0,2,500.0}{B2,Shield,0.0,1,0.0}", order.param("detail"));
	}

	@Test
	public void unityCallReachesTheConnectorWithItsAccessCodeAndDeviceId() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityConnector.init(activity, "device-1", "true");

		UnityConnector.event(activity, "UNITY-CODE", "E5", "member5");

		GameServer.Request event = await("/app/event", 1).get(0);
		assertEquals("UNITY-CODE", event.param("accessCode"));
		assertEquals("E5", event.param("eventCode"));
		// SHA-256 of "device-1"
		assertEquals(64, event.param("deviceId").length());
		assertEquals(UnityConnector.getDeviceId(activity), event.param("deviceId"));
		assertFalse(event.param("deviceId").contains("device-1"));
	}

	private static void metaData(String name, String value) {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf(c.getPackageManager()).getInternalMutablePackageInfo(c.getPackageName()).applicationInfo.metaData
				.putString(name, value);
	}

	private List<GameServer.Request> await(String path, int count) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (server.received(path).size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(path, count, server.received(path).size());
		return server.received(path);
	}

	private static Intent nextStartedActivity() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
				&& System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull(intent);
		return intent;
	}

	/** Gives work that should not happen the time to show. */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
