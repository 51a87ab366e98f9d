/*
 * Shows the purchasable items and the coin balance, and opens ItemInfoActivity for a tapped item.
 * onCreate requires a calling activity and valid extras; parseIntentExtras stores the access
 * token, icon directory, service ID and app ID, then starts one of two background tasks.
 * ItemListTask fetches items and balance from the web API, while ItemListJsonTask parses items
 * from the itemListJson extra and then fetches only the balance. Each task's completion step
 * either builds the list screen through displayItemList or records a PurchaseErrorCode and shows a
 * dialog. A balance listener registered with PurchaseMain for the activity's lifetime refreshes
 * the balance text.
 */
package com.norratro.purchase;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.AsyncTaskEx;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.ItemGetListResponse;
import com.norratro.webapi.ItemListJsonRequest;
import com.norratro.webapi.JsonResponse2;
import com.norratro.webapi.PurchaseItem;
import com.norratro.webapi.WebApiImpl;

import java.util.ArrayList;

import org.json.JSONException;

public class ItemListActivity extends PurchaseActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Set at the start of onCreate, before any check that may finish, and cleared in onDestroy; it
	 * is static and package-visible.
	 */
	static boolean isRunning = false;

	@Override
	public String getPageName() {
		return "purchase/itemlist";
	}
	/** 残高テキスト **/
	private String coinBalance;
	/** アイテムリスト **/
	private ArrayList<PurchaseItem> items;
	/** キャンセルボタン **/
	private Button cancelButton;
	/** 特商法ボタン **/
	private TextView termsView;

	/**
	 * Created while the activity is constructed on the UI thread, so posted runnables run there.
	 */
	private Handler handler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		isRunning = true;
		super.onCreate(savedInstanceState);
		if (!isValidateLaunch2(savedInstanceState)) {
			RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}
		ComponentName cn = getCallingActivity();
		RuntimeLog.d("onCreate() getCallingActivity():" + cn);
		if (cn == null) {
			RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}
		// 待機画面のレイアウトを利用する
		setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
		// Clears any earlier error code, so a code set later belongs to this launch.
		PurchaseErrorCode.resetErrorCode();

		// Extraをパースしてメンバ変数に格納し、アイテムリストの取得を開始する
		if (!parseIntentExtras(getIntent())) {
			// Missing or empty extras record ARGUMENT_ERROR and finish; the balance listener is
			// still registered below and removed again in onDestroy.
			PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeRpkCallingArg(
					PurchaseErrorCode.PurchaseRpkCallingArgErrorDetail.ARGUMENT_ERROR));
			finish();
		}
		PurchaseMain.getInstance().setResultListener(balanceListener);
	}

	@Override
	public void onDestroy() {
		RuntimeLog.d("onDestroy()");
		super.onDestroy();
		// Unregistered so PurchaseMain stops calling into this activity after it is destroyed.
		PurchaseMain.getInstance().setResultListener(null);
		isRunning = false;
	}

	/**
	 * onClick()のオーバーライド
	 */
	@Override
	public void onClick(View view) {
		// クリックイベントの無効化.
		setClickableViewsEnabled(false);

		// Cancel finishes the list; the terms link fades the content out before opening the terms
		// screen.
		if (view == cancelButton) {
			finish();
		} else if (view == termsView) {
			fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
			openTermsActivity(false);
		}

		// クリックイベントの有効化.
		Thread thread = new Thread(new Runnable(){
			// The worker thread only schedules the re-enable; the runnable runs on handler 1500 ms
			// later, so the views come back on the UI thread about 1.5 s after the click.
			public void run(){
				// インターバルポスト処理
				handler.postDelayed(new Runnable(){
					public void run(){
						setClickableViewsEnabled(true);
					}
				}, 1500L);
			}
		});
		thread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final ListView listView = (ListView) parent;

		// いったんクリックイベントの無効化し、ListViewの子とあわせて再有効化.
		setClickableViewsEnabled(false);
		// The list itself is disabled too, keeping a second tap from opening another detail screen
		// within the 1.5 s window.
		listView.setEnabled(false);

		PurchaseItem item = (PurchaseItem)listView.getItemAtPosition(position);
		openItemInfo(item.getItemCode());

		// クリックイベントの有効化.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				// インターバルポスト処理
				handler.postDelayed(new Runnable(){
					public void run(){
						setClickableViewsEnabled(true);
						listView.setEnabled(true);
					}
				}, 1500L);
			}
		});
		thread.start();
	}

	/**
	 * アイテム詳細画面からの戻りを処理する
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK (-1) and code 1 close the list, code 2 shows dialog 1206, and any other code,
		// RESULT_CANCELED (0) included, fades back in the content that openItemInfo faded out.
		switch (resultCode) {
			case RESULT_OK:
				finish();
				break;
			case 1:
				finish();
				break;
			case 2:
				showDialog(1206);
				break;
			default:
				fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
				break;
		}
	}

	/**
	 * アイテムリストを表示する
	 */
	protected void displayItemList() {
		// 画面向きに応じたレイアウトを取得する
		if (isPortrait()) {
			// Replaces the wait layout set in onCreate with the list layout for the current
			// orientation.
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_list"));
		}
		else {
			setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_list_land"));
		}

		// Adapterに設定するアイテム画像パスの一覧を作成する
		ArrayList<String> imagePaths = new ArrayList<String>();
		// One image path per item, in the same order, so the adapter can match both lists by
		// position; both task handlers check that items is non-empty before calling this.
		for (PurchaseItem item : items) {
			imagePaths.add(resolveImagePath(item.getItemCode()));
		}

		// Adapterの設定
		ListView listview = (ListView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_list_view"));
		ItemListAdapter adapter = new ItemListAdapter(this, items, imagePaths);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);

		// 残高の表示設定
		TextView text = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"));
		// Fills the ggee_balance string resource, used as a format, with the balance text.
		text.setText(String.format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance")), coinBalance));

		// キャンセルボタンのリスナー登録
		cancelButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_cancel_button"));
		cancelButton.setOnClickListener(this);

		// 特定商法のリスナー登録
		termsView = (TextView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_terms"));
		// These views exist only after the list layout is set, which is why
		// setClickableViewsEnabled checks them for null.
		termsView.setOnClickListener(this);
	}

	/**
	 * クリック可能なViewの有効化を設定する。
	 * @param enabled クリックイベント活性化bool値
	 */
	private void setClickableViewsEnabled(boolean enabled) {
		RuntimeLog.d("clickableViewsSetEnabled() enabled:" + enabled);

		if (cancelButton != null) {
			cancelButton.setEnabled(enabled);
		}

		if (termsView != null) {
			termsView.setEnabled(enabled);
		}
	}

	/**
	 * アイテム詳細画面を表示する
	 * ItemCodeで詳細画面を開く
	 */
	private void openItemInfo(String itemCode) {
		// The fade is undone in onActivityResult when the detail screen returns an unhandled
		// result code.
		fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
		Intent intent = new Intent(getApplicationContext(), ItemInfoActivity.class);

		// アイテムコードを引き渡す
		intent.putExtra("itemCode", itemCode);
		intent.putExtra("appId", getAppId());
		intent.putExtra("isOrientationPortrait", isPortrait());

		// Request code 0; onActivityResult decides by result code only.
		startActivityForResult(intent, 0);
	}

	/**
	 * Intent内に保持された引数を解析し、メンバー変数へ格納する.
	 * @param intent 解析対象のIntent（リクエストIntent）.
	 */
	private boolean parseIntentExtras(Intent intent) {
		if (intent == null) {
			RuntimeLog.e("getIntent() is null");
			return false;
		}

		// Extraから各値を取り出す.
		setAccessToken(intent.getStringExtra("accessToken"));			/** アクセストークン取得 **/
		setFilePathBase(intent.getStringExtra("iconDir"));				/** iconDir **/
		// -1 is the default when serviceId is absent, and the check below treats it as missing.
		setServiceId(intent.getIntExtra("serviceId", -1));				/** サービスID. **/
		setAppId(intent.getStringExtra("appId"));					/** appId **/
		// パラメータの必須チェック.
		if (getAccessToken() == null || getAccessToken().length() == 0
				|| getFilePathBase() == null
				|| getFilePathBase().length() == 0
				|| -1 == getServiceId()
				|| getAppId() == null
				|| getAppId().length() == 0) {
			// All four values are required: a null or empty token, icon directory or app ID, or a
			// service ID of -1, fails the launch.
			RuntimeLog.e("Some extracted data is empty.");
			return false;
		}

		// アイテムリストが指定されていない場合は、WebAPIから取得する。
		if (!intent.hasExtra("itemListJson")) {
				// アイテムリスト取得タスクを実行
				ItemListTask itemListTask = new ItemListTask();
				// Without an itemListJson extra, items and balance both come from the web API.
				itemListTask.executeEX(new Void[0]);
		} else {
			String itemListJson = intent.getStringExtra("itemListJson");
			// An extra that is present but null or empty fails the launch rather than falling back
			// to the web API.
			if (itemListJson == null || itemListJson.length() == 0) {
				RuntimeLog.e("Extracted itemListJson is empty.");
				return false;
			} else {
				// アイテムリスト解析タスクを実行
				ItemListJsonTask itemListJsonTask = new ItemListJsonTask();
				itemListJsonTask.executeEX(new String[]{itemListJson});
			}
		}
		// True only means a task was started; the task's own errors are shown later as dialogs,
		// not through this return value.
		return true;
	}

	/**
	 * 残高取得イベントリスナー
	 */
	private PurchaseMain.BalanceListener balanceListener = new PurchaseMain.BalanceListener() {
		@Override
		public void onBalanceUpdated(final String balance) {
			/**
			 * UIスレッドで更新.
			 */
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the UI thread through handler; stores the new balance and rewrites
					// the balance text.
					coinBalance = balance;
					TextView text = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"));
					text.setText(String.format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance")), coinBalance));
				}
			});
		}
	};

	/**
	 * JSONからのアイテムリスト解析タスククラス
	 * itemListJsonからアイテムの一覧を取得する.
	 */
	private class ItemListJsonTask extends AsyncTaskEx {
		/** API呼び出し用リクエスト */
		JsonResponse2 apiRequest;
		/** エラーの有無 */
		boolean hasError = false;

		/**
		 * アイテムリスト解析と残高取得のためのAsyncTask.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchItemList((String[])params);
		}

		/**
		 * AsyncTask完了通知.
		 */
		@Override
		protected void onPostExecute(Object result) {
			handleItemListResult((WebApiImpl.JsonResult)result);
		}

		/**
		 * アイテムリストを解析し、残高の取得を行う.
		 *
		 * @return サーバーからのレスポンス
		 */
		protected WebApiImpl.JsonResult fetchItemList(String... params) {
			// Only the first parameter, the raw item-list JSON, is used.
			String itemListJson = params[0];
			try {
				apiRequest = new ItemListJsonRequest(itemListJson);
				apiRequest.parse();
				items =((ItemListJsonRequest)apiRequest).getItems();
				// An empty or unparsable list sets hasError and returns null without a network
				// call; otherwise the balance request's result is returned.
				if (null == items || items.isEmpty()) {
					hasError = true;
				} else {
					// Common通信(coinBalance取得)
					return WebApiImpl.getUserCoinBalance(getApplicationContext(), getAccessToken());
				}
			} catch (JSONException e) {
				hasError = true;
			}
			return null;
		}

		/**
		 * アイテムリスト取得処理完了通知.
		 *
		 * @param result 残高取得結果情報.
		 */
		protected void handleItemListResult(WebApiImpl.JsonResult result) {
			// アクティビティが終了している場合、結果にかかわらずそのまま終了.
			if (isActivityFinished2()) {
				// Once the activity is finishing the result is dropped, with no dialog or layout
				// change.
				return;
			}

			// アイテムの解析でエラーが発生していたら、そちらを優先して出力する.
			if (hasError) {
				// A parse error takes priority over a null result: ARGUMENT_JSON_ERROR against
				// UNKNOWN_ERROR, both shown as dialog 1206.
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeRpkCallingArg(
						PurchaseErrorCode.PurchaseRpkCallingArgErrorDetail.ARGUMENT_JSON_ERROR));
				showDialog(1206);
				return;
			} else if (null == result) {
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(
						PurchaseErrorCode.PurchaseInternalErrorDetail.UNKNOWN_ERROR));
				showDialog(1206);
				return;
			}

			RuntimeLog.d("GetItemListLocalTask: result=" + result.getResultCode());

			// 値の取得成功.
			switch (result.getResultCode()) {
			case RESULT_OK:
				// On success the payload is read as a BalanceResponse; an empty balance is
				// recorded as JSON_ERROR_OTHERS.
				coinBalance = ((BalanceResponse)result.getJsonResult()).getCoinBalance();
				if (null == coinBalance	|| coinBalance.length() == 0) {
					RuntimeLog.d("GetItemListLocalTask:The coin balance of JSON elements is empty.");
					PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApi2(result.getRequestType(),
							WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
					showDialog(1206);
				} else {
					displayItemList();
				}
				return;
			case HTTP_CLIENT_ERROR:
			case HTTP_SERVER_ERROR:
			case HTTP_OTHER_RESPONSE_CODE:
				// HTTP failures record the request type and HTTP status and show dialog 1000.
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApiHttp2(
						result.getRequestType(), result.getHttpResponseCode()));
				showDialog(1000);
				return;
			case JSON_RESULT_ERROR:
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApiJson2(
						result.getRequestType(), result.getErrorMessage()));
				showDialog(1206);
				return;
			// Other result codes leave the switch and go to handleWebApiError.
			default:
			}

			// 各リザルトコードに応じたエラーダイアログを表示する.
			handleWebApiError(result.getRequestType(), result.getResultCode());
		}
	}

	/**
	 * アイテムリスト取得タスククラス.
	 */
	private class ItemListTask extends AsyncTaskEx {
		@Override
		protected Object doInBackground(Object[] params) {
			return fetchItemList((Void[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleItemListResult((WebApiImpl.JsonResult)result);
		}

		/**
		 * アイテムリストの取得を行う.
		 *
		 * @return サーバーからのレスポンス
		 */
		protected WebApiImpl.JsonResult fetchItemList(Void... voids) {
			// アイテムリストを取得する.
			return WebApiImpl.getItemList(getApplicationContext(), getAccessToken());
		}

		/**
		 * アイテムリスト取得処理完了通知.
		 *
		 * @param result アイテムリスト取得結果情報.
		 */
		protected void handleItemListResult(WebApiImpl.JsonResult result) {
			// アクティビティが終了している場合、結果にかかわらずそのまま終了.
			if (isActivityFinished2()) {
				return;
			}
			if (null == result) {
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(
						PurchaseErrorCode.PurchaseInternalErrorDetail.UNKNOWN_ERROR));
				showDialog(1206);
				return;
			}

			RuntimeLog.d("GetItemListTask: result=" + result.getResultCode());
			// The cast happens before the switch, so the payload is treated as an
			// ItemGetListResponse whatever the result code; only the RESULT_OK case reads it.
			ItemGetListResponse jsonResponse = (ItemGetListResponse) result.getJsonResult();

			// 値の取得成功.
			switch (result.getResultCode()) {
			case RESULT_OK:
				items = jsonResponse.getItems();
				coinBalance = jsonResponse.getCoinBalance();

				// Items and balance must both be non-empty before the list is shown.
				if (null == items || items.isEmpty() || null == coinBalance	|| coinBalance.length() == 0) {
					RuntimeLog.d("GetItemListTask: Some JSON elements are empty. ");
					PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApi2(result.getRequestType(),
							WebApiImpl.WebApiImplResultCode.JSON_ERROR_OTHERS));
					showDialog(1206);
				} else {
					displayItemList();
				}
				return;
			case HTTP_CLIENT_ERROR:
			case HTTP_SERVER_ERROR:
			case HTTP_OTHER_RESPONSE_CODE:
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApiHttp2(
						result.getRequestType(), result.getHttpResponseCode()));
				showDialog(1000);
				return;
			case JSON_RESULT_ERROR:
				PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApiJson2(
						result.getRequestType(), result.getErrorMessage()));
				showDialog(1206);
				return;
			// Unlisted result codes fall through to handleWebApiError below.
			default:
			}

			// 各リザルトコードに応じたエラーダイアログを表示する.
			handleWebApiError(result.getRequestType(), result.getResultCode());
		}
	}
}
