package com.norratro;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activityのライフサイクルを委譲するためのインターフェース
 */
public interface ActivityCallback {

    void onCreate(Bundle savedInstanceState, Activity activity);

    void onPause();

    void onResume();

    void onDestroy();
}
