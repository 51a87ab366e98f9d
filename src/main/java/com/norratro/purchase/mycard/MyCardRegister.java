/*
 * Registers a MyCard purchase with the server and turns the outcome into either filled-in purchase
 * data or an error code plus a callback. runMyCardRegister picks the credential and calls
 * WebApiImpl.registerMyCard synchronously. On success it copies the transaction id, coin name and
 * price into the purchase data that MyCardPurchase reads to open the payment dialog. Every failure
 * path stores an error code and calls onError before returning false, so the caller only has to
 * stop.
 */
package com.norratro.purchase.mycard;

import com.norratro.purchase.googlev3.BillingLogger;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.MyCardRegisterResponse;

final class MyCardRegister {

    /**
     * MyCard購入をGgeeサーバーに登録する.
     * 
     * @param myCardPurchase
     *            購入データ設定済のMyCardPurchase
     * @return boolean true:成功 false:失敗
     */
    public static boolean runMyCardRegister(
            MyCardPurchase myCardPurchase) {
        BillingLogger.verbose("runMyCardRegister",myCardPurchase);
        
        GgeePurchaseData purchaseData = myCardPurchase.getPurchaseData();

        // Social games send the session key in the access-token slot; otherwise the stored access
        // token is used.
        String accessToken;

        // ソーシャルゲームの場合はセッションキーを使う
        if (purchaseData.isSocialGame()) {
            BillingLogger.verbose("runMyCardRegister: USE SESSION");
            accessToken = purchaseData.getSessionKey();
            BillingLogger.verbose("social",accessToken);
        } else {
            BillingLogger.verbose("runMyCardRegister: accessToken");
            accessToken =  purchaseData.getAccessToken();
            BillingLogger.verbose("console",accessToken);
        }

        WebApiImpl.JsonResult result =
                WebApiImpl.registerMyCard(
                        myCardPurchase.getContext(),
                        accessToken,
                        purchaseData.getAppId(),
                        purchaseData.getCoinId(),
                        purchaseData.isSocialGame());
        
        // A null result carries no request type or status, so only the generic unknown internal
        // code can be stored.
        if (result == null) {
            BillingLogger.verboseIfVerboseEnabled("result null");
            MyCardErrorCode.setPurchaseErrorUnknown();
            myCardPurchase.getCallback().onError(MyCardPurchaseDialogCode.DIALOG_ID_OTHER_ERROR);
            return false;
        }
        
        if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");
            
            // The cast relies on registerMyCard returning a MyCardRegisterResponse for a
            // successful result. All three fields must be set here because callUniqueTransaction
            // refuses a null transaction id or coin name and parses the price.
            MyCardRegisterResponse resp = (MyCardRegisterResponse)result.getJsonResult();        
            purchaseData.setGgeeTxId(resp.getGgeeTxId());
            purchaseData.setCoinName(resp.getCoinName());
            purchaseData.setCoinPrice(resp.getCoinPrice());
            return true;
        } else {
            parseWebApiResultCode(myCardPurchase, result, "runMyCardRegister");
            return false;
        }
    }
    
    /**
     * Maps each non-OK result to an error code and a dialog code. HTTP failures keep the status
     * and show a communication error, a server JSON error ends the whole flow, and a lost network
     * shows a connection error. Parameter, token or parse failures, like anything unlisted, show
     * the generic error.
     */
    static void parseWebApiResultCode(MyCardPurchase myCardPurchase,WebApiImpl.JsonResult result,String tag){
        BillingLogger.verbose("parsWebApiResultCode",result,tag);
        
        WebApiImpl.WebApiImplResultCode webApiImplResultCode =
                result.getResultCode();
        BillingLogger.verbose(tag + " webApiImplResultCode:" + webApiImplResultCode);
        switch (webApiImplResultCode) {
        // RESULT_OK stores nothing and calls no callback; runMyCardRegister never passes it here.
        case RESULT_OK:
            BillingLogger.verboseIfVerboseEnabled("case RESULT_OK");
            break;
        // HTTP ERROR
        case HTTP_CLIENT_ERROR:
        case HTTP_SERVER_ERROR:
        case HTTP_OTHER_RESPONSE_CODE:
            BillingLogger.verboseIfVerboseEnabled("case HTTP ERROR");
            MyCardErrorCode.setErrorCode2(MyCardErrorCode.createErrorCodeMyCardWebApiHttp(result.getRequestType(),
                    result.getHttpResponseCode()));
            myCardPurchase.getCallback().onError(
                            MyCardPurchaseDialogCode.DIALOG_ID_COMMNICATION_ERROR);
            break;
        // WebApi JSON ERROR
        case JSON_RESULT_ERROR:
            BillingLogger.verboseIfVerboseEnabled("case JSON_RESULT_ERROR");
            MyCardErrorCode.setErrorCode2(MyCardErrorCode.createErrorCodeMyCardWebApiJson(
                    result.getRequestType(), result.getErrorMessage()));
            myCardPurchase.getCallback().onError(
                            MyCardPurchaseDialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
            break;
        // PARAM ERROR 
        case PARAMETER_ERROR:
        case ACCESS_TOKEN_ERROR:
        case JSON_ERROR_OTHERS:
        case XML_PARSE_ERROR:
            BillingLogger.verboseIfVerboseEnabled("case PARAM ERROR");
            MyCardErrorCode.setErrorCode2(MyCardErrorCode.createErrorCodeInAppBillingWebApi2(
                    result.getRequestType(), webApiImplResultCode));
            myCardPurchase.getCallback().onError(
                            MyCardPurchaseDialogCode.DIALOG_ID_OTHER_ERROR);
            break;
        // ネットワーク未接続
        case NETWORK_NOT_CONNECTED:
            BillingLogger.verboseIfVerboseEnabled("case NETWORK_NOT_CONNECTED");
            BillingLogger.verboseIfVerboseEnabled("case PARAM ERROR");
            MyCardErrorCode.setErrorCode2(MyCardErrorCode.createErrorCodeInAppBillingWebApi2(
                    result.getRequestType(), webApiImplResultCode));
            myCardPurchase.getCallback().onError(
                            MyCardPurchaseDialogCode.DIALOG_ID_CONNECTION_ERROR);
            break;

        default:
            BillingLogger.verboseIfVerboseEnabled("case default");
            MyCardErrorCode.setErrorCode2(MyCardErrorCode.createErrorCodeInAppBillingWebApi2(
                    result.getRequestType(), webApiImplResultCode));
            myCardPurchase.getCallback().onError(
                            MyCardPurchaseDialogCode.DIALOG_ID_OTHER_ERROR);
            break;
        }
    }
}
