package com.norratro.sns;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.norratro.GgeeSdk;
import com.norratro.R;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.ticket.ShadowPostingWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPostingWebView.class)
public class JacketActivityTest extends SnsTestSupport {

    /** GgeeSdk.startSocialActivity from the game's activity, then the screen it starts. */
    private JacketActivity startSocial() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GgeeSdk.getInstance().setCurrentActivity(game);
        GgeeSdk.getInstance().startSocialActivity();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(65539, started.requestCode);
        assertEquals(JacketActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(JacketActivity.class, started.intent).setup().get();
    }

    private static GameMenuWebView menuWebView(Activity activity, int frameId) {
        return (GameMenuWebView) ((RelativeLayout) activity.findViewById(frameId)).getChildAt(0);
    }

    /** The page's side of the JS bridge "vividruntime". */
    private static GameMenuWebView.GameMenuJI bridge(JacketView view) {
        return (GameMenuWebView.GameMenuJI) shadowOf(view).getJavascriptInterface("vividruntime");
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void socialActivityShowsTheSocialMenuPostsToTheJacketAndBuildsTheFooter() throws Exception {
        final JacketActivity activity = startSocial();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ggee_sns_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ggee_social_game_web_view).getVisibility());
        String[] post = lastPost(menuWebView(activity, R.id.ggee_game_menu_web_view2));
        assertEquals(server.getUrl() + "/jacket/1.0.0/view/jacket/redirectToSocial.html", post[0]);
        assertTrue(post[1], post[1].startsWith("applicationId=" + GgeeSdk.getInstance().getApplicationId() + "&vh=1&"));
        assertTrue(post[1], post[1].endsWith("&refererPageCode=1&targetPageCode=MYPAGE"));

        // the footer comes from the stand-in's footer.zip: its four pages, then the MENU button
        final FooterButton first = (FooterButton) activity.findViewById(R.id.ggee_footer_button01);
        await("the footer", new Condition() {
            public boolean holds() {
                return first.getUrl() != null;
            }
        });
        assertEquals(server.getUrl() + "/jacket/1.0.0/view/mypage/", first.getUrl());
        assertEquals(server.getUrl() + "/jacket/1.0.0/view/news/",
                ((FooterButton) activity.findViewById(R.id.ggee_footer_button04)).getUrl());
        assertNotNull(((FooterButton) activity.findViewById(R.id.ggee_footer_button05)).getDrawable());
    }

    @Test
    public void pageCallingViewRemoveFinishesTheScreen() throws Exception {
        JacketActivity activity = startSocial();

        bridge(menuWebView(activity, R.id.ggee_game_menu_web_view2)).jacket_viewRemove("");
        idle();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchByIdReturnsTheLaunchParametersForThisAppAndOpensAnotherAppByItsScheme() throws Exception {
        String appId = GgeeSdk.getInstance().getApplicationId();
        JacketActivity activity = startSocial();
        GameMenuWebView.GameMenuJI page = bridge(menuWebView(activity, R.id.ggee_game_menu_web_view2));

        page.jacket_setLaunchParameter("stage=1");
        page.jacket_launchGameByID("777");
        idle();
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(ServiceManager.getInstance().getScheme() + "://launch/777/", other.getDataString());
        assertEquals("direct", other.getStringExtra("playtype"));
        assertArrayEquals(new String[] {"stage=1"}, other.getStringArrayExtra("arguments"));
        assertFalse(activity.isFinishing());

        page.jacket_setLaunchParameter("stage=3 mode=event");
        page.jacket_launchGameByID(appId);
        idle();
        assertTrue(activity.isFinishing());
        assertEquals(131078, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[] {"stage=3", "mode=event"},
                shadowOf(activity).getResultIntent().getStringArrayExtra("arguments"));
    }

    @Test
    public void storeLaunchOpensTheStorePageOfTheApp() throws Exception {
        JacketActivity activity = startSocial();

        bridge(menuWebView(activity, R.id.ggee_game_menu_web_view2)).jacket_storeLaunch("777");
        idle();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(ServiceManager.getInstance().getMarketSearchBase() + "com.norratro.vividruntime.game_ticket_777",
                store.getDataString());
    }

    @Test
    public void initializeAppResetsTheAccount() throws Exception {
        JacketActivity activity = startSocial();
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit().putString("k", "v").commit();

        bridge(menuWebView(activity, R.id.ggee_game_menu_web_view2)).jacket_initializeApp();
        idle();

        assertEquals(131080, shadowOf(activity).getResultCode());
        assertFalse(activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).contains("k"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void commandsAnswerThePageThroughItsCallback() throws Exception {
        JacketActivity activity = startSocial();
        final GameMenuWebView web = menuWebView(activity, R.id.ggee_game_menu_web_view2);
        // the tracker's app info the page asks for: the manifest's access code and the device id
        JSONObject info = new JSONObject(bridge(web).jacket_getAppInfo("1"));
        assertEquals("CHANGE_ME_ACCESS_CODE", info.getString("accessCode"));
        assertTrue(info.getString("udid").length() > 0);

        bridge(web)._command("[\"f,7\",\"{\\\"cmd\\\":\\\"getInfo\\\"}\",\"s\"]");
        await("the answer", new Condition() {
            public boolean holds() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:window.frames[\"f\"].postMessage(\"res:[\\\"7\\\",\\\"{\\\\\\\"result\\\\\\\":0,"));
        assertTrue(answer, answer.contains("deviceID"));

        bridge(web)._command("[\",8\",\"{\\\"cmd\\\":\\\"loadUrl\\\",\\\"clearHistory\\\":false,\\\"url\\\":\\\"http://h/p\\\"}\",\"s\"]");
        await("the page", new Condition() {
            public boolean holds() {
                return "http://h/p".equals(shadowOf(web).getLastLoadedUrl());
            }
        });

        bridge(web)._command("[\",9\",\"{\\\"cmd\\\":\\\"getInfo\\\"}\",\"x\"]");
        Thread.sleep(300);
        idle();
        assertEquals("a command without the system tag is not answered", "http://h/p", shadowOf(web).getLastLoadedUrl());

        // commands that need the screen: LINE's share and a local alarm
        bridge(web)._command("[\"f,10\",\"{\\\"cmd\\\":\\\"linePost\\\",\\\"text\\\":\\\"Join me\\\"}\",\"s\"]");
        awaitAnswer(web, "10");
        Intent line = shadowOf(activity).getNextStartedActivity();
        assertEquals("jp.naver.line.android", line.getPackage());
        assertEquals("Join me", line.getStringExtra(Intent.EXTRA_TEXT));
        bridge(web)._command("[\"f,11\",\"{\\\"cmd\\\":\\\"alarmNotification\\\",\\\"id\\\":3,\\\"time\\\":60,"
                + "\\\"message\\\":\\\"Come back\\\",\\\"title\\\":\\\"T\\\",\\\"banner\\\":\\\"\\\"}\",\"s\"]");
        awaitAnswer(web, "11");
        assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    /** Waits for the answer "result":0 to the command with that callback id. */
    private static void awaitAnswer(final GameMenuWebView web, final String id) throws Exception {
        await("the answer to " + id, new Condition() {
            public boolean holds() {
                return shadowOf(web).getLastLoadedUrl().contains("res:[\\\"" + id + "\\\",\\\"{\\\\\\\"result\\\\\\\":0");
            }
        });
    }

    @Test
    public void menuDialogCommandsRun() throws Exception {
        JacketActivity activity = startSocial();
        GameMenuWebView web = menuWebView(activity, R.id.ggee_game_menu_web_view2);

        activity.findViewById(R.id.ggee_settings_button).performClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(2);  // notifications
        idle();
        assertEquals(ServiceUrls.getMailSettingUrl(), lastPost(web)[0]);

        activity.findViewById(R.id.ggee_settings_button).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);  // more
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("clean cache", 0, ((MenuDialog.MenuItem2) about.getListView().getAdapter().getItem(0)).getCommandId());

        activity.findViewById(R.id.ggee_settings_button).performClick();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);  // close
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tutorialOverlayOpensAndClosesFromThePage() throws Exception {
        JacketActivity activity = startSocial();
        GameMenuWebView web = menuWebView(activity, R.id.ggee_game_menu_web_view2);
        RelativeLayout overlay = (RelativeLayout) activity.findViewById(R.id.ggee_transparent_view);

        bridge(web).openTransparentView(server.getUrl() + "/jacket/1.0.0/view/tutorial/");
        idle();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        SNSTutorialWebView tutorial = (SNSTutorialWebView) overlay.getChildAt(0);
        assertEquals(server.getUrl() + "/jacket/1.0.0/view/tutorial/", shadowOf(tutorial).getLastLoadedUrl());

        ((SNSTutorialWebView.TutorialJI) shadowOf(tutorial).getJavascriptInterface("vividruntime"))
                .closeTransparentView(server.getUrl() + "/jacket/1.0.0/view/mypage/");
        idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(server.getUrl() + "/jacket/1.0.0/view/mypage/", lastPost(web)[0]);
    }

    @Test
    public void classicGameMenuShowsTheMenuPageAndRunsTheOptionsMenu() throws Exception {
        createSdk(ServiceManager.TICKET_GLOBAL);
        JacketActivity activity = startSocial();

        GameMenuWebView web = menuWebView(activity, R.id.ggee_game_menu_web_view);
        assertEquals(View.GONE, activity.findViewById(R.id.ggee_menu_main).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ggee_game_menu_layout_splash).getVisibility());
        assertEquals(ServiceUrls.getRedirectToSocialUrl(), lastPost(web)[0]);

        shadowOf(activity).clickMenuItem(1);  // help
        String[] post = lastPost(web);
        assertEquals(ServiceUrls.getRedirectToSocialUrl(), post[0]);
        assertTrue(post[1], post[1].endsWith("&targetPageCode=HELP&refererPageCode=1"));

        activity.findViewById(R.id.ggee_menu_main_btn_image).performClick();
        assertTrue(activity.isFinishing());
    }
}
