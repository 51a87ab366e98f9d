/*
 * Builds integer purchase error codes and records purchase errors through the setters inherited
 * from PurchaseErrorCode. Each builder starts from getErrorCodeRangeF() and ORs in further parts:
 * a request-type part from combineWebApiErrorCode, a category (none for result codes, 0x30000 for
 * HTTP, 0x50000 for JSON), and a cause-specific low value. Only the two setPurchaseError methods
 * store a code. The builders just return theirs, and PurchaseFlow passes the value to
 * setErrorCode2. Each builder logs its inputs and the finished code in hex.
 */
package com.norratro.purchase.amazonv2;

import com.norratro.purchase.PurchaseErrorCode;
import com.norratro.purchase.googlev3.BillingLogger;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;
import com.norratro.webapi.WebApiRequestBase.WebApiRequestType;

/**
 * @brief エラーコード管理クラス
 */

public final class AmazonErrorCode extends PurchaseErrorCode {

    /**
     * Turns a Web API result code into a small sub-code: 0x10 to 0x14 for the five listed causes
     * and 0xe for anything else. For example, NETWORK_NOT_CONNECTED yields base | request-type
     * part | 0x14.
     */
    public static int createErrorCodeFromResult(WebApiRequestType WebApiRequestTypeenum, WebApiImplResultCode webApiImplResultcode)
    {
        BillingLogger.verbose("createErrorCodeAmazonIAPV2WebApi", WebApiRequestTypeenum, webApiImplResultcode);
        int errorCode = getErrorCodeRangeF();
        errorCode |= combineWebApiErrorCode(0, WebApiRequestTypeenum);

        // A switch on an enum throws NullPointerException when the result code is null.
        switch(webApiImplResultcode) {
            case PARAMETER_ERROR:
                errorCode |= 0x10;
                break;
            case ACCESS_TOKEN_ERROR:
                errorCode  |= 0x11;
                break;
            case JSON_ERROR_OTHERS:
                errorCode |= 0x12;
                break;
            case XML_PARSE_ERROR:
                errorCode |= 0x13;
                break;
            case NETWORK_NOT_CONNECTED:
                errorCode |= 0x14;
                break;
            // RESULT_OK, the HTTP codes and JSON_RESULT_ERROR all fall here and become 0xe.
            default:
                errorCode |= 0xe;
                break;
        }
        BillingLogger.verbose("createErrorCodeAmazonIAPV2WebApi() requestType:" + WebApiRequestTypeenum + " webApiImplResultCode" +
                webApiImplResultcode + " errorCode:" + String.format("errorCode=0x%1$x",errorCode));
        return errorCode;
    }

    /**
     * The HTTP status is ORed in unchanged, so a 404 contributes 0x194 next to the 0x30000
     * category and the request-type part.
     */
    public static int createErrorCodeFromHttp(WebApiRequestType WebApiRequestTypeenum, int iHttpStatusCode)
    {
        BillingLogger.verbose("createErrorCodeAmazonIAPV2WebApiHttp", WebApiRequestTypeenum, iHttpStatusCode);
        int errorCode = getErrorCodeRangeF();
        errorCode |= 0x30000;
        errorCode |= combineWebApiErrorCode(0, WebApiRequestTypeenum)|iHttpStatusCode;
        BillingLogger.verbose("createErrorCodeAmazonIAPV2WebApiHttp() requestType:" + WebApiRequestTypeenum + " httpResponseCode:" +
                iHttpStatusCode + " errorCode:" + String.format("errorCode=0x%1$x",errorCode));
        return errorCode;
    }

    /**
     * Adds the 0x50000 category and whatever parseJsonErrorCode derives from the server's error
     * message.
     */
    public static int createErrorCodeFromJson(WebApiRequestType WebApiRequestTypeenum, String errorMessage)
    {
        BillingLogger.verbose("createErrorCodeAmazonIAPV2WebApiJson", WebApiRequestTypeenum, errorMessage);
        int errorCode = getErrorCodeRangeF();
        errorCode |= 0x50000;
        errorCode |= combineWebApiErrorCode(0, WebApiRequestTypeenum) | parseJsonErrorCode(errorMessage);
        BillingLogger.verbose("createErrorCodeAmazonIAPV2WebApiJson() requestType:" + WebApiRequestTypeenum + " jsonError:" +
                errorMessage + " errorCode:" + String.format("errorCode=0x%1$x",errorCode));
        return errorCode;
    }

    /**
     * Plain OR of base, category and sub-code with no masking, so any bits the values share simply
     * merge.
     */
    public static int createErrorCode(int category, int subCode) {
        BillingLogger.verbose("createErrorCodeAmazonIAPV2", category, subCode);
        int errorCode = getErrorCodeRangeF() | category;
        errorCode = errorCode | subCode;
        BillingLogger.verbose("createErrorCodeAmazonIAPV2() errorCode:" + String.format("errorCode=0x%1$x",errorCode));
        return errorCode;
    }

    /**
     * Stores the internal EXTRA_INVALD error as the current code. No dialog is shown here.
     */
    public static void setPurchaseErrorInvalid() {
        BillingLogger.verboseIfVerboseEnabled("setPurchaseErrorInvalid");
        setErrorCode2(createErrorCodeInternal2(PurchaseInternalErrorDetail.EXTRA_INVALD));
    }

    /**
     * Stores the internal UNKNOWN_ERROR code. PurchaseFlow calls this when a Web API call returns
     * null.
     */
    public static void setPurchaseErrorUnknown() {
        BillingLogger.verboseIfVerboseEnabled("setPurchaseErrorUnknown");
        setErrorCode2(createErrorCodeInternal2(PurchaseInternalErrorDetail.UNKNOWN_ERROR));
    }
}
