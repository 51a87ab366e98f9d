/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib.Cocos2dxActivity), which the game's
 * launcher activity com.norratro.ios.nativerpg extends. The engine is not rebuilt here: onCreate builds
 * the root FrameLayout with a view standing for the game's GL view and hands it to setContentView,
 * as the engine does; the game itself (libapp.so) draws nothing into it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {

    private static Context sContext = null;

    private View mCocosView;

    public static Context getContext() {
        return sContext;
    }

    /** The game's view (the engine's GL surface). */
    public View getCocosView() {
        return mCocosView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mCocosView = new SurfaceView(this);
        mCocosView.setFocusable(true);
        mCocosView.setFocusableInTouchMode(true);
        frameLayout.addView(mCocosView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(frameLayout);
    }
}
