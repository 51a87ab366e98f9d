package com.norratro.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import com.norratro.GgeeSdk;
import com.norratro.R;
import com.norratro.kakao.auth.KakaoUser;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PreferenceStore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.GameServer;
import stubs.server.KakaoService;

/** The Kakao splash (auto-login) of a Kakao app against the Kakao and game server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class GgeeKakaoSplashTest extends KakaoTestBase {

	private static final String GAME = "com.norratro.ios.nativerpg";

	@Before
	public void setUpApp() {
		GgeeSdk.createInstance(app, 0, "game", 0, GAME, ServiceManager.TICKET_KOREA_KAKAO);
		ServiceManager.getInstance().setAppId("1955");
		// the app's login activity, marked for the splash
		ActivityInfo login = new ActivityInfo();
		login.packageName = app.getPackageName();
		login.name = TestKakaoLogin.class.getName();
		login.metaData = new Bundle();
		login.metaData.putBoolean("kakao_login_activity", true);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(login);
	}

	@Test
	public void splashWithoutTokensStartsTheLoginActivity() throws Exception {
		Intent next = runSplash();
		assertEquals(TestKakaoLogin.class.getName(), next.getComponent().getClassName());
		assertTrue(server.received("/api/kakao/").isEmpty());
	}

	@Test
	public void splashWithTokensLogsInAndStartsTheGame() throws Exception {
		signInApp();
		Intent next = runSplash();

		assertEquals(GAME, next.getComponent().getClassName());
		GameServer.Request login = server.received("/app/am/1.0.0/api/kakao/register/1955").get(0);
		assertEquals(USER_ID, login.param("externalUserNo"));
		assertEquals(TOKEN, login.param("accessToken"));
		String userNo = KakaoUser.getInstance().getAppUserNo();
		assertNotNull(userNo);
		assertEquals(userNo, GgeeKakaoApi.getGgeeMyInfo(app).getUserId());
		// the session cookies (Secure: for https only)
		String cookies = CookieManager.getInstance().getCookie(server.getUrl().replace("http:", "https:") + "/");
		assertTrue(cookies, cookies.contains("ryoma_app_store_session_key=") && cookies.contains("service_id=14"));
		// the app user number of a Kakao user
		assertEquals(userNo, GgeeKakaoApi.getAppUserNo(app, USER_ID));
		assertEquals("", GgeeKakaoApi.getAppUserNo(app, "unknown"));
	}

	@Test
	public void rejectedTokensSendTheSplashBackToLogin() throws Exception {
		kakao.setTokens("expired", "expired");
		Intent next = runSplash();
		assertEquals(TestKakaoLogin.class.getName(), next.getComponent().getClassName());
		assertFalse(kakao.hasTokens());
	}

	@Test
	public void suspendedUserIsUnregisteredAndSentToSupport() throws Exception {
		signInApp();
		KakaoService.suspend(USER_ID);
		PreferenceStore.putEncryptedValue(app, "user", "k", "cached");

		GgeeKakaoSplash splash = Robolectric.buildActivity(GgeeKakaoSplash.class).setup().get();
		AlertDialog dialog = null;
		String withdrawal = "/app/am/1.0.0/api/kakao/withdrawal/1955";
		for (int i = 0; i < 200 && (dialog == null || !"".equals(PreferenceStore.getEncryptedValue(app, "user", "k"))
				|| server.received(withdrawal).isEmpty()); i++) {
			step();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
		}

		assertEquals(app.getString(R.string.ggeekakao_register_error), shadowOf(dialog).getMessage().toString());
		assertFalse(kakao.hasTokens());
		assertEquals(1, server.received(withdrawal).size());
		assertEquals("", PreferenceStore.getEncryptedValue(app, "user", "k"));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** Starts the splash and waits for the activity it starts. */
	private Intent runSplash() throws Exception {
		Activity splash = Robolectric.buildActivity(GgeeKakaoSplash.class).setup().get();
		for (int i = 0; i < 200; i++) {
			step();
			Intent next = shadowOf(splash).getNextStartedActivity();
			if (next != null) {
				assertTrue(splash.isFinishing());
				return next;
			}
		}
		throw new AssertionError("the splash started nothing");
	}

	/** Lets the splash's clock run on while its threads talk to the servers. */
	private static void step() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(20);
	}
}
