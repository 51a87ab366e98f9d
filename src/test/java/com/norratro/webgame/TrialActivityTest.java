package com.norratro.webgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.norratro.GgeeSdk;
import com.norratro.R;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.sns.SocialGameWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The trial web game: another app's social game in TrialActivity, started with the extra appid. */
@RunWith(RobolectricTestRunner.class)
public class TrialActivityTest {

    @Before
    public void setUp() {
        // no server setting: it would put the jacket and the social game on one host, and the trial tells
        // them apart by their hosts (the trial itself sends no request; the web view loads nothing here)
        System.clearProperty("ggee.server");
        GgeeSdk.createInstance(RuntimeEnvironment.getApplication(), 0, "test", 0, Activity.class.getName(),
                ServiceManager.TICKET_JAPAN);
    }

    private static TrialActivity start(String appId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrialActivity.class).putExtra("appid", appId);
        return Robolectric.buildActivity(TrialActivity.class, intent).setup().get();
    }

    private static TrialWebView webView(Activity activity) {
        ViewGroup layout = activity.findViewById(R.id.ggee_webgame_game_web_view_layout);
        return (TrialWebView) layout.getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void showsTheIntentsGameAndActsOnItsCalls() {
        TrialActivity activity = start("2001");
        TrialWebView web = webView(activity);
        assertEquals(RegionManager.getInstance().getSocialGame(1) + "2001", shadowOf(web).getLastLoadedUrl());

        SocialGameWebView.SocialGameJI js = (SocialGameWebView.SocialGameJI) shadowOf(web).getJavascriptInterface("vividruntime");
        js.jacket_launchGameByID("2002");
        idle();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServiceManager.getInstance().getScheme() + "://launch/2002/", game.getDataString());
        assertEquals("direct", game.getStringExtra("playtype"));

        js.jacket_storeLaunch("2003");
        idle();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString().startsWith(ServiceManager.getInstance().getMarketSearchBase()));
        assertTrue(market.getDataString().endsWith("2003"));

        js.openPurchaseView("item1", "2001", 100);
        idle();
        assertEquals(activity.getString(R.string.ggee_ticket_trial_game_purchase_not_support), lastDialogMessage());

        js.jacket_viewRemove("");
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeButtonEndsTheTrial() {
        TrialActivity activity = start("2001");

        activity.findViewById(R.id.ggee_webgame_close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jacketPagesAreNotPartOfTheTrialAndOtherSchemesOpenOutside() {
        TrialActivity activity = start("2001");
        TrialWebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, RegionManager.getInstance().getJacket(1) + "jacket/1.0.0/view/top.html"));
        idle();
        assertEquals(activity.getString(R.string.ggee_ticket_trial_game_not_support), lastDialogMessage());

        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=other.game"));
        assertEquals("market://details?id=other.game", shadowOf(activity).getNextStartedActivity().getDataString());

        assertFalse(client.shouldOverrideUrlLoading(web, RegionManager.getInstance().getSocialGame(1) + "2001/stage2"));

        client.onReceivedError(web, -2, "host lookup", RegionManager.getInstance().getSocialGame(1) + "2001");
        assertEquals("file:///android_asset/ggee/jacket/en/view/error_nojacket.html",
                shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void alarmForAnotherGameReopensWithThatGame() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrialActivity.class).putExtra("appid", "2001");
        ActivityController<TrialActivity> controller = Robolectric.buildActivity(TrialActivity.class, intent).setup();

        controller.newIntent(new Intent(intent).putExtra("appid", "2005").putExtra("alarm", true));
        assertTrue(controller.get().isFinishing());
        Intent reopened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(RegionManager.getInstance().getSocialGame(1) + "2005",
                shadowOf(webView(Robolectric.buildActivity(TrialActivity.class, reopened).setup().get())).getLastLoadedUrl());
    }
}
