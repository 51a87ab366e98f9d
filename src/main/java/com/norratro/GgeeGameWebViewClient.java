package com.norratro;

import android.content.Context;
import android.webkit.WebView;

import com.norratro.utils.HistoryClearWebViewClient;
import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * ゲーム用WebViewのWebViewClient
 */
public class GgeeGameWebViewClient extends HistoryClearWebViewClient {

    private static final String ASSET_BASE = "file:///android_asset/";

    private final Context context;

    public GgeeGameWebViewClient(Context context) {
        this.context = context;
    }

    /**
     * Assetsのエラーページを読み込む
     *
     * @param view WebView
     * @param assetUrl エラーページ(file:///android_asset/...)
     * @param historyUrl 戻るで戻るページ
     */
    protected void loadAssetsErrorPage(WebView view, String assetUrl, String historyUrl) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(assetUrl.substring(ASSET_BASE.length())), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            view.loadDataWithBaseURL(assetUrl, sb.toString(), "text/html", "UTF-8", historyUrl);
        } catch (Exception e) {
            RuntimeLog.d("loadAssetsErrorPage() e:" + e.toString());
        }
    }
}
