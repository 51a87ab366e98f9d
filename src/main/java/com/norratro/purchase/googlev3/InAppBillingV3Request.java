package com.norratro.purchase.googlev3;

/**
 * Google Play 課金サービスへの要求の種類
 */
enum InAppBillingV3Request {
	SETUP,
	LAUNCH_PURCHASE_FLOW,
	HANDLE_ACTIVITY_RESULT,
	QUERY_INVENTORY,
	CONSUME_PURCHASE
}
