/*
 * Completes Twitter OAuth. It reads oauth_verifier from the launch URI (null when there is no URI
 * or no such parameter) and hands it to GgeeTwitter.setOauthVerifier. It then returns to the
 * activity reported by GgeeJNI and finishes itself.
 */
package com.norratro.androidndk.twitter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.norratro.androidndk.GgeeJNI;

/**
 * Twitter Oauth Activity
 */
public class GgeeTwitterOauthActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String verifier = null;
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            verifier = uri.getQueryParameter("oauth_verifier");
        }
        GgeeTwitter.setOauthVerifier(verifier);

        Activity activity = GgeeJNI.getActivity();
        String classname = activity.getClass().getName();
        Intent it = new Intent();
        it.setComponent(new ComponentName(getPackageName(), classname));
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP reuses an existing instance of that activity and closes everything above it in
        // its task.
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(it);
        finish();
    }
}
