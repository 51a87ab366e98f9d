package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.purchase.googlev3.BillingStateManager;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ByteCodec;
import com.norratro.utils.service.ServiceQuery;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiRequestBase;

import java.io.File;
import java.io.InputStream;

/**
 * Activity common base class.
 */
public abstract class PurchaseActivityBase extends ActivityBase {

	/** Access token. */
	private static String accessToken = "";
	/** Background image folder path. */
	private static String filePathBase = "";
	/** Service ID. */
	private static int serviceId = -1;
	/** The orientation of Activity was portrait or landscape. */
	private static boolean portraitOrientation = false;

	/**
	 * Like the fields above, this is static and shared by every subclass instance until the
	 * process ends.
	 */
	private static String appId = "";
	/** payment ID. */
	private static String paymentId = "";

	/**
	 * -1 means no error dialog is open. Otherwise it holds the ID of the error dialog on screen.
	 */
	protected int currentDialogId = -1;

	/**
	 * Whether the dialog can be dismissed.<br>
	 * 
	 * true: Enable dismiss dialog<br>
	 * false: Disable dismiss dialog<br>
	 */
	private boolean dismissable = true;

	/**
	 * Key listener that consumes the camera and search keys.<br>
	 */
	protected DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
		{
			// Returning true consumes camera and search keys so the dialog never passes them on.
			// Every other key is left to default handling.
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean isTrapKey = false;
				switch (keyCode) {
					case KeyEvent.KEYCODE_CAMERA:
						isTrapKey = true;
						break;
					case KeyEvent.KEYCODE_SEARCH:
						isTrapKey = true;
						break;
					default:
						// Do nothing
						break;
				}
				return isTrapKey;
			}
		};

	/**
	 * Create initial.
	 * @param savedInstanceState saved instance state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keep the screen on
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The purchase background is applied only while ItemListActivity is not running.
		if (false == ItemListActivity.isRunning) {
			getWindow().setBackgroundDrawable(PurchaseMain.getPurchaseActivityBg2());
		}
		Intent intent = getIntent();
		// Acquisition of portrait / landscape
		if (intent.hasExtra("isOrientationPortrait")) {
			// portraitOrientation is static, so this value carries over to later activities
			// started without the extra. openTermsActivity forwards it for that reason.
			portraitOrientation = intent.getBooleanExtra("isOrientationPortrait", true);
			// Apply the requested orientation
			setScreenOrientation2(isPortrait());
		}
	}

	/**
	 * If it ends, it is called.<br>
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		RuntimeLog.v("onDestroy()");
		// Detaching the callback and background drops the window's references to this activity and
		// the drawable before the shared background is recycled.
		getWindow().setCallback(null);
		// Clear background
		getWindow().setBackgroundDrawable(null);
		PurchaseMain.recyclePurchaseActivityBg2();
	}

	/**
	 * Called after changing the orientation of the screen.
	 * @param newConfig new configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Called when save the instance.
	 * @param outState Bundle In which to place your saved state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		int currentPid = android.os.Process.myPid();
		RuntimeLog.d("onSaveInstanceState() pid:" + currentPid);
		// Read back by isValidateLaunch2 to detect restoration in a different process.
		outState.putInt("pid", currentPid);
	}


	/**
	 * Opens the terms screen.<br>
	 * @param isLimit true: passes the "isLimit" flag to the terms screen.<br>
	 */
	protected void openTermsActivity(boolean isLimit) {
		Intent i = new Intent(getApplicationContext(), TermsActivity.class);
		// Acquisition of portrait / landscape
		i.putExtra("isOrientationPortrait", isPortrait());
		
		// The extra is added only when true, so the receiver sees it absent in the false case.
		if (isLimit) {
			i.putExtra("isLimit", true);
		}
		startActivityForResult(i, 0);
	}
 
	/**
	 * Fading-in the view.<br>
	 * @param targetView Target view.<br>
	 */
	protected void fadeIn(View targetView) {
		// A null view is ignored.
		if (null != targetView) {
			targetView.startAnimation(
					AnimationUtils.loadAnimation(
							getApplicationContext(),
							GgeeSdk.getInstance().getResourceId("R.anim.ggee_fade_in")));
		}
	}

	/**
	 * Fading-out the view.<br>
	 * @param targetView Target view.<br>
	 */
	protected void fadeOut(View targetView) {
		if (null != targetView) {
			targetView.startAnimation(
					AnimationUtils.loadAnimation(
							getApplicationContext(),
							GgeeSdk.getInstance().getResourceId("R.anim.ggee_fade_out")));
		}
	}

	/**
	 * Create a dialog display.<br>
	 * Create an object displayed according to the dialog display type.
	 * If an error occurred, displays an error dialog.<br>
	 * Call this method through to {@link #showDialog(int)}.<br>
	 * @param dialogId Dialog ID.<br>
	 * @return Dialog.<br>
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		// An error dialog ID above zero in currentDialogId works as a lock. While one error dialog
		// is up, or while finishing, every further request returns null, so showDialog shows
		// nothing. The OK handlers and the Amazon branches in createErrorDialog2 release it by
		// setting it back to -1.
		if (isFinishing() || (this.currentDialogId > 0)) {
			// No dialog while finishing or while an error dialog is shown
			RuntimeLog.v("onCreateDialog() return null");
			dialog = null;
		} else {
			// IDs below 1000 go to the base class. IDs from 1000 up are error dialogs built by
			// createErrorDialog2.
			if (dialogId < 1000) {
				RuntimeLog.v("onCreateDialog() not error");
				dialog = super.onCreateDialog(dialogId);
			} else {
				// Error
				this.currentDialogId = dialogId;
				RuntimeLog.v("onCreateDialog() mCurrentDialogId:" + this.currentDialogId);
				dialog = createErrorDialog2(dialogId);
			}
		}
		return dialog;
	}
 
	/**
	 * Termination process.<br>
	 * @param resultCode Result code.<br>
	 */
	protected void finishWithResult(int resultCode) {
		setResult(resultCode);
		this.finish();
	}
	 
	/**
	 * Termination process.<br>
	 * @param resultCode Result code.<br>
	 * @param intent intent.<br>
	 */
	protected void finishWithResultIntent(int resultCode, Intent intent) {
		setResult(resultCode, intent);
		this.finish();
	}
 
	/**
	 * Termination process after a successful payment.<br>
	 * @param intent result intent.<br>
	 * @param strPaymentId payment ID.<br>
	 */
	protected void finishWithPaymentSuccess(Intent intent, String strPaymentId) {
		// The payment ID is stored and the error code cleared before finishing with RESULT_OK.
		paymentId = strPaymentId;
		notifyPaymentId(strPaymentId);
		PurchaseErrorCode.resetErrorCode();
		setResult(RESULT_OK, intent);
		this.finish();
	}
 
	/**
	 * Notifies the payment ID.<br>
	 * @param strPaymentId payment ID.<br>
	 */
	protected void notifyPaymentId(String strPaymentId) {
		paymentId = strPaymentId;
		PurchaseMain.setPaymentResultOk(strPaymentId);
	}
 

	/**
	 * Processing in the case of Web API error.<br>
	 * @param requestType Request type.<br>
	 * @param resultCode result code of web api.<br>
	 */
	protected void handleWebApiError(WebApiRequestBase.WebApiRequestType requestType,
			WebApiImpl.WebApiImplResultCode resultCode) {
		RuntimeLog.v("webApiCommonErrorHandling() requestType:" + requestType
					+ " resultCode:" + resultCode);
		// The error code must be stored before showDialog, because createErrorDialog2 reads the
		// last stored code. Result codes not listed below still store the code but show no dialog.
		int errorHexCode = PurchaseErrorCode.createErrorCodeWebApi2(requestType, resultCode);
		PurchaseErrorCode.setErrorCode2(errorHexCode);
		switch (resultCode) {
			case PARAMETER_ERROR:
				showDialog(1206);
				break;
			case OTHER_ERROR:
				showDialog(1206);
				break;
			case ACCESS_TOKEN_ERROR:
				showDialog(1202);
				break;
			case NETWORK_NOT_CONNECTED:
				showDialog(1001);
				break;
			case JSON_ERROR_OTHERS:
				showDialog(1206);
				break;
			default:
				// Do nothing
				break;
		}
	}

	/**
	 * Called when a key is pressed.<br>
	 * @param event Key event information on.<br>
	 * @return True when the event is consumed.<br>
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bBreak = false;
	    // Camera and search are consumed on both down and up and never reach the base class.
	    // Search ends up at the default break with bBreak already true.
	    if (KeyEvent.ACTION_UP == event.getAction() || event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (event.getKeyCode()){
	            case KeyEvent.KEYCODE_CAMERA:
					bBreak = true;
	        	    break;
				case KeyEvent.KEYCODE_SEARCH:
					bBreak = true;
	            default:
	        	    break;
	        }
	    }
		if (false == bBreak) {
			bBreak = super.dispatchKeyEvent(event);
		}
		return bBreak;
	}

	/**
	 * Called when a key is long-pressed.<br>
	 * @param keyCode KeyCode of pressed key.<br>
	 * @param event Key event information on.<br>
	 * @return True when the event is consumed.<br>
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// Long presses of camera and search are consumed in the same way.
		boolean bBreak = false;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_CAMERA:
				bBreak = true;
				break;
			case KeyEvent.KEYCODE_SEARCH:
				bBreak = true;
				break;
			default:
				// Do nothing
				break;
		}
		if (false == bBreak) {
			bBreak = super.onKeyLongPress(keyCode, event);
		}
		return bBreak;
	}

	/**
	 * Set the access token.<br>
	 * @param accessToken Access token.<br>
	 */
	protected static void setAccessToken(String accessToken) {
		PurchaseActivityBase.accessToken = accessToken;
	}

	/**
	 * Get the access token.<br>
	 * @return Access token.<br>
	 */
	protected static String getAccessToken() {
		return accessToken;
	}

	/**
	 * Set the background image folder path.<br>
	 * @param strFilePathBase File path base.<br>
	 */
	protected static void setFilePathBase(String strFilePathBase) {
		filePathBase = strFilePathBase;
	}

	/**
	 * Get the background image folder path.<br>
	 * @return File path base.<br>
	 */
	protected static String getFilePathBase() {
		return filePathBase;
	}

	/**
	 * Set the service ID.<br>
	 * @param nServiceId Service ID.<br>
	 */
	protected static void setServiceId(int nServiceId) {
		serviceId = nServiceId;
	}

	/**
	 * Get the service ID.<br>
	 * @return Service ID.<br>
	 */
	protected static int getServiceId() {
		return serviceId;
	}

	/**
	 * Was the orientation is vertical or horizontal.<br>
	 * @return True: vertical Activity.<br>
	 */
	protected boolean isPortrait() {
		return portraitOrientation;
	}

	protected static void setAppId(String appId) {
		PurchaseActivityBase.appId = appId;
	}
	
	protected static String getAppId() {
		return appId;
	}
	
	/**
	 * Any exception, including a missing asset, gives false.
	 */
	protected boolean assetExists(AssetManager assetManager, String filename) {
		boolean bResult = false;
		try {
			InputStream is = assetManager.open(filename);
			if (null != is) {
				bResult = true;
			}
		} catch (Exception ex) {
		}
		return bResult;
	}

	/**
	 * Resolve path of file.<br>
	 * @param strFileName Path of file.<br>
	 * @return Resolved Path of file.<br>
	 */
	protected String resolveImagePath(String strFileName) {
		// Lookup order: assets when the path maps to one, then the file system, then
		// ByteCodec.canConvert. Each stage tries png, PNG, jpg, JPG, jpeg and JPEG in that order,
		// and the first match wins. An asset match returns the unmapped path plus extension. If
		// nothing matches, the result is an empty string.
		String strImagePath = "";
		String strFilePath = getFilePathBase() + strFileName;
		RuntimeLog.d("filePathBase:" + strFilePath);
		if (null != AssetPathResolver.toAssetPath(strFilePath)) {
			String strResolvedPath = AssetPathResolver.toAssetPath(strFilePath);
			AssetManager assetManager = getResources().getAssets();
			if (assetExists(assetManager, strResolvedPath + ".png")) {
				return strFilePath + ".png";
			} else if (assetExists(assetManager, strResolvedPath + ".PNG")) {
				return strFilePath + ".PNG";
			} else if (assetExists(assetManager, strResolvedPath + ".jpg")) {
				return strFilePath + ".jpg";
			} else if (assetExists(assetManager, strResolvedPath + ".JPG")) {
				return strFilePath + ".JPG";
			} else if (assetExists(assetManager, strResolvedPath + ".jpeg")) {
				return strFilePath + ".jpeg";
			} else if (assetExists(assetManager, strResolvedPath + ".JPEG")) {
				return strFilePath + ".JPEG";
			}
		}

		if (new File(strFilePath + ".png").exists()) {
			strImagePath = strFilePath + ".png";
		} else if (new File(strFilePath + ".PNG").exists()) {
			strImagePath = strFilePath + ".PNG";
		} else if (new File(strFilePath + ".jpg").exists()) {
			strImagePath = strFilePath + ".jpg";
		} else if (new File(strFilePath + ".JPG").exists()) {
			strImagePath = strFilePath + ".JPG";
		} else if (new File(strFilePath + ".jpeg").exists()) {
			strImagePath = strFilePath + ".jpeg";
		} else if (new File(strFilePath + ".JPEG").exists()) {
			strImagePath = strFilePath + ".JPEG";
		}
		
		if (0 == strImagePath.length()) {
			if (ByteCodec.canConvert(new File(strFilePath + ".png").getPath())) {
				strImagePath = strFilePath + ".png";
			} else if (ByteCodec.canConvert(new File(strFilePath + ".PNG").getPath())) {
				strImagePath = strFilePath + ".PNG";
			} else if (ByteCodec.canConvert(new File(strFilePath + ".jpg").getPath())) {
				strImagePath = strFilePath + ".jpg";
			} else if (ByteCodec.canConvert(new File(strFilePath + ".JPG").getPath())) {
				strImagePath = strFilePath + ".JPG";
			} else if (ByteCodec.canConvert(new File(strFilePath + ".jpeg").getPath())) {
				strImagePath = strFilePath + ".jpeg";
			} else if (ByteCodec.canConvert(new File(strFilePath + ".JPEG").getPath())) {
				strImagePath = strFilePath + ".JPEG";
			}
		}
		
		return strImagePath;
	}	


	/**
	 * Acquisition of error dialog.<br>
	 * @param dialogId Dialog ID.<br>
	 * @return Dialog.<br>
	 */
	protected Dialog createErrorDialog2(int dialogId) {

		Dialog creatingDialog;

		int nLastErrorCode = PurchaseErrorCode.getLastErrorCode2();
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(
				GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_error_dialog"),
				(ViewGroup)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_purchase_error_dialog_root")));
		TextView textView = (TextView)layout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_error_message"));

		// Analytics Event
		StringBuffer strBuf = new StringBuffer();
		// Analytics label "<service id>/<prefix><app id>/0x<hex code>". The prefix is "stg_" for
		// environment 2, "sb_" for environment 1 and empty otherwise. For example, service 5,
		// environment 1, app "abc" and code 26 give "5/sb_abc/0x1a".
		strBuf.append(ServiceManager.getInstance().getServiceId());
		int mode =RegionManager.getInstance().getServerEnvironmentId();
		strBuf.append("/");
		if (mode == 2) 
		{
			strBuf.append("stg_");
		} else if (mode == 1) {
			strBuf.append("sb_");
		} 
		strBuf.append(PurchaseActivityBase.getAppId());
		strBuf.append("/0x");
		strBuf.append(Integer.toHexString(PurchaseErrorCode.getLastErrorCode2()));
		TrackingUtil.trackEvent("purchase:error", strBuf.toString());
		
		boolean isSupportMail = false;
		boolean isTermsLink = false;
		CharSequence errMessage = "";

		// For a Google billing error the message comes from the error code, not the dialog ID. It
		// is HTML built around the payment error URL, and the link movement method makes its links
		// tappable. The dialog ID still decides the OK behaviour.
		if (BillingStateManager.isGoogleBillingError(nLastErrorCode)) {
			// Google Billing Error
			textView.setTextColor(getResources().getColor(android.R.color.secondary_text_dark));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			
			String url = RegionManager.getInstance().getPaymentErrorUrl();

			RuntimeLog.d("createErrorDialog() PaymentErrorUrl:" + url);
			errMessage = Html.fromHtml(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_google"), url));
			isSupportMail= true;

		} else {

			// For these error codes no dialog is shown. The activity finishes with result 1, the
			// pending dialog is removed, the lock is cleared and null is returned.
			if (2141192193 == nLastErrorCode ||
				2141192194 == nLastErrorCode ||
				2141192197 == nLastErrorCode ||
				2141192199 == nLastErrorCode ||
				2141192200 == nLastErrorCode ||
				2141192201 == nLastErrorCode) {
				// Amazon Billing Error
				// Cancellation decision 
				RuntimeLog.d("createErrorDialog() : Amazon PurchaseRequestStatus FAILED");
				// The activity is finished first and the pending dialog removed, then the lock is
				// released.
				finishWithResult(1);
				removeDialog(this.currentDialogId);
				this.currentDialogId = -1;
				return null;
				
			} else if (
					2140143617 == nLastErrorCode ||
					2140143618 == nLastErrorCode ||
					2140143621 == nLastErrorCode ||
					2140143623 == nLastErrorCode ||
					2140143624 == nLastErrorCode ||
					2140143625 ==nLastErrorCode) {
				// Amazon Billing Error
				// Cancellation decision 
				RuntimeLog.d("createErrorDialog() : Amazon PurchaseRequestStatus FAILED");
				finishWithResult(1);
				removeDialog(this.currentDialogId);
				this.currentDialogId = -1;
				return null;
			} else {
				// The last digit of the dialog ID picks the message, and the hundreds digit picks
				// the OK behaviour below. For example, 1202 shows the login error text and the
				// contact button, and its OK finishes with result 1.
				switch (dialogId) {

					// Communication error dialog
					case 1000:
					case 1100:
					case 1200:
						errMessage = getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_comm_error"));
						break;

					// Network error dialog
					case 1001:
					case 1101:
					case 1201:
						errMessage = getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_conn_error"));
						break;

					// Login error dialog
					case 1002:
					case 1102:
					case 1202:
						errMessage = getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_login_error"),
													getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_service_name")));
						isSupportMail = true;
						break;

					// Billing time-out dialog
					case 1003:
					case 1103:
					case 1203:
						errMessage = getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_in_app_billing_time_out"));
						isSupportMail = true;
						break;
					
					case 1004:
					case 1104:
					case 1204:
						errMessage = getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_purchase_limit_exceeded"));
						isSupportMail = true;
						break;

					case 1005:
					case 1105:
					case 1205:
						errMessage = getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_purchase_gcoin_limit_exceeded"));
						isTermsLink = true;
						break;

					// The other error dialog
					case 1006:
					case 1106:
					case 1206:
						errMessage = getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_other_error"),
													getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_service_name")));
						isSupportMail = true;
						break;

					// Coming Soon dialog
					case 1207:
						errMessage = getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_dialog_msg_coming_soon"));
						break;

					// Fatal Error
					default:
						isSupportMail = true;
						break;
				}
			}
		}

		TextView textView2 = (TextView)layout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_error_message"));
		textView2.setText(errMessage);
		textView.setText(errMessage);
		// The error code line is hidden for the coming soon dialog and for this one error code.
		if ((1207 != dialogId)
			&& (2140143621 != nLastErrorCode)) {
			// Error code is not shown for the coming soon dialog and one Amazon error
			TextView errCodeTextView = (TextView)layout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_error_code"));
			errCodeTextView.setText(String.format(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_error_code")), Integer.toHexString(PurchaseErrorCode.getLastErrorCode2())));
		}
		Button button = (Button)layout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ok_button"));

		// OK button process
		switch(dialogId) {
			case 1000:
			case 1001:
			case 1002:
			case 1003:
			case 1004:
			case 1005:
			case 1006:
				button.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	finishWithResult(RESULT_CANCELED);
						// Close dialog
			        	dismissDialog(PurchaseActivityBase.this.currentDialogId);
				        PurchaseActivityBase.this.currentDialogId = -1;
			        }
			    });
				break;
			case 1100:
			case 1101:
			case 1102:
			case 1103:
			case 1104:
			case 1105:
			case 1106:
				button.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
						// Close dialog
			        	dismissDialog(PurchaseActivityBase.this.currentDialogId);
				        PurchaseActivityBase.this.currentDialogId = -1;
			        }
			    });
				break;
			case 1200:
			case 1201:
			case 1202:
			case 1203:
			case 1204:
			case 1205:
			case 1206:
			case 1207:
				button.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
			        	finishWithResult(1);
						// Close dialog
			        	dismissDialog(PurchaseActivityBase.this.currentDialogId);
				        PurchaseActivityBase.this.currentDialogId = -1;
			        }
			    });
				break;
			default:
				// Do nothing
				break;
		}

		// Contact Information Part
		if (isSupportMail) {
			// Contact Button
			Button contactButton = (Button)layout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_contact_button"));
			contactButton.setVisibility(View.VISIBLE);
			contactButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					int versionCode = 0;
					
					try {
						PackageManager pm = getPackageManager();
						PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
						versionCode = info.versionCode;
					} catch (Exception e) {
						
					}
					
					// "Subject" string is a fixed format
					String subject = ServiceManager.getInstance().getServiceId()
								+ "." + PurchaseActivityBase.getAppId()
									+ ".0x"
									+ Integer.toHexString(PurchaseErrorCode.getLastErrorCode2());

					// "Body" string is a fixed format
					String mailTemplate = "\n\n\n" + getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_support_mail_do_not_delete_this_section")) + "\n";
					mailTemplate += getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_support_mail_payment_id"), paymentId) + "\n";
					mailTemplate += getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_support_mail_error_code"), Integer.toHexString(PurchaseErrorCode.getLastErrorCode2())) + "\n";
					mailTemplate += "User Agent: " + ServiceQuery.getUserAgent() + "\n";
					// Extra info is appended only when it is non-null and non-empty.
					if (null != ServiceQuery.getExtraInfo() && 0 != ServiceQuery.getExtraInfo().length()) {
						mailTemplate += ServiceQuery.getExtraInfo();
					}
					String strUri = "mailto:" + RegionManager.getInstance().getSupportEmailAddress();
					Uri uri = Uri.parse(strUri);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, mailTemplate);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// If no app can handle the mailto intent, the exception is swallowed and the
					// dialog stays open.
					try {
						startActivity(intent);
					} catch (Exception ex) {
					}
				}
				
			});
		} else if (isTermsLink) {
			Button termsButton = (Button)layout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_contact_button"));
			termsButton.setVisibility(View.VISIBLE);
			termsButton.setText(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_button_terms")));
			termsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openTermsActivity(true);
				}
				
			});
		}

		// Dialog display style
		int nServiceId = PurchaseActivityBase.getServiceId();
		// Service IDs 11 and 3 get a plain Dialog with a transparent background and black text,
		// and the activity's progress bar area is hidden. All other services get an AlertDialog.
		// Both are non-cancelable and use keyListener.
		if (11 == nServiceId || 3 == nServiceId) {
			
			// Hide "Waiting Intent" Message.
			ViewGroup progressBarArea = (ViewGroup)findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area"));
			if (progressBarArea != null) {
				int nVisibility = progressBarArea.getVisibility();
				if (nVisibility == View.VISIBLE) {
					setViewTreeVisibility(progressBarArea, View.GONE);
					RuntimeLog.v("createErrorDialog() : GONE Waiting ProgressBar");
				}
			}
			
			textView.setTextColor(getResources().getColor(android.R.color.black));
			TextView textCode = (TextView)layout.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_error_code"));
			textCode.setTextColor(getResources().getColor(android.R.color.black));
			
			// "Dialog" of transparent background class.
			RuntimeLog.d("create a transparent error dialog for amazon.");
			Dialog alphaDialog = new Dialog(this);
			alphaDialog.setCancelable(false);
			alphaDialog.setContentView(layout);
			alphaDialog.setOnKeyListener(keyListener);
			alphaDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			// "Dialog" set the background transparent.
			alphaDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			creatingDialog = alphaDialog;

		} else {
			// Create a normal dialog.
			RuntimeLog.d("create a normal error dialog.");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);
			builder.setCancelable(false);
			builder.setOnKeyListener(keyListener);
			creatingDialog = builder.create();
		}

		return creatingDialog;
	}

	/**
	 * Set the visibility of a view group and all its descendants.<br>
	 * @param	rootView	The root view to process.<br>
	 * @param	visibility	See {link android.view.View#setVisibility}.
	 */
	private void setViewTreeVisibility(ViewGroup rootView, int visibility) {
		// Recurses depth first, so descendants are set before their parent.
		int nChildren = rootView.getChildCount();
		for (int i = 0; i < nChildren; i++) {
			View childView = rootView.getChildAt(i);
			if (childView instanceof ViewGroup) {
				setViewTreeVisibility((ViewGroup)childView, visibility);
			} else {
				childView.setVisibility(visibility);
			}
		}
		// Set parent ViewGroup visibility
		rootView.setVisibility(visibility);
	}
 
	/**
	 * Notifies you of the purchase start.<br>
	 */
	protected void notifyPurchaseStarted() {
		// Marks the result unknown until the purchase ends.
		PurchaseMain.setResultUnknown();
	}

	/**
	 * Notifies the end of the purchase.<br>
	 */
	protected void notifyPurchaseFinished() {
		// Marks the result canceled when the purchase ends.
		PurchaseMain.setResultCanceled();
	}
 
	/**
	 * Starts the purchase by specifying the payment Id.<br>
	 * @param purchasePaymentId The payment ID.<br>
	 */
	protected void startPurchaseWithPaymentId(String purchasePaymentId) {
		// Kept both in memory and in storage through PurchaseMain.
		paymentId = purchasePaymentId;
		PurchaseMain.storePaymentId(getApplicationContext(), purchasePaymentId);
	}
 
	/**
	 * Get the payment ID.<br>
	 * @return The payment ID.<br>
	 */
	protected String getPaymentId() {
		return paymentId;
	}

	/**
	 * Passes the item code to PurchaseMain.<br>
	 * @param itemCode item code.<br>
	 */
	protected void forwardToPurchaseMain(String itemCode) {
		PurchaseMain.setItemCode(itemCode);
	}

 
	/**
	 * Get the Activity end determination status.<br>
	 * @return True : The Activity has ended.<br>
	 */
	protected boolean isActivityFinished2() {
		boolean bActivityFinished = isFinishing();
		RuntimeLog.d(this.getClass().getSimpleName() + " isActivityFinished() isFinished:" + bActivityFinished);
		return bActivityFinished;
	}

	/**
	 * Determine that can dismiss dialog.<br>
	 * @return true: Can dismiss dialog<br>
                      false:Cannot dismiss dialog<br>
	 */
	protected boolean isDismissable() {
		return dismissable;
	}

	/**
	 * Set that can dismiss dialog.<br>
	 * @param dismissable Whether or not to disable dismiss dialog.<br>
	 */
	protected void setDismissable(boolean dismissable) {
		this.dismissable = dismissable;
	}


	/**
	* Determine current Activity start with valid process.<br>
	* @param savedInstanceState Bundle.<br>
	* @return The launch of Activity is valid.<br>
	*/
	protected boolean isValidateLaunch2(Bundle savedInstanceState) {
		// With no saved state the launch counts as valid. Otherwise it is valid only if the pid
		// stored by onSaveInstanceState equals the current pid, so state restored into a new
		// process fails. A missing "pid" reads as -1, which never matches.
		boolean bValidLaunch = true;
		if (null != savedInstanceState) {
			int savedPid = savedInstanceState.getInt("pid", -1);
			RuntimeLog.v("isValidateLaunch() savedPid:" + savedPid);
			int currentPid = android.os.Process.myPid();
			RuntimeLog.v("isValidateLaunch() currentPid:" + currentPid);
			if (savedPid == currentPid) {
				bValidLaunch = true;
			} else {
				bValidLaunch = false;
			}
		}
		RuntimeLog.v("isValidateLaunch() ret:" + bValidLaunch);
		return bValidLaunch;
	}


	/**
	 * Requests the orientation when the activity's orientation is SCREEN_ORIENTATION_BEHIND.<br>
	 * @param isPortrait true: portrait, false: landscape.<br>
	 */
	protected void setScreenOrientation2(boolean isPortrait) {
		RuntimeLog.v("setScreenOrientation() isPortrait:" + isPortrait);
		int nActivityOrientation = 0;
		try {
			ActivityInfo actInfo = getPackageManager().getActivityInfo(getComponentName(), 0);
			nActivityOrientation = actInfo.screenOrientation;

			// Only activities declared with SCREEN_ORIENTATION_BEHIND get an explicit orientation.
			// If the lookup throws, the orientation is requested anyway.
			if (ActivityInfo.SCREEN_ORIENTATION_BEHIND != nActivityOrientation) {
				RuntimeLog.v("not SCREEN_ORIENTATION_BEHIND return");
				return;
			}
		} catch (Exception ex) {
		}

		if (isPortrait) {
			// portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			// landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

}
