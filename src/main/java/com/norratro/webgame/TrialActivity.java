package com.norratro.webgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.norratro.service.PackageResource;

/**
 * お試しプレイ(Webゲーム)画面<br />
 * インテントの appid のソーシャルゲームを表示する.
 */
public class TrialActivity extends Activity {

    private TrialWebView webView;

    /**
     * ゲーム画面からの通知
     */
    private final GameCallback callback = new GameCallback() {
        @Override
        public void onRestart() {
            webView.showNotSupportDialog();
        }

        @Override
        public void onClose() {
            finish();
        }

        @Override
        public void onPurchase() {
            new AlertDialog.Builder(TrialActivity.this)
                    .setMessage(PackageResource.getInstance().getIdentifier("string", "ggee_ticket_trial_game_purchase_not_support"))
                    .setPositiveButton(PackageResource.getInstance().getIdentifier("string", "ggee_button_ok"), null)
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(PackageResource.getInstance().getIdentifier("layout", "ggee_webgame"));

        webView = new TrialWebView(this);
        webView.setActivity(this);
        GameWebController controller = new GameWebController(webView);
        controller.init(callback, getIntent());
        webView.setFirstLoadUrl(controller.getSocialGameUrl(getIntent()));

        ViewGroup layout = (ViewGroup) findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_webgame_game_web_view_layout"));
        layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_webgame_close_button")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 表示中に通知から起動された場合は、そのゲームで開き直す.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
        startActivity(intent);
    }
}
