/*
 * Receives readiness and error notifications from a MyCard purchase flow.
 */
package com.norratro.purchase.mycard;

public interface MyCardCallback {
    public void onReady();
    
    public void onError(MyCardPurchaseDialogCode error);    
}
