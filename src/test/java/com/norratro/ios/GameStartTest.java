package com.norratro.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.norratro.GgeeSdk;
import com.norratro.androidndk.GgeeJNI;
import com.norratro.game.view.GameFrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;

/**
 * The program's start: the manifest's Application, then its launcher activity (the cocos2d-x host) with the
 * game frame over the game's view. Also the README's run: it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    private GameServer server;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startsTheGameWithItsFrame() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(1, GgeeSdk.getInstance().getServiceId());
        assertEquals("1955", GgeeSdk.getInstance().getApplicationId());

        Activity activity = GameHost.start();
        System.out.println(activity.getClass().getName() + " on the screen (game server " + server.getUrl() + "):");
        System.out.println(GameHost.screen(activity));

        nativerpg game = (nativerpg) activity;
        assertSame(game, GgeeJNI.getActivity());
        assertSame(game.getCocosView(), GgeeJNI.getWebviewUnfocusView());
        assertTrue(game.getCocosView().isFocused());
        View frame = game.findViewById(game.getResources().getIdentifier("game_frame_progress", "id", game.getPackageName()));
        assertTrue(frame.getParent() instanceof GameFrameLayout);
        assertEquals(View.GONE, frame.getVisibility());
        assertEquals(View.GONE, GgeeJNI.getWebviewView().getVisibility());
        assertSame(game.getCocosView().getParent(), GgeeJNI.getWebviewView().getParent());
    }
}
