/*
 * Stand-in for the MyCard payment SDK (tw.com.mycard.mycardsdk.MyCardActivity): only the members
 * purchase.mycard.MyCardPurchase calls. It takes the transaction over the given activity and leaves it
 * unpaid: there is no MyCard payment screen or MyCard server here, so nothing is charged and the store
 * is never told of a payment.
 */
package tw.com.mycard.mycardsdk;

import android.app.Activity;
import android.util.Log;

public class MyCardActivity {
    private final Activity activity;

    public MyCardActivity(Activity activity) {
        this.activity = activity;
    }

    /** Starts the payment of one transaction; the stand-in leaves it unpaid. */
    public void callUniqueTransaction(int amount, String productName, String txId) {
        if (activity == null || txId == null) {
            throw new IllegalArgumentException("no activity or transaction");
        }
        Log.d("MyCardActivity", "transaction " + txId + " (" + productName + ", " + amount + ") left unpaid");
    }
}
