package com.norratro;

/**
 * 購入済みアイテムの情報
 */
public class PurchasedInfo {

    private final String orderDate;

    private final String itemCode;

    PurchasedInfo(String orderDate, String itemCode) {
        this.orderDate = orderDate;
        this.itemCode = itemCode;
    }

    public String getPurchasedOrderDate() {
        return orderDate;
    }

    public String getPurchasedItemCode() {
        return itemCode;
    }
}
