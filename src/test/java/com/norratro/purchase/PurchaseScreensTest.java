package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.norratro.GgeeGameWebPurchaseActivity;
import com.norratro.GgeeSdk;
import com.norratro.GgeeSdkTest;
import com.norratro.Purchase;
import com.norratro.PurchaseOnResultListener;
import com.norratro.R;
import com.norratro.service.ServiceManager;
import com.norratro.sns.JacketView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.GameServer;

/** The purchase screens, started as the game starts them: GgeeSdk, PurchaseMain, then each screen's intent. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    private static final int REQUEST = 100;
    private final Application app = RuntimeEnvironment.getApplication();
    private GameServer server;
    /** Google Play's billing service, which the SDK binds for purchases and their recovery */
    private InAppBillingService playStore;
    private Activity game;
    /** status, item code and payment id the SDK reported to the game */
    private Object[] reported;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        playStore = new InAppBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), playStore);
        GgeeSdkTest.createInstance(app, 1);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GgeeSdk.getInstance().setCurrentActivity(game);
        reported = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Purchase purchase(String itemCode) {
        Purchase p = new Purchase("player-1");
        p.setIconDir("/assets/icons");
        p.setItemCode(itemCode);
        p.setResultListener(new PurchaseOnResultListener() {
            @Override
            public void onResult(Purchase purchase, int status, String itemCode, String paymentId) {
                reported = new Object[] {status, itemCode, paymentId};
            }
        });
        return p;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The screen the caller started for result, created with the caller as its calling activity. */
    private static <T extends Activity> T next(Activity caller, Class<T> screen) {
        waitFor(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
        return controller.setup().get();
    }

    /** Hands the screen's result back as the game's onActivityResult does, then waits for the report. */
    private void finishFlow(Activity screen) {
        assertTrue(screen.isFinishing());
        assertTrue(GgeeSdk.getInstance().onPurchaseActivityResult(REQUEST, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent()));
        waitFor(() -> reported != null);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void itemListShowsTheStoreItemsAndBalance() {
        GgeeSdk.getInstance().startPurchaseActivityForResult(purchase(null), REQUEST);
        ItemListActivity list = next(game, ItemListActivity.class);
        waitFor(() -> list.findViewById(R.id.ggee_list_view) != null);

        ListView view = (ListView) list.findViewById(R.id.ggee_list_view);
        assertEquals(3, view.getAdapter().getCount());
        assertEquals("potion01", ((com.norratro.webapi.PurchaseItem) view.getAdapter().getItem(0)).getItemCode());
        assertEquals("残高：500", text(list, R.id.ggee_balance));

        list.findViewById(R.id.ggee_cancel_button).performClick();
        finishFlow(list);
        assertEquals(-9, reported[0]);
    }

    @Test
    public void buyingAnItemTakesItsCoinsAndIsReportedPurchased() throws Exception {
        GgeeSdk.getInstance().startPurchaseActivityForResult(purchase("potion01"), REQUEST);
        ItemInfoActivity info = next(game, ItemInfoActivity.class);
        waitFor(() -> info.findViewById(R.id.ggee_button_buy) != null);
        assertEquals("価格：100", text(info, R.id.ggee_item_coin_quantity));

        info.findViewById(R.id.ggee_button_buy).performClick();
        waitFor(() -> info.findViewById(R.id.ggee_button_succeeded) != null);
        assertEquals("残高：400", text(info, R.id.ggee_balance));

        info.findViewById(R.id.ggee_button_succeeded).performClick();
        finishFlow(info);
        assertEquals(0, reported[0]);
        assertEquals("potion01", reported[1]);
        String paymentId = (String) reported[2];
        Purchase query = new Purchase("player-1");
        assertTrue(query.queryIsPurchasedPaymentId(paymentId));
        assertEquals("potion01", query.queryPurchasedInfoByPaymentId(paymentId).getPurchasedItemCode());
        assertEquals("400", query.queryUserCoinBalance());
    }

    /** 1,200 coins against a balance of 500: the purchase goes on to the coin charge with the store's options. */
    @Test
    public void buyWithoutEnoughCoinsLeadsToCoinCharge() {
        GgeeSdk.getInstance().startPurchaseActivityForResult(purchase("sword01"), REQUEST);
        ItemInfoActivity info = next(game, ItemInfoActivity.class);
        ChargeCoinActivity charge = next(info, ChargeCoinActivity.class);
        waitFor(() -> charge.findViewById(R.id.ggee_button_coin_quantity) != null);

        assertEquals("Iron Sword", text(charge, R.id.ggee_item_name));
        assertEquals("Google Play", text(charge, R.id.ggee_button_purchase_options));
        assertEquals("100", text(charge, R.id.ggee_button_coin_quantity));

        charge.findViewById(R.id.ggee_button_return).performClick();
        info.onActivityResult(0, shadowOf(charge).getResultCode(), shadowOf(charge).getResultIntent());
        finishFlow(info);
        assertEquals(-9, reported[0]);
    }

    /** A server refusal (P64, unknown item) shows the close-all error dialog with the refusal's code. */
    @Test
    public void serverRefusalShowsTheErrorDialogWithItsCode() {
        GgeeSdk.getInstance().startPurchaseActivityForResult(purchase("no_such_item"), REQUEST);
        ItemInfoActivity info = next(game, ItemInfoActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        int code = PurchaseErrorCode.getLastErrorCode2();
        assertEquals(0x7fe52040, code);
        assertEquals(info.getString(R.string.ggee_error_dialog_msg_other_error, info.getString(R.string.ggee_service_name)),
                ((TextView) dialog.findViewById(R.id.ggee_error_message)).getText().toString());
        assertEquals("エラーコード：" + Integer.toHexString(code),
                ((TextView) dialog.findViewById(R.id.ggee_error_code)).getText().toString());

        dialog.findViewById(R.id.ggee_ok_button).performClick();
        assertEquals(1, shadowOf(info).getResultCode());
        finishFlow(info);
        assertEquals(-32768, reported[0]);
    }

    /** An HTTP failure of the store shows the communication error; OK cancels the screen. */
    @Test
    public void httpFailureShowsTheCommunicationError() {
        server.route("/game/1.0.0/api/item.getList", r -> r.reply(500, "text/plain", "down"));
        GgeeSdk.getInstance().startPurchaseActivityForResult(purchase(null), REQUEST);
        ItemListActivity list = next(game, ItemListActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(list.getString(R.string.ggee_error_dialog_msg_comm_error),
                ((TextView) dialog.findViewById(R.id.ggee_error_message)).getText().toString());
        dialog.findViewById(R.id.ggee_ok_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        finishFlow(list);
        assertEquals(-32768, reported[0]);
    }

    /** The synchronous queries turn the store's P-codes into the game's exceptions. */
    @Test
    public void queriesMapServerCodes() throws Exception {
        Purchase p = new Purchase("player-1");
        assertEquals("500", p.queryUserCoinBalance());
        p.setItemCode("no_such_item");
        try {
            p.queryItemInfo();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("No appropriate data (AccessToken)", e.getMessage());
        }
        try {
            new Purchase("").queryItemList();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Argument error", e.getMessage());
        }
    }

    /** The game's web purchase page hands what it closes with to the game's listener. */
    @Test
    public void webPurchasePageReturnsItsResultToTheGame() {
        CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(), "ryoma_app_store_session_key=s1");
        final String[] result = new String[1];
        GgeeSdk.getInstance().startWebPurchaseActivityForResult(server.getUrl() + "/shop?item=1", null, r -> result[0] = r);
        String uid = GgeeSdk.getInstance().getUid();
        assertTrue(uid.length() > 0);

        GgeeGameWebPurchaseActivity page = next(game, GgeeGameWebPurchaseActivity.class);
        assertEquals(server.getUrl() + "/shop?item=1&app_user_no=" + uid, page.getIntent().getStringArrayExtra("arguments")[0]);
        WebView view = (WebView) ((ViewGroup) page.findViewById(R.id.ggee_id_game_web_purchase_view_layout)).getChildAt(0);
        ((JacketView.JI) shadowOf(view).getJavascriptInterface("vividruntime"))
                ._command("[\"f,1\",\"{\\\"cmd\\\":\\\"closePurchaseWebView\\\",\\\"result\\\":\\\"paid\\\"}\",\"s\"]");
        waitFor(() -> page.isFinishing());

        GgeeSdk.getInstance().onPurchaseActivityResult(238949853, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitFor(() -> result[0] != null);
        assertEquals("paid", result[0]);
    }

    private Purchase coinCharge(String settlementType) {
        Purchase p = purchase(null);
        p.setPurchaseOption(settlementType);
        p.setCoinId(101);
        GgeeSdk.getInstance().startCoinChargePurchaseActivityForResult(p, REQUEST);
        return p;
    }

    /**
     * A Google Play charge the user leaves unpaid: the screen ends canceled, the game hears that the
     * started purchase's outcome is unknown, and the store completes nothing.
     */
    @Test
    public void unpaidGooglePlayChargeEndsWithoutCharge() {
        coinCharge("8");
        InAppBillingV3Activity billing = next(game, InAppBillingV3Activity.class);
        waitFor(() -> shadowOf(billing).getLastIntentSenderRequest() != null);

        Instrumentation.ActivityResult screen = playStore.closePurchaseScreen();
        billing.onActivityResult(shadowOf(billing).getLastIntentSenderRequest().requestCode, screen.getResultCode(),
                screen.getResultData());
        waitFor(billing::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
        finishFlow(billing);
        assertEquals(-32768, reported[0]);
        assertTrue(server.received("PurchaseComplete").isEmpty());
    }

    /** An Amazon charge the user leaves unpaid ends in Amazon's error, which closes the screens, and no completion. */
    @Test
    public void unpaidAmazonChargeEndsInError() {
        coinCharge("D");
        AmazonIAPV2Activity billing = next(game, AmazonIAPV2Activity.class);
        waitFor(billing::isFinishing);
        assertEquals(1, shadowOf(billing).getResultCode());
        finishFlow(billing);
        assertEquals(-32768, reported[0]);
        assertTrue(server.received("complete").isEmpty());
    }
}
