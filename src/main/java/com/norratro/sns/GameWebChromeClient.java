/*
 * Shows a progress bar, and optionally a background view, while page load progress is below a
 * threshold, then fades both out once progress reaches it. It also shows JavaScript alert and
 * confirm as native dialogs and absorbs console messages. mProgressVisibility records whether the
 * views were shown, so the show step and the fade each run once per load cycle. The fades are 300
 * ms alpha animations from 1 to 0 whose listener sets the view GONE when they end.
 */
package com.norratro.sns;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.norratro.utils.android.RuntimeLog;

/** WebChromeClientクラス。
 */
public class GameWebChromeClient extends WebChromeClient
{
    /*
     * メンバ変数.
     */

    /** ステートメント：背景ビュー非表示時のアニメーション。 */
    private Animation mOut;

    /** ステートメント：プログレスバー非表示アニメーション。 */
    private Animation mProgressOut;

    /** ステートメント：プログレスバー表示状態。 */
    private boolean mProgressVisibility = false;

    /** ステートメント：プログレスバー。 */
    private View mProgressBar = null;

    /** ステートメント：背景ビュー。 */
    private View mBgView = null;

    /** ステートメント：プログレスバー最低表示閾値。 */
    private int mProgressBarVisibleThreshold = 0;

    /**
     * プログレスバー設定。
     * プログレスバーを設定します。
     *
     * @param view プログレス表示View
     */
    public void setProgressBar(View view)
    {
        // Must be called for any progress handling, because onProgressChanged does nothing while
        // the bar is null.
        mProgressBar = view;

        try {
            mProgressOut = new AlphaAnimation(1.0f, 0.0f);

            mProgressOut.setAnimationListener(new HideViewAnimationListener(mProgressBar));

            mProgressOut.setDuration(300);

        }catch(Exception e){
            return;
        }

    }

    /**
     * 背景ビュー設定。
     * 背景ビューを設定します
     *
     * @param view 背景View
     */
    public void setTransmissionBgView(View view)
    {
        // Optional background view, shown and faded together with the bar using its own fade.
        try {

            RuntimeLog.d("setBgView");
            mBgView = view;
            mOut = new AlphaAnimation(1.0f, 0.0f);
            mOut.setAnimationListener(new HideViewAnimationListener(mBgView));
            mOut.setDuration(300);


        }catch(Exception e){
            return;
        }
    }
    /**
     * プログレスバー表示閾値設定。
     * プログレスバーの表示閾値を設定します。
     * デフォルトはゼロです。最大値は100となります。
     *
     * @param threshold WebViewの読み込み率
     */
    public void setVisibleThreshold(int threshold)
    {
        // Progress values below this threshold show the bar. At the default of 0 no progress is
        // below it, so the bar is never shown.
        mProgressBarVisibleThreshold = threshold;
    }

    /**
     * {@inheritDoc}
     *
     * オーバーライド.
     *
     * @param view View
     * @param newProgress int
     */
    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        // With threshold 80, progress 10 sets the flag and makes both views visible, and 50
        // changes nothing. Progress 85 then starts both fades and clears the flag, and 100 does
        // nothing more because the flag is already false.
        try {
            if (mProgressBar != null) {

                if (newProgress >= mProgressBarVisibleThreshold) {

                    if(mProgressVisibility) {


                        // Only visible views are faded, so a view that is already hidden is not
                        // animated again.
                        if (mProgressBar != null  && mProgressBar.getVisibility() == View.VISIBLE) {
                            mProgressBar.startAnimation(mProgressOut);
                        }

                        if (mBgView != null && mBgView.getVisibility() == View.VISIBLE) {
                            mBgView.startAnimation(mOut);
                        }
                    }

                    mProgressVisibility = false;

                } else {

                    if(!mProgressVisibility)
                    {
                        mProgressVisibility = true;

                        mProgressBar.setVisibility(View.VISIBLE);
                        if (mBgView != null) {
                            mBgView.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        }catch(Exception e){
            return;
        }

    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
    {
        // OK and dismissal both confirm, so the page's alert call gets its result either way;
        // returning true tells the WebView the dialog is handled here.
        new AlertDialog.Builder(view.getContext())
            .setMessage(message)
            .setOnCancelListener(new DialogInterface.OnCancelListener(){

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    result.confirm();
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            })
            .create()
            .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
    {
        // OK confirms, giving the page true; the cancel button or dismissal cancels, giving false.
        new AlertDialog.Builder(view.getContext())
            .setMessage(message)
            .setOnCancelListener(new DialogInterface.OnCancelListener(){

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    result.cancel();
                }
            })
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    result.confirm();
                }
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    result.cancel();
                }
            })
            .create()
            .show();
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage){

        // Returning true marks every console message as handled, so none of them are logged by
        // default.
        return true;
    }

    /**
     * ビューを非表示にするためのアニメーション・リスナー。
     */
    class HideViewAnimationListener implements Animation.AnimationListener {

        /** ビュー. */
        private View v;

        /**
         * コンストラクタ。
         *
         * @param view ビュー
         */
        HideViewAnimationListener(View view) {
            v = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Alpha animations do not keep their end state by default, so the view is set GONE
            // here to stay hidden after fading.
            v.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

}
