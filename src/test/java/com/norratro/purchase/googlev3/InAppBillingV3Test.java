package com.norratro.purchase.googlev3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.norratro.GgeeSdkTest;
import com.norratro.Network;
import com.norratro.ios.GameHost;
import com.norratro.purchase.PurchaseErrorCode;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.ItemPurchasedResponse;
import com.norratro.webapi.WebApiImpl;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;

/** Google Play coin purchases (InAppBillingV3) against Google Play's billing stand-in and the store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingV3Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private final AtomicInteger inventoryQueries = new AtomicInteger();
    private GameServer server;
    private InAppBillingService playStore;
    private KeyPair playKey;
    private Activity activity;
    /** the program's access token of its login */
    private String token;

    /** The purchase screen's calls, in order. */
    private final PurchaseListener listener = new PurchaseListener() {
        public void onStart() {
            events.add("start");
        }

        public void onBillingSetupFinished(InAppBillingV3ErrorCode errorCode) {
            events.add("setup " + errorCode);
        }

        public void onCancelPurchase() {
            events.add("finish");
        }

        public void onResult(String coinBalance, String paymentId) {
            events.add("result " + coinBalance + " " + paymentId);
        }

        public void showDialog2(InAppBillingV3DialogCode dialog) {
            events.add("dialog " + dialog);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        GgeeSdkTest.createInstance(app, 1);
        GameHost.login();
        token = Network.getAccessToken();
        playStore = new InAppBillingService(app) {
            @Override
            public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                inventoryQueries.incrementAndGet();
                return super.getPurchases(apiVersion, packageName, type, continuationToken);
            }
        };
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), playStore);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        playKey = generator.generateKeyPair();
        InAppBillingV3.setSignatureBase64(Base64.encodeToString(playKey.getPublic().getEncoded(), Base64.NO_WRAP));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Coins bought with Google Play for an item: registered, consumed, then charged and spent on the item by the store. */
    @Test
    public void buysAnItemWithGooglePlayCoins() {
        playStore.setPaying(playKey.getPrivate());
        InAppBillingV3 billing = openPurchaseScreen();
        closePurchaseScreen(billing);
        await(() -> events.toString().contains("result "));

        String[] result = events.get(events.size() - 1).split(" ");
        assertEquals("500", result[1]);
        assertTrue(((ItemPurchasedResponse) WebApiImpl.isItemPurchased(app, token, result[2]).getXmlResult()).isPurchased());
        assertTrue(playStore.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        billing.finish();
    }

    /** A user who does not pay leaves the purchase screen: the purchase ends as canceled and nothing is completed. */
    @Test
    public void refusesThePurchaseWhenUnpaid() {
        InAppBillingV3 billing = openPurchaseScreen();
        closePurchaseScreen(billing);

        assertEquals("finish", events.get(events.size() - 1));
        assertTrue(server.received("PurchaseComplete").isEmpty());
        assertEquals("500", ((BalanceResponse) WebApiImpl.getUserCoinBalance(app, token).getJsonResult()).getCoinBalance());
        billing.finish();
    }

    /** A paid purchase whose completion failed stays saved; recovery completes it once, as a coin charge. */
    @Test
    public void recoveryCompletesASavedPurchaseOnce() {
        playStore.setPaying(playKey.getPrivate());
        server.route("/game/1.0.0/api/v3.purchase.itemCoinPurchaseComplete", r -> r.reply(500, "text/plain", "down"));
        InAppBillingV3 billing = openPurchaseScreen();
        closePurchaseScreen(billing);
        await(() -> events.contains("dialog DIALOG_ID_CONNECTION_ERROR"));
        billing.finish();

        final List<String> balances = new CopyOnWriteArrayList<String>();
        InAppBillingV3.startRecoveryAsync(app, "1955", balance -> balances.add(balance));
        await(() -> !balances.isEmpty());
        assertEquals("1,700", balances.get(0));

        InAppBillingV3.startRecoveryAsync(app, "1955", balance -> balances.add(balance));
        await(() -> inventoryQueries.get() == 2);
        assertEquals(1, server.received("v3.purchase.coinPurchaseComplete").size());
        assertEquals("true", server.received("v3.purchase.coinPurchaseComplete").get(0).param("delay"));
        assertEquals(1, balances.size());
    }

    /** The store's refusal keeps its web API error code; Google Play's own refusal is a Google billing error. */
    @Test
    public void keepsTheErrorCodeOfARefusal() {
        InAppBillingV3 billing = startPurchase("nosuch");
        await(() -> events.contains("dialog DIALOG_ID_OTHER_ERROR_ALL_FINISH"));
        assertEquals(0x7fe55044, PurchaseErrorCode.getLastErrorCode2());
        assertFalse(BillingStateManager.isGoogleBillingError(PurchaseErrorCode.getLastErrorCode2()));
        billing.finish();

        playStore.setPaying(playKey.getPrivate());
        openPurchaseScreen().finish();
        billing = startPurchase("sword01");
        await(() -> events.contains("dialog DIALOG_ID_OTHER_ERROR"));
        assertTrue(BillingStateManager.isGoogleBillingError(PurchaseErrorCode.getLastErrorCode2()));
        billing.finish();
    }

    /** Opens Google Play's purchase screen for coin pack 103 (1,200 coins) to buy the sword (1,200 coins) with 500 coins. */
    private InAppBillingV3 openPurchaseScreen() {
        InAppBillingV3 billing = startPurchase("sword01");
        await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        return billing;
    }

    private InAppBillingV3 startPurchase(String itemCode) {
        events.clear();
        InAppBillingV3 billing = InAppBillingV3.create(activity, "1955", listener);
        await(() -> events.contains("setup RESULT_OK"));
        assertTrue(billing.extractDataConsole(new Intent()
                .putExtra("accessToken", token).putExtra("settlementType", "8").putExtra("coinId", 103)
                .putExtra("itemCode", itemCode).putExtra("itemId", 2).putExtra("itemCoinQuantity", "1,200")
                .putExtra("coinQuantity", "1,200")));
        billing.runPurchase5(activity);
        return billing;
    }

    /** The purchase screen closes and returns its result to the activity, which hands it to the billing. */
    private void closePurchaseScreen(InAppBillingV3 billing) {
        Instrumentation.ActivityResult screen = playStore.closePurchaseScreen();
        assertTrue(billing.handleActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                screen.getResultCode(), screen.getResultData()));
    }

    /** Waits for the condition, running the main looper's posted work meanwhile. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
