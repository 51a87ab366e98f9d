package com.norratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.norratro.ios.GameHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;

/** The SDK's social API as a game calls it: users, leaderboards, invites and pictures. */
@RunWith(RobolectricTestRunner.class)
public class SocialApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    /** the program's access token of its login (user 200001) */
    private String token;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        GgeeSdkTest.createInstance(app, 1);
        GameHost.login();
        token = Network.getAccessToken();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void userAndFriendsAreParsed() {
        AtomicReference<Object[]> me = new AtomicReference<Object[]>();
        new UserRequestTask(0, token, users(me)).start();
        GgeeUser user = ((GgeeUser[]) await(me)[2])[0];
        assertEquals(Arrays.asList("200001", "Haruto", "1990-04-01", "Playing every day.", "male", "A"),
                Arrays.asList(user.getId(), user.getNickname(), user.getBirthday(), user.getAboutMe(),
                        user.getGender(), user.getBloodType()));

        AtomicReference<Object[]> friends = new AtomicReference<Object[]>();
        new UserRequestTask(2, token, 1, 2, users(friends)).start();
        Object[] page = await(friends);
        assertEquals(Arrays.asList(1, 4), Arrays.asList(page[0], page[1]));
        assertEquals(Arrays.asList("200003", "200004"), ids((GgeeUser[]) page[2]));
    }

    /** The jacket host's score API: a stored score ranks among the others. */
    @Test
    public void scoreStoredThenRanked() {
        AtomicReference<Object[]> stored = new AtomicReference<Object[]>();
        new LeaderboardRequestTask(0, token, new LeaderboardId("1"),
                new LeaderboardScore(6000, "6000", "", "", 0, "200001"), new LeaderboardOnStoreListener() {
                    public void onSuccess() {
                        stored.set(new Object[] {0});
                    }

                    public void onFailure(int resultCode) {
                        stored.set(new Object[] {resultCode});
                    }
                }).start();
        assertEquals(0, await(stored)[0]);

        AtomicReference<Object[]> ranked = new AtomicReference<Object[]>();
        new LeaderboardRequestTask(1, token, new LeaderboardId("1"), ranking(ranked)).start();
        Object[] r = await(ranked);
        assertEquals(Arrays.asList(4L, 2, 1), Arrays.asList(r[0], r[1], r[2]));
        LeaderboardScore score = ((LeaderboardScore[]) r[3])[0];
        assertEquals(6000, score.getValue());
        assertEquals(2, score.getRank());
        assertEquals("200001", score.getUserNo());
    }

    /** The social game API (OAuth): a submitted score leads today's ranking of the player and friends. */
    @Test
    public void submittedScoreShowsInTheFriendsDailyRanking() {
        AtomicReference<Object[]> submitted = new AtomicReference<Object[]>();
        new LeaderboardThread(0, leaderboard(submitted), "1", 4000L).start();
        assertEquals(0, await(submitted)[0]);

        AtomicReference<Object[]> got = new AtomicReference<Object[]>();
        new LeaderboardThread(1, leaderboard(got), "1", 2, 1, 1, 20, null).start();
        Object[] r = await(got);
        assertEquals(0, r[0]);
        GgeeLeaderboardScoreTable table = (GgeeLeaderboardScoreTable) r[1];
        assertEquals(2, table.getScoreListCnt());
        LeaderboardScore first = table.getScoreList()[0];
        assertEquals(Arrays.asList("200001", "Haruto", 4000L, 1L, "4,000", server.getUrl() + "/os/v1/images/200001/thumbnail/app"),
                Arrays.asList(first.getUserNo(), first.getNickname(), first.getValue(), first.getRank(),
                        first.getDisplayScore(), first.getThumbnailUrl()));
        assertEquals("200003", table.getScoreList()[1].getUserNo());
    }

    @Test
    public void friendsWhoDontPlayAreInvited() {
        AtomicReference<Object[]> listed = new AtomicReference<Object[]>();
        new InviteThread(1, invites(listed), 0, 15, null).start();
        Object[] r = await(listed);
        @SuppressWarnings("unchecked")
        List<GgeeInviteFriendInfo> friends = (List<GgeeInviteFriendInfo>) r[1];
        assertEquals(0, r[0]);
        assertEquals(2, r[2]);
        assertEquals(Arrays.asList("200004", "200005"), Arrays.asList(friends.get(0).getUid(), friends.get(1).getUid()));

        AtomicReference<Object[]> sent = new AtomicReference<Object[]>();
        new InviteThread(2, invites(sent), "Come and play!", friends).start();
        assertEquals(0, await(sent)[0]);

        AtomicReference<Object[]> info = new AtomicReference<Object[]>();
        new InviteThread(3, invites(info), 1).start();
        r = await(info);
        assertEquals(0, r[0]);
        GgeeInviteInfo invite = (GgeeInviteInfo) r[1];
        assertTrue(invite.getUrl(), invite.getUrl().matches(".*/1955\\?iv=\\w+"));
        assertEquals("Come and play with me! " + invite.getUrl(), invite.getMessage());
    }

    /** A friend's thumbnail and picture. */
    @Test
    public void picturesAreDecoded() {
        AtomicReference<Object[]> thumbnail = new AtomicReference<Object[]>();
        String url = server.getUrl() + "/os/v1/images/200004/thumbnail/app";
        new GetThumbnailThread(0, thumbnail(thumbnail), url).start();
        Object[] r = await(thumbnail);
        assertEquals(Arrays.asList(0, url, 64), Arrays.asList(r[0], r[2], ((Bitmap) r[1]).getWidth()));

        AtomicReference<Object[]> picture = new AtomicReference<Object[]>();
        GgeeUser friend = new GgeeUser();
        friend.set("200004", "Yui", null, null, null, null);
        new UserRequestTask(3, friend, "profile", "app", null, new GgeeUserOnImageListener() {
            public void onSuccess(Bitmap bitmap) {
                picture.set(new Object[] {bitmap});
            }

            public void onFailure(int resultCode) {
                picture.set(new Object[] {resultCode});
            }
        }).start();
        assertEquals(64, ((Bitmap) await(picture)[0]).getHeight());
        assertEquals(1, server.received("/os/v1/images/200004/profile/app").size());
    }

    /** Without a network the threads answer -6 at once. */
    @Test
    public void withoutNetworkNothingIsSent() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        AtomicReference<Object[]> thumbnail = new AtomicReference<Object[]>();
        new GetThumbnailThread(0, thumbnail(thumbnail), server.getUrl() + "/os/v1/images/200004/thumbnail/app").start();
        AtomicReference<Object[]> submitted = new AtomicReference<Object[]>();
        new LeaderboardThread(0, leaderboard(submitted), "1", 4000L).start();
        AtomicReference<Object[]> listed = new AtomicReference<Object[]>();
        new InviteThread(1, invites(listed), 0, 15, null).start();

        assertEquals(Arrays.asList(-6, -6, -6), Arrays.asList(await(thumbnail)[0], await(submitted)[0], await(listed)[0]));
        assertNull(await(thumbnail)[1]);
        assertEquals(0, server.received("/os/v1/").size());
    }

    /**
     * The server's refusals: an unknown access token, no score yet, a ranking without the rank, a friend who already
     * plays, an unknown user.
     */
    @Test
    public void refusalsReachTheListener() throws Exception {
        AtomicReference<Object[]> user = new AtomicReference<Object[]>();
        new UserRequestTask(0, "expired", users(user)).start();
        assertEquals(401, await(user)[0]);

        AtomicReference<Object[]> ranked = new AtomicReference<Object[]>();
        new LeaderboardRequestTask(1, token, new LeaderboardId("1"), ranking(ranked)).start();
        assertEquals(404, await(ranked)[0]);
        server.route("/jacket/1.0.0/api/me/score.getRanking", r -> r.xml("<response><stat>ok</stat><all>3</all></response>"));
        AtomicReference<Object[]> unranked = new AtomicReference<Object[]>();
        new LeaderboardRequestTask(1, token, new LeaderboardId("1"), ranking(unranked)).start();
        assertEquals(-1, await(unranked)[0]);

        AtomicReference<Object[]> sent = new AtomicReference<Object[]>();
        List<GgeeInviteFriendInfo> player = new ArrayList<GgeeInviteFriendInfo>();
        player.add(new GgeeInviteFriendInfo("{\"id\":\"200002\"}"));
        new InviteThread(2, invites(sent), "Come and play!", player).start();
        assertEquals(-32768, await(sent)[0]);

        AtomicReference<Object[]> thumbnail = new AtomicReference<Object[]>();
        new GetThumbnailThread(0, thumbnail(thumbnail), server.getUrl() + "/os/v1/images/999999/thumbnail/app").start();
        assertEquals(-6, await(thumbnail)[0]);
    }

    /** Runs the main looper until the listener has answered. */
    private static Object[] await(AtomicReference<Object[]> answer) {
        long end = System.currentTimeMillis() + 20000;
        while (answer.get() == null) {
            assertTrue("no answer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return answer.get();
    }

    private static List<String> ids(GgeeUser[] users) {
        List<String> ids = new ArrayList<String>();
        for (GgeeUser u : users) {
            ids.add(u.getId());
        }
        return ids;
    }

    private static GgeeUserOnUserListener users(AtomicReference<Object[]> answer) {
        return new GgeeUserOnUserListener() {
            public void onSuccess(int startIndex, int totalResults, GgeeUser[] users) {
                answer.set(new Object[] {startIndex, totalResults, users});
            }

            public void onFailure(int resultCode) {
                answer.set(new Object[] {resultCode});
            }
        };
    }

    private static LeaderboardOnScoreListener ranking(AtomicReference<Object[]> answer) {
        return new LeaderboardOnScoreListener() {
            public void onSuccess(long allCount, int rank, int count, LeaderboardScore[] scores) {
                answer.set(new Object[] {allCount, rank, count, scores});
            }

            public void onFailure(int resultCode) {
                answer.set(new Object[] {resultCode});
            }
        };
    }

    private static GgeeLeaderboardListener leaderboard(AtomicReference<Object[]> answer) {
        return new GgeeLeaderboardListener() {
            public void onSubmitScoreResult(int resultCode) {
                answer.set(new Object[] {resultCode});
            }

            public void onGetScoresResult(int resultCode, GgeeLeaderboardScoreTable table) {
                answer.set(new Object[] {resultCode, table});
            }
        };
    }

    private static GgeeInviteListener invites(AtomicReference<Object[]> answer) {
        return new GgeeInviteListener() {
            public void onGetNotPlayFriendsResult(int resultCode, List<GgeeInviteFriendInfo> friends, int count) {
                answer.set(new Object[] {resultCode, friends, count});
            }

            public void onSendInvitesionToFriendsResult(int resultCode) {
                answer.set(new Object[] {resultCode});
            }

            public void onRequestInfoResult(int resultCode, GgeeInviteInfo info) {
                answer.set(new Object[] {resultCode, info});
            }
        };
    }

    private static GgeeGetThumbnailImageListener thumbnail(AtomicReference<Object[]> answer) {
        return new GgeeGetThumbnailImageListener() {
            public void onResult(int resultCode, Bitmap bitmap, String url) {
                answer.set(new Object[] {resultCode, bitmap, url});
            }
        };
    }
}
