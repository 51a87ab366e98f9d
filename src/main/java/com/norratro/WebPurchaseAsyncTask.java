/*
 * Blocks a background thread until complete supplies a result string, then passes that string to
 * the listener in onPostExecute, once.
 */
package com.norratro;

import com.norratro.utils.android.AsyncTaskEx;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UtilArgument;

final class WebPurchaseAsyncTask extends AsyncTaskEx<Void, Integer, Integer> {

	private String result;
	private UtilArgument waiter;
	private GgeeGameWebPurchaseOnResultListener listener;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		RuntimeLog.d("WebPurchaseAsyncTask start");
		// complete must run after this line; before it, waiter is still null and the exception
		// from signalling is ignored.
		waiter = new UtilArgument();
		waiter.waitResult();	// 待機（ここでwaiterに通知が入るまでブロックする）

		waiter = null;
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The listener receives the string field stored by complete, not this Integer.
		RuntimeLog.d("onResult:" + result);
		super.onPostExecute(result);
		try {
			if (listener != null) {
				listener.onResult(this.result);
				// Cleared so the result is delivered at most once.
				listener = null;
			}
		} catch (Exception e) {
			RuntimeLog.e("onPostExecute error", e);
		}
		return;
	}

	/**
	 * 処理完了通知
	 * 
	 * 結果を受けとり、スレッドを再開させる
	 * 
	 * @param result	最終結果
	 */
	public void complete(String result) {
		this.result = result;
		try {
			waiter.signal(true);	// 再開（ここで待機を解除）
		} catch (Exception e) {
			// NOP
		}
	}

	/**
	 * コンストラクタ
	 * 
	 * @param listener	終了時のコールバック
	 */
	WebPurchaseAsyncTask(GgeeGameWebPurchaseOnResultListener listener) {
		super();
		this.listener = listener;
		return;
	}

}
