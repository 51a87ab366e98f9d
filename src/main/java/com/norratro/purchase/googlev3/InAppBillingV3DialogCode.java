package com.norratro.purchase.googlev3;

/**
 * Google Play 課金処理で表示するダイアログの種別
 */
public enum InAppBillingV3DialogCode {
	DIALOG_ID_OTHER_ERROR, DIALOG_ID_CONNECTION_ERROR,
	DIALOG_ID_OTHER_ERROR_ALL_FINISH,
	DIALOG_ID_COMMNICATION_ERROR
}
