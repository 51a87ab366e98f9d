/*
 * Builds integer error codes for MyCard web API failures by OR-ing a range base, a category value,
 * request-type bits and a detail value. It also records internal errors through the inherited
 * setErrorCode2. The three create methods differ only in their category value and detail: a fixed
 * code per result, the raw HTTP status, or a value parsed from the JSON error text.
 */
package com.norratro.purchase.mycard;

import com.norratro.purchase.PurchaseErrorCode;
import com.norratro.purchase.googlev3.BillingLogger;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiRequestBase;

public final class MyCardErrorCode extends com.norratro.purchase.PurchaseErrorCode {

    // ===============
    // WebApi 2
    // ===============

    /** 標準エラー */
    public static int createErrorCodeInAppBillingWebApi2(
            WebApiRequestBase.WebApiRequestType requestType, WebApiImpl.WebApiImplResultCode webApiImplResultCode) {
        BillingLogger.verbose("createErrorCodeInAppBillingWebApi",requestType,webApiImplResultCode);
        
        // Category 0x40000 marks a result reported by the web API layer itself. For
        // PARAMETER_ERROR the switch adds 0x12, giving base|0x40000|requestBits|0x12; any HTTP
        // result or unlisted value gets 0xe.
        int errorCode = getErrorCodeRangeG() | 0x40000 | PurchaseErrorCode.combineWebApiErrorCode(0, requestType);

        switch (webApiImplResultCode) {

        case PARAMETER_ERROR:
            errorCode = errorCode
                    | 0x12;
            break;
        case ACCESS_TOKEN_ERROR:
            errorCode = errorCode
                    | 0x13;
            break;
        case JSON_ERROR_OTHERS:
            errorCode = errorCode
                    | 0x14;
            break;
        case XML_PARSE_ERROR:
            errorCode = errorCode
                    | 0x15;
            break;
        case NETWORK_NOT_CONNECTED:
            errorCode = errorCode
                    | 0x16;
            break;
            
        case HTTP_CLIENT_ERROR:
        case HTTP_SERVER_ERROR:
        case HTTP_OTHER_RESPONSE_CODE:
        default:
            errorCode = errorCode
                    | 0xe;
            break;
        }

        BillingLogger.verbose("createErrorCodeInAppBillingWebApi() requestType:"
                        + requestType + " webApiImplResultCode"
                        + webApiImplResultCode + " errorCode:"
                        + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }
    
    
    /** HttpResponseCode */
    public static int createErrorCodeMyCardWebApiHttp(
            WebApiRequestBase.WebApiRequestType requestType, int httpResponseCode) {
        BillingLogger.verbose("createErrorCodeMyCardWebApiHttp",requestType,httpResponseCode);

        // Category 0x80000, with the status ORed in unchanged, so a 404 adds 0x194 to the low
        // bits.
        int errorCode = getErrorCodeRangeG() | 0x80000 | PurchaseErrorCode.combineWebApiErrorCode(0, requestType)| httpResponseCode;
        
        BillingLogger.verbose("createErrorCodeWebApiHttp() requestType:" + requestType + " httpResponseCode:" + httpResponseCode 
                        + " errorCode:" + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }

    /** JSONERROR */
    public static int createErrorCodeMyCardWebApiJson(
            WebApiRequestBase.WebApiRequestType requestType, String json) {
        BillingLogger.verbose("createErrorCodeMyCardWebApiJson",requestType,json);
        // Category 0xa0000 sets the same 0x80000 bit as the HTTP category plus 0x20000; the detail
        // comes from PurchaseErrorCode.parseJsonErrorCode on the server's error text.
        int errorCode = getErrorCodeRangeG() | 0xa0000 | PurchaseErrorCode.combineWebApiErrorCode(0, requestType)| PurchaseErrorCode.parseJsonErrorCode(json);

        BillingLogger.verbose("createErrorCodeInAppBillingWebApiJson() requestType:" + requestType +
                " jsonError:" + json +  " errorCode:" + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }


    //////////////////////////////////////////
    // INTERNAL PURSE
    //////////////////////////////////////////
    
    /**
     * 内部エラー(EXTRA_INVALD)をセット
     */ 
    public static void setPurchaseErrorInvalid(){
        BillingLogger.verboseIfVerboseEnabled("setPurchaseErrorInvalid");
        // Stores the EXTRA_INVALD internal code through the shared setter; MyCardPurchase calls
        // this when the payment dialog cannot be opened.
        PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
    }
    
    /**
     * 内部エラー(UNKNOWN_ERROR)をセット
     */ 
    public static void setPurchaseErrorUnknown(){
        BillingLogger.verboseIfVerboseEnabled("setPurchaseErrorUnknown");
        // Stores the UNKNOWN_ERROR internal code; MyCardRegister uses it when registration returns
        // no result at all.
        PurchaseErrorCode.setErrorCode2(PurchaseErrorCode.createErrorCodeInternal2(PurchaseErrorCode.PurchaseInternalErrorDetail.UNKNOWN_ERROR));
    }

}
