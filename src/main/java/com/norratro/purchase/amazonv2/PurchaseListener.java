package com.norratro.purchase.amazonv2;

public interface PurchaseListener {

	public void onFinishPurchase(String purchaseCode, String sandboxItemCode);
	public void onCancelPurchase();

	void onPreStartIntent();
	public void showDialogWithError(final IAPV2DialogCode dialogId);
}
