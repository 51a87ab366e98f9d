package com.norratro.androidndk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The game's system font calls, on Android's real text measuring and drawing (native graphics). They need no
 * screen; the game's native library, which only one sandbox may load, stays with the tests that start the game.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GgeeJNISystemFontTest {

    @Test
    public void systemFontSizesAndRendersText() {
        int[] small = {20, 0, 0, 0, 0}, large = {40, 0, 0, 0, 0}, longer = {20, 0, 0, 0, 0}, lines = {20, 0, 0, 0, 0};
        GgeeJNI.systemFontGetTextSize("Stage", small);
        GgeeJNI.systemFontGetTextSize("Stage", large);
        GgeeJNI.systemFontGetTextSize("Stage Clear", longer);
        GgeeJNI.systemFontGetTextSize("Stage\nClear", lines);
        assertTrue(small[0] > 0 && large[0] > small[0] && longer[0] > small[0] && large[1] > small[1]);
        assertEquals(2 * small[1], lines[1]);
        // drawn in a bitmap of the measured size rounded up to 128 x 64
        Bitmap bitmap = GgeeJNI.systemFontRenderText("Stage", new int[] {20, 0, 0, 0, small[0], small[1]});
        assertEquals(128, bitmap.getWidth());
        assertEquals(64, bitmap.getHeight());
        assertEquals(Bitmap.Config.ALPHA_8, bitmap.getConfig());
        assertTrue(hasInk(bitmap));
        assertEquals(Bitmap.Config.ALPHA_8, KDJNI.systemFontRenderText("Stage", new int[] {20, 0, 0, 0, 10, 10}).getConfig());

        // outlined and shadowed: the canvas size is measured into q[8], q[9]
        int[] q = {3, 24, 0xffffffff, 2, 0xff000000, 1, 1, 0x80000000, 0, 0};
        GgeeJNI.systemFontGetTextSize2("Stage", q);
        assertTrue(q[8] > small[0] && q[9] > small[1]);
        Bitmap outlined = GgeeJNI.systemFontRenderText2("Stage", q);
        assertEquals(Bitmap.Config.ARGB_8888, outlined.getConfig());
        assertTrue(hasInk(outlined));
    }

    private static boolean hasInk(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) != 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
