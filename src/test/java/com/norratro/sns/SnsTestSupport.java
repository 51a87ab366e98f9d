package com.norratro.sns;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.norratro.GgeeSdk;
import com.norratro.ios.GameHost;
import com.norratro.ticket.ShadowPostingWebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import stubs.server.GameServer;
import stubs.server.JacketService;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the sns tests share: the game server's stand-in, the SDK's start as MyApplication makes it
 * (service id 1, the social menu), waiting, the web views' posts.
 */
abstract class SnsTestSupport {

    /**
     * One stand-in for all sns tests: the screens keep server URLs in static fields from the first time
     * their classes load, so the server's address must stay the same while the tests run.
     */
    private static GameServer shared;

    protected GameServer server;

    @Before
    public void startSdkAndServer() throws Exception {
        synchronized (SnsTestSupport.class) {
            if (shared == null) {
                shared = GameServer.start();
            }
        }
        server = shared;
        System.setProperty("ggee.server", server.getUrl());
        createSdk(1);
    }

    /** Takes the server setting away again, so that other tests are not pointed at this stand-in. */
    @After
    public void releaseServer() {
        JacketService.setFooterDown(false);
        if (server.getUrl().equals(System.getProperty("ggee.server"))) {
            System.clearProperty("ggee.server");
        }
    }

    /** The SDK's start as MyApplication makes it, with the given service id. */
    static void createSdk(int serviceId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        GgeeSdk.createInstance(app, app.getResources().getIdentifier("ggee_config", "xml", pkg),
                app.getString(app.getResources().getIdentifier("app_name", "string", pkg)),
                app.getResources().getIdentifier("icon", "drawable", pkg), "com.norratro.ios.nativerpg", serviceId);
        // the footer's loader is a singleton of the process: each test starts with its own
        GameHost.clearStatics(FooterManager.class, "instance");
    }

    /** Runs the main looper until the condition holds (background threads run for real). */
    static void await(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** The last URL a web view was asked to POST to, and its body. */
    static String[] lastPost(WebView view) {
        ShadowPostingWebView shadow = Shadow.extract(view);
        return new String[] {shadow.getPostedUrl(), shadow.getPostedData()};
    }
}
