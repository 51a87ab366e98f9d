package com.norratro.purchase.googlev3;

/**
 * 何もしないPurchaseListenerを提供します。
 */
final class PurchaseListenerFactory {

	private static final PurchaseListener NULL_LISTENER = new PurchaseListener() {
		@Override
		public void onFinish() {
			BillingLogger.verboseIfVerboseEnabled("NullListener onFinish");
		}

		@Override
		public void onError(InAppBillingV3ErrorCode errorCode) {
			BillingLogger.verbose("NullListener onError", errorCode);
		}

		@Override
		public void onResult(String data, String message) {
			BillingLogger.verbose("NullListener onResult", data, message);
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
