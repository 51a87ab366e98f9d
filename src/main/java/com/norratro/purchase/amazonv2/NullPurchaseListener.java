/*
 * A null-object PurchaseListener whose callbacks only log, so callers can invoke listener methods
 * without checking for null. There is one instance, created when the class loads and returned by
 * getInstance.
 */
package com.norratro.purchase.amazonv2;

import com.norratro.purchase.googlev3.BillingLogger;

/**
 * @brief PurchaseListenerのnullクラス
 */
public class NullPurchaseListener implements PurchaseListener {
    /**
     * The constructor is private, so getInstance always hands out this same object.
     */
    private static NullPurchaseListener instance = new NullPurchaseListener();

    private NullPurchaseListener() {
        BillingLogger.verboseIfVerboseEnabled("IAPV2NullListener");
    }

    public static NullPurchaseListener getInstance() {
        BillingLogger.verboseIfVerboseEnabled("IAPV2NullListener getInstance");
        return instance;
    }

    /**
     * Logs the balance and payment id and does nothing else. Nothing is shown to the user.
     */
    @Override
    public void onFinishPurchase(String coinBalance, String paymentId) {
        BillingLogger.verbose("IAPV2NullListener onFinishPurchase" , coinBalance, paymentId);
    }

    @Override
    public void onCancelPurchase() {
        BillingLogger.verboseIfVerboseEnabled("IAPV2NullListener OnCancelPurchase");
    }

    @Override
    public void showDialogWithError(final IAPV2DialogCode dialogId) {
        // Swallows the error dialog request, so with this listener a failure is visible only
        // through the stored error code.
        BillingLogger.verbose("IAPV2NullListener showDialogWithError", dialogId);
    }

    @Override
    public String toString() {
        return "IAPV2NullListener";
    }

    @Override
    public void onPreStartIntent()
    {
        BillingLogger.verboseIfVerboseEnabled("IAPV2NullListener onPreStartIntent");
    }
}
