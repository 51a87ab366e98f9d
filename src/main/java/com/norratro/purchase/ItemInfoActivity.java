/*
 * Shows one catalogue item with its coin price and the user's coin balance, and lets the user buy
 * it with coins, top up coins first, or open the terms screen. onCreate validates the launch and
 * its extras, then GetItemInfoTask loads the item and the balance off the main thread. If the
 * price exceeds the balance, a PurchaseTask starts at once with no click; otherwise the item view
 * waits for the buy button. PurchaseTask checks a per-item purchase limit, then either completes
 * the purchase and shows the success view, or opens ChargeCoinActivity, whose result comes back
 * through onActivityResult. Both tasks and the balance listener share itemInfo, itemCode,
 * coinBalance and directCoinCharge.
 */
package com.norratro.purchase;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.android.AsyncTaskEx;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ByteCodec;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webapi.AccessTokenResult;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.CoinPurchaseStartResponse;
import com.norratro.webapi.ItemGetInfoResponse;
import com.norratro.webapi.ItemInfo;
import com.norratro.webapi.ItemOrder;
import com.norratro.webapi.ItemOrderListResponse;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiImpl.JsonResult;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;
import com.norratro.webapi.WebApiImpl.XmlResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;


/**
 * Acts as the click listener for the return, buy, succeeded and terms views, and swaps between
 * four layouts: wait, item info, under process and success.
 */
public class ItemInfoActivity extends PurchaseActivityBase implements View.OnClickListener {
    private Button returnButton;
    private Button buyButton;
    /**
     * Stays null until showSuccessView runs; dispatchKeyEvent treats a non-null value as the sign
     * that the success view has been reached.
     */
    private Button succeededButton;
    private TextView termsView;
    
    /**
     * Filled from the extras of a RESULT_OK coming back from the charge screen; showSuccessView
     * compares it with "8" to decide whether to show the in-app billing notice.
     */
    private String mSettlementType;
    /**
     * Created with the activity and used to run work on its looper: re-enabling the clickable
     * views after a click, and applying balance updates that arrive from the listener.
     */
    private Handler mHandler = new Handler();

    
    /**
     * Collects the image view of every layout that got an item image path, so that onDestroy can
     * recycle their bitmaps; each show* method adds one entry per call.
     */
    private LinkedList<ImageView> mItemImageViews = new LinkedList<ImageView>();
    
    /**
     * Written by GetItemInfoTask on its background thread and read by the show* methods and
     * PurchaseTask; these must not run before it is set.
     */
    private ItemInfo itemInfo;
    /**
     * Read from the intent in readIntentExtras; after that method returns true it is non-null and
     * non-empty.
     */
    private String itemCode;
    /**
     * Written from four places: GetItemInfoTask, the end of a successful PurchaseTask, the charge
     * screen's RESULT_OK extras, and the balance listener. The last write wins.
     */
    private String coinBalance;

    /**
     * Holds the most recent purchase task, so that dispatchKeyEvent can ignore the back key while
     * it runs.
     */
    private PurchaseTask purchaseTask;
    
    /**
     * Set only when GetItemInfoTask finds the price above the balance and starts a purchase
     * without a click. It is cleared by resetDirectCharge, by a cancelled charge result, and at
     * onCreate.
     */
    private boolean directCoinCharge;
    
    @Override
    public String getPageName() {
        return "purchase/iteminfo";
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        RuntimeLog.d("onCreate()");
        // Reset on every creation, so a recreated activity never starts out in direct-charge mode.
        directCoinCharge = false;
        
        if (ItemListActivity.isRunning) {
            // Applies the non-translucent dialog style when the item list is already running.
            setTheme(GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));
        }
        // If the launch fails validation, the activity finishes with no result and no error code
        // set.
        if (false == isValidateLaunch2(bundle)) {
            RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
        } else {
            ComponentName callingComponentName = getCallingActivity();
            RuntimeLog.d("onCreate() getCallingActivity():" + callingComponentName);
            if (null != callingComponentName) {
                // The screen counts as dismissable, meaning started directly, unless the caller is
                // ItemListActivity. The same flag later decides which extras are required and how
                // failures end.
                setDismissable(!ItemListActivity.class.getName().equals(
                        callingComponentName.getClassName()));
                RuntimeLog.d("onCreate() isDirectStarted():" + isDismissable());
                if (isDismissable()) {
                    // Only a direct start clears an earlier error code; when the screen is opened
                    // from the item list, that list's error state is left alone.
                    PurchaseErrorCode.resetErrorCode();
                }
                if (false == readIntentExtras(getIntent())) {
                    if (false == isDismissable()) {
                        PurchaseErrorCode.setErrorCode2(PurchaseErrorCode
                                .createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
                        // When the caller is the item list, bad extras are reported as an internal
                        // error and returned with result code 2. A direct caller gets an argument
                        // error and a plain finish().
                        finishWithResult(2);
                    } else {
                        PurchaseErrorCode.setErrorCode2(PurchaseErrorCode
                                .createErrorCodeRpkCallingArg(PurchaseErrorCode.PurchaseRpkCallingArgErrorDetail.ARGUMENT_ERROR));
                                finish();
                    }
                } else {
                    // The wait layout stays visible until GetItemInfoTask posts its result.
                    setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
                    new GetItemInfoTask().executeEX(new Void[0]);
                }
                // Once a calling activity exists, the balance listener is registered whether or
                // not the extras were valid; onDestroy clears it.
                PurchaseMain.getInstance().setResultListener(balanceListener);
            } else {
                RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
        // Unregisters the listener so that PurchaseMain stops posting balance updates into a
        // destroyed activity.
        PurchaseMain.getInstance().setResultListener(null);
    	for(ImageView imageView : mItemImageViews) {
    		if (null != imageView) {
    		    // Recycles the bitmap of every image view added by the show* methods, then
    		    // detaches it from the view.
    		    Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
    		    if(null != bitmap) {
    		        bitmap.recycle();
    		    }
    		    imageView.setImageDrawable(null);
    		}
    	}
    }
    
    @Override
    public void onClick(View v) {
    	// Every click, including those that finish the activity, disables all clickable views.
    	// They are re-enabled 1500 ms later, which blocks double taps on buy.
    	setClickableViewsEnabled(false);
        if (v == returnButton) {
            finish();
        } else if (v == buyButton) {
            // PurchaseMain is told about the item before the task starts; the click path and the
            // direct-charge path in handleItemInfoResult both use the same order.
            forwardToPurchaseMain(itemCode);
            
            purchaseTask = new PurchaseTask();
            (purchaseTask).executeEX(new Void[0]);
        } else if (v == succeededButton) {
            finishWithResult(RESULT_OK);
        } else if (v == termsView) {
        	fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
        	openTermsActivity(false);
        }
        
        (new Thread(new Runnable() {
            public void run() {
                // The new thread only posts; the delayed runnable runs on mHandler's looper, so
                // setClickableViewsEnabled touches the views from that thread.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                    	setClickableViewsEnabled(true);
                    }
                }, 1500); 
            }
        })).start();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        final int keyCode = event.getKeyCode();
        final int keyAction = event.getAction();

        if (KeyEvent.ACTION_UP == keyAction) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While a purchase task is running, the back key is swallowed, so the user cannot
                // leave in the middle of a payment.
                if ((null != purchaseTask) && (AsyncTask.Status.RUNNING == purchaseTask.getStatus())) {
                    return result;
                }
                // Once the success view has been shown, back acts like the succeeded button and
                // returns RESULT_OK.
                if (null != succeededButton) {
                    finishWithResult(RESULT_OK);
                    return result;
                }
                break;
            default:
                break;
            }
        }
        // Every other key, and back in any other state, goes to the default handling.
        result = super.dispatchKeyEvent(event);
        return result;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the result code is examined; the request code is ignored.
        switch (resultCode) {
        case RESULT_CANCELED:
            try {
                // A cancelled charge that was started by direct charge ends this screen. The code
                // below still runs, so showItemInfoView is also called unless the isLimit extra is
                // true.
                if(directCoinCharge) {
                	directCoinCharge = false;
                	this.finish();
                }
            }catch (Exception e) {
                RuntimeLog.e("mDirectCoinCharge error");
            }
            // A true isLimit extra means the item view is not rebuilt; the screen stays as it was.
            if (data != null && data.getBooleanExtra("isLimit", false)) {
                return;
            }
            showItemInfoView();
            break;
        case RESULT_FIRST_USER:
            // Started from the item list, RESULT_FIRST_USER is passed up to it. A direct start
            // fades the root view back in and finishes.
            if (false == isDismissable()) {
                finishWithResult(RESULT_FIRST_USER);
            } else {
            	fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
                finish();
            }
            break;
        case RESULT_OK:
            // A successful charge carries the settlement type and the new balance, which
            // showSuccessView reads.
            mSettlementType = data.getStringExtra("settlementType");
            coinBalance = data.getStringExtra("coinBalance");
            showSuccessView();
            break;
        case RESULT_FIRST_USER+1:
            // RESULT_FIRST_USER+1 shows dialog 1206 without setting an error code here.
            showDialog(1206);
            break;
        default:
            showItemInfoView();
            break;
        }
    }
    
    /**
     * Rebuilds the item screen for the current orientation and rebinds the three clickable views,
     * because setContentView replaces the previous layout. Requires itemInfo to be non-null.
     */
    protected void showItemInfoView() {
        if (isPortrait()) {
            setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info"));
        } else {
            setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_land"));
        }
            ((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name"))).setText(itemInfo
                .getItemName());
        // Does nothing while stringCache is null, since cacheString only writes into an existing
        // map.
        cacheString(itemInfo.getItemCode(), itemInfo.getItemName());
        // A null or empty path hides the image view and shows the placeholder. Otherwise decoding
        // is tried three ways in turn, and the first non-null bitmap wins.
        final String filePath = resolveImagePath(itemCode);
        
        if (null == filePath || filePath.length() == 0) {
            findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")).setVisibility(View.GONE);
            findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy")).setVisibility(View.VISIBLE);
        } else {
            mItemImageViews.add((ImageView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")));

            // First attempt: if the path maps to an asset, the image is decoded from the asset
            // stream. An IOException is printed and leaves the bitmap null.
            String assetPath = AssetPathResolver.getAssetPath(filePath);

            Bitmap bitmap = null;
            if (null != assetPath) {
                AssetManager assetManager = getResources().getAssets();
                try {
                    bitmap = BitmapFactory.decodeStream(assetManager.open(assetPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null == bitmap) {
                // Second attempt: ByteCodec turns the path string into bytes, which are decoded as
                // an image.
                byte[] bitmapBytes = ByteCodec.toBytes(filePath);
                if (null != bitmapBytes) {
                    bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                }
            }

            if (null == bitmap) {
                // Last attempt: the path is treated as a file on disk.
                bitmap = BitmapFactory.decodeFile(filePath);
            }

            if (null != bitmap) {
                // getLast() is the view added a few lines above for this layout.
                mItemImageViews.getLast().setImageBitmap(bitmap);
                findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy")).setVisibility(View.GONE);
            } else {
                // When all three attempts fail, the image view is hidden and the placeholder is
                // shown instead.
                mItemImageViews.getLast().setVisibility(View.GONE);
                findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy")).setVisibility(View.VISIBLE);
            }
        }
        ((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_coin_quantity"))).setText(String.format(
                getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price")), itemInfo.getCoinQuantity()));
        ((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_detail"))).setText(itemInfo.getItemDetail());
        ((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"))).setText(String.format(
                getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance")), coinBalance));
        returnButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_return"));
        returnButton.setOnClickListener(this);

        buyButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_buy"));
        buyButton.setOnClickListener(this);
        termsView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_terms"));
        termsView.setOnClickListener(this);
    }
    
    /**
     * Each view is null-checked because a field stays null until a layout that contains it has
     * been shown, for example succeededButton before the success view.
     */
    private void setClickableViewsEnabled(boolean enabled) {
    	RuntimeLog.d("clickableViewsSetEnabled() enabled:" + enabled);
    	
    	if(returnButton != null) {
    		returnButton.setEnabled(enabled);
    	}
    	if(buyButton != null) {
    		buyButton.setEnabled(enabled);
    	}
    	if(succeededButton != null) {
    		succeededButton.setEnabled(enabled);
    	}
    	if(termsView != null) {
    		termsView.setEnabled(enabled);
    	}
    }
    
    /**
     * Shown from PurchaseTask.onPreExecute. It loads the image the same way as showItemInfoView,
     * but it rebinds none of the button fields, so they keep pointing at the views of the previous
     * layout.
     */
    private void showUnderProcessView() {
        if (isPortrait()) {
            setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_under_process"));
        } else {
            setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_under_process_land"));
        }
        final String filePath = resolveImagePath(itemCode);
        if (null == filePath || filePath.length() == 0) {
            findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")).setVisibility(View.GONE);
            findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy")).setVisibility(View.VISIBLE);
        } else {
            mItemImageViews.add((ImageView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")));

            String assetPath = AssetPathResolver.getAssetPath(filePath);

            Bitmap bitmap = null;
            if (null != assetPath) {
                AssetManager assetManager = getResources().getAssets();
                try {
                    bitmap = BitmapFactory.decodeStream(assetManager.open(assetPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null == bitmap) {
                byte[] bitmapBytes = ByteCodec.toBytes(filePath);
                if (null != bitmapBytes) {
                    bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                }
            }

            if (null == bitmap) {
                bitmap = BitmapFactory.decodeFile(filePath);
            }
            if (null != bitmap) {
                mItemImageViews.getLast().setImageBitmap(bitmap);
                findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy")).setVisibility(View.GONE);
            } else {
                mItemImageViews.getLast().setVisibility(View.GONE);
                findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy")).setVisibility(View.VISIBLE);
            }
        }
        ((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name"))).setText(itemInfo.getItemName());
        // Same cache write as in showItemInfoView, with no effect while stringCache is null.
        cacheString(itemInfo.getItemCode(), itemInfo.getItemName());
        ((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_coin_quantity"))).setText(String.format(
                getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price")), itemInfo.getCoinQuantity()));
    }
    
    /**
     * The final screen after a completed purchase; the succeeded button, like the back key, ends
     * the activity with RESULT_OK.
     */
    private void showSuccessView() {
        if (isPortrait()) {
            setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_success"));
        } else {
            setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_item_info_success_land"));
        }
        final String filePath = resolveImagePath(itemCode);
        
        if (null == filePath || filePath.length() == 0) {
            findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")).setVisibility(View.GONE);
            findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy")).setVisibility(View.VISIBLE);
        } else {
            mItemImageViews.add((ImageView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")));

            String assetPath = AssetPathResolver.getAssetPath(filePath);

            Bitmap bitmap = null;
            if (null != assetPath) {
                AssetManager assetManager = getResources().getAssets();
                try {
                    bitmap = BitmapFactory.decodeStream(assetManager.open(assetPath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null == bitmap) {
                byte[] bitmapBytes = ByteCodec.toBytes(filePath);
                if (null != bitmapBytes) {
                    bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                }
            }

            if (null == bitmap) {
                bitmap = BitmapFactory.decodeFile(filePath);
            }
            if (null != bitmap) {
                mItemImageViews.getLast().setImageBitmap(bitmap);
                findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy")).setVisibility(View.GONE);
            } else {
                mItemImageViews.getLast().setVisibility(View.GONE);
                findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy")).setVisibility(View.VISIBLE);
            }
        }
        ((TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name"))).setText(itemInfo.getItemName());
        succeededButton = (Button) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_succeeded"));
        succeededButton.setOnClickListener(this);
        TextView coinBalanceView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"));
        // A null or empty balance hides the balance line. This happens, for example, when the
        // balance query after a purchase failed and coinBalance was set to "".
        if(coinBalance == null || coinBalance.length() == 0) {
            coinBalanceView.setVisibility(View.GONE);
        } else {
            coinBalanceView.setText(String.format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance")), coinBalance));
        }
        // The in-app billing notice is shown only when the charge screen reported settlement type
        // "8".
        if ("8".equals(mSettlementType)) {
            findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_notice_in_app_billing")).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the item and the current balance to the charge screen. Its outcome returns to
     * onActivityResult under request code 0.
     */
    private void startChargeCoinActivity() {
    	fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
        Intent chargeCoinActivity = new Intent(getApplicationContext(), ChargeCoinActivity.class);
            chargeCoinActivity.putExtra("itemCode", itemInfo.getItemCode());
            chargeCoinActivity.putExtra("itemName", itemInfo.getItemName());
        chargeCoinActivity.putExtra("appId", getAppId());
        chargeCoinActivity.putExtra("itemCoinQuantity", itemInfo.getCoinQuantity());
        chargeCoinActivity.putExtra("isOrientationPortrait", isPortrait());
        chargeCoinActivity.putExtra("itemId", itemInfo.getItemId());
        chargeCoinActivity.putExtra("itemDetail", itemInfo.getItemDetail());
        chargeCoinActivity.putExtra("coinBalance", coinBalance);
        startActivityForResult(chargeCoinActivity, 0);
        // Passing 0 for both animations turns off the transition; the fadeOut above provides the
        // visual change instead.
        overridePendingTransition(0,0);
    }



    /**
     * Returns true only for a non-null intent with a non-empty itemCode and appId. A direct start
     * must also carry a non-empty accessToken and iconDir and a serviceId, where -1, also the
     * default when the extra is missing, counts as absent.
     */
    private boolean readIntentExtras(Intent intent) {
        boolean result = false;
        if (null != intent) {
            if (isDismissable()) {
                setAccessToken(intent.getStringExtra("accessToken"));
                setFilePathBase(intent.getStringExtra("iconDir"));
                setServiceId(intent.getIntExtra("serviceId", -1));
                if ((null == getAccessToken()) || (getAccessToken().length() == 0) || (null == getFilePathBase())
                        || (getFilePathBase().length() == 0) || (-1 == getServiceId())) {
                    RuntimeLog.e("Some extracted data is empty.");
                    return result;
                }
            }
            // The item code is required no matter how the screen was launched.
            itemCode = intent.getStringExtra("itemCode");
            if ((null == itemCode) || (itemCode.length() == 0)) {
                RuntimeLog.e("Extracted item code is empty.");
                return result;
            } else {
                setAppId(intent.getStringExtra("appId"));
                if ((null == getAppId()) || (getAppId().length() == 0)) {
                    RuntimeLog.e("Extracted app id is empty.");
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * Runs the coin purchase off the main thread. onPreExecute switches to the under-process
     * layout, doPurchase makes the web calls in sequence, and handlePurchaseResult chooses the
     * next screen.
     */
    private class PurchaseTask extends AsyncTaskEx {
        /**
         * Set by checkPurchaseLimit on the background thread and read in handlePurchaseResult,
         * where it takes priority over purchaseAction.
         */
        boolean limitExceeded = false;
        /**
         * The coin status from startCoinPurchase. Status 1 completes the purchase, 2 opens the
         * charge screen, and 3 ends with the not-purchasable error; any other value leaves the
         * under-process view showing.
         */
        int purchaseAction;
        
        @Override
        protected Object doInBackground(Object[] params) {
            return doPurchase((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePurchaseResult((JsonResult) result);
        }

        @Override
        protected void onPreExecute() {
            showUnderProcessView();
        }

        /**
         * The returned result is that of the last web call made. An exceeded limit returns the
         * RESULT_OK code from the limit check, and a finished activity returns null. For status 1,
         * success means the result of the balance query.
         */
        protected JsonResult doPurchase(Void... params) {
            
            JsonResult jsonResult = new JsonResult();
            
            XmlResult result = checkPurchaseLimit();
            // If the limit check failed or found the limit reached, no purchase call is made, and
            // its result code is passed on.
            if (limitExceeded || (WebApiImplResultCode.RESULT_OK != result.getResultCode())) {
                jsonResult.setResultCode(result.getResultCode());
            } else {
                // isActivityFinished2 is checked between web calls, so a closed activity stops the
                // sequence early.
                if (isActivityFinished2()) {
                    return null;
                }
                jsonResult = WebApiImpl.startCoinPurchase(getApplicationContext(), getAccessToken(), itemCode);
                
                if (isActivityFinished2()) {
                    return null;
                }
                if (WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
                    purchaseAction = ((CoinPurchaseStartResponse)jsonResult.getJsonResult()).getCoinStatus();
                    if (1 == purchaseAction) {
                        // With direct charge, status 1 ends the task with null, and
                        // handlePurchaseResult then returns to the item view instead of buying
                        // automatically.
                        if(directCoinCharge) {
                            return null;
                        }
                        
                        if (isActivityFinished2()) {
                            return null;
                        }
                        // Status 1 proceeds to pay: first a payment id is fetched, and that id
                        // ties together the start and completion calls below.
                        jsonResult = WebApiImpl.getItemPaymentId(getApplicationContext(), getAccessToken(), itemCode);
                        if (WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
                        	
                        	if (isActivityFinished2()) {
                                return null;
                            }
                        	
                            String paymentId = ((AccessTokenResult) jsonResult.getJsonResult()).getPaymentId();

                            // The payment id is recorded and listeners are notified before the
                            // completion call, so they learn of the purchase even if completion
                            // fails.
                            startPurchaseWithPaymentId(paymentId);
                            notifyPurchaseStarted();
                            
                            jsonResult = WebApiImpl.completeItemPurchase(getApplicationContext(), getAccessToken(),
                                    itemCode, paymentId);
                            
                            if (WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
                                // Tracking uses the parsed price. A parsed value of -1 is reported
                                // as 0, while a parsed 0 skips tracking altogether; for example
                                // "0" sends nothing, and a price parsed as 120 is reported as 120.
                                int coinQuantity = CoinChargeNotifier.parseCoinValue(itemInfo.getCoinQuantity());
                                RuntimeLog.d("PurchaseTask doInBackground() itemCoinQuantitiy:" + coinQuantity);
                                int itemId = itemInfo.getItemId();
                                RuntimeLog.d("PurchaseTask doInBackground itemId:" + itemId);
                                
                                if(coinQuantity != 0) {
                                    if(-1 == coinQuantity) {
                                        coinQuantity = 0;
                                    }
                                	TrackingUtil.trackPurchaseItem(ItemInfoActivity.translate(itemCode), itemCode, coinQuantity, itemId, paymentId);
                                }
                                
                                // The payment id is announced only after completeItemPurchase
                                // returned RESULT_OK.
                                notifyPaymentId(paymentId);
                                
                                
                                // Because this call's result is returned, a failed balance query
                                // leaves coinBalance empty and sends the task down an error
                                // branch, even though the purchase was completed.
                                jsonResult = WebApiImpl.getUserCoinBalance(getApplicationContext(), getAccessToken());
                                if(WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
                                    coinBalance = ((BalanceResponse)jsonResult.getJsonResult()).getCoinBalance();
                                } else {
                                    coinBalance = "";
                                }
                                
                            }
                        }
                    } 
                }
            }
            return jsonResult;
        }

        /**
         * Runs on the main thread. The task produces null when it stopped early or when direct
         * charge met status 1; in the direct case the item view is shown, otherwise an
         * unknown-error dialog appears.
         */
        protected void handlePurchaseResult(JsonResult jsonResult) {
            if (isActivityFinished2()) {
                return;
            }
            if (null == jsonResult) {
                if(directCoinCharge) {
                    resetDirectCharge();
                    purchaseTask = null;
                    showItemInfoView();
                } else {
                    PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.UNKNOWN_ERROR));
                    showDialog(1206);
                }
            } else {
                RuntimeLog.d("PurchaseTask: result=" + jsonResult);
                switch (jsonResult.getResultCode()) {
                case RESULT_OK:
                    // An exceeded limit arrives as RESULT_OK, so it is checked before
                    // purchaseAction and shows dialog 1004.
                    if (limitExceeded) {
                        resetDirectCharge();
                        PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApiPurchaseLimitExceeded2());
                        showDialog(1004);
                        return;
                    }
                    switch (purchaseAction) {
                    case 1:
                        showSuccessView();
                        break;
                    case 2:
                    	// Status 2 hands over to ChargeCoinActivity, and the under-process view
                    	// stays up underneath until the result arrives.
                    	startChargeCoinActivity();
                        break;
                    case 3:
                        resetDirectCharge();
                        PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApiCoinNotPurchasable2());
                        showDialog(1005);
                        break;
                    default:
                        break;
                    }
                    break;
                case HTTP_CLIENT_ERROR:
                case HTTP_SERVER_ERROR:
                case HTTP_OTHER_RESPONSE_CODE:
                    // Every failure branch clears directCoinCharge, so that a later cancelled
                    // charge does not finish the screen.
                    resetDirectCharge();
                    PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApiHttp2(jsonResult.getRequestType(), jsonResult
                            .getHttpResponseCode()));
                    showDialog(1000);
                    break;
                case JSON_RESULT_ERROR:
                    resetDirectCharge();
                    // JSON errors record the request type and the server's message before showing
                    // dialog 1206.
                    PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApiJson2(jsonResult.getRequestType(), jsonResult.getErrorMessage()));
                    showDialog(1206);
                    break;
                default:
                	resetDirectCharge();
                	// Any other result code is handled by the shared web API error handling.
                	handleWebApiError(jsonResult.getRequestType(), jsonResult.getResultCode());
                    break;
                }
            }
        }
        
        // Reads the limit from the item's option string and compares it with the purchased quantity.
    	private XmlResult checkPurchaseLimit() {
    		// Starts as RESULT_OK, so that having no limit option, or no limit token in it, lets
    		// the purchase go ahead. Example: "A=1,GGEE_QUANTITATIVE_RESTRICTIONS=3" yields 3;
    		// purchased orders of quantity 2 and 1 sum to 3, and 3 >= 3 sets limitExceeded.
    		XmlResult xmlResult = new XmlResult();
    		xmlResult.setResultCode(WebApiImpl.WebApiImplResultCode.RESULT_OK);
    		
    		String purchaseLimit = itemInfo.getPurchaseLimit();
    		RuntimeLog.d("option5purchaseLimit:" + purchaseLimit);
    		
    		// The literal text "null" is treated like a missing option.
    		if (null == purchaseLimit || purchaseLimit.length() == 0 || purchaseLimit.equals("null")) {
    			return xmlResult;
    		}
    		else {
    			// Options are comma-separated, and only the first token that starts with the
    			// restriction key is used.
    			StringTokenizer token = new StringTokenizer(purchaseLimit,",");
        		String purchaseLimitStr = "";
        		boolean searchFlg = true;
        		while(token.hasMoreTokens() && searchFlg) {
        			String tmpStr = token.nextToken();
        			if(tmpStr.startsWith("GGEE_QUANTITATIVE_RESTRICTIONS=")) {
        				searchFlg = false;
        				purchaseLimitStr = tmpStr;
        			}
        		}
        		
        		if(null == purchaseLimitStr || purchaseLimitStr.length() == 0) {
        			return xmlResult;
        		}
        		
        		// Whatever follows the '=' must parse as an int. "3" works; " 3" or "3a" throws
        		// and falls into the catch below.
        		String purchaseLimitNumStr = purchaseLimitStr.substring("GGEE_QUANTITATIVE_RESTRICTIONS=".length());
        		try {
        			int purchaseLimitNumInt = Integer.parseInt(purchaseLimitNumStr);
        			RuntimeLog.d("purchaseLimitNumInt:" + purchaseLimitNumInt);

                    // The payment history for this item decides the count; when this call fails,
                    // its result code is returned and the purchase is aborted.
                    xmlResult = WebApiImpl.getItemPaymentHistory(getApplicationContext(), getAccessToken(), itemCode, null, true);

                    if (WebApiImplResultCode.RESULT_OK == xmlResult.getResultCode()) {
                        int purchasedNum = 0;
                        ArrayList<ItemOrder> itemOrderList = ((ItemOrderListResponse) xmlResult.getXmlResult()).getItemOrders();
                        if (null != itemOrderList) {
                            for (ItemOrder itemOrder : itemOrderList) {
                                // Only orders marked as purchased count, and each one adds its
                                // quantity rather than 1.
                                if (itemOrder.isPurchased()) {
                                    purchasedNum += itemOrder.getQuantity();
                                }
                            }

    
                            RuntimeLog.d("purchaseLimitNumInt: " + purchaseLimitNumInt + " purchasedNum: " + purchasedNum);
        
                            // A null order list leaves limitExceeded false, so the purchase is
                            // allowed.
                            if (purchasedNum >= purchaseLimitNumInt) {
                                limitExceeded = true;
                                RuntimeLog.d("isExceededPurchaseLimit: " + limitExceeded);
                            }
                        }
                    }
        		}
        		catch(Exception e) {
        			// Any exception, whether from parsing or from reading the history, is turned
        			// into RESULT_OK with limitExceeded left as it was, so the purchase goes
        			// ahead.
        			xmlResult.setResultCode(WebApiImpl.WebApiImplResultCode.RESULT_OK);
        			return xmlResult;
        		}
    		}
    		return xmlResult;
    	}
    	
		private void resetDirectCharge() {
			directCoinCharge = false;
		}
    }

    /**
     * Loads the item and the balance on a background thread; on success it either shows the item
     * view or starts a direct purchase.
     */
    private class GetItemInfoTask extends AsyncTaskEx {
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchItemInfo((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleItemInfoResult( (JsonResult) result);
        }

        protected JsonResult fetchItemInfo(Void... params) {
            JsonResult jsonResult;
            // The balance is requested only after the item info succeeds, so a failure returns the
            // item call's result and leaves itemInfo unchanged.
            jsonResult = WebApiImpl.getItemInfo(getApplicationContext(), getAccessToken(), itemCode);
            if (WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
                itemInfo = ((ItemGetInfoResponse) jsonResult.getJsonResult()).getItemInfo();
                // On success the returned result is the balance response, which
                // handleItemInfoResult reads.
                jsonResult = WebApiImpl.getUserCoinBalance(getApplicationContext(), getAccessToken());
            }
            return jsonResult;
        }

        /**
         * Skipped when the activity has finished. A successful result needs itemInfo and a
         * non-empty balance; otherwise an empty-JSON error and dialog 1206 are shown.
         */
        protected void handleItemInfoResult(JsonResult jsonResult) {
            if (isActivityFinished2()) {
                return;
            }

            RuntimeLog.d("GetItemInfoTask: result=" + jsonResult);
            switch (jsonResult.getResultCode()) {
            case RESULT_OK:
            	coinBalance = ((BalanceResponse) jsonResult.getJsonResult()).getCoinBalance();
            	
                if ((null != itemInfo) && (null != coinBalance) && (coinBalance.length() != 0)) {
                	try{
                    	int coin1 = CoinChargeNotifier.parseCoinValue(itemInfo.getCoinQuantity());
                    	int coin2 = CoinChargeNotifier.parseCoinValue(coinBalance);
                    	
                        // Balance below the price: go straight into the purchase flow.
                        if ((coin1 > coin2) && !(CoinChargeNotifier.isRecoveryPending())) {
                            // Example: if the price parses to 500 and the balance to 200, 500 >
                            // 200, so the purchase starts without the item view. No recovery may
                            // be pending in CoinChargeNotifier.
                            directCoinCharge = true;
                            forwardToPurchaseMain(itemCode);

                            purchaseTask = new PurchaseTask();
                            (purchaseTask).executeEX(new Void[0]);
                        } else {
                        	showItemInfoView();
                        }
                    } catch(Exception e) {
                        // If either coin value fails to parse, the item view is shown and no
                        // purchase starts.
                        RuntimeLog.e("direct con chase error", e);
                    	
                    	showItemInfoView();
                    }
                } else {
                    // Missing item info or an empty balance counts as a JSON error against the
                    // balance request type.
                    RuntimeLog.d("GetItemInfoTask: Some JSON elements are empty. ");
                    PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApi2(jsonResult.getRequestType(),
                            WebApiImplResultCode.JSON_ERROR_OTHERS));
                    showDialog(1206);
                }
                break;
            case HTTP_CLIENT_ERROR:
            case HTTP_SERVER_ERROR:
            case HTTP_OTHER_RESPONSE_CODE:
                PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApiHttp2(jsonResult.getRequestType(), jsonResult.getHttpResponseCode()));
                showDialog(1000);
                break;
            case JSON_RESULT_ERROR:
                PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeWebApiJson2(jsonResult.getRequestType(), jsonResult.getErrorMessage()));
                showDialog(1206);
                break;
            default:
                handleWebApiError(jsonResult.getRequestType(), jsonResult.getResultCode());
                break;
            }
        }
    }
    
    /**
     * Receives balance changes from PurchaseMain while the activity is registered, between
     * onCreate and onDestroy.
     */
    private PurchaseMain.BalanceListener balanceListener = new PurchaseMain.BalanceListener() {
        
        @Override
        public void onBalanceUpdated(final String balance) {
            // The update is posted to mHandler, so coinBalance and the text view change on its
            // looper and not on the caller's thread.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    coinBalance = balance;
                    TextView coinBlanceTextView = (TextView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance")); 
                    // findViewById returns null when the current layout has no balance view, and
                    // the text is then left untouched.
                    if (null != coinBlanceTextView && null != coinBalance) {
                        coinBlanceTextView.setText(String.format(
                                getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance")), coinBalance));
                    }
                }
            });
        }
    };

    
    /**
     * A class-wide map from item code to item name; cacheString and translate treat null as "no
     * cache".
     */
    private static HashMap<String, String> stringCache = null;
    
   
    /**
     * Writes nothing while the map is null; any error thrown is logged and ignored.
     */
    private static final void cacheString( String key, String value ) {
        try {
            if( null != stringCache )
                stringCache.put( key, value );
        } catch (Throwable e) {
            RuntimeLog.e(e);
        }
    }
    
    
    /**
     * Returns the cached name for the key, or the key itself when the map is null, the key is
     * absent, or lookup fails. For example, translate("abc") gives "abc" with no cache.
     */
    public static final String translate( String key ) {
        String result = null;
        try {
            if( null != stringCache )
                result = stringCache.get(key);
        } catch (Throwable e) {
            RuntimeLog.e(e);
            result = null;
        }
        // PurchaseTask passes this result to tracking as the item name; without a cached entry it
        // reports the item code twice.
        if(null != result)
            return result;
        else
            return key;
    }
}
