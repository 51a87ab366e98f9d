/*
 * Error kinds passed to MyCardCallback.onError, each picked by MyCardRegister or MyCardPurchase
 * for a class of failure.
 */
package com.norratro.purchase.mycard;

public enum MyCardPurchaseDialogCode {

    // その他のエラー
    DIALOG_ID_OTHER_ERROR,
    
    // NETWORK_CONNECTION
    DIALOG_ID_CONNECTION_ERROR,
    
    // その他のエラー(全体終了)
    DIALOG_ID_OTHER_ERROR_ALL_FINISH,
    
    // 通信エラー
    DIALOG_ID_COMMNICATION_ERROR
};
