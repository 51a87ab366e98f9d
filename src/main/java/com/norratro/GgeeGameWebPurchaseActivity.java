package com.norratro;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.norratro.service.ServiceManager;
import com.norratro.sns.JacketView;
import com.norratro.utils.android.RuntimeLog;

/**
 * ゲーム内Web課金画面
 *
 * Intentの"arguments"[0]のURLを表示し、課金画面が閉じられたら結果を"game_web_purchase_result"で返す。
 */
public class GgeeGameWebPurchaseActivity extends Activity {

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 524290: {
                    // 課金画面が閉じられた
                    RuntimeLog.d("onPurchaseClosed result:" + msg.obj);
                    Intent intent = new Intent();
                    intent.putExtra("game_web_purchase_result", (String) msg.obj);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
                case 6:
                    // jacket_viewRemove
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_game_web_purchase"));

        Intent intent = getIntent();
        String[] arguments = intent.getStringArrayExtra("arguments");
        if (arguments == null || arguments.length == 0) {
            finish();
            return;
        }

        JacketView webView = new JacketView(this);
        ((ViewGroup) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_id_game_web_purchase_view_layout")))
                .addView(webView);
        ProgressBar progressBar = (ProgressBar) findViewById(
                GgeeSdk.getInstance().getResourceId("R.id.ggee_id_game_web_purchase_progress_bar_layout"));
        String orientation = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? "landscape" : "portrait";
        webView.setActivity(this);
        webView.set(handler, ServiceManager.getInstance().getAppId(), orientation,
                ServiceManager.getInstance().getServerAddress(), progressBar);
        if (intent.hasExtra("jacket_add_post")) {
            webView.setAddPostData(intent.getStringExtra("jacket_add_post"));
        }
        webView.loadUrlAddData(arguments[0]);
    }
}
