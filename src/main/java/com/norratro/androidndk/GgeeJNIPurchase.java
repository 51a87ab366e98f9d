/*
 * Bridges native callers to a purchase SDK. Each entry point reads its inputs from a String array
 * and substitutes GgeeJNI.getAccessToken() when the token slot is null. It writes its results back
 * into the same array and returns an int status. The interactive flows build a Purchase that has
 * this object as its result listener, start an SDK activity on the UI thread, and block the
 * calling thread on the shared static ConditionVariable until onResult, or onActivityResult for
 * showTerms, opens it. The static query methods run synchronously and map a caught
 * IllegalArgumentException to -5, IOException to -6 and, where caught, any other Exception to
 * -32768.
 */
package com.norratro.androidndk;

import android.os.ConditionVariable;

import com.norratro.GgeeSdk;
import com.norratro.Purchase;
import com.norratro.PurchaseOnResultListener;
import com.norratro.PurchasedInfo;

import java.io.IOException;

public class GgeeJNIPurchase implements PurchaseOnResultListener {
	/**
	 * The three start methods pass this request code; the coin and terms flows pass 0 instead.
	 */
	private static final int PURCHASE_REQUEST_CODE = 123;
	
	/**
	 * Only showTerms sets this, and only while it waits, so onActivityResult does nothing for the
	 * other flows.
	 */
	private static boolean mWaitForActivity = false;
	/**
	 * Static, so every instance and the terms flow share one gate; ConditionVariable.open releases
	 * every thread waiting in block.
	 */
	private static ConditionVariable mLock = new ConditionVariable();
	/**
	 * Status stored by onResult; the start methods preset it to -9, which is returned if the wait
	 * ends without onResult writing a status.
	 */
	private int mResult;
	private String mItemCode;
	private String mPaymentId;
	
	/**
	 * Needed for the terms flow because showTerms creates no Purchase, so no listener exists to
	 * call onResult.
	 */
	public static void onActivityResult () {
		if (mWaitForActivity) {
			mLock.open();
		}
	}

    /**
     * block() returns at once if the variable is already open, so a result that arrives before the
     * wait starts is not lost. close() then re-arms the variable so the next wait blocks.
     */
    private static void waitForResult () {
    	mLock.block();
        mLock.close();
    }
    
	/**
	 * Listener callback: the ids are kept only for status 0, and all fields are written before
	 * open() releases the waiting thread that reads them.
	 */
	public void onResult (Purchase p, int status, String item_code, String payment_id) {
		mResult = status;
		if (status == 0) {
			mItemCode = item_code;
			mPaymentId = payment_id;
		}
		mLock.open();
	}

	/**
	 * Prevents the ids of one flow from leaking into a later flow that fails; mResult is kept so
	 * the caller can still return it.
	 */
	private void clearResult () {
		mItemCode = null;
		mPaymentId = null;
	}
	
	private Purchase newPurchase (String access_token) {
        Purchase p = new Purchase(access_token);
        p.setResultListener(this);
		return p;
	}
	
	/**
	 * params is in/out. It takes [0] as the token or null and [1] as the icon dir. On status 0 it
	 * returns [0] as the payment id and [1] as the item code. The call blocks until the purchase
	 * activity reports back.
	 */
	public int start (String[] params) {
		String accessToken = params[0];
		String iconDir = params[1];
		
        if (accessToken == null) {
            accessToken = GgeeJNI.getAccessToken();
        }
        // A relative dir is placed under /assets/, e.g. "icons" becomes "/assets/icons". An empty
        // string throws at charAt(0).
        if (iconDir.charAt(0) != '/') {
            iconDir = "/assets/" + iconDir;
        }

        final Purchase p = newPurchase(accessToken);
        p.setIconDir(iconDir);
		
		mResult = -9;
		// The activity must be started from the UI thread, while this thread parks in
		// waitForResult; p is final so the Runnable can capture it.
		GgeeJNI.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				GgeeSdk.getInstance().startPurchaseActivityForResult(p, PURCHASE_REQUEST_CODE);
			}
		});
		waitForResult();
		if (mResult == 0) {
			params[0] = mPaymentId;
			params[1] = mItemCode;
		}
		clearResult();
		
		return mResult;
	}

	/**
	 * Same flow as start, with [1] as an item list and [2] as the icon dir, passed on as given
	 * without the /assets/ prefixing.
	 */
	public int startSetItemList (String[] params) {
		String accessToken = params[0];
		String itemList = params[1];
		String iconDir = params[2];

        if (accessToken == null) {
            accessToken = GgeeJNI.getAccessToken();
        }

        final Purchase p = newPurchase(accessToken);
        p.setItemList(itemList);
        p.setIconDir(iconDir);
		
		mResult = -9;
		GgeeJNI.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				GgeeSdk.getInstance().startPurchaseActivityForResult(p, PURCHASE_REQUEST_CODE);
			}
		});
		waitForResult();
		if (mResult == 0) {
			params[0] = mPaymentId;
			params[1] = mItemCode;
		}
		clearResult();
		
		return mResult;
	}
	
	/**
	 * Preselects one item code. On success only params[0] is replaced, with the payment id, and
	 * params[1] keeps the caller's item code.
	 */
	public int startSetItemId (String[] params) {
		String accessToken = params[0];
        if (accessToken == null) {
            accessToken = GgeeJNI.getAccessToken();
        }
		String itemCode = params[1];
		String iconDir = params[2];

        final Purchase p = newPurchase(accessToken);
        p.setItemCode(itemCode);
        p.setIconDir(iconDir);

		mResult = -9;
		GgeeJNI.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				GgeeSdk.getInstance().startPurchaseActivityForResult(p, PURCHASE_REQUEST_CODE);
			}
		});
		waitForResult();
		if (mResult == 0) {
			params[0] = mPaymentId;
		}
		clearResult();

		return mResult;
	}

	/**
	 * Synchronous query with no activity. isPurchased[0] becomes 1 or 0. params become the order
	 * date and item code when purchased, or two empty strings otherwise. Exceptions other than the
	 * two caught ones propagate to the caller.
	 */
	public static int isPurchased (String[] params, int[] isPurchased) {
		String access_token = params[0];
		String paymentId = params[1];
        if (access_token == null) {
            access_token = GgeeJNI.getAccessToken();
        }

        Purchase p = new Purchase(access_token);
		int result = -5;
		try {
			boolean purchased = p.queryIsPurchasedPaymentId(paymentId);
			isPurchased[0] = purchased ? 1 : 0;
			if (purchased) {
				PurchasedInfo pi = p.queryPurchasedInfoByPaymentId(paymentId);
				params[0] = pi.getPurchasedOrderDate();
				params[1] = pi.getPurchasedItemCode();
			}
			else {
				params[0] = "";
				params[1] = "";
			}
			result = 0;
		}
		catch (IllegalArgumentException e1) {
		}
		catch (IOException e2) {
			result = -6;
		}
		return result;
	}

	/**
	 * params[0] receives the history string for item [1] and date argument [2]; is_only_purchased
	 * is passed to the SDK unchanged.
	 */
	public static int getPurchaseHistory (String[] params, int is_only_purchased) {
		String access_token = params[0];
		String itemCode = params[1];
		String oderDateFrom = params[2];

        if (access_token == null) {
            access_token = GgeeJNI.getAccessToken();
        }

        Purchase p = new Purchase(access_token);
        p.setItemCode(itemCode);

		int result = -5;
		try {
			String history = p.queryHistoryString(oderDateFrom, is_only_purchased);
			params[0] = history;
			result = 0;
		}
		catch (IllegalArgumentException e1) {
		}
		catch (IOException e2) {
			result = -6;
		}
		return result;
	}
	
	public int setBackgroundImageFile(String filepath, int convertType) {
		return 0;
	}

	public int setBackgroundImage(byte[] data, int convertType) {
		return 0;
	}
	
	/**
	 * The catch-all has to stay after the specific catches, because Java rejects a later catch
	 * that an earlier, broader one makes unreachable.
	 */
	public static int getItemList (String[] params) {
		String accessToken = params[0];
        if (accessToken == null) {
            accessToken = GgeeJNI.getAccessToken();
        }
        Purchase p = new Purchase(accessToken);
		
		int result = -5;
		try {
			params[0] = p.queryItemList();
			result = 0;
		}
		catch (IllegalArgumentException e1) {
		}
		catch (IOException e2) {
			result = -6;
		}
		catch (Exception e3) {
			result = -32768;
		}
		return result;
	}

	public static int getItemInfo (String[] params) {
		String accessToken = params[0];
		String itemCode = params[1];

        if (accessToken == null) {
            accessToken = GgeeJNI.getAccessToken();
        }
        Purchase p = new Purchase(accessToken);
        p.setItemCode(itemCode);

		int result = -5;
		try {
			params[0] = p.queryItemInfo();
			result = 0;
		}
		catch (IllegalArgumentException e1) {
		}
		catch (IOException e2) {
			result = -6;
		}
		catch (Exception e3) {
			result = -32768;
		}
		return result;
	}

	public static int getUserCoinBalance (String[] params) {
		String accessToken = params[0];
        if (accessToken == null) {
            accessToken = GgeeJNI.getAccessToken();
        }
        Purchase p = new Purchase(accessToken);
		
		int result = -5;
		try {
			params[0] = p.queryUserCoinBalance();
			result = 0;
		}
		catch (IllegalArgumentException e1) {
		}
		catch (IOException e2) {
			result = -6;
		}
		catch (Exception e3) {
			result = -32768;
		}
		return result;
	}

	/**
	 * result_code[0] carries the SDK's own purchase code, kept apart from this method's
	 * 0/-5/-6/-32768 call status.
	 */
	public static int startItemPurchase (String[] params, int[] result_code) {
		String accessToken = params[0];
		String itemCode = params[1];

        if (accessToken == null) {
            accessToken = GgeeJNI.getAccessToken();
        }
        Purchase p = new Purchase(accessToken);
        p.setItemCode(itemCode);

		int result = -5;
		try {
			int code = p.startItemPurchase();
			result_code[0] = code;
			result = 0;
		}
		catch (IllegalArgumentException e1) {
		}
		catch (IOException e2) {
			result = -6;
		}
		catch (Exception e3) {
			result = -32768;
		}
		return result;
	}

	public static int getPaymentId (String[] params) {
		String accessToken = params[0];
		String itemCode = params[1];

        if (accessToken == null) {
            accessToken = GgeeJNI.getAccessToken();
        }
        Purchase p = new Purchase(accessToken);
        p.setItemCode(itemCode);

		int result = -5;
		try {
			String paymentId = p.queryPaymentId();
			params[0] = paymentId;
			result = 0;
		}
		catch (IllegalArgumentException e1) {
		}
		catch (IOException e2) {
			result = -6;
		}
		catch (Exception e3) {
			result = -32768;
		}
		return result;
	}

	/**
	 * result_code[0] is 0 when completeItemPurchase returns true and 1 when it returns false. The
	 * return value reports only whether the call finished without an exception.
	 */
	public static int completeItemPurchase (String[] params, int[] result_code) {
		String accessToken = params[0];
		String itemCode = params[1];
		String paymentId = params[2];
		
		if (accessToken == null) {
			accessToken = GgeeJNI.getAccessToken();
		}
		Purchase p = new Purchase(accessToken);
		p.setItemCode(itemCode);
		
		int result = -5;
		try {
			boolean r = p.completeItemPurchase(paymentId);
			result_code[0] = r ? 0 : 1;
			result = 0;
		}
		catch (IllegalArgumentException e1) {
		}
		catch (IOException e2) {
			result = -6;
		}
		catch (Exception e3) {
			result = -32768;
		}
		return result;
	}
	
	public static int getPurchaseOption (String[] params) {
		String accessToken = params[0];
        if (accessToken == null) {
            accessToken = GgeeJNI.getAccessToken();
        }
        Purchase p = new Purchase(accessToken);
		
		int result = -5;
		try {
			params[0] = p.queryPurchaseOption();
			result = 0;
		}
		catch (IllegalArgumentException e1) {
		}
		catch (IOException e2) {
			result = -6;
		}
		catch (Exception e3) {
			result = -32768;
		}
		return result;
	}

	public static int getCoinList (String[] params) {
		String accessToken = params[0];
		String itemCode = params[1];
		String purchaseOption = params[2];
		
		if (accessToken == null) {
			accessToken = GgeeJNI.getAccessToken();
		}
		Purchase p = new Purchase(accessToken);
		p.setItemCode(itemCode);
		
		int result = -5;
		try {
			params[0] = p.queryCoinList(purchaseOption);
			result = 0;
		}
		catch (IllegalArgumentException e1) {
		}
		catch (IOException e2) {
			result = -6;
		}
		catch (Exception e3) {
			result = -32768;
		}
		return result;
	}

	/**
	 * Builds the Purchase inside the Runnable, on the UI thread, and launches coin selection with
	 * request code 0. It then returns whatever status the lock holder left in mResult.
	 */
	public int startCoinSelect (String accessToken, final String itemCode) {
		if (accessToken == null) {
			accessToken = GgeeJNI.getAccessToken();
		}
		
		final String s = accessToken;
		GgeeJNI.getActivity().runOnUiThread(new Runnable() {
			public void run() {
	            Purchase p = newPurchase(s);
	            p.setItemCode(itemCode);
				GgeeSdk.getInstance().startCoinSelectPurchaseActivityForResult(p, 0);
			}
		});
		waitForResult();
		
		return mResult;
	}
	
	/**
	 * The final parameters let the Runnable copy the purchase option and coin id into the Purchase
	 * before launching the charge activity.
	 */
	public int startCoinCharge (String accessToken, final String purchaseOption, final int coinid) {
		if (accessToken == null) {
			accessToken = GgeeJNI.getAccessToken();
		}
		
		final String s = accessToken;
		GgeeJNI.getActivity().runOnUiThread(new Runnable() {
			public void run() {
	            Purchase p = newPurchase(s);
	            p.setPurchaseOption(purchaseOption);
	            p.setCoinId(coinid);
				GgeeSdk.getInstance().startCoinChargePurchaseActivityForResult(p, 0);
			}
		});
		waitForResult();
		
		return mResult;
	}
	
	/**
	 * Raises the flag before launching so that onActivityResult will open the lock. It lowers the
	 * flag after waking so that later activity results do not open it.
	 */
	public static void showTerms () {
		mWaitForActivity = true;
		GgeeJNI.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				GgeeSdk.getInstance().startShowTermsPurchaseActivityForResult(0);
			}
		});
		waitForResult();
		mWaitForActivity = false;
	}
	
}
