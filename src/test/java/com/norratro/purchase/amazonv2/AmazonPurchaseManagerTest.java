package com.norratro.purchase.amazonv2;

import static com.norratro.purchase.googlev3.InAppBillingV3Test.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amazon.device.iap.PurchasingService;
import com.norratro.GgeeSdkTest;
import com.norratro.Network;
import com.norratro.ios.GameHost;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.ItemPurchasedResponse;
import com.norratro.webapi.WebApiImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;

/** Amazon IAP v2 coin purchases (AmazonPurchaseManager) against the Appstore's stand-in and the store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private GameServer server;
    private AmazonPurchaseManager manager;
    /** the program's access token of its login */
    private String token;

    /** The purchase screen's calls, in order. */
    private final PurchaseListener listener = new PurchaseListener() {
        public void onFinishPurchase(String balance, String paymentId) {
            events.add("finish " + balance + " " + paymentId);
        }

        public void onCancelPurchase() {
            events.add("cancel");
        }

        public void onPreStartIntent() {
            events.add("start");
        }

        public void showDialogWithError(IAPV2DialogCode dialog) {
            events.add("dialog " + dialog);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        GgeeSdkTest.createInstance(app, 1);
        GameHost.login();
        token = Network.getAccessToken();
        manager = AmazonPurchaseManager.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        manager.reset();
        PurchasingService.setPaying(false);
        server.stop();
    }

    /** Coins bought on the Appstore for an item: charged and spent on the item by the store, then fulfilled. */
    @Test
    public void buysAnItemWithAmazonCoins() {
        PurchasingService.setPaying(true);
        purchase();
        await(() -> events.toString().contains("finish "));

        String[] result = events.get(events.size() - 1).split(" ");
        assertEquals("500", result[1]);
        assertTrue(((ItemPurchasedResponse) WebApiImpl.isItemPurchased(app, token, result[2]).getXmlResult()).isPurchased());
        assertEquals("1955_gcoin_103", server.received("amazon2/itemcoin/complete").get(0).param("settlementResult")
                .replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
    }

    /** The Appstore's user does not pay: the purchase fails with an error dialog and nothing is completed. */
    @Test
    public void refusesThePurchaseWhenUnpaid() {
        purchase();
        await(() -> events.contains("dialog DIALOG_ID_OTHER_ERROR_ALL_FINISH"));

        assertTrue(server.received("/complete").isEmpty());
        assertEquals("500", ((BalanceResponse) WebApiImpl.getUserCoinBalance(app, token).getJsonResult()).getCoinBalance());
    }

    /** A paid purchase the app never completed is completed by recovery as a coin charge, and only once. */
    @Test
    public void recoveryCompletesAPurchaseOnce() {
        PurchasingService.setPaying(true);
        PurchasingService.purchase("1955_gcoin_103");
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> balances = new CopyOnWriteArrayList<String>();
        AmazonPurchaseManager.startRecoveryAsync(app, token, "1955", false, balance -> balances.add(balance));
        await(() -> balances.size() == 1);
        assertEquals("1,700", balances.get(0));

        PurchasingService.purchase("1955_gcoin_101");
        AmazonPurchaseManager.startRecoveryAsync(app, token, "1955", false, balance -> balances.add(balance));
        await(() -> balances.size() == 2);
        assertEquals("1,800", balances.get(1));
        assertEquals(2, server.received("amazon2/itemcoin/complete").size());
        assertEquals("true", server.received("amazon2/itemcoin/complete").get(0).param("delay"));
    }

    /** Buys coin pack 103 (1,200 coins) for the sword (1,200 coins) with 500 coins, as the Amazon purchase screen does. */
    private void purchase() {
        assertTrue(manager.extractData5(new Intent()
                .putExtra("accessToken", token).putExtra("settlementType", "D").putExtra("coinId", 103)
                .putExtra("appId", "1955").putExtra("itemCode", "sword01").putExtra("itemId", 2)
                .putExtra("itemCoinQuantity", "1,200").putExtra("coinQuantity", "1,200")));
        manager.runPurchase4(Robolectric.buildActivity(Activity.class).setup().get(), listener);
    }
}
