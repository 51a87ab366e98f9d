package com.norratro.androidndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apsalar.sdk.Apsalar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.GAServiceManager;
import com.norratro.R;
import com.norratro.ios.GameHost;
import com.norratro.purchase.ItemInfoActivity;
import com.norratro.purchase.ItemListActivity;
import com.norratro.sns.JacketActivity;
import com.norratro.utils.service.TrackingUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.GameServer;

/** The JNI calls the game makes on its host (nativerpg), each as the game makes it. */
@RunWith(RobolectricTestRunner.class)
public class GgeeJNITest {

    private GameServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        activity = GameHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deviceAndServiceInfo() throws Exception {
        assertEquals(1, GgeeJNI.getServiceId());
        assertEquals("1955", GgeeJNI.getAppId());
        GameHost.login();
        assertTrue(GgeeJNI.getAccessToken().length() > 0);
        assertEquals("200001", GgeeJNI.getUserNumber());
    }

    @Test
    public void savesAFileToTheGallery() throws Exception {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        File shot = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }

        // the media store's first row takes the image
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), stored);

        assertEquals(0, GgeeJNI.commonGalleryAddFile(shot.getPath()));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, stored.toByteArray());

        ShadowContentResolver.InsertStatement insert =
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("shot.png", insert.getContentValues().getAsString(MediaStore.Images.Media.TITLE));
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        // a file that is not there: file I/O
        assertEquals(-4, GgeeJNI.commonGalleryAddFile(new File(activity.getFilesDir(), "none.png").getPath()));
    }

    @Test
    public void clipboardAndToast() {
        assertEquals(0, GgeeJNI.commonSetClipboardText("FRIEND-CODE-42"));
        assertEquals(0, GgeeJNI.commonShowToast("Saved", 1));
        idle();

        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("FRIEND-CODE-42", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // the duration is 0 (short) or 1 (long)
        assertEquals(-5, GgeeJNI.commonShowToast("Lost", 2));
        idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void progressIndicator() {
        View progress = activity.findViewById(
                activity.getResources().getIdentifier("game_frame_progress", "id", activity.getPackageName()));

        assertEquals(0, GgeeJNI.commonSetProgressVisibility(true));
        assertEquals(0, GgeeJNI.commonSetProgressAnimation("loading.png"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("loading.png", progress.getTag());

        assertEquals(0, GgeeJNI.commonSetProgressVisibility(false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void screenMetrics() {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        assertArrayEquals(new float[] {m.widthPixels, m.heightPixels, m.density, m.densityDpi, m.xdpi, m.ydpi},
                GgeeJNI.screenGet(), 0f);
    }

    @Test
    public void dialogFromXmlAnswersWithTheButton() throws Exception {
        String xml = "<dialog><caption>Quest</caption><text>Retry the stage?</text><type>yesnocancel</type>"
                + "<yes>Retry</yes><icon>info</icon></dialog>";
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};
        for (int result = 0; result < 3; result++) {
            FutureTask<Integer> call = GameHost.inBackground(() -> GgeeJNI.dialog(file("dialog.xml", xml)));
            AlertDialog dialog = waitForDialog();
            assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("いいえ", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
            assertEquals("キャンセル", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            assertEquals("Retry the stage?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(buttons[result]).performClick();
            GameHost.waitFor(call::isDone);
            assertEquals(result, (int) call.get());
        }
    }

    @Test
    public void dialogRules() throws Exception {
        // a message returns at once, before the dialog is up
        assertEquals(0, GgeeJNI.dialog(file("message.xml", "<dialog><text>Saved.</text></dialog>")));
        idle();
        assertEquals("Saved.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // bad arguments: no text, an unknown type, not XML; a file that is not there
        assertEquals(-5, GgeeJNI.dialog(file("notext.xml", "<dialog><caption>Quest</caption></dialog>")));
        assertEquals(-5, GgeeJNI.dialog(file("type.xml", "<dialog><text>?</text><type>ok</type></dialog>")));
        assertEquals(-5, GgeeJNI.dialog(file("bad.xml", "<dialog><text>?</dialog>")));
        assertEquals(-4, GgeeJNI.dialog(new File(activity.getCacheDir(), "none.xml").getPath()));
    }

    @Test
    public void textInput() throws Exception {
        String[] texts = {"Your name?", "Entry", "Hero"};
        FutureTask<Integer> call = GameHost.inBackground(() -> KDJNI.textInputDoModalACR(texts, new int[] {8, 0, 1}));
        AlertDialog dialog = waitForDialog();
        EditText edit = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        assertEquals("Hero", edit.getText().toString());
        edit.setText("Alexandria");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.waitFor(call::isDone);

        assertEquals(0, (int) call.get());
        assertEquals("Alexandr", texts[0]);
    }

    @Test
    public void platformPathsAndAttributes() {
        String[] paths = new String[3];
        boolean[] caps = KDJNI.systemFeatures(paths);
        assertEquals(1, caps.length);
        assertEquals(new File(activity.getFilesDir(), "ggee_data").getPath(), paths[0]);
        assertTrue(new File(paths[1]).isDirectory() && new File(paths[2]).isDirectory());
        String[] platform = KDJNI.queryAttribcv_platform().split(";", -1);
        assertEquals(8, platform.length);
        assertEquals("Android", platform[3]);
    }

    @Test
    public void launchesBrowserGameStoreAndSocialPages() {
        assertEquals(0, GgeeJNI.launchWebBrowser("https://example.org/news"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());

        assertEquals(0, GgeeJNI.launchApp("2001"));
        assertEquals("ggee-ticket://launch/2001/", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        assertEquals(0, GgeeJNI.launchAppReview(null));
        assertEquals("market://details?id=com.norratro.vividruntime.game_ticket_1955",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        assertEquals(0, GgeeJNI.launchPlatformPath("user/home"));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(JacketActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.getUrl() + "/user/home", page.getStringExtra("start_url"));
        assertEquals(0, GgeeJNI.launchCircle(null));
        assertEquals(JacketActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkUris() {
        String[] uri = new String[1];
        assertEquals(0, GgeeJNI.networkGetUri(2, 2, uri));
        assertEquals(server.getUrl() + "/", uri[0]);
        assertEquals(0, GgeeJNI.networkGetUri(0, 1, uri));
        assertTrue(uri[0].length() > 0 && !uri[0].contains("/"));
        assertEquals(0, GgeeJNI.networkGetUri(0, 9, uri));
        assertEquals("", uri[0]);
        assertEquals(0, GgeeJNI.networkGetServerEnvironmentId());
    }

    @Test
    public void webViewOverGame() throws Exception {
        assertEquals(0, GgeeJNI.webviewCreate(0, 0, 0, -1, -1));
        assertEquals(0, GgeeJNI.webviewSetErrorPage(0, "file:///android_asset/", "<p>offline</p>"));
        assertEquals(0, GgeeJNI.webviewSetVisibility(0, true));
        GgeeJNI.webviewLoadUrl(0, server.getUrl() + "/event/top.html");
        idle();
        ViewGroup layer = GgeeJNI.getWebviewView();
        assertEquals(View.VISIBLE, layer.getVisibility());
        WebView web = (WebView) ((ViewGroup) layer.getChildAt(0)).getChildAt(0);
        assertEquals(server.getUrl() + "/event/top.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());

        // the page's JS object and the back key reach the game
        String game = gameOutput(() -> {
            Object js = shadowOf(web).getJavascriptInterface("vividruntime");
            java.lang.reflect.Method proxy = js.getClass().getMethod("proxy", String.class, String.class);
            proxy.setAccessible(true);
            proxy.invoke(js, "buy", "{\"item\":3}");
            web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return null;
        });
        assertTrue(game, game.contains("[game] js_callback(0, \"buy\", \"{\"item\":3}\", 1 bytes)"));
        assertTrue(game, game.contains("[game] js_callback(0, \"{\"type\":5,\"option\":\"\"}\", \"\", 1 bytes)"));

        // a failed load shows the error page and is reported once
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "host lookup", server.getUrl() + "/event/top.html");
        assertEquals("<p>offline</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals(-4, GgeeJNI.webviewGetReceivedError(0));
        assertEquals(-2, GgeeJNI.webviewGetReceivedError(0));

        GgeeJNI.webviewDestroy(0);
        idle();
        assertEquals(0, layer.getChildCount());
        assertEquals(View.GONE, layer.getVisibility());
        // two overlays: type 0 and 1
        assertEquals(-5, GgeeJNI.webviewCreate(2, 0, 0, -1, -1));
    }

    @Test
    public void trackerCalls() throws Exception {
        // as in a new process: TrackingUtil keeps the first context it is given and its trackers
        GameHost.clearStatics(TrackingUtil.class, "mContext", "mRootTag", "mTrackers", "mTrackerGA", "mTrackerMARS",
                "mTrackerGameOriginal", "mIsValid", "mRefCnt");
        GameHost.start();
        assertEquals(0, GgeeJNI.trackerSetPage("stage/3"));
        assertEquals(0, GgeeJNI.trackerEvent("battle", "boss_win"));

        // under the app id: the game page and the event reach Google Analytics and Apsalar
        List<Map<String, String>> hits = GAServiceManager.getInstance().getHits();
        Map<String, String> page = hits.get(hits.size() - 2), event = hits.get(hits.size() - 1);
        assertEquals("/v2/1955/game/stage/3", page.get("&cd"));
        assertEquals("/v2/1955", event.get("&ec"));
        assertEquals("battle", event.get("&ea"));
        assertEquals("boss_win", event.get("&el"));
        List<String> events = Apsalar.getEvents();
        assertTrue(events.get(events.size() - 2).startsWith("page/game/stage/3 {"));
        assertTrue(events.get(events.size() - 1).matches("battle \\{.*\"value\":\"boss_win\".*"));
        // the game's launch started PrivaVio's daily track
        GameHost.waitFor(() -> !server.received("/app/track").isEmpty());
    }

    @Test
    public void facebookFeed() throws Exception {
        Session.setActiveSession(null);
        assertEquals(0, GgeeJNI.facebookFeedMe(
                "{\"version\":\"1\",\"link\":\"http://example.org/game\",\"name\":\"Stage 3\"}", 0));

        // the game's thread signs in; Facebook's answer comes back through the host's activity result
        long end = System.currentTimeMillis() + 10000;
        while (Session.getActiveSession() == null || Session.getActiveSession().getState() != SessionState.OPENING) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        shadowOf(activity).callOnActivityResult(64206, Activity.RESULT_OK, new Intent());
        GameHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        TextView feed = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(feed.getText().toString(), feed.getText().toString().contains("Stage 3"));
    }

    @Test
    public void purchaseQueries() throws Exception {
        GameHost.login();
        String[] list = {null};
        assertEquals(0, GgeeJNI.purchaseGetItemList(list));
        assertTrue(list[0], list[0].contains("\"itemCode\":\"potion01\""));
        String[] balance = {null};
        assertEquals(0, GgeeJNI.purchaseGetUserCoinBalance(balance));
        assertEquals("500", balance[0]);
        // the store knows the user by the login's access token
        assertEquals(GgeeJNI.getAccessToken(), server.received("item.getList").get(0).param("accessToken"));
    }

    @Test
    public void purchaseStartBuysAnItemWithCoins() throws Exception {
        GameHost.login();
        String[] args = {null, "icons"};
        FutureTask<Integer> call = GameHost.inBackground(() -> GgeeJNI.purchaseStart(args));

        // the item list over the game; the user picks the potion (100 coins) and buys it
        ItemListActivity list = GameHost.screen(activity, ItemListActivity.class).get();
        GameHost.waitFor(() -> list.findViewById(R.id.ggee_list_view) != null);
        shadowOf((ListView) list.findViewById(R.id.ggee_list_view)).performItemClick(0);
        ItemInfoActivity info = GameHost.screen(list, ItemInfoActivity.class).get();
        GameHost.waitFor(() -> info.findViewById(R.id.ggee_button_buy) != null);
        info.findViewById(R.id.ggee_button_buy).performClick();
        GameHost.waitFor(() -> info.findViewById(R.id.ggee_button_succeeded) != null);
        info.findViewById(R.id.ggee_button_succeeded).performClick();

        // the screens close; the game's thread gets the payment id and the item
        shadowOf(list).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        shadowOf(activity).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        GameHost.waitFor(call::isDone);
        assertEquals(0, (int) call.get());
        assertEquals("potion01", args[1]);
        String[] bought = {null, args[0]};
        int[] purchased = {0};
        assertEquals(0, GgeeJNI.purchaseisPurchased(bought, purchased));
        assertEquals(1, purchased[0]);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String file(String name, String content) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes("UTF-8"));
        }
        return f.getPath();
    }

    private static AlertDialog waitForDialog() throws InterruptedException {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        GameHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What the game's native side printed while the calls ran. */
    private static String gameOutput(Callable<Void> calls) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            calls.call();
        } finally {
            System.setOut(out);
        }
        return buffer.toString("UTF-8");
    }
}
