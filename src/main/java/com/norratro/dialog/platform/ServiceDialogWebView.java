/*
 * A JacketView used inside the service web dialog, set up in portrait for the configured app id
 * and server address, that turns the back key into in-page history navigation. When no history is
 * left, it posts DIALOG_WEBVIEW_NO_HISTORY to the handler its owner passed in, and
 * ServiceWebDialog uses that message to close itself.
 */
package com.norratro.dialog.platform;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.norratro.service.ServiceManager;
import com.norratro.sns.JacketView;

/**
 *WebView表示Dialog画面用WebView
 *
 */
public class ServiceDialogWebView extends JacketView {

    // 自身ハンドラ
    private final Handler selfHandler = new Handler();

    // コールバックハンドラ
    private final Handler callbackHandler;
    /**
     * コンストラクタ
     * @param context Context
     * @param msgHandle Handler
     */
    public ServiceDialogWebView(Context context, Handler msgHandle) {
        super(context);
        // 初期化
        set(selfHandler, ServiceManager.getInstance().getAppId(), "portrait",
                ServiceManager.getInstance().getServerAddress(), null);
        // 進捗表示を有効にする
        this.setProgressbarVisibleThreshold(100);

        this.callbackHandler = msgHandle;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Tracking starts only on the first down event and not on auto-repeats, so holding
                // the key down counts as one press.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    // バックキーの処理
                    mBackKeyTracking = true;
                }
                // Only an up event that follows a tracked down event acts here, and it is consumed
                // with true.
                if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking) {
                    mBackKeyTracking = false;
                    if (canGoBack() == true) {
                        // 履歴がまだ残っていたら、WebView内の履歴を一つ戻す
                        goBack();
                    } else {
                        // これ以上戻れないなら、Dialogを閉じる
                        // ハンドラにメッセージを飛ばすことで終了させる
                        if (callbackHandler != null) {
                            // With a null handler, reaching the start of history does nothing.
                            Message msg = callbackHandler.obtainMessage(ServiceWebDialog.DIALOG_WEBVIEW_NO_HISTORY);
                            callbackHandler.sendMessage(msg);
                        }
                    }
                    break;
                }
                // それ以外のバックキーイベントは通常処理へ
            default:
                // Back events not consumed above fall through to here; for example, the initial
                // back down event sets tracking and is still passed to the superclass.
                ret = super.dispatchKeyEvent(event);
                break;
        }
        return ret;
    }
}
