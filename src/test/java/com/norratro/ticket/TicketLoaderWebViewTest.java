package com.norratro.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.norratro.GgeeSdk;
import com.norratro.R;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.utils.android.PreferenceStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.util.List;

import stubs.server.GameServer;

/** The ticket loader as a host app uses it, with the host's own menu and launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class TicketLoaderWebViewTest {

    private static final String MENU = "file:///android_asset/ggee/webview/en/view/menu.html";

    private static GameServer server;
    private Activity activity;
    private HostMenu menu;
    private HostLauncher launcher;

    @BeforeClass
    public static void startServer() throws IOException {
        // one server for the class: the loader keeps the server's URLs from its first use
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        GgeeSdk.createInstance(RuntimeEnvironment.getApplication(), 0, "test", 0, Activity.class.getName(),
                ServiceManager.TICKET_SAMSUNG);
        activity = Robolectric.setupActivity(Activity.class);
        menu = new HostMenu(activity);
        launcher = new HostLauncher(activity);
    }

    private TicketLoaderWebView loader() {
        TicketLoaderWebView loader = new TicketLoaderWebView(activity);
        loader.setupTicket(activity.getIntent(), ServiceManager.getInstance().getAppId(), new ProgressBar(activity),
                menu, launcher);
        return loader;
    }

    private static TicketLoaderWebView.VIVIDRuntimeJsObj js(TicketLoaderWebView loader) {
        return (TicketLoaderWebView.VIVIDRuntimeJsObj) shadowOf(loader).getJavascriptInterface("vividruntime");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String posted(TicketLoaderWebView loader) {
        ShadowPostingWebView shadow = Shadow.extract(loader);
        assertEquals(ServiceManager.getInstance().getLoginUrl(), shadow.getPostedUrl());
        return shadow.getPostedData();
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signInIsKeptForTheNextStart() {
        TicketLoaderWebView loader = loader();
        loader.loadLogin();
        String first = posted(loader);
        assertTrue(first.contains("applicationId=" + ServiceManager.getInstance().getAppId()));
        assertFalse(first.contains("sessionId="));

        // the sign-in page's calls
        TicketLoaderWebView.VIVIDRuntimeJsObj js = js(loader);
        js.ticket_updateUserInfo("1", "player@example.com");
        js.ticket_updateUserInfo("2", "SESSION1");
        js.ticket_updateUserInfo("3", "M0001");
        js.ticket_showGameMenu();
        idle();
        assertEquals(MENU, shadowOf(loader).getLastLoadedUrl());
        js.ticket_launchGame();
        assertEquals("[launchCurrentApp]", launcher.calls.toString());

        TicketLoaderWebView next = loader();
        next.loadLogin();
        String second = posted(next);
        assertTrue(second.contains("sessionId=SESSION1"));
        assertTrue(second.contains("email=player%40example.com"));
        assertTrue(second.contains("member_code=M0001"));
    }

    @Test
    public void menuPageCallsReachTheHostsMenu() {
        TicketLoaderWebView.VIVIDRuntimeJsObj js = js(loader());

        js.ticket_deleteGame();
        idle();
        assertEquals(activity.getString(R.string.ggee_ticket_rpk_delete_confirm), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        js.ticket_versionCheck();
        js.ticket_playTrialApp(60, 1);
        js.ticket_downloadRpk();
        assertEquals("[confirmInit, onPause, launchAvatarPlatform, startGame]", menu.calls.toString());

        js.ticket_finish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuAsksForTheHomeShortcutOnce() {
        TicketLoaderWebView loader = loader();

        loader.loadMenu(false);
        idle();
        assertEquals(MENU, shadowOf(loader).getLastLoadedUrl());
        AlertDialog ask = latestDialog();
        assertEquals(activity.getString(R.string.ggee_ticket_rpk_shortcut_confirm), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        Intent start = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.norratro.ios.nativerpg", start.getComponent().getClassName());

        ShadowAlertDialog.reset();
        loader.loadMenu(true);
        idle();
        assertNull(latestDialog());
    }

    @Test
    public void loginCookieIsKeptForTheOtherProcesses() {
        TicketLoaderWebView loader = loader();
        // on a device the WebView's start makes CookieSyncManager usable; Robolectric's WebView does not
        CookieSyncManager.createInstance(activity);
        CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(), "ryoma_app_store_session_key=S1");
        assertFalse(TicketLoaderUtil.isLoginShareData(activity));

        shadowOf(loader).getWebViewClient().onPageStarted(loader, ServiceManager.getInstance().getLoginUrl(), null);
        assertTrue(TicketLoaderUtil.isLoginShareData(activity));
        assertTrue(PreferenceStore.get(activity, "local_lsik", "nvme0oda4tyu3gjs").contains("ryoma_app_store_session_key=S1"));
    }

    @Test
    public void loadErrorShowsTheErrorPageOnceAndBackThenEnds() {
        TicketLoaderWebView loader = loader();
        WebViewClient client = shadowOf(loader).getWebViewClient();
        shadowOf(loader).setCanGoBack(true);

        client.onReceivedError(loader, -2, "host lookup", ServiceManager.getInstance().getLoginUrl());
        assertEquals("file:///android_asset/ggee/webview/en/view/error.html", shadowOf(loader).getLastLoadedUrl());
        client.onReceivedError(loader, -2, "host lookup", "file:///android_asset/ggee/webview/en/view/error.html");
        assertEquals("ERROR: Please back key", shadowOf(loader).getLastLoadData().data);

        loader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        loader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menusLoadResultsPickTheLoadersAnswer() {
        TicketLoaderWebView loader = loader();

        menu.loadUrlListener.onLoadUrl(2);
        idle();
        assertEquals(activity.getString(R.string.ggee_ticket_rpk_update_error), shadowOf(latestDialog()).getMessage().toString());

        menu.relaunch = false;
        menu.loadUrlListener.onLoadUrl(2);
        idle();
        assertEquals("file:///android_asset/ggee/webview/en/view/error.html", shadowOf(loader).getLastLoadedUrl());
        menu.loadUrlListener.onLoadUrl(3);
        idle();
        assertEquals("file:///android_asset/ggee/webview/en/view/download_cancel.html", shadowOf(loader).getLastLoadedUrl());
        menu.loadUrlListener.onLoadUrl(1);
        idle();
        assertEquals(MENU, shadowOf(loader).getLastLoadedUrl());
        menu.loadUrlListener.onLoadUrl(0);
        assertEquals("[launchCurrentApp]", launcher.calls.toString());
    }

    @Test
    public void resetAccountDeletesTheDataAndRestarts() throws Exception {
        File databases = new File(activity.getApplicationInfo().dataDir, "databases");
        databases.mkdirs();
        new File(databases, "game.db").createNewFile();
        PreferenceStore.put(activity, "make_shortcut", "1", "uowi3ujlsadf43fj");

        menu.resetAccount();
        idle();
        assertFalse(databases.exists());
        assertEquals("", PreferenceStore.get(activity, "make_shortcut", "uowi3ujlsadf43fj"));
        assertEquals(activity.getString(R.string.ggee_ticket_rpk_all_uninstall_complete),
                shadowOf(latestDialog()).getMessage().toString());

        menu.restartApp();
        assertEquals("com.norratro.ios.nativerpg", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
