package com.norratro.kakao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import com.norratro.utils.android.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The login activity and the Kakao game API (GgeeKakaoApi) against Kakao's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GgeeKakaoApiTest extends KakaoTestBase {

	@Test
	public void loginActivityAuthorizesAndReturnsToTheLauncher() throws Exception {
		TestKakaoLogin activity = Robolectric.buildActivity(TestKakaoLogin.class).setup().get();
		idle();
		assertEquals(-400, activity.errorStatus);
		assertNull(shadowOf(activity).getNextStartedActivity());

		signIn();
		activity.login();
		idle();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals("com.norratro.ios.nativerpg", next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		String stored = tokenStore().getString("YWTqHMMrS6Fhz7Av", null);
		assertNotNull(stored);
		assertNotEquals(TOKEN, stored);
	}

	@Test
	public void logoutClearsTheStore() throws Exception {
		signInApp();
		PreferenceStore.putEncryptedValue(app, "user", "k", "cached");
		CookieManager.getInstance().setCookie(server.getUrl(), "ryoma_app_store_session_key=s1");
		List<String> result = new ArrayList<String>();

		GgeeKakaoApi.logout(app, listener(result));
		idle();

		assertEquals("[complete]", result.toString());
		assertEquals("", PreferenceStore.getEncryptedValue(app, "user", "k"));
		assertNull(CookieManager.getInstance().getCookie(server.getUrl()));
		assertFalse(kakao.hasTokens());
		assertTrue(tokenStore().getAll().isEmpty());

		GgeeKakaoApi.logout(app, listener(result));
		idle();
		assertEquals("[complete, error -400]", result.toString());
	}

	@Test
	public void friendsAreFilteredByType() throws Exception {
		signInApp();
		final List<String> names = new ArrayList<String>();
		GgeeKakaoFriendDataListener listener = new GgeeKakaoFriendDataListener() {
			@Override
			public void onComplete(int friendType, ArrayList<GgeeKakaoUserData> friendList) {
				for (GgeeKakaoUserData friend : friendList) {
					names.add(friendType + ":" + friend.getNickname());
				}
			}

			@Override
			public void onError(int status, String errorMessage) {
				names.add("error " + status);
			}
		};

		GgeeKakaoApi.getFriendsInfo(app, GgeeKakaoConstants.FRIEND_REQUEST_TYPE_ALL, listener);
		GgeeKakaoApi.getFriendsInfo(app, GgeeKakaoConstants.FRIEND_REQUEST_TYPE_INSTALLED, listener);
		GgeeKakaoApi.getFriendsInfo(app, GgeeKakaoConstants.FRIEND_REQUEST_TYPE_NOT_INSTALLED, listener);
		idle();

		assertEquals("[0:Mina, 0:Joon, 0:Hana, 1:Mina, 2:Joon, 2:Hana]", names.toString());
	}

	private static GgeeKakaoResponseListener listener(final List<String> result) {
		return new GgeeKakaoResponseListener() {
			@Override
			public void onComplete() {
				result.add("complete");
			}

			@Override
			public void onError(int status, String errorMessage) {
				result.add("error " + status);
			}
		};
	}
}
