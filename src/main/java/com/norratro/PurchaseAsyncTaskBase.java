package com.norratro;

import android.os.Handler;
import android.os.Looper;

/**
 * 課金画面の結果を待つバックグラウンド処理
 *
 * 処理ごとに専用のスレッドで実行するので、画面の結果待ちで他の処理を止めない。
 * 結果はメインスレッドで{@link #onPostExecute(Object)}に通知する。
 */
abstract class PurchaseAsyncTaskBase<Params, Progress, Result> {

    enum Status {
        PENDING, RUNNING, FINISHED
    }

    private final SdkPurchaseManager manager;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private volatile Status status = Status.PENDING;

    PurchaseAsyncTaskBase(SdkPurchaseManager manager) {
        this.manager = manager;
    }

    final Status getStatus() {
        return status;
    }

    @SafeVarargs
    final void execute(final Params... params) {
        status = Status.RUNNING;
        onPreExecute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground2(params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        status = Status.FINISHED;
                    }
                });
            }
        }).start();
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground2(Params... params);

    /**
     * 画面の戻り先URLをリスナーへ通知する
     */
    protected void onPostExecute(Result result) {
        if (manager.listener != null) {
            manager.listener.onResult(manager.returnUrl);
        }
        manager.returnUrl = null;
    }
}
