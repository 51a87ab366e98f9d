package com.norratro.webgame;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.ProgressBar;

import com.norratro.service.PackageResource;
import com.norratro.sns.SocialGameWebView;

/**
 * お試しプレイ(Webゲーム)を表示するWebView<br />
 */
public class TrialWebView extends SocialGameWebView {

    /**
     * コンストラクタ
     *
     * @param context コンテキスト.
     */
    public TrialWebView(Context context) {
        super(context);
    }

    /**
     * 初期化.<br />
     * お試しプレイ用のWebViewClientを設定する.
     */
    @Override
    public void set(Handler handler, String appId, String orientation, String cookieUrl, ProgressBar progressbar, String tc) {
        super.set(handler, appId, orientation, cookieUrl, progressbar, tc);
        setWebViewClient(new GameWebViewClient(getContext()));
    }

    /**
     * 起動時に読み込むURLを指定する.
     *
     * @param url お試しプレイするゲームのURL.
     */
    @Override
    public void setFirstLoadUrl(String url) {
        super.setFirstLoadUrl(url);
    }

    /**
     * お試しプレイでは未対応の機能であることをダイアログで知らせる.
     */
    public void showNotSupportDialog() {
        new AlertDialog.Builder(getContext())
                .setMessage(PackageResource.getInstance().getIdentifier("string", "ggee_ticket_trial_game_not_support"))
                .setPositiveButton(PackageResource.getInstance().getIdentifier("string", "ggee_button_ok"), null)
                .show();
    }
}
