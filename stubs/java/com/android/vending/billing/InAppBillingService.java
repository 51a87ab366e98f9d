/*
 * Stand-in for the in-app billing service of the Google Play Store app (bound through the action
 * com.android.vending.billing.InAppBillingService.BIND). It keeps the purchases the user owns and has not
 * consumed, and answers as a user who does not pay: the purchase screen is left without paying. Only a
 * test's own call (setPaying) makes the user pay; the purchases are then signed with the key the test
 * gives, as Google Play signs them with the app's key. closePurchaseScreen gives what the purchase screen
 * opened by the last buy intent returns to the app.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

    private final Context context;
    private final SecureRandom random = new SecureRandom();
    /** purchase token -> {purchase data, signature} of the owned, not consumed purchases */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private PrivateKey signingKey;
    private Instrumentation.ActivityResult screenResult;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    /** From now on the user pays; purchases are signed with this key. */
    public synchronized void setPaying(PrivateKey signingKey) {
        this.signingKey = signingKey;
    }

    /** The result the purchase screen of the last buy intent returns when it closes. */
    public synchronized Instrumentation.ActivityResult closePurchaseScreen() {
        return screenResult;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        Bundle bundle = new Bundle();
        for (String[] purchase : owned.values()) {
            if (sku.equals(productId(purchase[0]))) {
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
        }
        Intent answer = new Intent();
        if (signingKey == null) {
            answer.putExtra("RESPONSE_CODE", 1);
            screenResult = new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, answer);
        } else {
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            String data;
            try {
                data = new JSONObject()
                        .put("orderId", "GPA." + Math.abs(random.nextLong()))
                        .put("packageName", packageName)
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", token)
                        .toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            String signature = sign(data);
            owned.put(token, new String[] {data, signature});
            answer.putExtra("RESPONSE_CODE", 0);
            answer.putExtra("INAPP_PURCHASE_DATA", data);
            answer.putExtra("INAPP_DATA_SIGNATURE", signature);
            screenResult = new Instrumentation.ActivityResult(Activity.RESULT_OK, answer);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }

    private static String productId(String data) {
        try {
            return new JSONObject(data).getString("productId");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(signingKey);
            signature.update(data.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
