/*
 * Shows a wait screen while a MyCard purchase starts on a background thread, then closes with a
 * result. onCreate checks the launch and the caller, picks a layout from the "isSocial" extra and
 * resolves the app id. It then builds MyCardPurchase with the inner callback and calls
 * validateIntent and runPurchase3. The callback's onReady sets purchaseStarted, so the next
 * onResume finishes with RESULT_OK. onError maps each error code to a dialog id on the main
 * thread.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norratro.purchase.mycard.MyCardCallback;
import com.norratro.purchase.mycard.MyCardPurchase;
import com.norratro.purchase.mycard.MyCardPurchaseDialogCode;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ResourceLoader;

public final class MyCardPurchaseActivity extends PurchaseActivityBase
{
	/** {@inheritDoc} */
	@Override
	public String getPageName()
	{
		return "purchase/mycard_billing";
	}

	private MyCardPurchase purchaseManager;

	/**
	 * Starts as true and is restored from the "keyIsFirst" entry of the saved state. In social
	 * mode a false value makes runPurchase3 post a cancel.
	 */
	private boolean isFirst = true;
	private boolean isSocial;

	/**
	 * Set only by onReady; read by onResume so that returning to this activity after the purchase
	 * has started finishes it with RESULT_OK.
	 */
	private boolean purchaseStarted = false;

	private Dialog dialog = null;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RuntimeLog.v("onCreate()");

		if (!isValidateLaunch2(savedInstanceState))
		{
			RuntimeLog.w("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}

		if (savedInstanceState != null)
		{
			isFirst = savedInstanceState.getBoolean("keyIsFirst", true);
		}

		ComponentName caller = getCallingActivity();
		if (caller == null)
		{
			RuntimeLog.w("onCreate() FATAL ERROR OCCURRED! -> finish()");
			finish();
			return;
		}

		RuntimeLog.v("onCreate() getCallingActivity():" + caller);

		// The activity is dismissable unless it was launched by ChargeCoinActivity, and only then
		// is the shared error code reset.
		this.setDismissable(!ChargeCoinActivity.class.getName().equals(
				caller.getClassName()));
		RuntimeLog.v("onCreate() isDirectStarted():" + isDismissable());

		if (isDismissable())
			PurchaseErrorCode.resetErrorCode();

		Intent intent = getIntent();

		isSocial = intent.getBooleanExtra("isSocial", false);
		if (isSocial)
		{
			RuntimeLog.v("setContentView : Social");
			this.setContentView(PackageResource.getInstance().getIdentifier("layout", "ggee_purchase_wait_no_frame"));
		}
		else
		{
			RuntimeLog.v("setContentView : Console");
			this.setContentView(PackageResource.getInstance().getIdentifier("layout", "ggee_purchase_wait"));
		}

		// If no app id is set yet, it comes from the "appId" extra; when that extra is absent the
		// activity finishes before a purchase manager exists.
		if (getAppId() == null || getAppId().length() == 0)
		{
			String appId = getIntent().getStringExtra("appId");
			if (appId == null)
			{
				finish();
				return;
			}

			setAppId(appId);
		}

		// Must be created before validateIntent and runPurchase3, because both call into
		// purchaseManager.
		purchaseManager = MyCardPurchase.create(getApplicationContext(), this,
				getAppId(), new DialogEventHandler());

		validateIntent(intent, isSocial);

		runPurchase3();
	}

	@Override
	public void onResume()
	{
		RuntimeLog.v("onResume()");
		super.onResume();

		if (purchaseStarted)
		{
			finishWithResult(RESULT_OK);
		}
	}

	@Override
	public void onRestart()
	{
		RuntimeLog.v("onRestart()");
		super.onRestart();
	}

	@Override
	public void onDestroy()
	{
		RuntimeLog.v("onDestroy()");
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Returns true without calling super, so every key event, Back included, is consumed while
		// this screen is shown.
		return true;
	}

	@Override
	public void finishWithResult(int resultCode)
	{
		super.finishWithResult(resultCode);
	}

	@Override
	public void finishWithResultIntent(int resultCode, Intent data)
	{
		super.finishWithResultIntent(resultCode, data);
	}

	private class DialogEventHandler implements MyCardCallback
	{

		@Override
		public void onError(final MyCardPurchaseDialogCode errorCode)
		{
			// showDialog must run on the UI thread, so the callback posts to the main looper
			// whatever thread it is called on. Codes without a case show no dialog.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					switch (errorCode)
					{
					case DIALOG_ID_CONNECTION_ERROR:
						showDialog(1001);
						break;
					case DIALOG_ID_COMMNICATION_ERROR:
						showDialog(1000);
						break;
					case DIALOG_ID_OTHER_ERROR:
						showDialog(1006);
						break;
					case DIALOG_ID_OTHER_ERROR_ALL_FINISH:
						showDialog(1206);
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onReady()
		{
			RuntimeLog.d("onPreStartIntent");
			purchaseStarted = true;
			hideProgress();
		}
	}

	/**
	 * <div lang="ja">インテントの値チェック</div>
	 */
	protected boolean validateIntent(final Intent intent, boolean isSocial)
	{
		if (isSocial)
		{
			ResourceLoader.prepare(getApplicationContext());
			// In social mode the store URL plus "game/" is resolved after ResourceLoader.prepare
			// and passed to extractData7 with the intent.
			String storeUrlAppId = ResourceLoader.resolveUrl(getApplicationContext(),ServiceUrls.getStoreUrl() + "game/", true, true);
			return purchaseManager.extractData7(intent, storeUrlAppId);
		}
		else
		{
			return true;
		}

	}

	protected void runPurchase3()
	{
		RuntimeLog.v("runPurchase()");

		final Activity activity = this;

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Handler handler;

				// For a social launch that is not the first, RESULT_CANCELED is posted to the main
				// thread. Execution still falls through to start below.
				if (isSocial && !isFirst)
				{
					handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							notifyPurchaseFinished();
							finishWithResult(RESULT_CANCELED);
						}
					});
				}

				try
				{
					// Runs off the UI thread. A RuntimeException is recorded as the EXTRA_INVALD
					// internal error, and dialog 1006 is then posted to the main thread.
					purchaseManager.start(activity);
				}
				catch (RuntimeException e)
				{
					PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));

					handler = new Handler(Looper.getMainLooper());
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showDialog(1006);
						}
					});
				}
			}
		});
		thread.start();
	}

	protected void hideProgress()
	{
		ProgressBar progress = (ProgressBar) findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_progressbar"));
		progress.setVisibility(View.INVISIBLE);

		// The text view is looked up and hidden only in the non-social layout.
		if (!isSocial)
		{
			TextView text = (TextView) findViewById(PackageResource.getInstance().getIdentifier("id", "ggee_progressbar_txt"));
			text.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog = super.onCreateDialog(id);
		// Only a non-null dialog replaces the stored one, so the field keeps the last dialog
		// created.
		if (dialog != null)
		{
			this.dialog = dialog;
		}

        return dialog;
    }

}
