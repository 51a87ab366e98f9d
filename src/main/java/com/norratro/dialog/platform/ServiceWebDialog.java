/*
 * A full-screen translucent dialog that hosts a ServiceDialogWebView, with a close button and a
 * progress bar taken from the package layout. Subclasses call setUrl to build the web view,
 * connect its progress to the layout's bar, attach an AcceptMigrationWebViewClient and add the
 * view to the layout. The dialog closes from the close button, or when the web view reports
 * through the shared handler that it has no history left.
 */
package com.norratro.dialog.platform;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.service.PackageResource;
import com.norratro.sns.GameWebChromeClient;

/**
 *WebView表示Dialog画面
 */
public abstract class ServiceWebDialog extends Dialog {

    // Dialog用メッセージ
    public static final int DIALOG_WEBVIEW_NO_HISTORY = 1;

    // ワンタイムトークン取得のリスナ
    private GgeeAcceptMigrationTokenListener mListener = null;

    // ハンドラ
    private final Handler mDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler runs on the looper of the thread that built the dialog, and only
            // DIALOG_WEBVIEW_NO_HISTORY has an effect.
            switch (msg.what) {
                case DIALOG_WEBVIEW_NO_HISTORY:
                    dismiss();
                    break;
                default:
                    break;
            }
        };
    };
    
    /**
     * コンストラクタ
     * @param context	コンテキスト
     */
    public ServiceWebDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // init runs inside the constructor, so a subclass override of it executes before that
        // subclass's own field initializers.
        init();
    }
    
    /**
     * 初期化処理
     */
    protected void init() {
        setContentView(PackageResource.getInstance().getIdentifier("layout", "ggee_service_web_dialog"));
        // 閉じるボタンが押された場合、ダイアログを閉じる
        Button closeButton = (Button) findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_id_service_web_dialog_close_button"));
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * 移行ワンタイムトークン取得のリスナーを設定
     * @param listener 移行ワンタイムトークン取得のリスナ
     */
    protected void setMigrationTokenListener(GgeeAcceptMigrationTokenListener listener){
        // Must be set before setUrl, because the listener is copied into the web view client only
        // when setUrl builds it; a later call does not reach a view that is already built.
        this.mListener = listener;
    }

    /**
     * URLを設定
     * @param url URL
     */
    protected void setUrl(String url) {
        // レイアウトとプログレスバーを取得
        RelativeLayout layout = (RelativeLayout) findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_id_service_web_dialog_layout"));
        // These lookups depend on the content view set in init.
        ProgressBar progressBar = (ProgressBar) findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_id_service_web_dialog_progress"));
        
        // JacketViewベースのWebViewを作成し、進捗バーを設定
        ServiceDialogWebView webView = new ServiceDialogWebView(getContext(), mDialogHandler);
        // Each call builds another web view and adds it to the layout.
        webView.loadUrlAddData(url);
        GameWebChromeClient wcc = new GameWebChromeClient();
        wcc.setProgressBar(progressBar);
        wcc.setVisibleThreshold(100);
        webView.setWebChromeClient(wcc);
        
        
        AcceptMigrationWebViewClient client = new AcceptMigrationWebViewClient(getContext());

        // Without a listener, the client does no token matching, so token redirects load like any
        // other page.
        if(mListener!=null){
            client.setListener(mListener);
        }

        webView.setWebViewClient(client);
        
        // パラメータを設定してレイアウトに追加
        layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    }

}
