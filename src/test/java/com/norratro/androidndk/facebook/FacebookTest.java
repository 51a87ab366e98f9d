package com.norratro.androidndk.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.norratro.androidndk.GgeeJNI;
import com.norratro.ios.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.GameServer;

/** The direct Graph implementation GgeeJNI.setFacebookApplicationId builds: login, posts, the friend picker, requests. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    private static final String FEED = "{\"version\":\"1\",\"message\":\"hi\",\"link\":\"http://example.com/game\"}";
    private static final String FRIENDS = "{\"data\":[{\"id\":\"11\",\"name\":\"Aki\",\"installed\":true},"
            + "{\"id\":\"12\",\"name\":\"Ben\"},{\"id\":\"13\",\"name\":\"Chie\",\"installed\":true}]}";
    private static final String[] PATHS = {"me/feed", "me/photos", "me/friends", "12/feed", "12/apprequests", "13/apprequests"};

    private Activity activity;
    private Facebook facebook;
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GgeeJNI.setContext(activity.getApplication());
        Session.setActiveSession(null);
        for (String path : PATHS) {
            Request.setGraphObject(path, null);
        }
        facebook = new Facebook("1234");
        // the friends' avatars lie in the picker's cache, so it fetches none from Facebook
        File cache = new File(activity.getCacheDir(), "fb");
        cache.mkdirs();
        for (String id : new String[] {"11", "12", "13"}) {
            try (FileOutputStream out = new FileOutputStream(new File(cache, id))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void feedMeLogsInToPublishThenPostsToTheWall() throws Exception {
        Request.setGraphObject("me/feed", new JSONObject("{\"id\":\"1_2\"}"));

        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.feedMe(activity, FEED, 0));
        answerLogin(Activity.RESULT_OK);

        assertEquals(0, result(call));
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aPictureWithoutALinkIsLoadedAndPostedToThePhotos() throws Exception {
        server = GameServer.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.route("/fb/", r -> r.reply(200, "image/png", png.toByteArray()));
        Request.setGraphObject("me/photos", new JSONObject("{\"id\":\"3\"}"));

        String photo = "{\"version\":\"1\",\"picture\":\"" + server.getUrl() + "/fb/p.png\"}";
        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.feedMe(activity, photo, 0));
        answerLogin(Activity.RESULT_OK);

        assertEquals(0, result(call));
        assertEquals(1, server.received("/fb/p.png").size());
    }

    @Test
    public void activityAsksFirstAndAnOpenedSessionIsKept() throws Exception {
        Request.setGraphObject("me/feed", new JSONObject("{\"id\":\"1_2\"}"));

        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.activity(activity, FEED, 0));
        answerLogin(Activity.RESULT_OK);
        ((AlertDialog) awaitDialog(AlertDialog.class)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(-9, result(call));

        Session session = Session.getActiveSession();
        call = GameHost.inBackground(() -> facebook.activity(activity, FEED, 0));
        AlertDialog confirm = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals(activity.getString(com.norratro.R.string.ggee_check_activity_dialog_msg),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(0, result(call));
        assertTrue(session == Session.getActiveSession());
    }

    @Test
    public void feedFriendPostsToTheWallOfTheFriendPicked() throws Exception {
        Request.setGraphObject("me/friends", new JSONObject(FRIENDS));
        Request.setGraphObject("12/feed", new JSONObject("{\"post_id\":\"12_1\"}"));

        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.feedFriend(activity, FEED, "12"));
        answerLogin(Activity.RESULT_OK);
        assertEquals("[Ben]", pick(0));

        post("12/feed", "link: http://example.com/game");
        assertEquals(0, result(call));
    }

    @Test
    public void applicationRequestSendsTheMessageToAFriendWithoutTheGame() throws Exception {
        assertEquals(-5, facebook.applicationRequest(activity, "", null, -1));
        assertNull(Session.getActiveSession());

        Request.setGraphObject("me/friends", new JSONObject(FRIENDS));
        Request.setGraphObject("12/apprequests", new JSONObject("{\"request\":\"7\"}"));
        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.applicationRequest(activity, "come play", null, 0));
        answerLogin(Activity.RESULT_OK);
        assertEquals("[Ben]", pick(0));

        post("12/apprequests", "message: come play");
        assertEquals(0, result(call));
    }

    @Test
    public void inviteOffersEveryFriendAndSendsTheRequestToThePickedOne() throws Exception {
        Request.setGraphObject("me/friends", new JSONObject(FRIENDS));
        Request.setGraphObject("13/apprequests", new JSONObject("{\"request\":\"8\"}"));

        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.invite(activity, FEED, 0));
        answerLogin(Activity.RESULT_OK);
        assertEquals("[Aki, Ben, Chie]", pick(2));

        post("13/apprequests", "link: http://example.com/game");
        assertEquals(0, result(call));
    }

    @Test
    public void aRefusedLoginGivesMinus9AndAnUnansweredOneMinus6() throws Exception {
        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.feedMe(activity, FEED, 0));
        answerLogin(Activity.RESULT_CANCELED);
        assertEquals(-9, result(call));
        assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());

        call = GameHost.inBackground(() -> facebook.feedMe(activity, FEED, 0));
        assertEquals(-6, result(call));
    }

    @Test
    public void withTheFacebookAppTheLoginReadsFirstThenAsksToPublish() throws Exception {
        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(katana);

        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.feedMe(activity, FEED, 0));
        answerLogin(Activity.RESULT_OK);
        answerLogin(Activity.RESULT_CANCELED);

        assertEquals(-9, result(call));
        assertTrue(Session.getActiveSession().isOpened());
        assertTrue(Session.getActiveSession().getPermissions().isEmpty());
    }

    @Test
    public void graphFailuresGiveMinus6AndUnusableParametersMinus5() throws Exception {
        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.feedMe(activity, FEED, 0));
        answerLogin(Activity.RESULT_OK);
        assertEquals(-6, result(call));

        assertEquals(-6, result(GameHost.inBackground(() -> facebook.feedFriend(activity, FEED, null))));
        Request.setGraphObject("me/feed", new JSONObject("{\"id\":\"1_2\"}"));
        assertEquals(-5, result(GameHost.inBackground(() -> facebook.feedMe(activity, "{\"version\":\"2\",\"link\":\"http://a\"}", 0))));
        assertEquals(-5, result(GameHost.inBackground(() -> facebook.feedMe(activity, "{\"version\":\"1\",\"picture\":\"none.png\"}", 0))));
        assertEquals(-5, result(GameHost.inBackground(() -> facebook.feedMe(activity, "{\"version\":\"1\",\"link\":\"http://a\",\"picture\":\"p.png\"}", 0))));
    }

    @Test
    public void theFriendPickerShowsCachedAvatarsAndCancellingGivesMinus9() throws Exception {
        Request.setGraphObject("me/friends", new JSONObject(FRIENDS));

        FutureTask<Integer> call = GameHost.inBackground(() -> facebook.invite(activity, FEED, 0));
        answerLogin(Activity.RESULT_OK);
        AlertDialog picker = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals(activity.getString(com.norratro.R.string.ggee_frined_list_title), shadowOf(picker).getTitle().toString());
        View row = picker.getListView().getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(com.norratro.R.id.ggee_friend_dialog_icon).getVisibility());
        assertEquals(View.GONE, row.findViewById(com.norratro.R.id.ggee_friend_dialog_progress).getVisibility());

        picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(-9, result(call));
        assertEquals(0, new File(activity.getCacheDir(), "fb").list().length);
    }

    /** Picks the friend at index in the picker and gives the names it listed. */
    private String pick(int index) throws Exception {
        AlertDialog picker = (AlertDialog) awaitDialog(AlertDialog.class);
        ListView list = picker.getListView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i == 0 ? "" : ", ").append(((Friend) list.getAdapter().getItem(i)).mName);
        }
        shadowOf(picker).clickOnItem(index);
        return "[" + names + "]";
    }

    /** Checks whom the web dialog addresses and what it shows, then posts it. */
    private static void post(String path, String shown) throws InterruptedException {
        Dialog dialog = awaitDialog(WebDialog.class);
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.startsWith(path) && text.contains(shown));
        dialog.findViewById(android.R.id.button1).performClick();
    }

    /** Answers the stand-in's login (the activity result 64206) before the main looper's turn fails it as not connected. */
    private static void answerLogin(int resultCode) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (Session.getActiveSession() == null
                || !Session.getActiveSession().onActivityResult(null, 64206, resultCode, null)) {
            assertTrue("no login asked", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static int result(FutureTask<Integer> call) throws Exception {
        GameHost.waitFor(call::isDone);
        return call.get();
    }

    private static Dialog awaitDialog(Class<?> type) throws InterruptedException {
        GameHost.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
