/*
 * Shows a screen where the user picks a payment method and a coin amount, hands the purchase to
 * one of three payment activities, and passes the outcome back to its caller. onCreate checks the
 * launch and the intent extras, shows a wait layout, and starts GetPurchaseOptionsTask, which
 * fetches the settlement options and then one coin list per option. On success, showPurchaseView
 * swaps in the options layout and fills both pickers. settlementIndex points into
 * settlementOptions and coinOptionLists alike, so the two lists must match in order and length. A
 * balance listener registered with PurchaseMain keeps the shown balance current.
 */
package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.purchase.PurchaseErrorCode.PurchaseInternalErrorDetail;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.android.AsyncTaskEx;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ByteCodec;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webapi.CoinListResponse;
import com.norratro.webapi.ErrorInfo;
import com.norratro.webapi.PurchaseOptionsResponse;
import com.norratro.webapi.SettlementOption;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiImpl.JsonResult;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 残高チャージあるいは課金を行うactivity.
 */
public class ChargeCoinActivity extends PurchaseActivityBase implements View.OnClickListener{

    /** imageviews */
    private LinkedList<ImageView> imageViews = new LinkedList<ImageView>(); //loaded imageviews, disposed when destroying

    /** handler to manage click lock */
    private Handler handler = new Handler();
    
    private Button purchaseOptionsButton;
    
    private Button coinQuantityButton;
    
    private Button returnButton;
    
    private Button buyButton;
    
    private TextView termsView;
    
    private TextView chargeNoticeView;
    
    /**
     * Filled by GetPurchaseOptionsTask on its background thread and read on the UI thread after
     * onPostExecute. Position i here pairs with position i of coinOptionLists.
     */
    private ArrayList<SettlementOption> settlementOptions;
    
    /**
     * One coin list per settlement option, in the same order. Each ErrorInfo entry carries a coin
     * id in getCode and the text shown to the user in getMessage.
     */
    private ArrayList<ArrayList<ErrorInfo>> coinOptionLists;
    
    private ArrayAdapter<String> settlementAdapter;
    
    private ArrayAdapter<String> coinAdapter;
    
    /** 支払い種別 */
    private String settlementType;
    
    /**
     * Position of the chosen option in settlementOptions. It is reset to 0 by
     * populateSettlementOptions and changed by dialog 0. It selects which coin list
     * populateCoinOptions and dialog 1 read.
     */
    private int settlementIndex;

    private String itemName;
    
    private String itemDetail;
    
    private String itemCoinQuantity;
    
    /**
     * Text of the chosen coin entry. It is sent as the "coinQuantity" extra to whichever payment
     * activity is started.
     */
    private String coinQuantity;
    
    private String itemCode;
    
    /**
     * Starts from the "coinBalance" extra and is later overwritten by balanceListener.
     */
    private String coinBalance;
    
    /**
     * Code of the chosen coin entry. It is set to the first entry of the current list whenever the
     * coin options are rebuilt.
     */
    private int coinId;
    
    private int itemId;
    
    /**
     * Read from the "isChaegeCoinOnly" extra. When true, the item frame and the charge notice line
     * are hidden, and only the charge-only header and footer are shown.
     */
    private boolean chargeCoinOnly = false;
    
    /** Returned Background Balance Listener */
    private PurchaseMain.BalanceListener balanceListener = new PurchaseMain.BalanceListener() {

        @Override
        public void onBalanceUpdated(final String balance) {
            // The listener may be called from any thread. Posting to the handler, which was
            // created with the activity, moves the field write and the view update onto that
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    coinBalance = balance;
                    TextView balanceView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"));
                    // The balance view exists only after showPurchaseView has set its layout, so
                    // an update that arrives during the wait layout changes only the field.
                    if (balanceView != null && coinBalance != null) {
                        balanceView.setText(String.format(getString(GgeeSdk
                                .getInstance().getResourceId("R.string.ggee_balance")),
                                coinBalance));
                    }
                }
            });
        }
    };
    
//------------------------------------------------------callback------------------------------------------
    
    @Override
    public String getPageName() {
        return "purchase/chargecoin";
    }
    
    @SuppressWarnings("deprecation")
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Checked before anything else, because the theme must be applied while the first layout
        // is still unset.
        if (ItemListActivity.isRunning) {//setTheme is ineffective when setContentView has been done.So do it before setContentView.
            setTheme(GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));
        }
        
        // パラメータの検証
        if (isValidateLaunch2(savedInstanceState) == false) {
            RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
            return;
        }
        
        // Must be started with startActivityForResult
        ComponentName c = getCallingActivity();
        RuntimeLog.d("onCreate() getCallingActivity():" + c);
        if (c != null) {
            // Launches from ItemInfoActivity are marked not dismissable. Every other caller counts
            // as direct, which makes extractData3 demand an access token and service id and stops
            // it from demanding an item name.
            setDismissable(!ItemInfoActivity.class.getName().equals(c.getClassName()));
            RuntimeLog.d("onCreate() isDirectStarted():" + isDismissable());
            if(isDismissable()) {
                PurchaseErrorCode.resetErrorCode(); //エラー初期化。isDirectStarted情報より後に初期化する。
            }
        } else {
            RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
            return;
        }
        
        // The wait layout stays up until GetPurchaseOptionsTask completes and showPurchaseView
        // replaces it.
        setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
        // サービスから起動されたのか、アプリから起動されたのか等々
        if (extractData3(getIntent()) == false) {
            PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseInternalErrorDetail.EXTRA_INVALD));
            finishWithResult(2);
            return;
        }
        
        // Registered before the task starts so that balance changes during loading are still
        // captured in coinBalance.
        PurchaseMain.getInstance().setResultListener(balanceListener);
        
        new ChargeCoinActivity.GetPurchaseOptionsTask().executeEX();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Cleared so that PurchaseMain no longer calls back into a destroyed activity.
        PurchaseMain.getInstance().setResultListener(null);
        
        // 画面生成した ImageView 解放
        try {
            // These ImageViews are the ones loadItemImage added. The BitmapDrawable cast throws
            // for any other drawable, and the catch then logs it and skips the remaining views.
            for(ImageView imageView : imageViews) {
                if(imageView != null) {
                    Bitmap b = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    if(b != null) {
                        b.recycle();
                    }
                    imageView.setImageDrawable(null);
                }
            }
        } catch(Exception E) {
            RuntimeLog.e("onDestroy error", E);
        }
    }
	
	@Override
	public void onClick(View v) {
		// All five clickable views are disabled first, so a double tap cannot start two purchases
		// or open two dialogs. They are switched back on 1500 ms later through the handler,
		// whichever branch ran.
		setClickableViewsEnabled(false);
		final View targetView = v;
		
		if (returnButton == targetView) {
			finish();
			
		} else if (buyButton == targetView) {
			TrackingUtil.trackEvent("purchase_start");
			// The settlement type routes the purchase: "8" goes to InAppBillingV3Activity, "D"
			// goes to the Amazon activity named by class string, and any other value goes to
			// WebPurchaseActivity. Each one is started for result, and its reply comes back in
			// onActivityResult.
			if("8".equals(settlementType)) {
	            startInAppBillingActivity2();
	        } else if ("D".equals(settlementType)) {
	        	startAmazonPurchaseActivity2();
	        } else {
	        	startWebPurchaseActivity2();
	        }
		} else if (termsView == targetView) {
			fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
		    openTermsActivity(false);
			
		} else if (chargeNoticeView == targetView) {
			// Dialog ids 0, 1 and 2 are built in onCreateDialog of this class. Other ids, such as
			// 1206 and 1000, come from the base class.
			showDialog(2);
			
		} else if (purchaseOptionsButton == targetView) {
			showDialog(0);
			
		} else if (coinQuantityButton == targetView) {
			showDialog(1);
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setClickableViewsEnabled(true);
					}
				}, 1500);
			}
		}).start();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        RuntimeLog.d("onActivityResult() resultCode:" + resultCode);
        
        switch(resultCode) {
        case RESULT_OK:
        	//success
        	String newCoinBalance = intent.getStringExtra("coinBalance");
        	Intent data = new Intent();
            data.putExtra("settlementType", settlementType);
            data.putExtra("coinBalance", newCoinBalance);
        	finishWithResultIntent(RESULT_OK, data);
            break;
        case RESULT_CANCELED:
            // On cancel the options screen becomes visible again and stays open. The balance
            // listener is registered again so later balance changes still reach the screen.
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
            TrackingUtil.trackEvent("purchase_cancel");
            PurchaseMain.getInstance().setResultListener(balanceListener);
            break;
        case 1:
            // Result code 1 from the payment activity is passed straight through to this
            // activity's caller.
            finishWithResult(1);
            break;
        default:
            // エラー表示
            fadeIn(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
            // Any result other than OK, cancel or 1 leaves the screen open and shows error dialog
            // 1206.
            showDialog(1206);
            break;
        }
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	// Returning null stops a dialog from being built on a finishing activity.
    	if (isActivityFinished2()) {
            return null;
        }
    	
        // Anything this switch does not build falls through to the base class dialog. That is how
        // error ids like 1206 and 1000 are handled.
        Dialog dialog = super.onCreateDialog(id);

        switch(id) {
		case 0:
			AlertDialog.Builder dialogBuilder0 = new AlertDialog.Builder(this);
	        // Dialog 0 lists the settlement names. The checked row is always 0, not the current
	        // settlementIndex.
	        dialogBuilder0.setSingleChoiceItems(settlementAdapter, 0, new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		// Choosing option 2, for example, sets settlementType from
	        		// settlementOptions[2] and sets settlementIndex to 2. populateCoinOptions then
	        		// rebuilds the coin picker from coinOptionLists[2] and resets the chosen coin
	        		// to its first entry.
	        		settlementType = settlementOptions.get(which).getSettlementType();
	        		settlementIndex = which;
	        		String settlementOption = settlementAdapter.getItem(which);
	        		purchaseOptionsButton.setText(settlementOption);
	        		populateCoinOptions();
	        		dialog.dismiss();
	        		try {
	                    // showDialog caches a built dialog by id. Removing dialog 1 makes the next
	                    // coin picker get built again from the new coinAdapter instead of showing
	                    // the old list.
	                    removeDialog(1);
	                } catch(Exception e) {
	                    RuntimeLog.e("removeDialog error", e);
	                }
	        	}
	        });
	        dialogBuilder0.setOnKeyListener(keyListener);
	        dialog = dialogBuilder0.create();
	        
	        return dialog;
		case 1:
			AlertDialog.Builder dialogBuilder1 = new AlertDialog.Builder(this);
	        dialogBuilder1.setSingleChoiceItems(coinAdapter, 0, new DialogInterface.OnClickListener() {
	        	@Override
	        	public void onClick(DialogInterface dialog, int which) {
	        		// which indexes the list for the current settlementIndex, the same list
	        		// coinAdapter was built from, so the row the user taps and the entry read here
	        		// match.
	        		coinId = coinOptionLists.get(settlementIndex).get(which).getCode();
	        		coinQuantity = coinOptionLists.get(settlementIndex).get(which).getMessage();
	        		coinQuantityButton.setText(coinQuantity);
	        		dialog.dismiss();
	        	}
	        });
	        dialogBuilder1.setOnKeyListener(keyListener);
	        dialog = dialogBuilder1.create();
	        
	        return dialog;
		case 2:
			//チャージの注意事項のダイアログを表示します。
	        AlertDialog.Builder dialogBuilder2 = new AlertDialog.Builder(this);
	        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
	        View layout = inflater.inflate(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_error_dialog"),
	            (ViewGroup)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_purchase_error_dialog_root")));
	
	        // Always show localized message
	        TextView text = (TextView)layout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_error_message"));
	        // getResourceId returns a string resource id, which setText takes in its int form.
	        int message = GgeeSdk.getInstance().getResourceId("R.string.ggee_charge_message_06");
	        
	        text.setText(message);
	
	        // OK ボタン
	        final Button okButton = (Button)layout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ok_button"));
	        okButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Dismissed rather than removed, so the cached notice dialog is reused on the
	                // next tap.
	                dismissDialog(2);
	            }
	        });
	
	        // 表示
	        dialogBuilder2.setView(layout);
	        dialog = dialogBuilder2.create();
	
	        return dialog;
	        
		default:
			break;
		}

        return dialog;
    }
    
//-------------------------------------------------------GUI設定-------------------------------------------
    
    protected void showPurchaseView() {
    	
    	// Orientation picks between two layouts. Both must contain every view id looked up below,
    	// because the lookups are not null-checked.
    	if (isPortrait()) {
    		setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_purchase_options"));
    	} else {
    		setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_purchase_options_land"));
    	}
    	
        try {
        	// Item details are filled only for an item purchase. Any failure while filling them is
        	// logged, and the rest of the screen is still built.
        	if (chargeCoinOnly) {
        		LinearLayout rootLayout = (LinearLayout)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_frame"));
        	    rootLayout.setVisibility(View.GONE);

        	    (findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_charge_coin_only_top"))).setVisibility(View.VISIBLE);
                (findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_charge_coin_only_bottom"))).setVisibility(View.VISIBLE);
        	} else {
        		loadItemImage();
        		
        		TextView textView1 = (TextView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_name"));
        	    textView1.setText(itemName);
            
        	    TextView textView2 = (TextView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_detail"));
        	    textView2.setText(itemDetail);
            
        	    TextView textView3 = (TextView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_coin_quantity"));
        	    textView3.setText(String.format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price")), itemCoinQuantity));
            
        	    TextView textView4 = (TextView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"));
        	    textView4.setText(String.format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance")), coinBalance));
        	}
        } catch(Exception e) {
            RuntimeLog.e("add item data error", e);
        }
        
        // The order matters: populateSettlementOptions sets settlementIndex to 0, and
        // populateCoinOptions then reads the coin list at that index.
        populateSettlementOptions();
        
        populateCoinOptions();
        
        TextView chargeNoticeMessageView =  (TextView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_charge_message_04"));
        if (chargeCoinOnly) {
        	chargeNoticeMessageView.setVisibility(View.GONE);
        }
        
        // 戻るボタン
        returnButton = (Button)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_return"));
        returnButton.setOnClickListener(this);

        // 支払いボタン
        buyButton = (Button)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_buy"));
        buyButton.setOnClickListener(this);
        
        // チャージ注意事項(テキストボタン)
        chargeNoticeView = (TextView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_charge_message_05"));
        chargeNoticeView.setOnClickListener(this);
        
        // The buy button text changes only for the "Google Play" market. The charge notice link
        // stays visible only when that market is combined with service id 1 and a Japanese locale.
        // In every other case the link is hidden.
        if (ServiceManager.getInstance().getMarketName().equals("Google Play")) {
            buyButton.setText(GgeeSdk.getInstance().getResourceId("R.string.ggee_purchase_go_googleplay"));
            if (getServiceId() != 1 || !getResources().getConfiguration().locale.getLanguage().equals("ja")) {
            	chargeNoticeView.setVisibility(View.GONE);
            }
        } else {
        	chargeNoticeView.setVisibility(View.GONE);
        }
        
        // ゲームサービス利用規約
		termsView = (TextView)this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_terms"));
		termsView.setOnClickListener(this);
    }
    
/**
 * Every view is null-checked, because the fields stay null until showPurchaseView has run, and
 * onClick can re-enable them later.
 */
private void setClickableViewsEnabled(boolean enabled) {
        
        RuntimeLog.d("clickableViewsSetEnabled() enabled:" + enabled);
        
        if (purchaseOptionsButton != null) {
        	purchaseOptionsButton.setEnabled(enabled);
        }
        
        if (coinQuantityButton != null) {
        	coinQuantityButton.setEnabled(enabled);
        }
        
        if (returnButton != null) {
        	returnButton.setEnabled(enabled);
        }

        if (buyButton != null) {
        	buyButton.setEnabled(enabled);
        }
        
        if (termsView != null) {
        	termsView.setEnabled(enabled);
        }
    }
    
//------------------------------------------------------その他の処理----------------------------------------
    
    private void loadItemImage() {
        // An empty or null path hides the image view and shows the placeholder from the layout
        // instead.
        String path = resolveImagePath(itemCode);
        if (path != null && path.length() != 0) {
        	// Recorded before decoding so that onDestroy can later recycle whatever bitmap ends up
        	// in this view.
        	imageViews.add((ImageView)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image")));
            // Three sources are tried in turn, and each step runs only if the one before produced
            // no bitmap: an app asset, then the bytes that ByteCodec makes from the path string,
            // then a file at that path.
            String assetPath = AssetPathResolver.toAssetPath(path);
            Bitmap bitmap = null;
            if (assetPath != null) {                    
                AssetManager am = getResources().getAssets();
                InputStream is;
                try {
                    is = am.open(assetPath);
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (bitmap == null) {
                byte[] decodedByte = ByteCodec.toBytes(path);
                if (decodedByte != null) {
                    bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
                }
            }
            
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(path);
            }
            
            if (bitmap != null) {
                // The ImageView was just appended, so getLast returns the one for this item.
                imageViews.getLast().setImageBitmap(bitmap);
                (findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy"))).setVisibility(View.GONE);
            }
            else {
            	imageViews.getLast().setVisibility(View.GONE);
            	(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy"))).setVisibility(View.VISIBLE);
            }
        } else {// 画像のファイルパスが不正な場合、空画像(XML上のデフォルト)を表示
        	(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image"))).setVisibility(View.GONE);
        	(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_item_image_dummy"))).setVisibility(View.VISIBLE);
        }
    }
    
    private void populateSettlementOptions() {
        // The button always shows the first option's name, and settlementType and settlementIndex
        // start there too. settlementOptions must therefore hold at least one entry;
        // onOptionsResult checks this before calling.
        settlementAdapter = new ArrayAdapter<String>(this, GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_charge_list_item"));
        for (SettlementOption settlement : settlementOptions) {
        	settlementAdapter.add(settlement.getDisplayName());
        }
        purchaseOptionsButton = (Button)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_purchase_options"));
        String settlementOption = settlementAdapter.getItem(0);
        purchaseOptionsButton.setText(settlementOption);
        purchaseOptionsButton.setOnClickListener(this);
        settlementType = settlementOptions.get(0).getSettlementType();
        settlementIndex = 0;
        // The option picker row is made visible only when there are at least two choices. With a
        // single option, its visibility is left as the layout sets it.
        if(settlementAdapter.getCount() > 1) {
        	LinearLayout layoutSettlement = (LinearLayout)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_purchase_options_layout"));
        	layoutSettlement.setVisibility(View.VISIBLE);
        }
    }
    
    private void populateCoinOptions() {
        // Rebuilt from scratch each time the settlement changes. The first entry of the selected
        // list becomes the default, so that list must not be empty. Example: with settlementIndex
        // 1, coinId becomes coinOptionLists[1][0].getCode().
        coinAdapter = new ArrayAdapter<String>(this, GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_charge_list_item"));
        // 選択中の支払い種別のコインリストを表示する
        for (ErrorInfo coin : coinOptionLists.get(settlementIndex)) {
        	coinAdapter.add(coin.getMessage());
        }
        // The button is looked up again on every call and re-bound to this activity's click
        // handler.
        coinQuantityButton = (Button)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_button_coin_quantity"));
        String coinOption = coinOptionLists.get(settlementIndex).get(0).getMessage();
        coinQuantityButton.setText(coinOption);
        coinQuantityButton.setOnClickListener(this);
        coinId = coinOptionLists.get(settlementIndex).get(0).getCode();
        coinQuantity = coinOptionLists.get(settlementIndex).get(0).getMessage();
    }
    
    private boolean extractData3(Intent intent) {
        // A direct launch must carry an access token and a service id. A service id of -1, the
        // default when the extra is absent, counts as missing.
        if (isDismissable()) {
            setAccessToken(intent.getStringExtra("accessToken"));
            setServiceId(intent.getIntExtra("serviceId", -1));
            if (getAccessToken() == null || getAccessToken().length() == 0 || -1 == getServiceId()) {
                RuntimeLog.e("Some extracted data is empty.");
                return false;
            }
        }
        
        itemCode = intent.getStringExtra("itemCode");
        // The item code is required for every launch. The coin list requests and all three payment
        // activities send it.
        if (itemCode == null || itemCode.length() == 0) {
            RuntimeLog.d("extractData() itemCode is empty.");
            return false;
        }
        
        itemName = intent.getStringExtra("itemName");
        // The item name is required only when launched from ItemInfoActivity; a direct launch may
        // leave it null.
        if (!isDismissable() && (itemName == null || itemName.length() == 0)) {
            RuntimeLog.d("extractData() itemName is empty.");
            return false;
        }
        
        setAppId(intent.getStringExtra("appId"));
        if (getAppId() == null || getAppId().length() == 0) {
            RuntimeLog.e("Extracted app id is empty.");
            return false;
        }
        
        itemDetail = intent.getStringExtra("itemDetail");
        coinBalance = intent.getStringExtra("coinBalance");
        // The remaining extras are optional. The strings stay null when absent, and itemId falls
        // back to -1.
        chargeCoinOnly = intent.getBooleanExtra("isChaegeCoinOnly", false);
        RuntimeLog.d("extractData() mIsChargeCoinOnly:" + chargeCoinOnly);
        itemCoinQuantity = intent.getStringExtra("itemCoinQuantity");
        RuntimeLog.d("extractData() mItemCoinQuantity:" + itemCoinQuantity);
        itemId = intent.getIntExtra("itemId", -1);
        RuntimeLog.d("extractData() mItemId:" + itemId);
        return true;
    }
    
    /**
     * All three launchers send the same selection state. Only the Amazon one adds the app id, and
     * WebPurchaseActivity is given the settlement type so the web flow knows which method was
     * chosen.
     */
    private void startInAppBillingActivity2() {
        RuntimeLog.d("startInAppBillingActivity()");
        Intent intent = new Intent(getApplicationContext(), InAppBillingV3Activity.class);
        intent.putExtra("coinId", coinId);
        intent.putExtra("accessToken", getAccessToken());
        intent.putExtra("serviceId", getServiceId());
        intent.putExtra("itemCode", itemCode);
        intent.putExtra("settlementType", settlementType);
        intent.putExtra("isChaegeCoinOnly", chargeCoinOnly);
        intent.putExtra("itemCoinQuantity", itemCoinQuantity);
        intent.putExtra("coinQuantity", coinQuantity);
        intent.putExtra("isOrientationPortrait", isPortrait());
        intent.putExtra("itemId", itemId);
        // The screen fades out while the payment activity runs. onActivityResult fades it back in
        // on cancel or error.
        fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
        startActivityForResult(intent, 0);
    }
    
    private void startAmazonPurchaseActivity2() {
        RuntimeLog.d("startAmazonPurchaseActivity()");
        Intent intent = new Intent();
        // Started by class name string rather than a class literal.
        intent.setClassName(getApplicationContext(), "com.norratro.purchase.AmazonIAPV2Activity");
        intent.putExtra("coinId", coinId);
        intent.putExtra("accessToken", getAccessToken());
        intent.putExtra("serviceId", getServiceId());
        intent.putExtra("appId", getAppId());
        intent.putExtra("itemCode", itemCode);
        intent.putExtra("settlementType", settlementType);
        intent.putExtra("isChaegeCoinOnly", chargeCoinOnly);
        intent.putExtra("itemCoinQuantity", itemCoinQuantity);
        intent.putExtra("coinQuantity", coinQuantity);
        intent.putExtra("isOrientationPortrait", isPortrait());
        intent.putExtra("itemId", itemId);
        fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
        startActivityForResult(intent, 0);
    }
    
    private void startWebPurchaseActivity2() {
        RuntimeLog.d("startWebPurchaseActivity()");
        Intent intent = new Intent(getApplicationContext(), WebPurchaseActivity.class);
        intent.putExtra("coinId", coinId);
        intent.putExtra("accessToken", getAccessToken());
        intent.putExtra("settlementType", settlementType);
        intent.putExtra("serviceId", getServiceId());
        intent.putExtra("itemCode", itemCode);
        intent.putExtra("isChaegeCoinOnly", chargeCoinOnly);
        intent.putExtra("itemCoinQuantity", itemCoinQuantity);
        intent.putExtra("coinQuantity", coinQuantity);
        intent.putExtra("isOrientationPortrait", isPortrait());
        intent.putExtra("itemId", itemId);
        fadeOut(findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_all")));
        startActivityForResult(intent, 0);
    }
    
//------------------------------------------------------モデル------------------------------------------------
    
    private class GetPurchaseOptionsTask extends AsyncTaskEx<Void, Void, WebApiImpl.JsonResult> {
        
        @Override
        protected JsonResult doInBackground(Void... params) {
            return requestPurchaseOptions(params);
        }
        
        @Override
        protected void onPostExecute(WebApiImpl.JsonResult result) {
            onOptionsResult(result);
        }
        
        /**
         * Runs on the background thread. It makes one purchase-options request, then one coin-list
         * request per settlement option, in order, and writes both lists straight into the
         * activity's fields.
         */
        protected JsonResult requestPurchaseOptions(Void... params) {
            JsonResult jsonResult = WebApiImpl.getPurchaseOptions(getApplicationContext(), getAccessToken());
            if (WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
                PurchaseOptionsResponse purchaseResponse
                    = (PurchaseOptionsResponse) jsonResult.getJsonResult();
                settlementOptions = purchaseResponse.getSettlementOptions();
                
                coinOptionLists = new ArrayList<ArrayList<ErrorInfo>>();
                for (SettlementOption settlement : settlementOptions) {
                	WebApiImpl.JsonResult coinResult = WebApiImpl.getCoinList(getApplicationContext(), getAccessToken(), itemCode, settlement.getSettlementType());
                    if (WebApiImplResultCode.RESULT_OK == coinResult.getResultCode()) {
                        CoinListResponse coinListResponse
                            = (CoinListResponse) coinResult.getJsonResult();
                        coinOptionLists.add(coinListResponse.getCoinOptions());
                    } else {
                    	// The first coin list that fails stops the loop. Its result, with its own
                    	// request type, is returned in place of the options result, so the error
                    	// is reported as coming from the coin list call.
                    	return coinResult;
                    }
                }
            }
            
            return jsonResult;
        }
        
        protected void onOptionsResult(WebApiImpl.JsonResult result) {
            // The task can finish after the user has left. In that case the result is dropped and
            // no view or dialog is touched.
            if (isActivityFinished2()) {
                return;
            }
            
            // A null result is treated as an unknown internal error and shown with dialog 1206.
            if(result == null) {
                int errorCode
                    = PurchaseErrorCode.createErrorCodeInternal2(
                        PurchaseInternalErrorDetail.UNKNOWN_ERROR);
                PurchaseErrorCode.setErrorCode2(errorCode);
                showDialog(1206);
            }
            else {
                
                RuntimeLog.d("GetPurchaseOptionsTask: result=" + result);
                
                switch (result.getResultCode()) {
                case RESULT_OK:
                    
                    // A successful call can still return no options or no coin lists. That case is
                    // turned into a JSON error, because showPurchaseView reads element 0 of both.
                    if (settlementOptions == null || settlementOptions.isEmpty()
                    	|| coinOptionLists == null || coinOptionLists.isEmpty() ) {
                        RuntimeLog.d("GetPurchaseOptionsTask:Some element of JSON are empty.");
                        // JSONの情報が不足しているのは不正な状態なのでエラーにする
                        int errorCode
                            = PurchaseErrorCode.createErrorCodeWebApi2(
                                result.getRequestType(),
                                WebApiImplResultCode.JSON_ERROR_OTHERS);
                        PurchaseErrorCode.setErrorCode2(errorCode);
                        showDialog(1206);
                    } else {
                        //コインリストが取得できて
                        showPurchaseView();
                    }
                    
                    break;
                    
                case HTTP_CLIENT_ERROR:
                case HTTP_SERVER_ERROR:
                case HTTP_OTHER_RESPONSE_CODE:
                    // WebApi 通信を行ってHTTPレスポンスコードが 200 以外が返ってきた場合の名称を設定
                    int httpErrorCode
                        = PurchaseErrorCode.createErrorCodeWebApiHttp2(
                            result.getRequestType(),
                            result.getHttpResponseCode());           // HTTP レスポンスステータスコード
                    PurchaseErrorCode.setErrorCode2(httpErrorCode);
                    showDialog(1000);
                    break;
                    
                case JSON_RESULT_ERROR:
                    // WebAPI 通信が正常終了しても JSON のデータが正常ではなかった場合
                    int jsonErrorCode
                        = PurchaseErrorCode.createErrorCodeWebApiJson2(
                            result.getRequestType(),
                            result.getErrorMessage());               // JSON パースエラー内容
                    PurchaseErrorCode.setErrorCode2(jsonErrorCode);
                    showDialog(1206);
                    break;
                    
                default:
                    // Every other result code is passed to the base class handler along with the
                    // request type.
                    handleWebApiError(result.getRequestType(), result.getResultCode());
                    break;
                }
            }
        }
    }
}
