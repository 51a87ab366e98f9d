package com.norratro.purchase.googlev3;

/**
 * Google Play 課金処理のコールバックインターフェイス
 */
public interface PurchaseListener extends InAppBillingV3Listener {
}
