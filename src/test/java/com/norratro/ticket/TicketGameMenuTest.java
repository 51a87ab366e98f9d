package com.norratro.ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.R;
import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.service.ServiceManager;
import com.norratro.webgame.TrialActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;

import stubs.server.GameServer;

/** The ticket game menu (a GameMenuController) and the game launcher it drives, with the host's menu and launcher. */
@RunWith(RobolectricTestRunner.class)
public class TicketGameMenuTest {

    private static GameServer server;
    private Activity activity;
    private HostMenu menu;
    private HostLauncher launcher;
    private TicketGameMenu gameMenu;
    private String appId;

    @BeforeClass
    public static void startServer() throws IOException {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        GgeeSdk.createInstance(RuntimeEnvironment.getApplication(), 0, "test", 0, Activity.class.getName(),
                ServiceManager.TICKET_JAPAN);
        appId = ServiceManager.getInstance().getAppId();
        activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(R.layout.ggee_layout_game_menu);
        menu = new HostMenu(activity);
        launcher = new HostLauncher(activity);
        gameMenu = new TicketGameMenu();
        gameMenu.init(activity, appId, "Game", menu, launcher, false, 0, R.layout.ggee_layout_game_menu);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void menuActionsLaunchGamesTheStoreAndThePurchase() {
        assertEquals("Game", ((TextView) activity.findViewById(R.id.ggee_menu_main_game_title)).getText().toString());
        gameMenu.onViewSwitch("2002");
        assertEquals(ServiceManager.getInstance().getScheme() + "://launch/2002/",
                shadowOf(activity).getNextStartedActivity().getDataString());
        gameMenu.onViewSwitch(appId);
        gameMenu.onGameReload();
        assertEquals("[launchCurrentApp, launchCurrentApp]", launcher.calls.toString());

        gameMenu.onAppIdReady("2003");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().endsWith("2003"));

        // another installed game: only its activity starts, not the fallback page too
        gameMenu.launchApp("com.norratro.other/com.norratro.other.Main", "market://details?id=com.norratro.other");
        assertEquals("com.norratro.other.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        gameMenu.onGameLaunch("pay1", "2001", "300");
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SocialWebPurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
        assertEquals("pay1", purchase.intent.getStringExtra("paymentId"));
        assertEquals("2001", purchase.intent.getStringExtra("appId"));
        assertEquals("300", purchase.intent.getStringExtra("price"));

        gameMenu.onAvatarLaunch();
        ShadowActivity.IntentForResult avatar = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.norratro.ticket.avatar.InstallActivity", avatar.intent.getComponent().getClassName());
        assertEquals(65545, avatar.requestCode);

        gameMenu.onGameStart();
        assertEquals("[resume]", menu.calls.toString());
        gameMenu.onGameFinish();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void verifyDataReportsTheMenusVerifyCode() throws Exception {
        gameMenu.onDialogConfirm();
        assertEquals(activity.getString(R.string.ggee_loader_verify_correct), waitForDialog());

        menu.verifyCode = 3;
        gameMenu.onDialogConfirm();
        assertEquals(activity.getString(R.string.ggee_ticket_loader_reinstall_error), waitForDialog());
    }

    private static String waitForDialog() throws InterruptedException {
        ShadowAlertDialog.reset();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) {
                return shadowOf(dialog).getMessage().toString();
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void gameInitIsConfirmedFirst() {
        gameMenu.onSocialStart();
        idle();
        assertEquals(activity.getString(R.string.ggee_jacket_webview_game_init_message2), lastDialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[confirmInit]", menu.calls.toString());

        gameMenu.onAvatarClear();
        idle();
        assertEquals(activity.getString(R.string.ggee_ticket_rpk_all_uninstall_complete), lastDialogMessage());
    }

    @Test
    public void failedLoadShowsTheUpdateErrorAndALoadedMenuOpensTheGame() {
        menu.loadUrlListener.onLoadUrl(2);
        idle();
        assertEquals(activity.getString(R.string.ggee_ticket_rpk_update_error), lastDialogMessage());

        menu.loadUrlListener.onLoadUrl(1);
        idle();
        assertTrue(menu.calls.contains("markLoaded"));
        menu.loadUrlListener.onLoadUrl(0);
        assertEquals("[launchCurrentApp]", launcher.calls.toString());
    }

    @Test
    public void launcherFallsBackToTheTrialWebGameThenTheMarket() {
        // no app answers the game's scheme; the store app is there
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(Uri.parse(ServiceManager.getInstance().getMarketSearchBase()).getScheme());
        packageManager.addIntentFilterForActivity(store, filter);

        launcher.launchGame("2004", new String[] {"playtype=inapp"});
        Intent trial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TrialActivity.class.getName(), trial.getComponent().getClassName());
        assertEquals("2004", trial.getStringExtra("appid"));
        assertTrue((trial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        launcher.launchRuntime("2005", new String[] {"mode=battle"});
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(market.getDataString().endsWith("2005"));
        assertEquals("mode=battle", market.getStringArrayExtra("arguments")[0]);

        launcher.launchMarket(appId, null);
        assertEquals(ServiceManager.getInstance().getMarketSearchBase() + activity.getPackageName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        launcher.launchGame(appId, null);
        assertEquals("[launchCurrentApp]", launcher.calls.toString());
    }
}
