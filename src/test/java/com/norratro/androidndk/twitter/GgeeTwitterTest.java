package com.norratro.androidndk.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.norratro.androidndk.GgeeJNI;
import com.norratro.androidndk.GgeeSharedPreferences;
import com.norratro.ios.GameHost;
import com.norratro.ios.nativerpg;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.GameServer;

/** Posting to Twitter from the game: the OAuth sign-in through the browser, then the post (Twitter's stand-in). */
@RunWith(RobolectricTestRunner.class)
public class GgeeTwitterTest {

    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        // twitter4j's configuration, read once: Twitter's addresses on the stand-in
        System.setProperty("twitter4j.oauth.requestTokenURL", server.getUrl() + "/twitter/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", server.getUrl() + "/twitter/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", server.getUrl() + "/twitter/oauth/access_token");
        System.setProperty("twitter4j.restBaseURL", server.getUrl() + "/twitter/1.1/");
        activity = GameHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signsInThroughTheBrowserThenPosts() throws Exception {
        GgeeTwitter.setConsumer("consumer-key", "consumer-secret");
        assertEquals(1, GgeeJNI.sendTextTwitterIsAvailable());
        assertEquals(0, GgeeJNI.sendTextTwitter("Stage 3 cleared!"));
        GameHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(server.getUrl() + "/twitter/oauth/authorize?oauth_token="));

        // the user allows the app; Twitter sends the browser back to the app's callback
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertTrue(callback.getDataString().startsWith("ggeetw://oauth/1955/?"));
        ResolveInfo app = activity.getPackageManager().resolveActivity(callback, 0);
        assertEquals(GgeeTwitterOauthActivity.class.getName(), app.activityInfo.name);
        Activity oauth = Robolectric.buildActivity(GgeeTwitterOauthActivity.class, callback).setup().get();
        assertTrue(oauth.isFinishing());
        assertEquals(nativerpg.class.getName(), shadowOf(oauth).getNextStartedActivity().getComponent().getClassName());

        GameHost.waitFor(() -> server.received("/twitter/1.1/statuses/update.json").size() == 1);
        assertEquals("Stage 3 cleared!", server.received("/twitter/1.1/statuses/update.json").get(0).param("status"));
        // the access token is kept, encrypted
        String token = GgeeSharedPreferences.getData(activity, "ggee_tw_token_key", "uobw7ckmnopb02pc");
        assertTrue(token.startsWith("1955-"));
        assertNotEquals(token, activity.getSharedPreferences(activity.getPackageName(), 0).getString("ggee_tw_token_key", ""));

        // signed in: the next post goes straight out
        assertEquals(0, GgeeJNI.sendTextTwitter("Stage 4 cleared!"));
        assertEquals("Stage 4 cleared!", server.received("/twitter/1.1/statuses/update.json").get(1).param("status"));
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());
    }
}
