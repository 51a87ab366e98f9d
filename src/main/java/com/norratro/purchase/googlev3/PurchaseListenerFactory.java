package com.norratro.purchase.googlev3;

/**
 * 何もしないPurchaseListenerを提供します。
 */
final class PurchaseListenerFactory {

	private static final PurchaseListener NULL_LISTENER = new PurchaseListener() {
		@Override
		public void onCancelPurchase() {
			BillingLogger.verboseIfVerboseEnabled("NullListener onFinish");
		}

		@Override
		public void onBillingSetupFinished(InAppBillingV3ErrorCode errorCode) {
			BillingLogger.verbose("NullListener onError", errorCode);
		}

		@Override
		public void onResult(String coinBalance, String paymentId) {
			BillingLogger.verbose("NullListener onResult", coinBalance, paymentId);
		}

		@Override
		public void onStart() {
			BillingLogger.verboseIfVerboseEnabled("NullListener onStart");
		}

		@Override
		public void showDialog2(InAppBillingV3DialogCode errorCode) {
			BillingLogger.verbose("NullListener showDialog", errorCode);
		}
	};

	static PurchaseListener getNullListener() {
		return NULL_LISTENER;
	}
}
