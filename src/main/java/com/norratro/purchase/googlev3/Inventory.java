package com.norratro.purchase.googlev3;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play で所有している(未消費の)購入の一覧
 */
final class Inventory {
	private final List<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();

	void addPurchase(PurchaseInfo purchase) {
		purchases.add(purchase);
	}

	List<PurchaseInfo> getAllPurchases() {
		return purchases;
	}
}
