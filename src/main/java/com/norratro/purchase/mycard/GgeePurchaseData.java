/*
 * Holds the fields for one MyCard purchase. The request inputs (app id, token, coin id, social
 * flag, session key) are set before registration, and MyCardRegister copies the transaction id,
 * coin name and price in from the server response. The input accessors are synchronized on the
 * instance. The two required strings, app id and access token, reject empty values with
 * IllegalArgumentException.
 */
package com.norratro.purchase.mycard;

import com.norratro.purchase.googlev3.BillingLogger;

final class GgeePurchaseData {

    ////////////////////////////////////////////////////////////////////////
    // params
    ////////////////////////////////////////////////////////////////////////
    private String appId = "";
    private String accessToken = "";
    /**
     * Zero until set; MyCardPurchase.extractData7 stores -1 when the intent lacks coinId and
     * rejects any value of 0 or below.
     */
    private int coinId = 0;
    private String settlementType = "";
    private boolean socialGame = false;
    private String sessionKey = "";

    ////////////////////////////////////////////////////////////////////////
    // response from registerMyCard
    ////////////////////////////////////////////////////////////////////////
    private String coinPrice = "";
    private String ggeeTxId = "";
    /**
     * Unlike the other strings, starts as null; MyCardPurchase treats a null here as a reason to
     * refuse opening the payment dialog.
     */
    private String coinName;

    GgeePurchaseData() {
    }

    // synchronized accessor
    final synchronized String getAppId() {
        return appId;
    }

    final synchronized void setAppId(final String appIdParam) {
        BillingLogger.verbose("setAppId",appIdParam);
        // A null argument fails on length() with NullPointerException; only the empty string gets
        // IllegalArgumentException.
        if (appIdParam.length() == 0) {
            throw new IllegalArgumentException();
        }
        appId = appIdParam;
    }

    // synchronized accessor
    final synchronized String getAccessToken() {
        return accessToken;
    }

    final synchronized void setAccessToken(
            final String accessTokenParam) {
        BillingLogger.verbose("setAccessToken",accessTokenParam);
        if (accessTokenParam.length() == 0) {
            throw new IllegalArgumentException();
        }
        accessToken = accessTokenParam;
    }

    final synchronized int getCoinId() {
        return coinId;
    }

    final synchronized void setCoinId(final int coinIdParam) {
        BillingLogger.verbose("setCoinId",coinIdParam);
        coinId = coinIdParam;
    }

    final synchronized boolean isSocialGame() {
        return socialGame;
    }

    final synchronized void setSocialGame(final boolean isSocialGameParam) {
        BillingLogger.verbose("setSocialGame",isSocialGameParam);
        socialGame = isSocialGameParam;
    }

    final synchronized String getSessionKey() {
        return sessionKey;
    }

    final synchronized void setSessionKey(final String sessionKeyParam) {
        BillingLogger.verbose("setSessionKey",sessionKeyParam);
        sessionKey = sessionKeyParam;
    }

    /**
     * Parses the stored text as a float and truncates toward zero, so "150.75" gives 150; the
     * empty default or non-numeric text throws NumberFormatException.
     */
    public int getCoinPrice() {
        // Price by registerMyCard response
        return (int) Float.parseFloat(coinPrice);
    }

    public void setCoinPrice(String coinPrice) {
        BillingLogger.verbose("setmCoinPrice",coinPrice);
        this.coinPrice = coinPrice;
    }

    public String getGgeeTxId() {
        return ggeeTxId;
    }

    public void setGgeeTxId(String ggeeTxId) {
        BillingLogger.verbose("setmGgeeTxId",ggeeTxId);
        this.ggeeTxId = ggeeTxId;
    }

    public String toString() {
        return "GgeePurchase [mAppId=" + appId + ", mAccessToken="
                + accessToken + ", mCoinId=" + coinId + ", mSettlementType="
                + settlementType + ", mIsSocialGame=" + socialGame
                + ", mSessionKey=" + sessionKey + ", mCoinPrice=" + coinPrice
                + ", mGgeeTxId=" + ggeeTxId + ", mCoinName=" + coinName  + "]";
    }

    public String getCoinName() {
        return coinName;
    }

    public void setCoinName(String coinName) {
        this.coinName = coinName;
    }
}
