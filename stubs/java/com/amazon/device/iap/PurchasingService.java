/*
 * Stand-in for the Amazon In-App Purchasing API v2 (Amazon Appstore SDK) and the Appstore behind it. Each
 * request answers later on the main thread through the registered listener, as the Appstore does. The
 * Appstore keeps the receipts of the purchases the app has not fulfilled yet and hands them out again on
 * getPurchaseUpdates until notifyFulfillment. Its user does not pay: a purchase fails, unless a test's own
 * call (setPaying) makes the user pay.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class PurchasingService {

    private static final UserData USER = new UserData("amzn1.account." + UUID.randomUUID(), "US");
    private static final List<Receipt> unfulfilled = new ArrayList<Receipt>();
    private static PurchasingListener listener;
    private static boolean paying = false;

    private PurchasingService() {
    }

    /** A test's call: the Appstore's user pays for purchases (true) or not (false, the default). */
    public static synchronized void setPaying(boolean pay) {
        paying = pay;
    }

    public static synchronized void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        deliver(new Runnable() {
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, USER));
            }
        });
        return requestId;
    }

    public static synchronized RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final PurchaseResponse response;
        if (paying) {
            Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, System.currentTimeMillis());
            unfulfilled.add(receipt);
            response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.SUCCESSFUL, USER, receipt);
        } else {
            response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, USER, null);
        }
        deliver(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    public static synchronized RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(requestId, USER, new ArrayList<Receipt>(unfulfilled), false);
        deliver(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
        return requestId;
    }

    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Iterator<Receipt> it = unfulfilled.iterator(); it.hasNext();) {
            if (it.next().getReceiptId().equals(receiptId)) {
                it.remove();
            }
        }
    }

    private static void deliver(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
