package com.norratro.androidndk.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.norratro.androidndk.GgeeJNI;
import com.norratro.ios.GameHost;
import com.norratro.service.PackageResource;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The game's Facebook feed post (GgeeJNI.facebookFeedMe / FacebookApiTicket) and the calls the ticket build refuses. */
@RunWith(RobolectricTestRunner.class)
public class FacebookApiTicketTest {

    private static final String FEED = "{\"version\":\"1\",\"message\":\"hi\",\"link\":\"http://example.com/game\","
            + "\"name\":\"Game\",\"picture\":\"http://example.com/p.png\"}";

    private Activity activity;
    private FacebookApiTicket ticket;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GgeeJNI.setContext(activity.getApplication());
        GgeeJNI.setActivity(activity);
        GgeeJNI.setFacebookApplicationId("1234");
        PackageResource.getInstance().setApplicaionContext(activity.getApplication());
        Session.setActiveSession(null);
        Request.setGraphObject("me/feed", null);
        ticket = new FacebookApiTicket("1234");
    }

    @After
    public void tearDown() {
        ticket.stop();
    }

    @Test
    public void feedMeReturnsMinus9WhenTheLoginIsRefused() throws Exception {
        FutureTask<Integer> call = feedMe(0);
        awaitLoginAsked();
        GgeeJNI.onActivityResult(activity, 64206, Activity.RESULT_CANCELED, null);

        assertEquals(-9, (int) call.get(10, TimeUnit.SECONDS));
        assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void feedMeReturnsMinus9WhenTheConfirmationIsDeclined() throws Exception {
        FutureTask<Integer> call = feedMe(1);
        awaitLoginAsked();
        GgeeJNI.onActivityResult(activity, 64206, Activity.RESULT_OK, null);

        AlertDialog confirm = (AlertDialog) awaitDialog(AlertDialog.class);
        assertEquals(activity.getString(com.norratro.R.string.ggee_check_activity_dialog_msg),
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(-9, (int) call.get(10, TimeUnit.SECONDS));
        assertFalse(ShadowDialog.getLatestDialog() instanceof WebDialog);
    }

    @Test
    public void theCallsTheTicketBuildDoesNotSupportReturnMinus2() {
        assertEquals(-2, GgeeJNI.socialFacebookActivity("{}", 0));
        assertEquals(-2, GgeeJNI.socialFacebookInvite("{}", 0));
        assertEquals(-2, GgeeJNI.facebookFeedFriend("{}", "1"));
        assertEquals(-2, GgeeJNI.facebookApplicationRequest("{}", "1", 0));
        assertNull(Session.getActiveSession());
    }

    private FutureTask<Integer> feedMe(final int conf) {
        return GameHost.inBackground(() -> ticket.facebookFeedMe(activity, FEED, conf));
    }

    /** Waits (without running the main looper, where the stand-in's "not connected" answer waits) for the login. */
    private static void awaitLoginAsked() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (Session.getActiveSession() == null || Session.getActiveSession().getState() != SessionState.OPENING) {
            assertTrue("no login asked", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static Dialog awaitDialog(Class<?> type) throws InterruptedException {
        GameHost.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
