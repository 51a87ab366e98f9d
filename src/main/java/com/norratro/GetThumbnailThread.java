/*
 * Downloads an image over HTTP on a background thread and hands the decoded Bitmap, a result code
 * and the requested URL to a listener. The arguments come as an Object array: request type (only 0
 * does any work), listener, then URL. run picks the operation, and fetchThumbnail checks the URL
 * and connectivity, downloads and decodes. Every path through fetchThumbnail ends in notifyResult,
 * which posts the callback through the Handler.
 */
package com.norratro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceQuery;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * サムネイル画像取得スレッド
 *
 */
public class GetThumbnailThread extends Thread {

    /**
     * 取得結果
     */
    private int resultCode = 0;
    private Object[] params;
    private GgeeGetThumbnailImageListener listener;

    private ConnectivityManager connectivityManager;
    private String url;
    private Bitmap bitmap;
    /**
     * new Handler() binds to the Looper of the thread running the constructor, so the listener is
     * called on the creating thread, and that thread must have a Looper.
     */
    private Handler handler = new Handler();


    /**
     * == コンストラクタ
     */
    public GetThumbnailThread(Object... params) {
        super();
        this.params = params;
    }

    @Override
    public void run() {
        super.run();

        Integer type = (Integer)params[0];
        listener = (GgeeGetThumbnailImageListener)params[1];
        connectivityManager =
            (ConnectivityManager)SdkPurchaseManager.getInstance().getContext().getSystemService
            (Context.CONNECTIVITY_SERVICE);

        // Any type other than 0 ends the thread without calling the listener.
        switch(type){
        case 0:

            fetchThumbnail();

            break;

        default:
            break;
        }
    }

    /**
     * サムネイル画像取得
     */
    private void fetchThumbnail() {

        url = (String)params[2];

        // 引数チェック
        if(url == null) {
            resultCode = -5;
            notifyResult();
            return;
        }

        // ネットワーク接続チェック
        if(!ServiceQuery.isNetworkConnected(connectivityManager)){
            RuntimeLog.v("getThumbnail network connect error");
            resultCode = -6;
            notifyResult();
            return;
        }

        try {
            // サムネイルURLに接続
            URL fetchUrl = new URL(url);

            HttpURLConnection conn = (HttpURLConnection)fetchUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();

            // Wrapped so that skip calls made by the decoder advance the full requested count.
            InputStream imgin = new SkipFullyInputStream(conn.getInputStream());
            // decodeStream returns null for data it cannot decode; resultCode then stays 0 and the
            // listener gets a null bitmap.
            bitmap = BitmapFactory.decodeStream(imgin);

        } catch (IOException e) {
            RuntimeLog.e("Exception :: " + e.toString());
            resultCode = -6;

        } catch (Exception e) {
            RuntimeLog.e("Exception :: " + e.toString());
            resultCode = -32768;
        }
        notifyResult();
    }

    /**
     * リスナにコールバック通知.
     */
    private void notifyResult() {
        RuntimeLog.d("onResultForGetThumbnail result:" + resultCode);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // 結果を通知する.
                listener.onResult(resultCode, bitmap, url);
            }
        });
    }

    /**
     * Custom InputStream class which keeps skipping until the requested count or EOF is reached.
     */
    static class SkipFullyInputStream extends FilterInputStream {

        /**
         * Constructor.
         * @param stream InputStream object
         */
        public SkipFullyInputStream(final InputStream stream) {
            super(stream);
        }

        @Override
        public long skip(final long count) throws IOException {
            long rest = 0;
            while (rest < count) {
                long skip = in.skip(count - rest);
                if (skip == 0) {
                    if (read() < 0) {
                        break;
                    }
                    skip = 1;
                }
                rest += skip;
            }
            return rest;
        }
    }
}
