/*
 * Static steps of the Amazon purchase flow. Each step takes an AmazonPurchaseManager, which
 * supplies the Context, the listener and the shared GgeePurchase state. runGetPaymentId prepares a
 * payment id before buying. The three complete methods report the finished charge to the server,
 * and the two balance methods fetch the user's coin balance. Web API failures go through
 * parseWebApiResultCode, which stores an error code via AmazonErrorCode and shows a dialog through
 * the listener. Callers then see only false or -1.
 */
package com.norratro.purchase.amazonv2;

import android.content.Context;

import com.norratro.purchase.PurchaseMain;
import com.norratro.purchase.googlev3.BillingLogger;
import com.norratro.webapi.AccessTokenResult;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiImpl.JsonResult;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;

import java.security.SecureRandom;

/**
 * @brief 課金処理の各フロー。スタティック関数群
 */
final class PurchaseFlow
{

    /**
     * paymentIdの保存
     * @param context
     * @param ggeePurchase
     * @param paymentId
     */
    private static void setCurrentPaymentId(Context context, GgeePurchase ggeePurchase, String paymentId)
    {
        BillingLogger.verbose("setCurrentPaymentId",context,ggeePurchase,paymentId);
        // Sets the id on the purchase object and also passes it to PurchaseMain.storePaymentId, so
        // both copies stay the same.
        ggeePurchase.setPaymentId(paymentId);
        PurchaseMain.storePaymentId(context, paymentId);
        return;
    }

    /**
     * paymentIDの発行
     * @param amazonPurchaseManager
     * @return チェックインフラグ
     */
    static boolean runGetPaymentId(AmazonPurchaseManager amazonPurchaseManager)
    {
        // Returns true only when the purchase may go ahead. Social games get no payment id,
        // coin-only purchases get a random local one, and all others get one from the server. On a
        // server failure an error code is set and a dialog is shown before false is returned.
        BillingLogger.verbose("rungetPaymentID",amazonPurchaseManager);
        GgeePurchase ggeePurchase = amazonPurchaseManager.getGgeePurchase();
        boolean bResult = false;

        //ソーシャルゲームの場合はチェックインはしない
        if(ggeePurchase.isSocialGame())
        {
            BillingLogger.verboseIfVerboseEnabled("social not usr PaymentId");
            bResult = true;
        }
        else if(ggeePurchase.isChargeCoinOnly())
        {
            BillingLogger.verboseIfVerboseEnabled("create dummyPaymentId");
            // nextLong can be negative, giving an id such as "dummy-42". This id is set only on
            // GgeePurchase and not passed to storePaymentId.
            Long longPID = new SecureRandom().nextLong();
            BillingLogger.verbose("runPurchase() dummyPaymentId:" + longPID);
            ggeePurchase.setPaymentId("dummy" + Long.toString(longPID));
            // Both branches that produce an id call setResultUnknown before returning true. The
            // social branch does not call it.
            PurchaseMain.setResultUnknown();
            bResult = true;
        }
        else
        {
            //Webapi呼び出し
            setCurrentPaymentId(amazonPurchaseManager.getContext(), ggeePurchase, "");

            WebApiImpl.JsonResult jsonResult = WebApiImpl.getItemPaymentId(amazonPurchaseManager.getContext(),
                    ggeePurchase.getAccessToken(),
                    ggeePurchase.getItemCode());
            // A null result counts as an unknown error and shows the generic error dialog.
            if(null == jsonResult)
            {
                BillingLogger.verboseIfVerboseEnabled("result error");
                AmazonErrorCode.setPurchaseErrorUnknown();
                amazonPurchaseManager.getListener().showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR);
            }
            else if(WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode())
            {
                // The cast expects an AccessTokenResult for this request. Any other type throws
                // ClassCastException.
                AccessTokenResult accessTokenResult = (AccessTokenResult)jsonResult.getJsonResult();
                String newPaymentID = accessTokenResult.getPaymentId();
                BillingLogger.verboseIfVerboseEnabled("result ok");
                setCurrentPaymentId(amazonPurchaseManager.getContext(), ggeePurchase, newPaymentID);
                PurchaseMain.setResultUnknown();
                bResult = true;
            }
            else
            {
                // parseWebApiResultCode stores the error and shows the dialog. bResult stays
                // false.
                parseWebApiResultCode(amazonPurchaseManager, jsonResult, "GetPaymentId");
            }
        }
        return bResult;
    }

    /**
     * ゲーム側へのコインのチャージ完了（アイテム購入）
     * @param amazonPurchaseManager
     * @param ggeePurchase
     * @param bOffline
     * @return エラーコード
     */
    static int runAmazonIapV2ItemCoinComplete(AmazonPurchaseManager amazonPurchaseManager, GgeePurchase ggeePurchase, boolean bOffline)
    {
        // Sends the item code, coin id, payment id, settlement type, request id and the purchase
        // and signature JSON, and passes bOffline through. Returns 0 on RESULT_OK and -1 on a null
        // or failed result, after an error code is set and a dialog is shown.
        BillingLogger.verbose("runAmazonIAPV2ItemCoinComplete",amazonPurchaseManager,ggeePurchase,bOffline);

        JsonResult jsonResult = WebApiImpl.completeAmazonIapV2ItemCoin(amazonPurchaseManager.getContext(),
                ggeePurchase.getAccessToken(),
                ggeePurchase.getItemCode(),
                ggeePurchase.getCoinId(),
                ggeePurchase.getPaymentId(),
                ggeePurchase.getSettlementType(),
                ggeePurchase.getRequestId(),
                ggeePurchase.toPurchaseJson(),
                ggeePurchase.toSignatureJson(),
                bOffline);

        int iResult = 0;
        if(null == jsonResult)
        {
            BillingLogger.verboseIfVerboseEnabled("result null");
            AmazonErrorCode.setPurchaseErrorUnknown();
            amazonPurchaseManager.getListener().showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR);
            iResult = -1;
        }
        else if(WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode())
        {
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");
        }
        else
        {
            parseWebApiResultCode(amazonPurchaseManager, jsonResult, "runAmazonIAPV2ItemCoinComplete");
            iResult = -1;
        }
        return iResult;
    }

    /**
     * ゲーム側へのコインのチャージ完了
     * @param amazonPurchaseManager
     * @param ggeePurchase
     * @param bOffline
     * @return エラーコード
     */
    static int runAmazonIapV2CoinComplete(AmazonPurchaseManager amazonPurchaseManager, GgeePurchase ggeePurchase, boolean bOffline)
    {
        // Same shape as the item variant but without the item code or payment id. Returns 0 on
        // success and -1 after showing an error dialog.
        BillingLogger.verbose("runAmazonIAPV2CoinComplete",amazonPurchaseManager,ggeePurchase,bOffline);
        JsonResult jsonResult = WebApiImpl.completeAmazonIapV2Coin(amazonPurchaseManager.getContext(),
                ggeePurchase.getAccessToken(),
                ggeePurchase.getCoinId(),
                ggeePurchase.getSettlementType(),
                ggeePurchase.getRequestId(),
                ggeePurchase.toPurchaseJson(),
                ggeePurchase.toSignatureJson(),
                bOffline);

        int iResult = 0;
        if(null == jsonResult)
        {
            BillingLogger.verboseIfVerboseEnabled("result null");
            AmazonErrorCode.setPurchaseErrorUnknown();
            amazonPurchaseManager.getListener().showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR);
            iResult = -1;
        }
        else if(WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode())
        {
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");
        }
        else
        {
            parseWebApiResultCode(amazonPurchaseManager, jsonResult, "runAmazonIAPV2CoinComplete");
            iResult = -1;
        }
        return iResult;
    }

    /**
     * ゲーム側へのコインのチャージ完了（アプリID・セッションキー使用）
     * @param amazonPurchaseManager
     * @param ggeePurchase
     * @return エラーコード
     */
    static int runAmazonIapV2SocialCoinComplete(AmazonPurchaseManager amazonPurchaseManager, GgeePurchase ggeePurchase)
    {
        // Identifies the user by app id and session key instead of an access token. Returns 0 on
        // RESULT_OK, otherwise -1 after parseWebApiResultCode.
        BillingLogger.verbose("runAmazonIAPV2CoinComplete",amazonPurchaseManager,ggeePurchase);

        JsonResult jsonResult = WebApiImpl.completeAmazonIapV2SocialCoin(amazonPurchaseManager.getContext(),
                ggeePurchase.getAppId(),
                ggeePurchase.getCoinId(),
                ggeePurchase.getSettlementType(),
                ggeePurchase.getRequestId(),
                ggeePurchase.toPurchaseJson(),
                ggeePurchase.toSignatureJson(),
                ggeePurchase.getSessionKey());

        int iResult = 0;
        if(WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode())
        {
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");
            BillingLogger.verbose("WebApiImplResultCode.RESULT_OK == result.getResultCode()");
        }
        else
        {
            parseWebApiResultCode(amazonPurchaseManager, jsonResult, "runAmazonIAPV2CoinComplete");
            iResult = -1;
        }
        return iResult;
    }

    /**
     * ユーザー残高の更新
     * @param amazonPurchaseManager
     * @return ユーザー残高の文字列
     */
    static String runUpdateBalance(AmazonPurchaseManager amazonPurchaseManager) {
        // Returns "" whenever the request does not succeed. No error code is stored and no dialog
        // is shown, so an empty string is the only sign of failure.
        BillingLogger.verbose("runUpdateBalance",amazonPurchaseManager);
        String balance = "";
        GgeePurchase ggeePurchase = amazonPurchaseManager.getGgeePurchase();
        JsonResult jsonResult = WebApiImpl.getUserCoinBalance(amazonPurchaseManager.getContext(), ggeePurchase.getAccessToken());
        if (WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
            // The cast expects the result of a balance request to be a BalanceResponse.
            BalanceResponse balanceResponse = (BalanceResponse)jsonResult.getJsonResult();
            balance =  balanceResponse.getCoinBalance();
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");
        }
        return balance;
    }

    /**
     * ユーザー残高の更新
     * @param amazonPurchaseManager
     * @param ggeePurchase
     * @param balanceCallback
     */
    static void recoveryUpdateBalance(AmazonPurchaseManager amazonPurchaseManager, GgeePurchase ggeePurchase, BalanceCallback balanceCallback)
    {
        BillingLogger.verbose("recoveryUpdateBalance",amazonPurchaseManager, balanceCallback);

        String balance = null;
        BillingLogger.verbose("update Coinblanace");
        // Skips the request when the access token is null, empty, or the literal text "null". In
        // that case the callback is never called.
        if (ggeePurchase.getAccessToken() == null || ggeePurchase.getAccessToken().equals("null")
                || ggeePurchase.getAccessToken().equals("")) {
            BillingLogger.verboseIfVerboseEnabled("accessToken null/zero");
        } else {
            JsonResult jsonResult = WebApiImpl.getUserCoinBalance(amazonPurchaseManager.getContext(), ggeePurchase.getAccessToken());
            if (WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
                BillingLogger.verboseIfVerboseEnabled("RESULT_OK");
                BalanceResponse balanceResponse = (BalanceResponse)jsonResult.getJsonResult();
                balance =  balanceResponse.getCoinBalance();
            }
            // The callback fires only when the request succeeded, the balance is not null and a
            // callback was given. Otherwise nothing is reported.
            if (null != balance) {
                if (null != balanceCallback) {
                    BillingLogger.verbose("update Coinblanace:" + balance);
                    balanceCallback.onBalanceUpdated(balance);
                }
            }
            BillingLogger.verboseIfVerboseEnabled("recoveryUpdateBalance stop");
        }
    }

    /**
     * Chooses an error-code builder and a dialog for a failed result. For example,
     * HTTP_SERVER_ERROR with status 503 stores createErrorCodeFromHttp(requestType, 503) and shows
     * the communication error dialog. JSON_RESULT_ERROR uses the server message and shows
     * OTHER_ERROR_ALL_FINISH.
     */
    static void parseWebApiResultCode(AmazonPurchaseManager amazonPurchaseManager, JsonResult jsonResult, String funcName)
    {
        BillingLogger.verbose("parsWebApiResultCode",amazonPurchaseManager,jsonResult,funcName);
        WebApiImplResultCode webApiImplResultCode = jsonResult.getResultCode();
        BillingLogger.verbose(funcName + " webApiImplResultCode:" + webApiImplResultCode);
        // 例外処理
        switch (webApiImplResultCode) {
            // RESULT_OK stores nothing and shows no dialog. The callers in this class pass only
            // results that are not OK.
            case RESULT_OK:
            {
                BillingLogger.verboseIfVerboseEnabled("case RESULT_OK");
                break;
            }
            case PARAMETER_ERROR:
            case ACCESS_TOKEN_ERROR:
            case JSON_ERROR_OTHERS:
            case XML_PARSE_ERROR:
            {
                BillingLogger.verboseIfVerboseEnabled("case PARAM ERROR");
                AmazonErrorCode.setErrorCode2(AmazonErrorCode.createErrorCodeFromResult(
                        jsonResult.getRequestType(),
                        webApiImplResultCode));
                amazonPurchaseManager.getListener().showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR);
                break;
            }
            case HTTP_CLIENT_ERROR :
            case HTTP_SERVER_ERROR:
            case HTTP_OTHER_RESPONSE_CODE:
            {
                BillingLogger.verboseIfVerboseEnabled("case HTTP ERROR");
                AmazonErrorCode.setErrorCode2(AmazonErrorCode.createErrorCodeFromHttp(
                        jsonResult.getRequestType(),
                        jsonResult.getHttpResponseCode()));
                amazonPurchaseManager.getListener().showDialogWithError(IAPV2DialogCode.DIALOG_ID_COMMNICATION_ERROR);
                break;
            }
            case JSON_RESULT_ERROR:
            {
                BillingLogger.verboseIfVerboseEnabled("case JSON_RESULT_ERROR");
                AmazonErrorCode.setErrorCode2(AmazonErrorCode.createErrorCodeFromJson(
                        jsonResult.getRequestType(),
                        jsonResult.getErrorMessage()));
                amazonPurchaseManager.getListener().showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
                break;
            }
            // Uses the result-code builder (sub-code 0x14) but shows the connection dialog instead
            // of the generic one.
            case NETWORK_NOT_CONNECTED:
            {
                BillingLogger.verboseIfVerboseEnabled("case NETWORK_NOT_CONNECTED");
                AmazonErrorCode.setErrorCode2(AmazonErrorCode.createErrorCodeFromResult(
                        jsonResult.getRequestType(),
                        webApiImplResultCode));
                amazonPurchaseManager.getListener().showDialogWithError(IAPV2DialogCode.DIALOG_ID_CONNECTION_ERROR);
                break;
            }
            // Any other code goes through createErrorCodeFromResult, which gives sub-code 0xe, and
            // shows the generic error dialog.
            default:
            {
                BillingLogger.verboseIfVerboseEnabled("case default");
                AmazonErrorCode.setErrorCode2(AmazonErrorCode.createErrorCodeFromResult(
                        jsonResult.getRequestType(),
                        webApiImplResultCode));
                amazonPurchaseManager.getListener().showDialogWithError(IAPV2DialogCode.DIALOG_ID_OTHER_ERROR);
                break;
            }
        }
    }
}
