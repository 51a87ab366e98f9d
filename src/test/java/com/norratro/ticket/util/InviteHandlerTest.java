package com.norratro.ticket.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.server.GameServer;

/** The invite code of the launch intent, sent to the jacket server once the user is logged in. */
@RunWith(RobolectricTestRunner.class)
public class InviteHandlerTest {

    private static final String KEY = "uowi3ujlsadf43fj";

    private GameServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        app = RuntimeEnvironment.getApplication();
        GgeeSdk.createInstance(app, 0, "test", 0, Activity.class.getName(), ServiceManager.TICKET_JAPAN);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent launchIntent(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceManager.getInstance().getScheme() + "://launch/"
                + ServiceManager.getInstance().getAppId() + "/?" + query));
    }

    /** The ticket login page's sign-in, whose session cookie the loader's WebView keeps. */
    private static void signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ServiceManager.getInstance().getLoginUrl()).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("email=player%40example.com".getBytes(StandardCharsets.UTF_8));
        }
        c.getResponseCode();
        CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(),
                c.getHeaderField("Set-Cookie"));
    }

    private String waitForSent(String code) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && server.received("/jacket/1.0.0/rest/extinvitenotice/" + code).isEmpty()) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        return PreferenceStore.get(app, "iv_code", KEY);
    }

    @Test
    public void codeIsKeptUntilLoginThenSentOnce() throws Exception {
        InviteHandler.saveInviteCode(app, launchIntent("iv=FRIEND42"));
        assertEquals("FRIEND42", PreferenceStore.get(app, "iv_code", KEY));
        assertTrue(server.received("extinvitenotice").isEmpty());

        signIn();
        InviteHandler.sendInviteNotice(app);
        assertEquals("", waitForSent("FRIEND42"));
        InviteHandler.sendInviteNotice(app);
        Thread.sleep(200);
        assertEquals(1, server.received("extinvitenotice").size());
    }

    @Test
    public void refusedNoticeKeepsTheCode() throws Exception {
        CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(),
                "ryoma_app_store_session_key=EXPIRED");

        InviteHandler.saveInviteCode(app, launchIntent("iv=FRIEND43"));
        assertEquals("FRIEND43", waitForSent("FRIEND43"));
    }

    @Test
    public void launchWithoutCodeKeepsNothing() {
        InviteHandler.saveInviteCode(app, launchIntent("x=1"));
        assertEquals("", PreferenceStore.get(app, "iv_code", KEY));
    }
}
