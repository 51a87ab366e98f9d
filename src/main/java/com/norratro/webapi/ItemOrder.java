package com.norratro.webapi;

/**
 * アイテムの購入履歴の1件を格納します。
 * 
 */
public class ItemOrder {
    private final int quantity;
    private final boolean purchased;

    /**
     * コンストラクタ
     * 
     * @param orderNo
     *            注文番号
     * @param orderDate
     *            注文日時
     * @param quantity
     *            購入数
     * @param purchased
     *            購入済みか
     */
    public ItemOrder(String orderNo, String orderDate, int quantity, boolean purchased) {
        this.quantity = quantity;
        this.purchased = purchased;
    }

    /**
     * 購入済みかを取得します。
     */
    public boolean isPurchased() {
        return purchased;
    }

    /**
     * 購入数を取得します。
     */
    public int getQuantity() {
        return quantity;
    }
}
