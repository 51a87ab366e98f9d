/*
 * Runs a store purchase in a WebView. It checks the launch and the Intent extras, posts the
 * purchase form to the store page, and takes the page's verdict through the JsObj JavaScript
 * bridge. A coin-only charge finishes right after the page reports success. An item purchase
 * instead starts PurchasePostProcessTask, which gets a payment id, completes the item purchase and
 * reads the coin balance in sequence. Failures set a PurchaseErrorCode and show a numbered dialog.
 * pageFinished, purchaseTask and purchaseSucceeded are shared by the WebView client, the bridge
 * and the key handler, and they decide when back and close are allowed.
 */
package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.AsyncTaskEx;
import com.norratro.utils.BackHistoryWebViewClient;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.utils.service.UniqueIdUtil;
import com.norratro.utils.service.ServiceQuery;
import com.norratro.utils.service.StringResolver;
import com.norratro.webapi.AccessTokenResult;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.WebApiImpl;

import org.json.JSONException;

import java.util.Locale;

/**
 * Web purchase page Activity.
 *
 */
public class WebPurchaseActivity extends PurchaseActivityBase {

  /**
   * Built once, when the class loads, from the store URL at that moment.
   */
  private static final String PURCHASE_TOP_URL = ServiceUrls.getStoreUrl() + "game/1.0.0/view/coin/purchaseTop.html";

  private String settlementType;
  private int coinId;
  private String itemCoinQuantity;
  private String coinQuantity;
  private int itemId;
  private Handler handler = new Handler();
  /**
   * Set by the WebView client; together with purchaseTask, it decides whether the back key shows
   * the exit dialog.
   */
  private boolean pageFinished = false;
  private String itemCode;
  private WebView webView;
  /**
   * Written by JsObj.result; close() finishes the activity only while this is false.
   */
  private boolean purchaseSucceeded = false;
  private PurchasePostProcessTask purchaseTask;
  /**
   * Makes a back key release act only after its matching first press was seen.
   */
  private boolean backKeyPressed = false;
  /**
   * When true, itemCode is optional, and a page success finishes at once without running the
   * post-process task.
   */
  private boolean chargeCoinOnly = false;


  @Override
  public String getPageName() {
    return "purchase/web";
  }


  /**
   * {@inheritDoc}
   * 
   * <p>Validates the launch and the Intent extras, then loads the purchase page into the WebView.</p>
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // An invalid launch ends the activity before any layout is set.
    if (!isValidateLaunch2(savedInstanceState)) {
      RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
      finish();
    } else {
      // Set whether enabling back navigation
      ComponentName caller = getCallingActivity();
      // getCallingActivity is null when the activity was not started for a result, and
      // dismissability then keeps the base class value. Launches from ChargeCoinActivity are made
      // not dismissable.
      if (caller != null) {
        setDismissable(!ChargeCoinActivity.class.getName().equals(caller.getClassName()));
      }
      RuntimeLog.d("onCreate() isDirectStarted():" + isDismissable());

      // Only a dismissable launch clears the error code; a launch from ChargeCoinActivity keeps
      // the error state that is already set.
      if (isDismissable()) {
        PurchaseErrorCode.resetErrorCode();
      }

      setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_web"));

      if (!ServiceQuery.isNetworkConnected((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))) {
        // network is not connected
        PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeSettlement2(PurchaseErrorCode.PurchaseSettlementErrorDetail.NETWORK_CONNECTION));
        showDialog(1001);

      } else {
        // save data
        if (!extractData4(getIntent())) {
          // the Intent extras are invalid
          PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
          // Bad extras end the activity with result code 2, without loading the page.
          finishWithResult(2);
        } else {
          loadPurchaseWebPage();
        }
      }

    }
  }


  /**
   * KeyEvent Dispatcher for back key
   * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Every back key event is consumed here, so the system never handles back itself. Other keys
    // go to the superclass.
    boolean dispatched = true;
    if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
        backKeyPressed  = true;
      } else {
        if (KeyEvent.ACTION_UP == event.getAction() && true == backKeyPressed) {
          backKeyPressed = false;

          // The confirm dialog appears only once the page has finished loading, or once a
          // post-process task exists and is no longer running. Back is ignored while the task is
          // running.
          if (pageFinished || (purchaseTask != null && AsyncTask.Status.RUNNING != purchaseTask.getStatus())) {
            showDialog(0);
          }
        }
      }
    } else {
      dispatched = super.dispatchKeyEvent(event);
    }
    return dispatched;
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog = null;
    // Returns null once the activity is finished, so no dialog is created.
    if (isActivityFinished2()) {
      // NoOp
    } else {
      // The superclass builds the dialogs for other ids; id 0 is replaced by the exit confirmation
      // below.
      dialog = super.onCreateDialog(dialogId);

      switch (dialogId) {
      
      case 0:
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setMessage(GgeeSdk.getInstance().getResourceId("R.string.ggee_billing_finish_message"));
          builder.setCancelable(false);
          builder.setOnKeyListener(new android.content.DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              boolean consumed=false;
              switch (keyCode) {
              // Both keys fall through to set consumed, so they never reach the activity behind
              // the dialog.
              case KeyEvent.KEYCODE_CAMERA:
              case KeyEvent.KEYCODE_SEARCH:
                consumed = true;     //Consume camera and search keys while the dialog is showing.
              default:
                break;
              }


              return consumed;
            }
          });

          builder.setPositiveButton(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_Yes")), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              finish();
            }
          });

          // A null listener makes "No" just dismiss the dialog.
          builder.setNegativeButton(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_No")), null);

          dialog = builder.create();
          break;

              
            default:
              // NoOp
      }
    }

    return dialog;
  }


  /**
   * The access token and service id are read and required only for a dismissable launch; otherwise
   * the values already held by the base class are kept. coinId and settlementType are always
   * required, and itemCode is required unless this is a coin-only charge.
   */
  private boolean extractData4(Intent intent) {
    boolean isDataValid = true;

    if (isDismissable()) {
      // save access token
      setAccessToken(intent.getStringExtra("accessToken"));

      // save service ID
      setServiceId(intent.getIntExtra("serviceId", -1));

      if (getAccessToken() == null || getAccessToken().length() == 0 || -1 ==  getServiceId()) {
        RuntimeLog.e("extractData() Some extracted data is empty.");
        isDataValid = false;
      }
    }

    if (isDataValid) {
      // save coin id
      coinId = intent.getIntExtra("coinId", -1);

      // save payment type
      settlementType = intent.getStringExtra("settlementType");
      
      // save item code
      itemCode = intent.getStringExtra("itemCode");

      // The extra is read under this exact key, so senders must use the same spelling.
      chargeCoinOnly = intent.getBooleanExtra("isChaegeCoinOnly", false);

      itemCoinQuantity = intent.getStringExtra("itemCoinQuantity");
      coinQuantity = intent.getStringExtra("coinQuantity");

      // itemId defaults to -1 and is not checked; it is only passed to tracking.
      itemId = intent.getIntExtra("itemId", -1);

      RuntimeLog.d(
          "extractData()" +
          
          " mCoinId:" + coinId +
          " mSettlementType:" + settlementType +
          " mItemCode:" + itemCode + 
          " mIsChargeCoinOnly:" + chargeCoinOnly + 
          " mItemCoinQuantity:" + itemCoinQuantity + 
          " mCoinQuantity:" + coinQuantity +
          " mItemId:" + itemId);

      if (-1 == coinId || settlementType == null || settlementType.length() == 0
          || (!chargeCoinOnly && (itemCode == null || itemCode.length() == 0))) {
        isDataValid = false;

      }
    }

    return isDataValid;
  }


  /**
   * Builds a form-encoded body from the token, language, network prefix, service id, coin product
   * id and payment type. lang is the first two characters of the locale string, so "en_US" gives
   * "en". hni is the first six characters of the IMSI.
   */
  private void loadPurchaseWebPage() {
    Locale locale = getResources().getConfiguration().locale;
    String lang = locale.toString().substring(0, 2);
    String hni = UniqueIdUtil.getIMSI((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).substring(0, 6);
    String postData = "accessToken=" + getAccessToken();
    postData += "&lang=" + lang;
    postData += "&hni=" + hni;
    postData += "&serviceId=" + getServiceId();
    postData += "&coinProductId=" + coinId;
    postData += "&payment=" + settlementType;

    webView = (WebView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_web_view"));
    webView.getSettings().setJavaScriptEnabled(true);
    // Page scripts call JsObj under the name "vividruntime", so the store page depends on this
    // name.
    webView.addJavascriptInterface(new JsObj(), "vividruntime");

    webView.setWebViewClient(new PurchaseWebViewClient());
    webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

    RuntimeLog.d("REQUEST_URL="+PURCHASE_TOP_URL);
    // the access token is masked in the log
    RuntimeLog.d("postData=accessToken=***" + postData.substring(("accessToken=" + getAccessToken()).length()));
    // getBytes uses the platform default charset for the POST body.
    webView.postUrl(PURCHASE_TOP_URL, postData.getBytes());
  }


  private class PurchaseWebViewClient extends BackHistoryWebViewClient {
    
    /**
     * Cleared by onReceivedError, and nothing in this class sets it back to true.
     */
    boolean pageLoadOk = true;

    @Override
    public void onPageStarted(WebView _view, String url, Bitmap favicon) {
      pageFinished = false;
    }


    @Override
    public void onPageFinished(WebView vw, String url) {
      RuntimeLog.d("MyWebViewClient:onPageFinished():url="+url);
      if (pageLoadOk) {
        // While a post-process task exists, the progress area stays visible and the WebView stays
        // hidden.
        if (purchaseTask == null) {
          findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area")).setVisibility(View.GONE);
          vw.setVisibility(View.VISIBLE);
          vw.requestFocus(View.FOCUS_DOWN);
        }
      } else {
        PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.NETWORK_COMMUNICATION));
        showDialog(1000);
      }
      // Set in both branches, so the back key dialog becomes available even after a load error.
      pageFinished = true;
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      pageLoadOk = false;
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      RuntimeLog.d("shouldOverrideUrlLoading:" + url);
      boolean retValue = true;
      // Schemes other than http, https and file are sent to another app through ACTION_VIEW.
      // Returning true stops the WebView from loading them, and a missing handler is ignored.
      if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
        // if not start from http - try to open in other browser.
        try {
          Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          WebPurchaseActivity.this.startActivity(i);
        } catch (Exception e) {
          // do nothing
        }
      } else {
        retValue = super.shouldOverrideUrlLoading(view, url);
      }
      return retValue;
    }
  }


  /**
   * onPreExecute swaps the WebView for the progress area. The background step runs the request
   * chain, and onPostExecute maps the final result code to an error code and a dialog.
   */
  private class PurchasePostProcessTask extends AsyncTaskEx<Void, Void, WebApiImpl.WebApiResult> {

    /**
     * Written by the background step and read in onPostExecute.
     */
    String paymentId;
    String coinBalance;


    @Override
    protected void onPreExecute() {
      findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area")).setVisibility(View.VISIBLE);
      webView.setVisibility(View.GONE);
    }


    @Override
    protected WebApiImpl.WebApiResult doInBackground(Void... params) {
      return runPurchaseRequests();
    }


    @Override
    protected void onPostExecute(WebApiImpl.WebApiResult result) {

      if (!isActivityFinished2()) {
        // A null result comes from runPurchaseRequests when the activity had finished partway
        // through the chain.
        if (result == null) {
          PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.UNKNOWN_ERROR));
          
          showDialog(1206);


        } else {
          RuntimeLog.v("PurchasePostProcessTask onPostExecute() result.getResultCode():" + result.getResultCode());

          switch (result.getResultCode()) {

          case RESULT_OK:

            // RESULT_OK here means all three requests succeeded. The coin extra is parsed for
            // tracking, where -1 is sent as 0; "1,000" gives 1000.
            int coinQuantity = CoinChargeNotifier.parseCoinValue(WebPurchaseActivity.this.coinQuantity);
            RuntimeLog.d("PurchasePostProcessTask onPostExecute() coinQuantity:" + coinQuantity);
            TrackingUtil.trackPurchaseCoin("WebPurchase", -1 == coinQuantity ? 0 : coinQuantity, paymentId);

            Intent finishIntent = new Intent();
            finishIntent.putExtra("coinBalance", coinBalance);
            finishWithPaymentSuccess(finishIntent, paymentId);

            break;


          case JSON_RESULT_ERROR:
            try {
              // The error message comes from the JSON body; a JSONException while reading it falls
              // back to the generic web API error code.
              PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeSettlementWebApiJson2(result.getRequestType(), ((WebApiImpl.JsonResult) result).getJsonResult().getErrorMessage()));
            } catch (JSONException e) {
              PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeSettlement2(PurchaseErrorCode.PurchaseSettlementErrorDetail.GGEE_WEB_API_OTHER_ERROR));
              
              showDialog(1206);
              break;
            }

            showDialog(1206);
            break;


          case HTTP_CLIENT_ERROR:
          case HTTP_SERVER_ERROR:
          case HTTP_OTHER_RESPONSE_CODE:
            PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeSettlementWebApiHttp2(result.getRequestType(), result.getHttpResponseCode()));
            showDialog(1000);
            break;


          case NETWORK_NOT_CONNECTED:
            PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeSettlement2(PurchaseErrorCode.PurchaseSettlementErrorDetail.NETWORK_CONNECTION));
            showDialog(1001);
            break;


          case PARAMETER_ERROR:
          case ACCESS_TOKEN_ERROR:
          case JSON_ERROR_OTHERS:
            PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeSettlement2(PurchaseErrorCode.PurchaseSettlementErrorDetail.GGEE_WEB_API_OTHER_ERROR));
            
            showDialog(1006);
            break;


          default:
            PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeSettlement2(PurchaseErrorCode.PurchaseSettlementErrorDetail.UNKNOWN_ERROR));

            showDialog(1006);

            break;
          }
        }
      }
    }


    /**
     * Each request runs only if the one before it returned RESULT_OK. The result returned is the
     * first failure, or else the balance result. A finished activity, checked after the first and
     * second requests, makes the result null instead.
     */
    private WebApiImpl.WebApiResult runPurchaseRequests() {
      WebApiImpl.WebApiResult result;

      result = WebApiImpl.getItemPaymentId(getApplicationContext(), PurchaseActivityBase.getAccessToken(), itemCode);

      if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {

        // Finish if the Activity is finished.
        if (isActivityFinished2()) {
          result = null;
        } else {
          paymentId = ((AccessTokenResult) ((WebApiImpl.JsonResult) result).getJsonResult()).getPaymentId();
          // The payment id is handed on before completeItemPurchase, so it is recorded even if
          // completion fails.
          WebPurchaseActivity.this.startPurchaseWithPaymentId(paymentId);
          notifyPurchaseStarted();

          result = WebApiImpl.completeItemPurchase(getApplicationContext(), PurchaseActivityBase.getAccessToken(), itemCode, paymentId);

          if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {

            int itemCoinQuantity = CoinChargeNotifier.parseCoinValue(WebPurchaseActivity.this.itemCoinQuantity);

            RuntimeLog.d("coinQuantity() itemCoinQuantity:" + itemCoinQuantity);

            TrackingUtil.trackPurchaseItem(ItemInfoActivity.translate(itemCode), itemCode, -1 == itemCoinQuantity ? 0 : itemCoinQuantity, itemId, paymentId);

            if (isActivityFinished2()) {
              result = null;
            } else {
              // If this request fails, its error result is returned even though the item purchase
              // has already completed.
              result = WebApiImpl.getUserCoinBalance(getApplicationContext(), PurchaseActivityBase.getAccessToken());
              if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode())  {
                coinBalance = ((BalanceResponse) ((WebApiImpl.JsonResult) result).getJsonResult()).getCoinBalance();
              }
            }
          }
        }
      }

      return result;
    }

  }


  /**
   * Methods here are called from the WebView's JavaScript thread, not the UI thread, so UI work is
   * handed to handler, which was created with the activity.
   */
  class JsObj implements noProguardInterface {

    @JavascriptInterface
    public void result(final String result) {
      RuntimeLog.d("JsObj:result()=" + result);

      // "1" means the page charged successfully, "2" means the user cancelled, and any other value
      // is a failure.
      if ("1".equals(result)) {
        purchaseSucceeded = true;
        RuntimeLog.d("mIsPurchaseSucceeded=" + purchaseSucceeded);
        // The success notification is posted as soon as the page reports success, before any item
        // purchase requests run.
        CoinChargeNotifier.showChargeSuccessNotification(getApplicationContext());

        if (chargeCoinOnly) {
          finishWithPaymentSuccess(new Intent(), "");
        } else {
          Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
              // The task is created and executed on the handler's thread, not on the JavaScript
              // bridge thread.
              handler.post(new Runnable() {
                @Override
                public void run() {
                  purchaseTask = new PurchasePostProcessTask();
                  purchaseTask.executeEX();
                }

              });
            }
          });
          thread.start();
        }
      } else if ("2".equals(result)) {
        purchaseSucceeded = false;
        RuntimeLog.d("mIsPurchaseSucceeded=" + purchaseSucceeded);
        finish();
      } else {
        // Setting the flag true keeps close() from finishing the activity while the failure dialog
        // is showing.
        purchaseSucceeded = true;
        RuntimeLog.d("JsObj:result other");
        
        PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeSettlement2(PurchaseErrorCode.PurchaseSettlementErrorDetail.FAILED));
        showDialog(1206);

      }
    }


    @JavascriptInterface
    public void close() {
      RuntimeLog.d("JsObj:close()");
      // After a success or a failure the page's close is ignored; the activity ends through the
      // purchase result paths or a dialog instead.
      if (!purchaseSucceeded) {
        finish();
      }
    }


    @JavascriptInterface
    public String getDeviceTokenForPayPal() {
      RuntimeLog.d("JsObj:getDeviceTokenForPayPal()");
      // The empty string is returned unless PayPal is enabled and resolve succeeds; any exception
      // is logged and also gives the empty string.
      String retValue = "";
      try {
        ServiceManager sm = ServiceManager.getInstance();
        if (sm.isPaypal()) {
          retValue = new StringResolver().resolve(handler, getApplicationContext(), 
              getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_main_wait_message")));
        }
      } catch (Exception e) {
        RuntimeLog.d("getDeviceTokenForPayPal error:" + e.toString());
      }
      return retValue;
    }
  }

}
