/*
 * Bridges an app to the coin and item purchase service. Synchronous wrapper methods call
 * WebApiImpl, turn its result codes into negative integers through handleApiReturnCode, and keep
 * the latest response in webApiOutput or itemInfo for the getters to read. Each start method with
 * valid arguments resets shared state with clearPurchaseParams, posts a screen type to
 * startHandler, which launches the matching purchase Activity, and then waits in
 * waitActivityResult until onActivityResult reaches handlePurchaseResult and signals. Outcome data
 * comes back through static fields set by the static setters, so all instances share one purchase
 * result, error code, item code and payment ID. Most wrappers and the start methods first call
 * checkRecovery, which starts Google Play and Amazon recovery in the background and forwards any
 * reported balance to the registered BalanceListener.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.norratro.purchase.amazonv2.AmazonPurchaseManager;
import com.norratro.purchase.amazonv2.BalanceCallback;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.service.MyErrorCode;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UtilArgument;
import com.norratro.utils.service.ResourceLoader;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webapi.AccessTokenResult;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.CoinPurchaseStartResponse;
import com.norratro.webapi.ItemPurchaseCompleteResponse;
import com.norratro.webapi.ItemPurchasedResponse;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiResponse;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class PurchaseMain{

	/**
	 * Passed as a pair, together with the payment ID, to PreferenceStore by storePaymentId,
	 * getStoredPaymentId and clearStoredPaymentId; all three must keep using the same pair for the
	 * saved value to be the one loaded.
	 */
	private static final String ELS = "ZeuIEjwLQFlOorw9ACYrohOzEKI=";
	private static final String IVS = "XLCqJA01E9hFL3U2";
	
	/**
	 * Receives the balance strings reported by the Google and Amazon recovery callbacks; it is
	 * registered through setResultListener and called directly from those callbacks, on whatever
	 * thread they run.
	 */
	public interface BalanceListener {
		public void onBalanceUpdated(String balance);
	}
	
	
	/**
	 * Holds the result of the most recent wrapper call; each wrapper fills only the field for its
	 * own API, so the other fields keep their defaults of empty strings and a coinStatus of -1.
	 */
	private static class WebApiOutput{

		String body = "";
		String coinBalance = "";
		int coinStatus = -1;
		String paymentId = "";

	}
	
	/**
	 * Filled only by a successful checkItemPurchased and read by the getItemInfo getters;
	 * clearPurchaseParams does not reset it, so it keeps the last successful check.
	 */
	private class ItemInfo {

		boolean purchased = false;
		String orderDate = "";
		String itemCode = "";
		
	}
	
	/**
	 * handlePurchaseResult branches on these: RESULT_OK gives 0 (or -9 without an item code),
	 * UNKNOWN with error code 0 gives -32768, and every other case is decided by the error code.
	 */
	public enum PurchaseResult {
        /** 成功 */
		RESULT_OK,
		
        /** キャンセル */
        RESULT_CANCELED,
        
        /** Unknown */
        UNKNOWN
    }
	
	//------------------
	// クラス変数
	//------------------

	/** 決済結果 */
	private static PurchaseResult purchaseResult = PurchaseResult.RESULT_CANCELED;
	/** エラーコード */
	private static int errorCode = 0;
	/** payment id */
	private static String paymentId = "";
	/** item code */
	private static String itemCode = "";
	/** coin balance */
	private static String coinBalance = "";
	/**
	 * Static so setOrientation can be called before any instance exists; startPurchaseActivity
	 * sets isOrientationPortrait to true only when this equals "portrait", so a null value gives
	 * false.
	 */
	private static String orientation;

	/** アプリ個別画面(背景)のBitmapDrawable */
	private static BitmapDrawable purchaseBgDrawable = null;
	/** 上記背景の参照カウント */
	private static int purchaseBgRefCount = 0;

	/**
	 * Ensures TrackingUtil.lock runs once per loaded class, however many instances are
	 * constructed.
	 */
	private static boolean trackingLocked = false;

	/**
	 * Last constructed instance; getInstance returns null until a constructor has run.
	 */
	private static PurchaseMain instance = null;
	
	//------------------
	// メンバ変数
	//------------------
	/** リクエストコード */
	private int requestCode;

	/** このオブジェクトのアクセストークン */
	private String accessToken;
	
	/** アイテムアイコンのディレクトリ */
	private String iconDir;
	
	/** アプリ側からセットされたアイテムリストJSON */
	private String itemListJson;
	/** coin id */
	private int coinId;
	/** settlement type */
	private String settlementType;
	/** app id */
	private String appId;
	
	/** 処理結果コード */
	private int resultCode = -1;
	
	/** このActivityが表示されたかどうか */
	private boolean viewShown = false;
	/** タイマー割り込み時に使用する同期オブジェクト */
	private UtilArgument viewArgument = null;

	/** Viewオブジェクト */
	private View view;
	
	/** Contextオブジェクト */
	private Context context;
	
	/** Activityオブジェクト */
	private Activity activity;
	
	/** 端末Srorageパス */
	private String rootDir;
	
	/** デフォルトOrientationポートレイト*/
	private final String defaultOrientation = "portrait";
	
	/** Output body(Item payment history) */
	private String outputBody = "";
	/** Web API 出力データ */
	private WebApiOutput webApiOutput;
	
	/** ItemInfo */
	private ItemInfo itemInfo;
	
	/** ActivityResult待ち同期 */
	private UtilArgument activityArgument = null;
	
	/** ResultListener */
	private BalanceListener resultListener;
	
	/** Amazon */
	private BalanceCallback amazonCallback;
		
	/** GoogleCallback */
	private com.norratro.purchase.googlev3.BalanceListener googleCallback;
	
	/** コイン課金のみかどうか */
	private boolean chargeCoinOnly = false;
	
	//------------------
	// メソッド：コンストラクタ
	//------------------
	
	/**
	 * コンストラクタ
	 * @param	context			アプリケーションのコンテキスト
	 * @param	activity		アプリケーションのアクティビティ
	 * @param	view			Viewオブジェクト
	 * @param	rootDir			端末SDカードパス
	 */
	public PurchaseMain(Context context, Activity activity, View view, String rootDir){
		this.context = context;
		this.activity = activity;
		this.view = view;
		this.rootDir = rootDir;
		// Overwrites the shared instance, so getInstance refers to the newest object even if an
		// older one is still in use.
		instance = this;
		// Both store callbacks read resultListener only when they fire, so a listener set later
		// with setResultListener still receives balances from recoveries started earlier; with no
		// listener the balance is dropped.
		this.googleCallback = new com.norratro.purchase.googlev3.BalanceListener(){

			@Override
			public void onBalanceUpdated(String balance) {
				// コールバックに通知
				if (resultListener != null) {
					resultListener.onBalanceUpdated(balance);
				}
			}
        };
        
        this.amazonCallback = new BalanceCallback() {
			@Override
			public void onBalanceUpdated(String balance) {
				// コールバックに通知
				if (resultListener != null) {
					resultListener.onBalanceUpdated(balance);
				}
			}
        };
		
		// The static flag stays true for the life of the class, so later instances skip the lock
		// call.
		if (!trackingLocked) {
			TrackingUtil.lock(getClass().getSimpleName());
			trackingLocked = true;
		}
		
		RuntimeLog.d("view:"+view+" rootDir:"+rootDir);
	}
	
	public static PurchaseMain getInstance() {
		return instance;
	}
	
	public void setResultListener(BalanceListener resultListener) {
		this.resultListener = resultListener;
	}

	
	public String getItemCode(){
		return PurchaseMain.itemCode;
	}
	
	public String getPaymentId(){
		return PurchaseMain.paymentId;
	}

	
	/******************************************************
	 * WebAPIラッパー
	 ******************************************************/

    /**
     * Gets the output body of the item payment history
     * 
     * @return returns the result. (If there is no result, 0 lengh character
     *         string)
     */
    public String getOutputBody() {

        // Returns "" when outputBody is null or empty; loadItemPaymentHistory sets it to "" before
        // each request, so a failed request leaves it empty.
        if (this.outputBody != null && this.outputBody.length() != 0)
            return this.outputBody;
        else
            return "";
    }

    /**
     * Gets the user's item purchase history. 
     * 
     * @param accessToken access token
     * @param itemCode an item code
     * @param orderDateFrom the start date of the history (optional parameter)
     * @param historyType history type (0:Historical, 1:Current status)
     * @return 0 on success, a negative value on error
     */
    public int loadItemPaymentHistory(String accessToken, String itemCode, String orderDateFrom, int historyType) {

        // Result codes: -5 for bad arguments or PARAMETER_ERROR, -7 for HTTP 401 or
        // ACCESS_TOKEN_ERROR, -6 for other HTTP and network failures, and -1 otherwise. Unlike
        // handleApiReturnCode it never maps server P codes, and it calls neither checkRecovery nor
        // clearPurchaseParams.
        int ret = 0;
        
        // historyType must be 0 or 1, and 1 is sent to the API as true; for example historyType 2
        // returns -5 without any request.
        if (accessToken == null || accessToken.length() == 0 || 
            itemCode == null || itemCode.length() == 0 || 
            !(historyType == 0 || historyType == 1)) {
            ret = -5;
        }
        else {
        	this.outputBody = "";
			WebApiImpl.XmlResult jsonResult = WebApiImpl.getItemPaymentHistory(this.getContext(), accessToken, itemCode, orderDateFrom, (historyType == 1));
				switch(jsonResult.getResultCode()) {
					case RESULT_OK:
						this.outputBody = jsonResult.getBody();
						ret = 0;
						break;
					case HTTP_CLIENT_ERROR:
						// Only 401 counts as a token problem; any other client error, such as 404,
						// is reported as -6.
						if (jsonResult.getHttpResponseCode() == 401)
							ret = -7;
						else
							ret = -6;
						break;
					case HTTP_SERVER_ERROR:
					case HTTP_OTHER_RESPONSE_CODE:
					case NETWORK_NOT_CONNECTED:
						ret = -6;
						break;
					case PARAMETER_ERROR:
						ret = -5;
						break;
					case ACCESS_TOKEN_ERROR:
						ret = -7;
						break;
					case JSON_RESULT_ERROR:
					default:
						ret = -1;
						break;
				}
        }

        return ret;
    }
    
    /**
     * Gets the item purchase item check. If the item is already purchased,
     * purchased item information is retrieved.
     * 
     * @param accessToken access token
     * @param paymentId a payment ID
     * @return 0 on success, a negative value on error
     */
    public int checkItemPurchased(String accessToken, String paymentId) {

        // Leaves webApiOutput and the static purchase fields untouched, because it calls neither
        // checkRecovery nor clearPurchaseParams.
        int ret = 0;
        
        if (accessToken == null || accessToken.length() == 0 || 
            paymentId == null || paymentId.length() == 0) {
        	ret = -5;
        }
        else {
        	WebApiImpl.XmlResult jsonResult = WebApiImpl.isItemPurchased(this.getContext(), accessToken, paymentId);
				switch(jsonResult.getResultCode()){
	        		case RESULT_OK:
	        			// On success a new ItemInfo replaces the previous one; on any failure the
	        			// old ItemInfo is kept, so the getters may still report an earlier check.
	        			ItemPurchasedResponse obj = (ItemPurchasedResponse)jsonResult.getXmlResult();
						this.itemInfo = new ItemInfo();
						this.itemInfo.purchased = obj.isPurchased();
						this.itemInfo.orderDate = obj.getOrderDate();
						this.itemInfo.itemCode = obj.getItemCode();
						ret = 0;
	        			break;
		        	case HTTP_CLIENT_ERROR:
		        		if(jsonResult.getHttpResponseCode() == 401)
		        			ret = -7;
		        		else
		        			ret = -6;
		        		break;
		        	case HTTP_SERVER_ERROR:
		        	case HTTP_OTHER_RESPONSE_CODE:
		        	case NETWORK_NOT_CONNECTED:
		        		ret = -6;
		        		break;
		        	case PARAMETER_ERROR:
		        		ret = -5;
		        		break;
		        	case ACCESS_TOKEN_ERROR:
		        		ret = -7;
		        		break;
		        	case JSON_RESULT_ERROR:
	        		default:
	        			ret = -1;
	        			break;
        		}
        }
        
        return ret;
    }
    
    /**
     * Gets the item code of the item info.
     * 
     * @return returns the result. (If there is no result, returns an empty string)
     */
    public String getItemInfoItemCode() {

        return (this.itemInfo != null) ? this.itemInfo.itemCode : "";

    }

    /**
     * Gets the order date of the item info.
     * 
     * @return returns the result. (If there is no result, returns an empty string)
     */
    public String getItemInfoOrderDate() {

        return (this.itemInfo != null) ? this.itemInfo.orderDate : "";

    }
    
    /**
     * Checks whether the item purchased
     * 
     * @return Returns the purchase result. (If there is no result, returns false)
     */
    public boolean isItemInfoPurchased() {

        return (this.itemInfo != null) ? this.itemInfo.purchased : false;

    }
    
    /**
     * データ書き込み(何もせず0を返す)
     * 
     * @param	outData		書き込みデータ
     * @param	outDataLen	書き込みデータ長
     * @param	type		書き込みType
     * @return	常に0
     */
    public int writeData(byte[] outData, long outDataLen, int type){
    	return 0;
    }
    
    /**
     * 課金画面の背景画像を設定する
     * 
     * @param	buf		画像データ
     * @param	length	画像データ長
     * @param	mode	表示モード
     * @return	0:成功 -1:画像を読めない
     */
    public int setBackgroundImage(byte[] buf, int length, int mode){
    	RuntimeLog.d("setBackgroundImage() length:" + length + " mode:" + mode);
    	// decodeByteArray reads only the first length bytes and returns null for data it cannot
    	// decode, which becomes -1 and leaves the current background in place.
    	Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, length);
    	if (bitmap == null) {
    		return -1;
    	}
    	// Replaces the shared drawable and restarts its reference count at 0, so counts taken on
    	// the previous drawable no longer apply.
    	purchaseBgDrawable = new BitmapDrawable(context.getResources(), bitmap);
    	purchaseBgRefCount = 0;
    	return 0;
    }
    
    /**
     * サーバ(Java)へのアイテムリスト取得
     * 
     * @param	accessToken		アクセストークン
     * @return	処理結果コード
     */
	public int loadItemList(String accessToken){
    	// Starts at -5 so a null or empty token returns -5 without a request; clearPurchaseParams
    	// runs first either way, so the previous webApiOutput is gone even on bad input.
    	int ret = -5;
    	
		this.checkRecovery(accessToken);
		this.clearPurchaseParams();
      	
        if (accessToken != null && accessToken.length() != 0){
			WebApiImpl.JsonResult jsonResult = WebApiImpl.getItemList(this.context, accessToken);

			// On any non-zero code webApiOutput stays null, so getWebApiOutputBody then returns
			// "".
			ret = this.handleApiReturnCode(jsonResult);
			if(ret == 0){
				this.webApiOutput = new WebApiOutput();
        		this.webApiOutput.body = jsonResult.getBody();
        	}
        }
        
        RuntimeLog.d("purchaseGetItemList() ret:" + ret);
        return ret;
	}
	
	/**
     * サーバ(Java)へのアイテム情報取得
     * 
     * @param	accessToken		アクセストークン
     * @param	itemCode		アイテムコード
     * @return	処理結果コード
     */
	public int loadItemInfo(String accessToken, String itemCode){
    	// Same pattern as loadItemList, but both the token and the item code must be non-empty or
    	// -5 is returned.
    	int ret = -5;
    	
		this.checkRecovery(accessToken);
		this.clearPurchaseParams();
		
        if (accessToken != null && accessToken.length() != 0 && 
			itemCode != null && itemCode.length() != 0) {
        	WebApiImpl.JsonResult jsonResult = WebApiImpl.getItemInfo(this.context, accessToken, itemCode);
			ret = this.handleApiReturnCode(jsonResult);
	        // Web APIコール結果確認
        	if(ret == 0){
        		this.webApiOutput = new WebApiOutput();
        		this.webApiOutput.body = jsonResult.getBody();
        		RuntimeLog.d("purchaseGetItemInfo() mWebAPIOutput.output:" + this.webApiOutput.body);
        	}
        }
        
        RuntimeLog.d("purchaseGetItemInfo ret:" + ret);
        return ret;
	}
	
    
    /**
     * サーバ(Java)へのユーザコイン残高取得
     * 
     * @param	accessToken		アクセストークン
     * @return	処理結果コード
     */
	public int loadUserCoinBalance(String accessToken){
    	int ret = -5;

		this.checkRecovery(accessToken);
		this.clearPurchaseParams();

        if (accessToken != null && accessToken.length() != 0){
			WebApiImpl.JsonResult jsonResult = WebApiImpl.getUserCoinBalance(context, accessToken);
		
			ret = this.handleApiReturnCode(jsonResult);
			if(ret == 0){
        		this.webApiOutput = new WebApiOutput();
				// The cast relies on this API's JSON result being a BalanceResponse; only the
				// balance string is kept.
				BalanceResponse balance = (BalanceResponse)jsonResult.getJsonResult();
        		this.webApiOutput.coinBalance = balance.getCoinBalance();
        		RuntimeLog.d("purchaseGetUserCoinBalance() mWebAPIOutput.coinBalance:" + this.webApiOutput.coinBalance);
        	}
        }
        
        RuntimeLog.d("purchaseGetUserCoinBalance() ret:" + ret);
        return ret;
	}
	
	/**
	 * サーバ(Java)へのアイテム購入開始
	 * 
     * @param	accessToken		アクセストークン
     * @param	itemCode		アイテムコード
	 * @return	処理結果コード
	 */
	public int startItemPurchase(String accessToken, String itemCode){
    	int ret = -5;

		this.checkRecovery(accessToken);
		this.clearPurchaseParams();

        if(accessToken != null && accessToken.length() != 0 &&
        	itemCode != null && itemCode.length() != 0){
			WebApiImpl.JsonResult jsonResult = WebApiImpl.startCoinPurchase(this.context, accessToken, itemCode);

			ret = this.handleApiReturnCode(jsonResult);
			if(ret == 0){
	 			this.webApiOutput = new WebApiOutput();
	 			
	 			// coinStatus is stored for getWebApiOutputCoinStatus; when the request fails,
	 			// webApiOutput stays null and that getter returns -1.
	 			CoinPurchaseStartResponse startResponse = (CoinPurchaseStartResponse) jsonResult.getJsonResult();
	        		this.webApiOutput.coinStatus = startResponse.getCoinStatus();
	        		
	        	RuntimeLog.d("purchaseStartItemPurchase() mWebAPIOutput.coinStatus:" + 
	        		this.webApiOutput.coinStatus);
			}
        }
        
        RuntimeLog.d("purchaseStartItemPurchase() ret:" + ret);
        return ret;
	}

    
    /**
     * サーバ(Java)へのペイメントID取得
     * 
     * @param	accessToken		アクセストークン
     * @param	itemCode		アイテムコード
     * @return	処理結果コード
     */
	public int loadPaymentId(String accessToken, String itemCode){
    	int ret = -5;

		this.checkRecovery(accessToken);
		this.clearPurchaseParams();

        if (accessToken != null && accessToken.length() != 0 && 
			itemCode != null && itemCode.length() != 0){
			WebApiImpl.JsonResult jsonResult = WebApiImpl.getItemPaymentId(this.context, accessToken, itemCode);

			ret = this.handleApiReturnCode(jsonResult);
			if(ret == 0){	        	
        		this.webApiOutput = new WebApiOutput();
        		// The payment ID is kept only in webApiOutput; it is not copied into the static
        		// paymentId or the preference store.
        		this.webApiOutput.paymentId = ((AccessTokenResult)jsonResult.getJsonResult()).getPaymentId();
        		RuntimeLog.d("purchaseGetPaymentId() mWebAPIOutput.paymentId:" + this.webApiOutput.paymentId);
			}
		}
        
        RuntimeLog.d("purchaseGetPaymentId() ret:" + ret);
        return ret;
	}

	/**
	 * サーバ(Java)へのアイテム取得完了
	 * 
	 * @param	accessToken		アクセストークン
	 * @param	itemCode		アイテムコード
	 * @param	paymentId		ペイメントID
	 * @return	処理結果コード
	 */
	public int completeItemPurchase(String accessToken, String itemCode, String paymentId){
    	// Stores no output, and clearPurchaseParams has already set webApiOutput to null, so the
    	// output getters return their defaults afterwards.
    	int ret = -5;

		this.checkRecovery(accessToken);
		this.clearPurchaseParams();

        if(accessToken != null && accessToken.length() != 0 && 
			itemCode != null && itemCode.length() != 0 &&
			paymentId != null && paymentId.length() != 0){
			WebApiImpl.JsonResult jsonResult = WebApiImpl.completeItemPurchase(this.context, accessToken, itemCode, paymentId);
			// ret comes from handleApiReturnCode alone; the tracking block below cannot change it.
			ret = this.handleApiReturnCode(jsonResult);

			// 購入完了時はトラッキングに通知する
			try {
				// Tracking runs only when the HTTP call succeeded and the inner response result
				// code is non-zero; any exception from the cast, ItemInfoActivity.translate or
				// CoinChargeNotifier.parseCoinValue is logged and swallowed.
				if(WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()){
					ItemPurchaseCompleteResponse purchaseCompleteResponse = (ItemPurchaseCompleteResponse)jsonResult.getJsonResult();
					WebApiResponse response = purchaseCompleteResponse.getResponse();
					
					if (response.getResultCode() != 0) {
						TrackingUtil.trackPurchaseItem(ItemInfoActivity.translate(itemCode), itemCode, CoinChargeNotifier.parseCoinValue(response.getPayload()), response.getResultCode(), paymentId);
					}
				}
			}catch(Exception e){
				RuntimeLog.e("purchaseCompleteItemPurchase error", e);
			}
        }
        
        return ret;
	}
	
    /**
     * Gets the purchase option list. 
     * 
     * @param accessToken access token
     * @return 0 on success, a negative value on error
     */
	public int loadPurchaseOptions(String accessToken){
    	int ret = -5;

		this.checkRecovery(accessToken);
		this.clearPurchaseParams();

	        	// The token must be non-empty or -5 is returned; on success the raw body is kept
	        	// for getWebApiOutputBody.
	        	if(accessToken != null && accessToken.length() != 0){
		    		WebApiImpl.JsonResult jsonResult = WebApiImpl.getPurchaseOptions(this.context, accessToken);
		    		ret = this.handleApiReturnCode(jsonResult);
		    		if(ret == 0){
		    			this.webApiOutput = new WebApiOutput();
		        		this.webApiOutput.body = jsonResult.getBody();
		                RuntimeLog.d("purchaseGetPurchaseOption() mWebAPIOutput.output:" + this.webApiOutput.body);
		        	}
	        	}
        
        RuntimeLog.d("purchaseGetPurchaseOption() ret:" + ret);
        return ret;
        
	}
	
    /**
     * Gets the coin list. 
     * 
     * @param accessToken accessToken
     * @param itemCode item code
     * @param type settlement type
     * @return 0 on success, a negative value on error
     */
	public int loadCoinList(String accessToken, String itemCode, String type){
    	int ret = -5;

		this.checkRecovery(accessToken);
		this.clearPurchaseParams();

        // All three arguments must be non-empty or -5 is returned without a request.
        if (accessToken != null && accessToken.length() != 0
				&& itemCode != null && itemCode.length() != 0
				&& type != null && type.length() != 0){
			
			WebApiImpl.JsonResult jsonResult = WebApiImpl.getCoinList(this.context, accessToken, itemCode, type);

    		ret = this.handleApiReturnCode(jsonResult);
    		if(ret == 0){
    			this.webApiOutput = new WebApiOutput();
        		this.webApiOutput.body = jsonResult.getBody();
                RuntimeLog.d("purchaseGetCoinList() mWebAPIOutput.output:" + this.webApiOutput.body);
        	}

		}		

        RuntimeLog.d("purchaseGetCoinList() ret:" + ret);
        return ret;
        
	}

    /**
     * Gets the purchase web api out put body
     * 
     * @return returns the result. (If there is no result, 0 lengh character
     *         string)
     */
    public String getWebApiOutputBody() {

        // Falls back to "" when no wrapper has succeeded since the last clearPurchaseParams, or
        // when the last one filled a different field, as loadUserCoinBalance does.
        String ret = "";
		if (this.webApiOutput != null && this.webApiOutput.body != null && 
			this.webApiOutput.body.length() != 0)
			ret = this.webApiOutput.body;
		RuntimeLog.d("getPurchaseWebAPIOutputBody() ret:" + ret);
		return ret;
    }
    
    /**
     * Gets the purchase web api out put coin balance.
     * 
     * @return returns the result. (If there is no result, returns an empty string)
     */
	public String getWebApiOutputCoinBalance() {

        String ret = "";
		if (this.webApiOutput != null && this.webApiOutput.coinBalance != null && 
				this.webApiOutput.coinBalance.length() != 0)
			ret = this.webApiOutput.coinBalance;
		RuntimeLog.d("getPurchaseWebAPIOutputCoinBalance() ret:" + ret);
		return ret;
    }
    
    /**
     * Gets the purchase web api out put coin status
     * 
     * @return returns the result. (If there is no result, returns -1)
     */
	public int getWebApiOutputCoinStatus() {

        // Returns -1 both when webApiOutput is null and when it holds the default coinStatus, for
        // example after a successful loadItemList.
        int ret = -1;
		if(this.webApiOutput != null)
			ret = this.webApiOutput.coinStatus;
		RuntimeLog.d("getPurchaseWebAPIOutputCoinStatus() ret:" + ret);
        return ret;
    }
    
    /**
     * Gets the purchase web api output payment id.
     * 
     * @return returns the result. (If there is no result, returns an empty string)
     */
	public String getWebApiOutputPaymentId() {

        String ret = "";
		if (this.webApiOutput != null && this.webApiOutput.paymentId != null && 
				this.webApiOutput.paymentId.length() != 0)
			ret = this.webApiOutput.paymentId;
		RuntimeLog.d("getPurchaseWebAPIOutputPaymentId() ret:" + ret);
		return ret;
    }
	
	/**
	 * Shared by the JsonResult wrappers: RESULT_OK gives 0, a 401 client error or
	 * ACCESS_TOKEN_ERROR gives -7, other HTTP and network failures give -6, PARAMETER_ERROR gives
	 * -5, and any unlisted code gives -1.
	 */
	private int handleApiReturnCode(WebApiImpl.WebApiResult jsonResult){
		int result = 0;
        switch(jsonResult.getResultCode()){
	        case RESULT_OK:
	        	break;
        	case HTTP_CLIENT_ERROR:
        		if(jsonResult.getHttpResponseCode() == 401)
        			result = -7;
        		else
        			result = -6;
        		break;
        	case HTTP_SERVER_ERROR:
        	case HTTP_OTHER_RESPONSE_CODE:
        	case NETWORK_NOT_CONNECTED:
        		result = -6;
        		break;
        	case PARAMETER_ERROR:
        		result = -5;
        		break;
        	case ACCESS_TOKEN_ERROR:
        		result = -7;
        		break;
        	case JSON_RESULT_ERROR:
        		/// result code for webapi
        		result = -1;
        		
        		try {
	        		// Every shown caller passes a JsonResult, so the cast holds. Server codes P63
	        		// to P83 map in order onto -100 to -120, so P63 gives -100 and P70 gives -107;
	        		// any other message, null included, gives -199. If reading the message throws
	        		// JSONException, result stays -1.
	        		String resultCode = ((WebApiImpl.JsonResult)jsonResult).getJsonResult().getErrorMessage();
	        		
	        		// サーバのエラーコードP63～P83を-100～-120に変換する
	        		if ("P63".equals(resultCode)) {
	        			result = -100;
	        		}
	        		else if ("P64".equals(resultCode)) {
	        			result = -101;
	        		}
	        		else if ("P65".equals(resultCode)) {
	        			result = -102;
	        		}
	        		else if ("P66".equals(resultCode)) {
	        			result = -103;
	        		}
	        		else if ("P67".equals(resultCode)) {
	        			result = -104;
	        		}
	        		else if ("P68".equals(resultCode)) {
	        			result = -105;
	        		}
	        		else if ("P69".equals(resultCode)) {
	        			result = -106;
	        		}
	        		else if ("P70".equals(resultCode)) {
	        			result = -107;
	        		}
	        		else if ("P71".equals(resultCode)) {
	        			result = -108;
	        		}
	        		else if ("P72".equals(resultCode)) {
	        			result = -109;
	        		}
	        		else if ("P73".equals(resultCode)) {
	        			result = -110;
	        		}
	        		else if ("P74".equals(resultCode)) {
	        			result = -111;
	        		}
	        		else if ("P75".equals(resultCode)) {
	        			result = -112;
	        		}
	        		else if ("P76".equals(resultCode)) {
	        			result = -113;
	        		}
	        		else if ("P77".equals(resultCode)) {
	        			result = -114;
	        		}
	        		else if ("P78".equals(resultCode)) {
	        			result = -115;
	        		}
	        		else if ("P79".equals(resultCode)) {
	        			result = -116;
	        		}
	        		else if ("P80".equals(resultCode)) {
	        			result = -117;
	        		}
	        		else if ("P81".equals(resultCode)) {
	        			result = -118;
	        		}
	        		else if ("P82".equals(resultCode)) {
	        			result = -119;
	        		}
	        		else if ("P83".equals(resultCode)) {
	        			result = -120;
	        		}
	        		else {
	        			result = -199;
	        		}
        		} catch(JSONException e){
        		}
        		
        		break;
        	default:
        		result = -1;
        		break;
        }
        
        RuntimeLog.d("purchaseAPIReturnCodeHandling() ret:" + result);
        
        return result;
	}
	
	//--------------------------
	// メソッド
	//--------------------------
	//[This code is checks for recovery process unanswered.]/////
	private void checkRecovery(String accessToken){
		// The non-social form; startSocialGamePurchase is the only caller that passes true.
		this.checkRecovery(accessToken, false);
	}
	
	//[This code is checks for recovery process unanswered.]/////
	private void checkRecovery(String accessToken, boolean isSocial){
		RuntimeLog.d("checkRecovery");
        // Both recoveries start asynchronously and report through googleCallback and
        // amazonCallback; only the Amazon one receives the token and isSocial. Any Throwable,
        // including one from ServiceManager.getInstance(), is swallowed, so a recovery problem
        // never stops the purchase call that triggered it.
        try {
        	// Google Play regular check processing	
        	InAppBillingV3.startRecoveryAsync(context, ServiceManager.getInstance().getAppId(), this.googleCallback);
        	
    		// Amazonのリカバリ処理
        	AmazonPurchaseManager.startRecoveryAsync(context, accessToken, ServiceManager.getInstance().getAppId(), isSocial, this.amazonCallback);

        } catch(Throwable th) {
        }
		
	}
	
	/**
	 * 課金パラメータクリア(Java)
	 */
	private void clearPurchaseParams(){
		// Resets both the per-instance request data and the static outcome fields, so a result
		// from an earlier flow cannot carry into the next handlePurchaseResult. itemInfo,
		// outputBody, orientation, the static coinBalance and the background drawable itself are
		// left as they are.
		RuntimeLog.d("clearPurchaseParams()");
		
		this.accessToken = "";
		this.iconDir = "";
		this.itemListJson = "";
		PurchaseMain.itemCode = "";
		PurchaseMain.paymentId = "";
		PurchaseMain.purchaseResult = PurchaseResult.RESULT_CANCELED;
		PurchaseMain.errorCode = 0;
		this.resultCode = -1;
		this.coinId = -1;
		this.settlementType = "";
		this.appId = "";
		this.webApiOutput = null;
		this.chargeCoinOnly = false;
		// With the count at 0, the next recyclePurchaseActivityBg2 call recycles the bitmap, since
		// it recycles whenever the count is 1 or less.
		purchaseBgRefCount = 0;
	}
	
	/**
	 * 課金画面遷移
	 * 
	 * @param	type						画面遷移種別
	 * 
	 */
	private void startPurchaseActivity(int type){
		// Runs on startHandler's thread with the message's what value as type. Every screen gets
		// the token, service ID, resolved icon path, app ID and orientation flag, and each case
		// adds its own extras. The result comes back through the host Activity's onActivityResult
		// with requestCode, which is 0 unless setRequestCode was called.
		RuntimeLog.d("startPurchaseActivity() type:" + type);

		Intent intent = new Intent();
		intent.putExtra("accessToken", this.accessToken);
		intent.putExtra("serviceId", ServiceManager.getInstance().getServiceId());
		// iconDir is "" after clearPurchaseParams in flows that do not set it; with rootDir "/r",
		// app ID "a" and iconDir "", the extra becomes "/r/a//".
		intent.putExtra("iconDir", this.appendServerPath(this.iconDir));
		
		intent.putExtra("appId", ServiceManager.getInstance().getAppId());
		
		if("portrait".equals(PurchaseMain.orientation)){
			intent.putExtra("isOrientationPortrait", true);
		} else {
			intent.putExtra("isOrientationPortrait", false);
		}

		
		try{		
			// Types 0, 1, 2 and 4 serve the token-based start methods, 3, 7 and 8 the social flow,
			// 5 coin charging and 6 the terms screen; type 1 opens the same item-list screen as 0
			// but also passes the app's JSON list.
			switch(type){
				case 0:
					RuntimeLog.d("HANDLER_MSG_GGEE_PURCHASE_START");
					intent.setClassName(this.getContext(), "com.norratro.purchase.ItemListActivity");
					break;
					
				case 1:
					RuntimeLog.d("HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_LIST");
					intent.setClassName(this.getContext(), "com.norratro.purchase.ItemListActivity");
					intent.putExtra("itemListJson", this.itemListJson);
					break;
					
				case 2:
					RuntimeLog.d("HANDLER_MSG_GGEE_PURCHASE_START_SET_ITEM_CODE");
					intent.setClassName(this.getContext(), "com.norratro.purchase.ItemInfoActivity");
					intent.putExtra("itemCode", PurchaseMain.itemCode);
					break;
					
				case 3:
					RuntimeLog.d("HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME");
					intent.setClassName(this.getContext(), "com.norratro.purchase.InAppBillingV3Activity");
					intent.putExtra("paymentId", PurchaseMain.paymentId);
					intent.putExtra("coinId", this.coinId);
					intent.putExtra("settlementType", this.settlementType);
					intent.putExtra("appId", this.appId);
					intent.putExtra("isSocial", true);
					break;
					
				case 7:
					RuntimeLog.d("HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME_AMAZON");
					intent.setClassName(this.getContext(), "com.norratro.purchase.AmazonIAPV2Activity");
					intent.putExtra("paymentId", PurchaseMain.paymentId);
					intent.putExtra("coinId", this.coinId);
					intent.putExtra("settlementType", this.settlementType);
					intent.putExtra("appId", this.appId);
					intent.putExtra("isSocial", true);
					break;

				case 8:
					RuntimeLog.d("HANDLER_MSG_GGEE_PURCHASE_START_SOCIAL_GAME_ASIA_NON_MARKET_MYCARD");
					intent.setClassName(this.getContext(), "com.norratro.purchase.MyCardPurchaseActivity");
					intent.putExtra("coinId", this.coinId);
					intent.putExtra("appId", this.appId);
					intent.putExtra("isSocial", true);
					intent.putExtra("paymentId", PurchaseMain.paymentId);
					intent.putExtra("settlementType", this.settlementType);
					
					break;

				case 4:
					RuntimeLog.d("HANDLER_MSG_GGEE_PURCHASE_START_COIN_SELECT");
					intent.setClassName(this.getContext(), "com.norratro.purchase.ChargeCoinActivity");
					intent.putExtra("itemCode", PurchaseMain.itemCode);
					intent.putExtra("coinBalance", PurchaseMain.coinBalance);
					intent.putExtra("isChaegeCoinOnly", true);
					break;
					
				case 5:
					RuntimeLog.d("HANDLER_MSG_GGEE_PURCHASE_START_COIN_CHARGE mSettlementType:" + this.settlementType);
					// settlementType "8" opens the Google billing screen, "D" the Amazon screen
					// and any other value the web purchase screen; startSocialGamePurchase also
					// routes "D" to the Amazon screen.
					if (this.settlementType.equals("8")) {
						intent.setClassName(this.getContext(), "com.norratro.purchase.InAppBillingV3Activity");
					}
					else if (this.settlementType.equals("D")) {
						intent.setClassName(this.getContext(), "com.norratro.purchase.AmazonIAPV2Activity");
					}
					else{
						intent.setClassName(this.getContext(), "com.norratro.purchase.WebPurchaseActivity");
					}
					intent.putExtra("coinId", this.coinId);
					intent.putExtra("settlementType", this.settlementType);
					intent.putExtra("isChaegeCoinOnly", true);
					break;
					
				case 6:
					RuntimeLog.d("HANDLER_MSG_GGEE_PURCHASE_SHOW_TERMS");
					intent.setClassName(this.getContext(), "com.norratro.purchase.TermsActivity");
					break;
					
				default:
					break;
			}
			
			// startActivityForResult returns at once; the waiting caller is released later by
			// handlePurchaseResult.
			this.getActivity().startActivityForResult(intent, this.requestCode);
			RuntimeLog.v("startActivityForResult");
			
		}catch(Exception e){
			RuntimeLog.e("startPurchaseActivity e:" + e.toString());
			// On a launch failure the waiter is signalled with false so the blocking start method
			// returns; resultCode is then still the -1 set by clearPurchaseParams.
			if (this.activityArgument != null) {
				this.activityArgument.signal(false);
			}
		}
	}
	
	/**
	 * Purchaseパブリック課金処理結果受け取り(Java)
	 * @param	result			Activityの結果コード
	 * @param	data			結果のIntent
	 */
	public void handlePurchaseResult(int result, Intent data){
		
		// Converts the static purchaseResult and errorCode, set through the static setters, into
		// resultCode, then releases waitActivityResult.
		RuntimeLog.d("mPurchaseResult=" + PurchaseMain.purchaseResult);
		RuntimeLog.d(String.format("mPurchaseErrorCode=0x%1$x", PurchaseMain.errorCode));
		
		// A success needs an item code unless the flow was coin-only; for example RESULT_OK after
		// startPurchase with no screen calling setItemCode gives -9, while after
		// startCoinChargePurchase it gives 0.
		if(PurchaseMain.purchaseResult == PurchaseResult.RESULT_OK){
			// コイン課金のみの場合はItemCodeがなくても良い。
			if ((chargeCoinOnly == true) || (PurchaseMain.itemCode.length() != 0)) {
				this.resultCode = 0;
			} else {
				// ItemCodeがない場合は処理キャンセルで返す
				this.resultCode = -9;
			}
		}
		else if(PurchaseMain.purchaseResult == PurchaseResult.UNKNOWN && PurchaseMain.errorCode == 0){
			// UNKNOWN with a non-zero error code does not stop here and falls through to the
			// error-code checks below.
			this.resultCode = -32768;
		}
		else{
			// The default RESULT_CANCELED with no error code is a plain cancel, -9.
			if(PurchaseMain.errorCode == 0){
				RuntimeLog.d("mError=GGEE_ERROR_CANCEL");
				this.resultCode = -9;
			}
			else if((PurchaseMain.errorCode & ~0xffff) == MyErrorCode.PURCHASE_RPK_CALLING_ARG_ERROR){
				RuntimeLog.v("mError=GGEE_ERROR_BAD_ARGUMENT");
				this.resultCode = -5;
			}
			else if((PurchaseMain.errorCode & ~0xffff) == MyErrorCode.PURCHASE_INTERNAL_ERROR){
				RuntimeLog.v("mError=GGEE_ERROR_NETWORK");
				this.resultCode = -6;
			}
			else if(PurchaseMain.errorCode == 2145386502){
				this.resultCode = -9;
			}
			else if(PurchaseMain.errorCode == 2141192197){
				this.resultCode = -9;
			}
			else{
				RuntimeLog.v("mError=GGEE_ERROR_UNKWON");
				this.resultCode = -32768;
			}
		}
		// activityArgument is non-null only while waitActivityResult is waiting, so a result
		// arriving outside a start method changes resultCode without signalling anyone.
		if (this.activityArgument != null) {
			this.activityArgument.signal(true);
		}
	}

	/**
	 * The static setters record the outcome that handlePurchaseResult reads; setPaymentResultOk
	 * also overwrites the static payment ID, and clearPurchaseParams resets both at the start of
	 * each flow.
	 */
	public static void setPaymentResultOk(String paymentId) {
		PurchaseMain.purchaseResult = PurchaseResult.RESULT_OK;
		PurchaseMain.paymentId = paymentId;
	}

	public static void setResultUnknown() {
		PurchaseMain.purchaseResult = PurchaseResult.UNKNOWN;		
	}

	public static void setResultCanceled() {
		PurchaseMain.purchaseResult = PurchaseResult.RESULT_CANCELED;		
	}
	
	/**
	 * A null item code is ignored and the previous value kept.
	 */
	public static void setItemCode(String itemCode) {

		if (itemCode != null) {
			PurchaseMain.itemCode = itemCode;
		}
	}
	
	/**
	 * Updates the in-memory payment ID and persists it; a null ID changes neither.
	 */
	public static void storePaymentId(Context context, String paymentId) {

		if (paymentId != null) {
			PurchaseMain.paymentId = paymentId;
			PreferenceStore.save(context, ELS, paymentId, IVS);
		}
	}
	
	/**
	 * Reads the persisted value, which clearPurchaseParams does not affect because it resets only
	 * the static field.
	 */
	public String getStoredPaymentId() {

		return PreferenceStore.load(context, ELS, IVS);
		
	}

	/**
	 * 保存したペイメントIDを削除する
	 */
	public void clearStoredPaymentId() {
		// Clears by saving an empty string under the same ELS and IVS pair rather than deleting
		// the entry.
		PreferenceStore.save(this.context, ELS, "", IVS);
	}
	
	/**
	 * 
	 * @param errorCode エラーコード
	 */
	public static void setPurchaseErrorCode(int errorCode) {

		// Read by handlePurchaseResult; clearPurchaseParams resets it to 0 when a flow starts, so
		// a code takes effect only if it is set after that.
		PurchaseMain.errorCode = errorCode;

	}

	/**
	 * 課金画面の背景画像を取得し、参照カウントを加算する
	 * @return BitmapDrawable
	 */
	@SuppressWarnings("deprecation")
	public static BitmapDrawable getPurchaseActivityBg2() {

		// Returns null when no image was set or its bitmap was already recycled; each non-null
		// return adds one reference, which recyclePurchaseActivityBg2 releases.
		BitmapDrawable ret = null;
		
		if((purchaseBgDrawable != null) && (purchaseBgDrawable.getBitmap().isRecycled() == false)){
			ret = purchaseBgDrawable;
			PurchaseMain.purchaseBgRefCount++;
			// Ensures the count is at least 1 once a drawable has been handed out.
			if(PurchaseMain.purchaseBgRefCount <= 0)
				PurchaseMain.purchaseBgRefCount = 1;
			RuntimeLog.v("getPurchaseActivityBg() mPurchaseBgRefCnt:" + PurchaseMain.purchaseBgRefCount);
		}
		
		return ret;
	}
	
	/**
	 * 課金画面の背景画像の参照を解放し、最後の参照であれば破棄する
	 */
	public static void recyclePurchaseActivityBg2() {

		RuntimeLog.v("recyclePurchaseActivityBg()");
		
		// Trace with two holders: two gets take the count to 1 and then 2; the first release sees
		// 2, keeps the bitmap and leaves 1; the second sees 1, recycles the bitmap, clears the
		// drawable and leaves 0.
		if(purchaseBgDrawable != null){
			Bitmap bitmap = purchaseBgDrawable.getBitmap();
	       	if(PurchaseMain.purchaseBgRefCount <= 1){
	       		if(!bitmap.isRecycled()){
		        	bitmap.recycle();
		        	purchaseBgDrawable = null;
		        	RuntimeLog.v("recyclePurchaseActivityBg() RECYCLE DONE.");
				}
	       	}
	       	// The decrement happens even when nothing was recycled, and the floor at 0 keeps extra
	       	// releases from driving the count negative.
	       	PurchaseMain.purchaseBgRefCount--;
	       	if(PurchaseMain.purchaseBgRefCount < 0)
	       		PurchaseMain.purchaseBgRefCount = 0;
	       	RuntimeLog.v("recyclePurchaseActivityBg() mPurchaseBgRefCnt:" + PurchaseMain.purchaseBgRefCount);
		}
	}

	/**
	 * Entry point for the host Activity's own onActivityResult; requestCode is not checked, so any
	 * result forwarded here is treated as the purchase result.
	 */
	public void onActivityResult(int requestCode, int result, Intent data) {
		handlePurchaseResult(result, data);
    }
	
	private View getView() {
		return view;
	}

	private Context getContext() {
		return context;
	}

	/**
	 * Static, so it applies to every instance and to screens launched later.
	 */
	public static void setOrientation(String orientation){
		PurchaseMain.orientation = orientation;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * The code passed to startActivityForResult; it stays 0 if never set.
	 */
	public void setRequestCode(int requestCode) {
	    this.requestCode = requestCode;
	}

	private Activity getActivity() {
		return activity;
	}

	private String getRootDir() {
		return rootDir;
	}
    
	/**
	 * Builds rootDir/appId/iconDir with one separator before iconDir and a trailing slash: rootDir
	 * "/r", app ID "a" and iconDir "icons" give "/r/a/icons/", and "/icons/" gives the same. With
	 * a null rootDir the iconDir is returned unchanged.
	 */
	private String appendServerPath(String iconDir){
		
		String ret = iconDir;
		
		if(this.getRootDir() != null){
			String pkgPath = this.getRootDir() + "/" + ServiceManager.getInstance().getAppId();
			String path;
			if(iconDir.startsWith("/")){
				path = pkgPath + iconDir;
			}
			else{
				path = pkgPath + "/" + iconDir;
			}
			
			// 末尾判定は元のiconDirで行う
			if(!iconDir.endsWith("/")){
				ret = path + "/";
			}
			else{
				ret = path;
			}
		}
		
		return ret;
	}


	/**
	 * Checks the token, the item list JSON and the icon directory in that order and returns -5 at
	 * the first empty one without starting anything; otherwise it posts screen type 1 and waits
	 * until handlePurchaseResult sets resultCode.
	 */
	public int startPurchaseWithItemList(String accessToken, String itemListJson, String iconDir) {
		RuntimeLog.v("purchaseStartSetItemList()");

		int ret = -5;
		if (accessToken == null || accessToken.length() == 0) {
			RuntimeLog.d("accessToken is empty.");
		} else if (itemListJson == null || itemListJson.length() == 0) {
			RuntimeLog.d("itemList is empty.");
		} else if (iconDir == null || iconDir.length() == 0) {
			RuntimeLog.d("iconDir is empty.");
		} else {
			// checkRecovery and clearPurchaseParams run before the new values are stored, because
			// the clear would otherwise wipe them.
			this.checkRecovery(accessToken);
			this.clearPurchaseParams();

			this.accessToken = accessToken;
			this.itemListJson = itemListJson;
			this.iconDir = iconDir;

            // The screen is launched on startHandler's thread while this thread waits, so this
            // method must be called from a different thread or the message cannot be handled.
            this.startHandler.sendEmptyMessage(1);
        
			this.waitActivityResult();
			
			ret = this.resultCode;
		}
		return ret;
	}

	/**
	 * Same flow as startPurchaseWithItemList, but the item code goes into the static itemCode,
	 * which screen type 2 passes on and handlePurchaseResult checks.
	 */
	public int startPurchaseWithItemCode(String accessToken, String itemCode, String iconDir) {
		RuntimeLog.v("purchaseStartSetItemCode()");
		
	    int ret = -5;
		if (accessToken == null || accessToken.length() == 0) {
			RuntimeLog.d("accessToken is empty.");
		} else if (itemCode == null || itemCode.length() == 0) {
			RuntimeLog.d("itemList is empty.");
		} else if (iconDir == null || iconDir.length() == 0) {
			RuntimeLog.d("iconDir is empty.");
		} else {
			this.checkRecovery(accessToken);
			this.clearPurchaseParams();

			this.accessToken = accessToken;
			PurchaseMain.itemCode = itemCode;
			this.iconDir = iconDir;

            this.startHandler.sendEmptyMessage(2);
			
			this.waitActivityResult();
			
			ret = this.resultCode;
		}
		return ret;
	}

	/**
	 * Posts screen type 0 with only a token and icon directory; a RESULT_OK then becomes 0 only if
	 * a screen supplied the item code through setItemCode, otherwise -9.
	 */
	public int startPurchase(String accessToken, String iconDir) {
		RuntimeLog.v("purchaseStart()");
		
		int ret = -5;
		if (accessToken == null || accessToken.length() == 0) {
			RuntimeLog.v("accessToken is empty.");
		} else if (iconDir == null || iconDir.length() == 0) {
			RuntimeLog.v("iconDir is empty.");
		} else {
			this.checkRecovery(accessToken);
			this.clearPurchaseParams();

			this.accessToken = accessToken;
			this.iconDir = iconDir;
			
			RuntimeLog.v("mIconDir="+this.iconDir);

            this.startHandler.sendEmptyMessage(0);

            this.waitActivityResult();
			
			ret = this.resultCode;
		}
		return ret;
	}
	
	
	/**
	 * Takes no access token: the path resolved by ResourceLoader is what checkRecovery passes to
	 * the Amazon recovery, with isSocial true.
	 */
	public int startSocialGamePurchase(String paymentId, int coinId, String settlementType, String appId) {
	    RuntimeLog.v("purchaseStartSocialGame()");
	    
		ResourceLoader.prepare(this.context);
		String resourceUrl = ServiceUrls.getStoreUrl() + "game/";
		String path = ResourceLoader.resolve(this.context, resourceUrl, true, true);
		this.checkRecovery(path, true);
		this.clearPurchaseParams();
	
		PurchaseMain.paymentId = paymentId;
		this.coinId = coinId;
		this.settlementType = settlementType;
		this.appId = appId;
		
		// 決済種別に応じて起動する画面を切り替える
		if(this.settlementType.equals("D")){
			// "D" selects screen type 7, "M" type 8 and any other value type 3.
			this.startHandler.sendEmptyMessage(7);
		}
		else if (this.settlementType.equals("M")) {

			this.startHandler.sendEmptyMessage(8);
		}
		else{
			this.startHandler.sendEmptyMessage(3);
		}
		
	    // Unlike the other start methods this does not call waitActivityResult, so it returns
	    // resultCode at once, normally the -1 set by clearPurchaseParams; the screen's outcome
	    // arrives later through handlePurchaseResult.
	    return resultCode;

	}
	
	public int startCoinSelectPurchase(String accessToken, String itemCode) {
		RuntimeLog.d("purchaseStartCoinSelect() itemCode:"+itemCode);
		
	    int ret = -5;
		if (accessToken == null || accessToken.length() == 0 ||
            itemCode == null || itemCode.length() == 0) {
			RuntimeLog.d("purchaseStartCoinSelect ret:"+ret);
		} else {
			// The balance is fetched first because loadUserCoinBalance runs its own
			// clearPurchaseParams, and the clearPurchaseParams below nulls webApiOutput; between
			// the two is the only point where the balance can be read. A failed fetch passes an
			// empty balance.
			int resultCode = loadUserCoinBalance(accessToken);
		    
			String coinBalance = "";
			if(resultCode == 0){
				coinBalance = this.webApiOutput.coinBalance;
		    }
		    
			this.checkRecovery(accessToken);
			this.clearPurchaseParams();
			
			// Set after the clear, which resets it to false; while it is true,
			// handlePurchaseResult accepts RESULT_OK without an item code.
			this.chargeCoinOnly = true;
			RuntimeLog.d("purchaseStartCoinSelect() mIsChargeCoinOnly:"+this.chargeCoinOnly);
		
			this.accessToken = accessToken;
			PurchaseMain.itemCode = itemCode;
			PurchaseMain.coinBalance = coinBalance;
	
            this.startHandler.sendEmptyMessage(4);
        
			this.waitActivityResult();
	
			ret = this.resultCode;
		}
		return ret;
	}

	/**
	 * コイン購入画面を起動し、結果を待つ
	 * 
	 * @param accessToken アクセストークン
	 * @param paymentOption 決済種別
	 * @param coinId コインID
	 * @return 処理結果コード
	 */
	public int startCoinChargePurchase(String accessToken, String paymentOption, int coinId) {
		RuntimeLog.d("purchaseStartCoinSelect() purchaseOption:" + paymentOption + " coinId:" + coinId);
		
		int ret = -5;
		// coinId 0 is accepted; only negative IDs are rejected.
		if (accessToken == null || accessToken.length() == 0 ||
            paymentOption == null || paymentOption.length() == 0 ||
            coinId < 0 ) {
			RuntimeLog.d("purchaseStartCoinSelect ret:"+ret);
		} else {
		
			this.checkRecovery(accessToken);
			this.clearPurchaseParams();
			
			this.chargeCoinOnly = true;
			RuntimeLog.d("purchaseStartCoinSelect() mIsChargeCoinOnly:"+this.chargeCoinOnly);
		
			this.accessToken = accessToken;
			// paymentOption becomes settlementType, which screen type 5 uses to choose the Google,
			// Amazon or web purchase screen.
			this.settlementType = paymentOption;
			this.coinId = coinId;
			
			this.startHandler.sendEmptyMessage(5);

			this.waitActivityResult();
	
			ret = this.resultCode;
		}
		return ret;
	}

    /**
     * 利用規約表示実行.
     */
	public void showTerms() {
		RuntimeLog.d("purchaseShowTerms()");
		
		// checkRecovery receives an empty token here and no result code is returned; the call
		// still waits until the terms screen returns a result.
		this.checkRecovery("");
		this.clearPurchaseParams();
        
        this.startHandler.sendEmptyMessage(6);
        
        this.waitActivityResult();
	}

	/**
	 * clearPurchaseParams sets this back to "", so a value set here before a start method is lost;
	 * startSocialGamePurchase sets it again from its argument.
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	/**
	 * 課金画面遷移処理のハンドラ
	 *
	 */
	private Handler startHandler;
	{
		// Created in an instance initializer, which runs before the constructor body, so the
		// Handler binds to the Looper of the constructing thread and startPurchaseActivity runs on
		// that thread.
		this.startHandler = new Handler(){

        @Override
	        public void handleMessage(Message msg) {

	            RuntimeLog.d("mStartActivityHandler handleMessage()");
	            // msg.what is the screen type given to sendEmptyMessage.
	            startPurchaseActivity(msg.what);

	        }
		};
	}
	
	/**
	 * Activityの応答を待つ
	 */
	private void waitActivityResult(){
		RuntimeLog.d("waitActivityResult()");
		
		// Activityの結果を待つ
        this.activityArgument = new UtilArgument();
        // A fresh UtilArgument for each wait; it is set back to null afterwards so
        // handlePurchaseResult and the launch-failure path signal only while a caller is waiting.
        boolean ret = this.activityArgument.waitResult();
        RuntimeLog.v("ret:" + ret);
        this.activityArgument = null;
        
		/// タイマーの時間間隔 = 0.5秒
		int interval = 500;
		try{
			// After the result, if the host View is not shown, a timer signals viewArgument after
			// 500 ms, limiting the extra wait to about half a second; any exception here, such as
			// from a null View, is swallowed and the method returns.
			RuntimeLog.v("mView.isShown:" + this.getView().isShown());
			// Viewが表示されていなければ、最大0.5秒待機する
			if(this.viewShown == false && this.getView().isShown() == false){
				RuntimeLog.v("Activicy is displayed wait");
				// A daemon Timer, so its thread does not keep the JVM alive on its own.
				Timer timer = new Timer(true);		
				TimerTask task = new TimerTask(){

		        	@Override
		        	public void run(){
		        		RuntimeLog.v("Timer start");
		        		if(viewArgument != null){
		        			RuntimeLog.v("timer mArgView.signal");
		        			viewArgument.signal(false);
		        		}
		        	}
		        };
		        timer.schedule(task, interval);
				RuntimeLog.v("mArgView argument");
				this.viewArgument = new UtilArgument();
				this.viewArgument.waitResult();
				RuntimeLog.v("mArgView wait end");
				this.viewArgument = null;
			}
		} catch(Exception e){
			
		}
	}
}
