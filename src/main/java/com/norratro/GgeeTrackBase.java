package com.norratro;

import android.app.Activity;
import android.os.Bundle;

import com.norratro.utils.service.TrackingUtil;

/**
 * ライフサイクルをトラッキングに通知するActivityの基底クラス
 */
public abstract class GgeeTrackBase extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackingUtil.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrackingUtil.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TrackingUtil.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackingUtil.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TrackingUtil.onDestroy(this);
    }

    /**
     * @return ゲーム起動Activityのクラス名
     */
    protected String getGameLaunchName() {
        return GgeeSdk.getInstance().getClassName();
    }
}
