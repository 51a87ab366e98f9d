/*
 * Runs each server call in the purchase flow and turns the outcome into a boolean, a 0/-1 code or
 * a balance string. Every method reads its tokens and identifiers from the GgeePurchase held by
 * the InAppBillingV3 instance, calls one WebApiImpl endpoint, and checks the returned JsonResult.
 * Several calls send the session key for social games and the access token otherwise, and some
 * also pass the social flag to the endpoint. In the methods that check for it, a null result
 * clears the retry flag and requests the other-error dialog. A non-OK result goes to
 * parseWebApiResultCode, which records an error in BillingStateManager and chooses a dialog. The
 * payment id written by runGetPaymentId is read back from GgeePurchase by the item-coin completion
 * calls.
 */
package com.norratro.purchase.googlev3;

import android.content.Context;

import com.norratro.purchase.PurchaseMain;
import com.norratro.webapi.AccessTokenResult;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.V3AppKeyResponse;
import com.norratro.webapi.WebApiImpl;

import java.security.SecureRandom;

/**
 * InAppBillingV3サービス サーバ通信毎タスククラス
 */
final class PurchaseTasks {

	/**
	 * paymentID設定メソッド
	 * @param context コンテキスト
	 * @param ggeePurchase 購入状態
	 * @param paymentID 設定するpaymentID
	 */
	private static void setCurrentPaymentId(Context context, GgeePurchase ggeePurchase, String paymentID) {
        // Writes the same id to the in-memory purchase state and to PurchaseMain's store so the
        // two stay matched. runGetPaymentId passes "" here to clear both before it asks the
        // server.
        BillingLogger.verbose("setCurrentPaymentId", context, ggeePurchase, paymentID);

        ggeePurchase.setPaymentId(paymentID);
        PurchaseMain.storePaymentId(context, paymentID);
	}


	 /**
     * paymentID取得サーバ通信実行メソッド
     * @param billing サービスインスタンス
     * @return 取得成功判定結果
     */
    static boolean runGetPaymentId(InAppBillingV3 billing) {
        // Returns true for social games, for coin-only purchases and for a successful fetch. It
        // returns false for a null or non-OK response, and in those cases it has already requested
        // a dialog.
        BillingLogger.verbose("rungetPaymentID", billing);

        // Starts as true so the two early exits report success without any server call.
        boolean retVal = true;

        GgeePurchase ggeePurchase = billing.getGgeePurchase();

        //社交ゲームは取得動作不要
        if (ggeePurchase.isSocialGame()) {
            // No payment id is set or cleared for social games, so GgeePurchase keeps whatever
            // value it already held.
            BillingLogger.verboseIfVerboseEnabled("social not usr PaymentId");

            return retVal;
        }

        //コインのみの購入時はダミーのpaymentIDを生成する
        if (ggeePurchase.isChargeCoinOnly()) {
            BillingLogger.verboseIfVerboseEnabled("create dummyPaymentId");

            // The dummy is a random 64-bit value and may be negative: -42 gives "dummy-42". Unlike
            // the server path, it is set only on GgeePurchase and is not passed to
            // PurchaseMain.storePaymentId.
            Long longValue = new SecureRandom().nextLong();
            BillingLogger.verbose("runPurchase() dummyPaymentId:" + longValue);

            ggeePurchase.setPaymentId("dummy" + Long.toString(longValue));

            // setResultUnknown is called only on the two success paths that set an id (this one
            // and the OK branch below), never on failure.
            PurchaseMain.setResultUnknown();

            return retVal;
        }

        //前回値クリア
        setCurrentPaymentId(billing.getContext(), ggeePurchase, "");


        //APIアクセス
        WebApiImpl.JsonResult accessTokenJsonResult =
                WebApiImpl.getItemPaymentId(
                        billing.getContext(),
                        ggeePurchase.getAccessToken(),
                        ggeePurchase.getItemCode());

        // The id was cleared to "" just before the request, so on this null path and on the non-OK
        // path below both GgeePurchase and the stored value stay empty. No BillingStateManager
        // error is recorded here, unlike in parseWebApiResultCode.
        if (accessTokenJsonResult == null) {
			// resultNullの場合
            BillingLogger.verboseIfVerboseEnabled("result error");

            //リトライフラグクリア
            BillingStateManager.clearRetryFlag();

            //エラーダイアログ呼び出し
            billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);

            retVal = false;
        }
		// resultOKの場合
        else if (WebApiImpl.WebApiImplResultCode.RESULT_OK == accessTokenJsonResult.getResultCode()) {
            // The cast relies on this endpoint's OK payload being an AccessTokenResult; any other
            // type would throw ClassCastException.
            AccessTokenResult response = (AccessTokenResult) accessTokenJsonResult.getJsonResult();
            String paymentID = response.getPaymentId();

            BillingLogger.verboseIfVerboseEnabled("result ok");

            // The fetched id replaces the empty value set before the request, both in memory and
            // in storage.
            setCurrentPaymentId(billing.getContext(), ggeePurchase, paymentID);

            PurchaseMain.setResultUnknown();
        }		// resultNullでもOKの場合でも無い場合
        else {
            //エラーコードを確認して正常時以外の処理(エラーダイアログ、ログ等)を行う
            parseWebApiResultCode(billing, accessTokenJsonResult, "GetPaymentId");

            // parseWebApiResultCode has already recorded the error and requested a dialog, so only
            // the false result is left to set.
            retVal = false;
        }

        return retVal;
    }


    /**
     * アプリキー取得サーバ通信実行メソッド
     * @param billing サービスインスタンス
     * @return 取得成功判定結果
      */
    static boolean runGetInAppKey(InAppBillingV3 billing) {
        // Unlike runGetPaymentId, retVal starts false, and only the OK branch stores an app key
        // and returns true.
        BillingLogger.verbose("runV3PurchaseGetInAppKey", billing);

        boolean retVal = false;
        GgeePurchase ggeePurchase = billing.getGgeePurchase();

        // Social games authenticate with the session key and all others with the access token. The
        // same isSocialGame flag is also passed to getV3AppKey so the server can read the
        // credential accordingly.
        String accessToken = null;

        //社交ゲームの場合
        if (ggeePurchase.isSocialGame()) {
            BillingLogger.verbose("runV3PurchaseGetInAppKey: USE SESSION");

            //session keyを取得
            accessToken = ggeePurchase.getSessionKey();
            BillingLogger.verbose("social");
        }
        //コンソールの場合
        else {
            BillingLogger.verbose("runV3PurchaseGetInAppKey: accessToken");

            //access tokenを取得
            accessToken = ggeePurchase.getAccessToken();
            BillingLogger.verbose("console");
		}

        //APIアクセス
        WebApiImpl.JsonResult jsonResult = WebApiImpl.getV3AppKey(
            billing.getContext(),
            accessToken,
            ggeePurchase.getAppId(),
            ggeePurchase.isSocialGame());

		// Same null handling as the other calls: clear the retry flag, show the generic error
		// dialog, and record no BillingStateManager error.
		if (jsonResult == null) {
			// resultNullの場合
            BillingLogger.verboseIfVerboseEnabled("result null");

            //リトライフラグクリア
            BillingStateManager.clearRetryFlag();

            //エラーダイアログ呼び出し
            billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);

            retVal = false;
		}
		// getResultOKの場合
		else if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
            // The app key is stored on the shared GgeePurchase only on this path, so on failure
            // any earlier value is left in place.
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");

            //正常時の処理へ移動
            retVal = true;

            //JsonResultの中身からappKeyを取得する
            ggeePurchase.setAppKey(((V3AppKeyResponse)jsonResult.getJsonResult()).getAppKey());
		}
		// resultNullでもOKの場合でも無い場合
		else {
            //エラーコードを確認して正常時以外の処理(エラーダイアログ、ログ等)を行う
			parseWebApiResultCode(billing, jsonResult, "getInAppKey");

            retVal = false;
		}

        return retVal;
    }

    /**
     * v3ケータイアプリコイン購入時インタフェースサーバ通信時処理(purchaseInfo)
     * @param billing サービスインスタンス
     * @param purchaseInfo 購入データ
     * @return 処理判定結果
    */
    static int runRegistPurchaseInfo(InAppBillingV3 billing, PurchaseInfo purchaseInfo) {
        // Sends the store purchase data (token, order id, original JSON, signature) together with
        // the settlement type and app id. It returns 0 only when the server answers RESULT_OK and
        // -1 in every other case.
        BillingLogger.verbose("runV3PurchaseRegistPurchaseInfo", billing, purchaseInfo);

        //エラーコード=0：正常、-1：エラー
        int retVal = -1;

        GgeePurchase ggeePurchase = billing.getGgeePurchase();

        String accessToken = null;

        // Credential choice follows runGetInAppKey: session key for social games, access token
        // otherwise, with the social flag also passed to the endpoint.
        if (ggeePurchase.isSocialGame()) {
            BillingLogger.debug("isSocial");

            //session keyを取得
            accessToken = ggeePurchase.getSessionKey();
        } else {
            //access tokenを取得
            accessToken = ggeePurchase.getAccessToken();
        }

        //APIアクセス
        WebApiImpl.JsonResult jsonResult = WebApiImpl.registerV3PurchaseInfo(
                billing.getContext(),
                accessToken,
                purchaseInfo.getToken(),
                ggeePurchase.getSettlementType(),
                purchaseInfo.getOrderId(),
                purchaseInfo.getOriginalJson(),
                purchaseInfo.getSignature(),
                ggeePurchase.getAppId(),
                ggeePurchase.isSocialGame());

        // A null result gets the same handling as in the other calls and yields -1.
        if (jsonResult == null) {
			// resultNullの場合
            BillingLogger.verboseIfVerboseEnabled("result null");

            //リトライフラグクリア
            BillingStateManager.clearRetryFlag();

            //エラーダイアログ呼び出し
            billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);

            retVal = -1;
		} else if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");

            retVal = 0;
		} else {
            //エラーコードを確認して正常時以外の処理(エラーダイアログ、ログ等)を行う
			parseWebApiResultCode(billing, jsonResult, "runV3PurchaseRegistPurchaseInfo");

            retVal = -1;
		}

        return retVal;
    }

    /**
     * v3ケータイアプリアカウント課金完了サーバ通信時処理(アイテムコイン)
     * @param billing サービスインスタンス
     * @param purchaseInfo 購入データ
     * @param finish 課金処理最終判定結果(true：最終処理、false：非最終処理)
     * @return 処理判定結果
     */
    static int runItemCoinPurchaseComplete(InAppBillingV3 billing, PurchaseInfo purchaseInfo, boolean finish) {
        // Always sends the access token, even for social games. Besides the purchase data it sends
        // item code, coin id and the payment id held on GgeePurchase, which runGetPaymentId set
        // from the server or as a dummy value. The finish flag is passed through unchanged.
        BillingLogger.verbose("runV3PurchaseItemCoinPurchaseComplete", billing, purchaseInfo, finish);

        //エラーコード=0：正常、-1：エラー
        int retVal = -1;

        GgeePurchase ggeePurchase = billing.getGgeePurchase();

        //APIアクセス
        WebApiImpl.JsonResult jsonResult = WebApiImpl.completeV3ItemCoinPurchase(
                billing.getContext(),
                ggeePurchase.getAccessToken(),
                ggeePurchase.getItemCode(),
                ggeePurchase.getCoinId(),
                ggeePurchase.getPaymentId(),
                ggeePurchase.getSettlementType(),
                purchaseInfo.getOrderId(),
                purchaseInfo.getOriginalJson(),
                purchaseInfo.getSignature(),
                purchaseInfo.getToken(),
                finish);

        // Null or non-OK results both give -1, and each path has already requested a dialog before
        // returning.
        if (jsonResult == null) {
			// resultNullの場合
            BillingLogger.verboseIfVerboseEnabled("result null");

            //リトライフラグクリア
            BillingStateManager.clearRetryFlag();

            //エラーダイアログ呼び出し
            billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);

            retVal = -1;
		} else if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");

            retVal = 0;
		} else {
            //エラーコードを確認して正常時以外の処理(エラーダイアログ、ログ等)を行う
			parseWebApiResultCode(billing, jsonResult, "runV3PurchaseRegistPurchaseInfo");

            retVal = -1;
		}

        return retVal;
    }

    /**
     * v3ケータイアプリアカウント課金完了サーバ通信時処理(コイン)
     * @param billing サービスインスタンス
     * @param purchaseInfo 購入データ
     * @param finish 課金処理最終判定結果(true：最終処理、false：非最終処理)
     * @return 処理判定結果
      */
    static int runPurchaseCoinComplete(InAppBillingV3 billing, PurchaseInfo purchaseInfo, boolean finish) {
        // The coin-only counterpart of runItemCoinPurchaseComplete: it uses the same access token
        // and finish flag but sends no item code or payment id.
        BillingLogger.verbose("runV3PurchaseCoinPurchaseComplete", billing, purchaseInfo);

        //エラーコード=0：正常、-1：エラー
        int retVal = -1;

        GgeePurchase ggeePurchase = billing.getGgeePurchase();

        //APIアクセス
        WebApiImpl.JsonResult jsonResult = WebApiImpl.completeV3PurchaseCoin(
                billing.getContext(),
                ggeePurchase.getAccessToken(),
                ggeePurchase.getCoinId(),
                ggeePurchase.getSettlementType(),
                purchaseInfo.getOrderId(),
                purchaseInfo.getOriginalJson(),
                purchaseInfo.getSignature(),
                purchaseInfo.getToken(),
                finish
        );

        // Same three-way split as the other calls: null gives -1 with the generic dialog, OK gives
        // 0, and anything else is mapped by parseWebApiResultCode.
        if (jsonResult == null) {
			// resultNullの場合
            BillingLogger.verboseIfVerboseEnabled("result null");

            //リトライフラグクリア
            BillingStateManager.clearRetryFlag();

            //エラーダイアログ呼び出し
            billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);

            retVal = -1;
		} else if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");

            retVal = 0;
		} else {
            //エラーコードを確認して正常時以外の処理(エラーダイアログ、ログ等)を行う
			parseWebApiResultCode(billing, jsonResult, "runV3PurchaseCoinPurchaseComplete");

            retVal = -1;
		}

        return retVal;
    }

    /**
     * v3ケータイアプリ課金エラー発生時エラーサーバ通信処理メソッド
     * @param billing サービスインスタンス
     * @param purchaseInfo 購入データ
     * @param errorCode 課金処理時発生エラーコード
     * @return 処理判定結果
      */
    static int runConsumePurchaseError(InAppBillingV3 billing, PurchaseInfo purchaseInfo, InAppBillingV3ErrorCode errorCode) {
        // Reports a billing failure to the server together with the purchase data. errorCode is
        // dereferenced for its numeric code, so a null errorCode throws NullPointerException
        // before any request is made.
        BillingLogger.verbose("runV3PurchaseConsumePurchaseError", billing, purchaseInfo, errorCode);

        //エラーコード=0：正常、-1：エラー
        int retVal = -1;

        // Same credential choice as registration: session key for social games, access token
        // otherwise.
        GgeePurchase ggeePurchase = billing.getGgeePurchase();
        String accessToken = null;

        //社交ゲームの場合
        if (ggeePurchase.isSocialGame()) {

            //session keyを取得
            accessToken = ggeePurchase.getSessionKey();
            BillingLogger.verbose("social");
        } else {

            //access tokenを取得
            accessToken = ggeePurchase.getAccessToken();
            BillingLogger.verbose("console ");
        }

        //APIアクセス
        WebApiImpl.JsonResult jsonResult = WebApiImpl.consumeV3PurchaseError(
                billing.getContext(),
                accessToken,
                purchaseInfo.getToken(),
                ggeePurchase.getSettlementType(),
                purchaseInfo.getOrderId(),
                purchaseInfo.getOriginalJson(),
                purchaseInfo.getSignature(),
                errorCode.getErrorCode(),
                ggeePurchase.getAppId(),
                ggeePurchase.isSocialGame());

        // Even when this error report itself fails, the caller gets -1 and a dialog is requested,
        // just as for the other calls.
        if (jsonResult == null) {
			// resultNullの場合
            BillingLogger.verboseIfVerboseEnabled("result null");

            //リトライフラグクリア
            BillingStateManager.clearRetryFlag();

            //エラーダイアログ呼び出し
            billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);

            retVal = -1;
		} else if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");

            retVal = 0;
		} else {
            //エラーコードを確認して正常時以外の処理(エラーダイアログ、ログ等)を行う
			parseWebApiResultCode(billing, jsonResult, "runV3PurchaseConsumePurchaseError");

            retVal = -1;
		}

        return retVal;
    }

	/**
	 * サーバアクセス時のエラー発生時の処理(エラーダイアログ、ログ等)を行う。
	 * @param billing サービスインスタンス
	 * @param jsonResult　アクセス結果データとエラーコード
	 * @param errorString ログ出力用の文字列
	 */
	static void parseWebApiResultCode(InAppBillingV3 billing, WebApiImpl.JsonResult jsonResult, String errorString) {
        // jsonResult must be non-null because its result code is read straight away. A null result
        // code would make the enum switch throw NullPointerException.
        BillingLogger.verbose("parsWebApiResultCode", billing, jsonResult, errorString);

        //各アクセス型毎のエラーコード取得
        WebApiImpl.WebApiImplResultCode webApiImplResultCode = jsonResult.getResultCode();
        BillingLogger.verbose(errorString + " webApiImplResultCode:" + webApiImplResultCode);

        // Chooses the error record and the dialog. HTTP failures record the HTTP status and show
        // the communication dialog. A server error message gives the all-finish dialog. Offline
        // gives the connection dialog. All other codes record the result code and show the generic
        // error dialog.
        switch (webApiImplResultCode) {
            // Callers route only non-OK codes here, so this branch only logs: it records no error
            // and requests no dialog.
            case RESULT_OK:
                //RESULT OKがここまで来た場合
                BillingLogger.verboseIfVerboseEnabled("case RESULT_OK");
            break;
            // The three HTTP outcomes are grouped, and the error is built from the request type
            // and the HTTP response code instead of the result code.
            case HTTP_CLIENT_ERROR:
            case HTTP_SERVER_ERROR:
            case HTTP_OTHER_RESPONSE_CODE:
                BillingLogger.verboseIfVerboseEnabled("case HTTP ERROR");

                //プロトコルエラー
                BillingStateManager.setError(
                    BillingStateManager.createError(
                        jsonResult.getRequestType(),
                        jsonResult.getHttpResponseCode()));

                //ダイアログ表示
                billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_COMMNICATION_ERROR);
            break;
                    // The only branch that keeps the server's own error message and the only one
                    // that shows DIALOG_ID_OTHER_ERROR_ALL_FINISH.
                    case JSON_RESULT_ERROR:
                //JSONで一意のエラーメッセージが返って来た場合
                BillingLogger.verboseIfVerboseEnabled("case JSON_RESULT_ERROR");

                //エラー状態管理系に値設定
                BillingStateManager.setError(
                    BillingStateManager.createError(
                        jsonResult.getRequestType(),
                        jsonResult.getErrorMessage()));

                //ダイアログ表示
                billing.getListener().showDialog2(
                    InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
            break;
                    //パラメータエラーの場合、以下のsystem errorダイアログ
            case PARAMETER_ERROR:
            // Parameter, token, unclassified JSON and XML parse failures are handled alike, with
            // the error built from the result code.
            case ACCESS_TOKEN_ERROR:
            case JSON_ERROR_OTHERS:
            case XML_PARSE_ERROR:
                //サーバ通信でのサーバ側エラーやトークン不正やパラメータ不正
                BillingLogger.verboseIfVerboseEnabled("case PARAM ERROR");

                //エラー状態管理系に値設定
                BillingStateManager.setError(
                    BillingStateManager.createResultCodeError(
                        jsonResult.getRequestType(),
                        webApiImplResultCode));

                //system errorダイアログ表示
                billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
                // The network-off branch below and the default branch build their error the same
                // way; they differ only in the dialog, with connection error for offline and the
                // generic error otherwise.
                break;
                    //通信非接続の場合、以下のconnection errorダイアログ
            case NETWORK_NOT_CONNECTED:
                //端末のネットワーク設定がオフライン時
                BillingLogger.verboseIfVerboseEnabled("case NETWORK_NOT_CONNECTED");

                //エラー状態管理系に値設定
                BillingStateManager.setError(
                    BillingStateManager.createResultCodeError(
                        jsonResult.getRequestType(),
                        webApiImplResultCode));

                //connection errorダイアログ表示
                billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_CONNECTION_ERROR);
            break;
            //上記以外のエラーコードの場合、system errorダイアログ表示
            default:
                //その他アクセス時、system errorダイアログ
                BillingLogger.verboseIfVerboseEnabled("case default");

                //エラー状態管理系に値設定
                BillingStateManager.setError(BillingStateManager.createResultCodeError(
                        jsonResult.getRequestType(),
                        webApiImplResultCode));

                //system errorダイアログ表示
                billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
            break;
            }
     }

    /**
     * v3ケータイアプリアカウント課金完了サーバ通信時処理(コイン)
     * @param billing サービスインスタンス
     * @param purchaseInfo 購入データ
     * @return 処理判定結果
     */
    static int runV3CoinComplete(InAppBillingV3 billing, PurchaseInfo purchaseInfo) {
        // Sends the app id and session key instead of an access token, together with coin id,
        // settlement type and the purchase data including its token.
        BillingLogger.verbose("runV3CoinPurchaseComplete", billing, purchaseInfo);

        //エラーコード=0：正常、-1：エラー
        int retVal = -1;

        GgeePurchase ggeePurchase = billing.getGgeePurchase();

        //APIアクセス
        WebApiImpl.JsonResult result = WebApiImpl.completeV3CoinPurchase(
                billing.getContext(),
                ggeePurchase.getAppId(),
                ggeePurchase.getCoinId(),
                ggeePurchase.getSettlementType(),
                purchaseInfo.getOrderId(),
                purchaseInfo.getOriginalJson(),
                purchaseInfo.getSignature(),
                purchaseInfo.getToken(),
                ggeePurchase.getSessionKey()
        );

        // There is no null branch here. A non-OK code gives -1 without a dialog, an error record
        // or a change to the retry flag, unlike the calls above.
        if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
            BillingLogger.verbose("WebApiImplResultCode.RESULT_OK == result.getResultCode()");

            retVal = 0;

        } else {
            retVal = -1;
        }

        return retVal;
	}

    /**
     * コイン残高更新処理
     * @param billing サービスインスタンス
     * @return 残高取得結果文字列
     */
    static String runUpdateBalance(InAppBillingV3 billing) {
        // Fetches the user's coin balance with the access token. Any non-OK result returns the
        // initial empty string, and no dialog or error record is produced.
        BillingLogger.verbose("runUpdateBalance", billing);

        String retVal = "";
        GgeePurchase ggeePurchase = billing.getGgeePurchase();

        //サーバアクセス
        WebApiImpl.JsonResult jsonResult = WebApiImpl.getUserCoinBalance(
                billing.getContext(),
                ggeePurchase.getAccessToken());

        // On OK the payload is cast to BalanceResponse; any other payload type would throw
        // ClassCastException.
        if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
            //正常の場合の処理はこれのみ

            //コイン残高の入ったJsonResultから現在のコイン残高を取得
            retVal = ((BalanceResponse)jsonResult.getJsonResult()).getCoinBalance();

            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");
        }

        return retVal;
    }

    /**
     * アイテムコイン購入時インタフェースサーバ通信時処理
     * @param billing サービスインスタンス
     * @param purchaseInfo 購入データ
     * @return 処理判定結果
     */
    static int runPurchaseItemCoinComplete(InAppBillingV3 billing, PurchaseInfo purchaseInfo) {
        // Same request as runItemCoinPurchaseComplete, but it sends no purchase token and always
        // passes true for the final flag.
        BillingLogger.verbose("runPurchaseItemCoinPurchaseComplete", billing, purchaseInfo);

        //エラーコード=0：正常、-1：エラー
        int retVal = -1;

        GgeePurchase ggeePurchase = billing.getGgeePurchase();

        //APIアクセス
        WebApiImpl.JsonResult jsonResult = WebApiImpl.completeItemCoinPurchase(
                billing.getContext(),
                ggeePurchase.getAccessToken(),
                ggeePurchase.getItemCode(),
                ggeePurchase.getCoinId(),
                ggeePurchase.getPaymentId(),
                ggeePurchase.getSettlementType(),
                purchaseInfo.getOrderId(),
                purchaseInfo.getOriginalJson(),
                purchaseInfo.getSignature(),
                true);

        // Handled like the other checked calls: null gives -1 with the generic dialog, OK gives 0,
        // and other codes go through parseWebApiResultCode.
        if (jsonResult == null) {
            // resultNullの場合
            BillingLogger.verboseIfVerboseEnabled("result null");

            //リトライフラグクリア
            BillingStateManager.clearRetryFlag();

            //エラーダイアログ呼び出し
            billing.getListener().showDialog2(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);

            retVal = -1;
        }
        // getResultOKの場合
        else if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jsonResult.getResultCode()) {
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");

            //正常時の処理へ移動
            retVal = 0;
		} else {
            //エラーコードを確認して正常時以外の処理(エラーダイアログ、ログ等)を行う
			parseWebApiResultCode(billing, jsonResult, "runPurchaseRegistPurchaseInfo");

            retVal = -1;
		}

        return retVal;
    }

    /**
     * コイン購入時インタフェースサーバ通信時処理
     * @param billing サービスインスタンス
     * @param purchaseInfo 購入データ
     * @return 処理判定結果
     */
    static int runCoinPurchaseComplete(InAppBillingV3 billing, PurchaseInfo purchaseInfo) {
        // Like runV3CoinComplete but without the purchase token: app id, coin id, settlement type,
        // order id, original JSON, signature and session key.
        BillingLogger.verbose("runCoinPurchaseComplete", billing, purchaseInfo);

        //エラーコード=0：正常、-1：エラー
        int retVal = -1;

        GgeePurchase ggeePurchase = billing.getGgeePurchase();

        //APIアクセス
        WebApiImpl.JsonResult result = WebApiImpl.completeCoinPurchase(
                billing.getContext(),
                ggeePurchase.getAppId(),
                ggeePurchase.getCoinId(),
                ggeePurchase.getSettlementType(),
                purchaseInfo.getOrderId(),
                purchaseInfo.getOriginalJson(),
                purchaseInfo.getSignature(),
                ggeePurchase.getSessionKey()
        );

        // The non-OK path returns -1 with no dialog and no error record.
        if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
            BillingLogger.verboseIfVerboseEnabled("RESULT_OK");

            BillingLogger.verbose("WebApiImplResultCode.RESULT_OK == result.getResultCode()");

            retVal = 0;

        } else {
            retVal = -1;
        }

        return retVal;
	}

	/**
	 * v3ケータイ残高更新処理
	 * @param billing サービスインスタンス
	 * @param balanceListener 残高通知先
	 */
	static void recoveryUpdateBalance(InAppBillingV3 billing, BalanceListener balanceListener) {
        // Fetches the balance with the access token and pushes it to the listener. If the token is
        // absent or the response is not OK, it returns without calling the listener and without
        // any dialog.
        BillingLogger.verbose("recoveryUpdateBalance", billing, balanceListener);

        BillingLogger.verbose("update Coinblanace");

        GgeePurchase ggeePurchase = billing.getGgeePurchase();
        WebApiImpl.JsonResult coinBalanceJsonResult = null;

        String balance = null;

        String accessToken = ggeePurchase.getAccessToken();

        // Three token values count as absent: null, an empty string, and the literal text "null".
        // For example, a token stored as "null" returns here before any request.
        if (accessToken == null || accessToken.equals("null") || accessToken.equals("")) {
            //accessTokenが取れていない場合
            BillingLogger.verboseIfVerboseEnabled("accessToken null/zero");

            //早期リターン
            return;
        } else {
            //コイン残高を取得
            coinBalanceJsonResult = WebApiImpl.getUserCoinBalance(
                    billing.getContext(),
                    ggeePurchase.getAccessToken());

            // Only an OK result sets balance. Any other code leaves it null, so the listener call
            // below is skipped.
            if (WebApiImpl.WebApiImplResultCode.RESULT_OK == coinBalanceJsonResult.getResultCode()) {
                //正常時
                BillingLogger.verboseIfVerboseEnabled("RESULT_OK");

                //コイン残高の入ったJsonResultから現在のコイン残高を取得
                balance = ((BalanceResponse)coinBalanceJsonResult.getJsonResult()).getCoinBalance();
            }
        }

        //残高表示を行う
        if (balance != null) {
            // The listener is called directly on the current thread with the balance string just
            // parsed.
            BillingLogger.verbose("update Coinblanace:" + balance);

            balanceListener.onBalanceUpdated(balance);
        }

        BillingLogger.verboseIfVerboseEnabled("recoveryUpdateBalance stop");
    }
}
