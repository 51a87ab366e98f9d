package com.norratro;

import java.io.IOException;

/**
 * 課金リクエスト
 *
 * アクセストークンと課金画面に渡すパラメータを保持し、課金サーバへの問い合わせを行う。
 */
public class Purchase {

    private final String accessToken;

    private PurchaseOnResultListener resultListener;

    private String iconDir;

    private String itemList;

    private String itemCode;

    private String purchaseOption;

    private int coinId;

    /**
     * コンストラクタ
     *
     * @param accessToken アクセストークン
     */
    public Purchase(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setResultListener(PurchaseOnResultListener listener) {
        this.resultListener = listener;
    }

    public PurchaseOnResultListener getResultListener() {
        return resultListener;
    }

    public void setIconDir(String iconDir) {
        this.iconDir = iconDir;
    }

    public String getIconDir() {
        return iconDir;
    }

    /**
     * @param itemList アイテムリスト(JSON)
     */
    public void setItemList(String itemList) {
        this.itemList = itemList;
    }

    public String getItemList() {
        return itemList;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setPurchaseOption(String purchaseOption) {
        this.purchaseOption = purchaseOption;
    }

    public String getPurchaseOption() {
        return purchaseOption;
    }

    public void setCoinId(int coinId) {
        this.coinId = coinId;
    }

    public int getCoinId() {
        return coinId;
    }

    /**
     * @return 課金画面の背景のrawリソースID (指定なしは-1)
     */
    public int getBackgroundResId() {
        return -1;
    }

    /**
     * @return 課金画面の背景の表示モード
     */
    public int getBackgroundMode() {
        return 0;
    }

    /**
     * @return 課金画面の背景画像データ (指定なしはnull)
     */
    public byte[] getBackgroundBuffer() {
        return null;
    }

    public String queryItemList() throws Exception {
        return SdkPurchaseManager.getInstance().purchaseGetItemList(accessToken);
    }

    public String queryItemInfo() throws Exception {
        return SdkPurchaseManager.getInstance().purchaseGetItemInfo(accessToken, itemCode);
    }

    public String queryUserCoinBalance() throws Exception {
        return SdkPurchaseManager.getInstance().purchaseGetUserCoinBalance(accessToken);
    }

    /**
     * @return コインの状態 (1:購入可 2:コイン不足 3:購入不可)
     */
    public int startItemPurchase() throws Exception {
        return SdkPurchaseManager.getInstance().purchaseStartItemPurchase(accessToken, itemCode);
    }

    public String queryPaymentId() throws Exception {
        return SdkPurchaseManager.getInstance().purchaseGetPaymentId(accessToken, itemCode);
    }

    public boolean completeItemPurchase(String paymentId) throws Exception {
        return SdkPurchaseManager.getInstance().purchaseCompleteItemPurchase(accessToken, itemCode, paymentId);
    }

    public String queryPurchaseOption() throws Exception {
        return SdkPurchaseManager.getInstance().purchaseGetPurchaseOption(accessToken);
    }

    public String queryCoinList(String purchaseOption) throws Exception {
        return SdkPurchaseManager.getInstance().purchaseGetCoinList(accessToken, itemCode, purchaseOption);
    }

    /**
     * 購入済みか確認する
     *
     * @param paymentId ペイメントID
     * @return 購入済みならtrue
     */
    public boolean queryIsPurchasedPaymentId(String paymentId) throws IOException {
        return SdkPurchaseManager.getInstance().purchaseIsPurchased(accessToken, paymentId);
    }

    /**
     * 直前に{@link #queryIsPurchasedPaymentId(String)}で確認したペイメントIDの購入情報
     *
     * @param paymentId ペイメントID
     * @return 購入情報
     */
    public PurchasedInfo queryPurchasedInfoByPaymentId(String paymentId) throws IOException {
        SdkPurchaseManager manager = SdkPurchaseManager.getInstance();
        return new PurchasedInfo(manager.purchasedGetOrderDate(), manager.purchasedGetItemCode());
    }

    /**
     * 購入履歴を取得する
     *
     * @param orderDateFrom 取得開始日
     * @param isOnlyPurchased 1:現在の状態のみ 0:履歴
     * @return 購入履歴(XML)
     */
    public String queryHistoryString(String orderDateFrom, int isOnlyPurchased) throws IOException {
        return SdkPurchaseManager.getInstance().purchaseGetHistory(accessToken, itemCode, orderDateFrom, isOnlyPurchased);
    }
}
