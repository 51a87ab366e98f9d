package com.norratro.kakao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.norratro.kakao.auth.KakaoSession;
import com.norratro.ios.GameHost;
import com.norratro.kakao.auth.KakaoUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;

/** A new app process with the game server's and Kakao's stand-ins; the app's login activity. */
public abstract class KakaoTestBase {

	static final String TOKEN = "access-1";
	static final String USER_ID = "88100001";

	/** The app's login activity (GgeeKakaoLogin is the app's to subclass). */
	public static class TestKakaoLogin extends GgeeKakaoLogin {
		int errorStatus;

		@Override
		protected void onLoginError(int status, String errorMessage) {
			errorStatus = status;
		}
	}

	GameServer server;
	Context app;
	Kakao kakao;

	@Before
	public void setUpKakao() throws Exception {
		server = GameServer.start();
		app = RuntimeEnvironment.getApplication();
		// no Kakao session and no user yet in this process
		GameHost.clearStatics(KakaoSession.class, "session");
		KakaoUser.getInstance().setExternalUserNo(null);
		KakaoUser.getInstance().setAppUserNo(null);
		kakao = GgeeKakaoApi.getInstance(app);
	}

	@After
	public void tearDownKakao() {
		server.stop();
	}

	/** The Kakao account signed in on the device, with an app friend and two other friends. */
	void signIn() throws Exception {
		kakao.signIn(TOKEN, "refresh-1",
				new JSONObject("{\"user_id\":\"" + USER_ID + "\",\"nickname\":\"Me\"}"),
				new JSONObject("{\"app_friends_info\":[{\"user_id\":\"1\",\"nickname\":\"mina\",\"friend_nickname\":\"Mina\"}],"
						+ "\"friends_info\":[{\"user_id\":\"2\",\"nickname\":\"Joon\"},"
						+ "{\"user_id\":\"3\",\"nickname\":\"Hana\",\"friend_nickname\":\"\"}]}"));
	}

	/** The app has logged in to Kakao before: the tokens are in its store. */
	void signInApp() throws Exception {
		signIn();
		kakao.authorize(new KakaoResponseHandler(app) {
			@Override
			public void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
			}

			@Override
			public void onError(int httpStatus, int kakaoStatus, JSONObject result) {
			}
		});
		idle();
		assertTrue(kakao.hasTokens());
	}

	SharedPreferences tokenStore() {
		return app.getSharedPreferences("gkapk", Context.MODE_PRIVATE);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
