/*
 * Callbacks a purchase flow uses to report completion, cancellation, intent start and error
 * dialogs.
 */
package com.norratro.purchase.amazonv2;

public interface PurchaseListener {

	public void onFinishPurchase(String coinBalance, String paymentId);
	public void onCancelPurchase();

	void onPreStartIntent();
	public void showDialogWithError(final IAPV2DialogCode dialogId);
}
