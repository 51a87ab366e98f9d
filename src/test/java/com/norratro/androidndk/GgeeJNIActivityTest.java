package com.norratro.androidndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norratro.sns.JacketActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.server.GameServer;

/** The multi-view host (GgeeJNIActivity): the jacket banner, the camera and the movie layers the game drives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class GgeeJNIActivityTest {

    private GameServer server;
    private ActivityController<GgeeJNIActivity> controller;
    private GgeeJNIActivity host;
    private final ByteArrayOutputStream game = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        controller = Robolectric.buildActivity(GgeeJNIActivity.class).setup();
        host = controller.get();
        // what the game's native side prints
        out = System.out;
        System.setOut(new PrintStream(game, true));
    }

    @After
    public void tearDown() {
        System.setOut(out);
        server.stop();
    }

    @Test
    public void jacketBannerOverTheGame() {
        int w = host.getWindowManager().getDefaultDisplay().getWidth();
        int h = host.getWindowManager().getDefaultDisplay().getHeight();
        ViewGroup jacket = (ViewGroup) ((ViewGroup) ((ViewGroup) GgeeJNI.getCameraView().getParent()).getChildAt(3)).getChildAt(0);

        assertEquals(0, GgeeJNI.jacketDrawBanner(true));
        idle();
        assertTrue(GgeeJNI.jacketIsDrawBanner());
        View bar = jacket.getChildAt(0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        int[] rect = new int[4];
        assertEquals(0, GgeeJNI.jacketGetBannerRect(rect));
        assertArrayEquals(new int[] {0, 0, w, 60}, rect);
        bar.performClick();
        assertEquals(JacketActivity.class.getName(),
                shadowOf(host).getNextStartedActivityForResult().intent.getComponent().getClassName());

        assertEquals(0, GgeeJNI.jacketSetValues(0x2000, 0x8));
        GgeeJNI.jacketGetBannerRect(rect);
        assertArrayEquals(new int[] {0, h - 60, w, 60}, rect);

        // the icon instead of the bar, at the bottom right
        assertEquals(0, GgeeJNI.jacketSetValues(0x2001, 1));
        assertEquals(0, GgeeJNI.jacketSetValues(0x2000, 0x4 | 0x8));
        idle();
        assertNull(bar.getParent());
        assertEquals(1, jacket.getChildCount());
        assertTrue(jacket.getChildAt(0) instanceof ImageView);
        GgeeJNI.jacketGetBannerRect(rect);
        assertArrayEquals(new int[] {w - 96, h - 96, 96, 96}, rect);

        assertEquals(0, GgeeJNI.jacketRequestNavigateTo(5, ""));
        Intent circle = shadowOf(host).getNextStartedActivityForResult().intent;
        assertTrue(circle.getStringExtra("start_url").startsWith(server.getUrl()));
        // bad arguments: no such type; the bar lies at the top or the bottom only
        assertEquals(-5, GgeeJNI.jacketSetValues(0x2001, 2));
        assertEquals(0, GgeeJNI.jacketSetValues(0x2001, 0));
        assertEquals(-2, GgeeJNI.jacketSetValues(0x2000, 0x10));
    }

    @Test
    public void cameraPreviewPictureAndPause() throws Exception {
        assertEquals(0, GgeeJNI.cameraSetVisibility(true));
        assertEquals(0, GgeeJNI.cameraStart());
        assertEquals(View.VISIBLE, GgeeJNI.getCameraView().getVisibility());
        surfaceCreated((SurfaceView) GgeeJNI.getCameraView().getChildAt(0));
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(game.toString().contains("[game] nativeCall(2, 0)"));

        String path = new File(host.getFilesDir(), "photo/shot.jpg").getPath();
        assertEquals(0, GgeeJNI.cameraTakePicture(path));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(game.toString().contains("[game] nativeCall(3, 0)"));

        // the camera is let go while the app is in the background, and taken again after
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertTrue(camera() != camera && !shadowOf(camera()).isReleased());
        // bad arguments: the facing is back (0) or front (1); there is no front camera
        assertEquals(-5, GgeeJNI.cameraChangeFacing(2));
        assertEquals(-2, GgeeJNI.cameraChangeFacing(Camera.CameraInfo.CAMERA_FACING_FRONT));
    }

    @Test
    public void moviePlaysToTheEnd() throws Exception {
        File movie = new File(host.getFilesDir(), "opening.mp4");
        new FileOutputStream(movie).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        assertEquals(-1, GgeeJNI.movieStart());
        assertEquals(0, GgeeJNI.movieSetVisibility(1));
        assertEquals(0, GgeeJNI.movieSetVolume(50));
        assertEquals(0, GgeeJNI.movieSetPath(movie.getPath()));
        surfaceCreated((SurfaceView) GgeeJNI.getMovieView().getChildAt(0));
        assertEquals(0, GgeeJNI.movieStart());
        idle();
        assertEquals(View.VISIBLE, GgeeJNI.getMovieView().getVisibility());
        assertTrue(players.get(0).isPlaying());
        assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0.001f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(game.toString().contains("[game] nativeCall(1, 0)"));

        // the player is let go while the app is in the background, and made again after
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        controller.resume();
        assertEquals(2, players.size());
        assertEquals(0, GgeeJNI.movieStop());
        assertEquals(-1, GgeeJNI.moviePause());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The platform creates the layer's surface. */
    private static void surfaceCreated(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** The camera GgeeJNICamera holds open. */
    private static Camera camera() throws Exception {
        Field holder = GgeeJNICamera.class.getDeclaredField("mCamera");
        holder.setAccessible(true);
        Object myCamera = holder.get(null);
        Field camera = myCamera.getClass().getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(myCamera);
    }
}
