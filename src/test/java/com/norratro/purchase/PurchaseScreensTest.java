package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.norratro.GgeeGameWebPurchaseActivity;
import com.norratro.GgeeSdk;
import com.norratro.GgeeSdkTest;
import com.norratro.Network;
import com.norratro.Purchase;
import com.norratro.PurchaseOnResultListener;
import com.norratro.R;
import com.norratro.ios.GameHost;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.sns.JacketView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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
    /** the program's access token of its login */
    private String token;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        playStore = new InAppBillingService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), playStore);
        GgeeSdkTest.createInstance(app, 1);
        GameHost.login();
        token = Network.getAccessToken();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GgeeSdk.getInstance().setCurrentActivity(game);
        reported = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Purchase purchase(String itemCode) {
        Purchase p = new Purchase(token);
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

    private static <T extends Activity> T next(Activity caller, Class<T> screen) throws InterruptedException {
        return GameHost.screen(caller, screen).get();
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
    public void itemListShowsTheStoreItemsAndBalance() throws Exception {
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
        Purchase query = new Purchase(token);
        assertTrue(query.queryIsPurchasedPaymentId(paymentId));
        assertEquals("potion01", query.queryPurchasedInfoByPaymentId(paymentId).getPurchasedItemCode());
        assertEquals("400", query.queryUserCoinBalance());
    }

    /** 1,200 coins against a balance of 500: the purchase goes on to the coin charge with the store's options. */
    @Test
    public void buyWithoutEnoughCoinsLeadsToCoinCharge() throws Exception {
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

    /** A server refusal (P68, unknown item) shows the close-all error dialog with the refusal's code. */
    @Test
    public void serverRefusalShowsTheErrorDialogWithItsCode() throws Exception {
        GgeeSdk.getInstance().startPurchaseActivityForResult(purchase("no_such_item"), REQUEST);
        ItemInfoActivity info = next(game, ItemInfoActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        int code = PurchaseErrorCode.getLastErrorCode2();
        assertEquals(0x7fe52044, code);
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
    public void httpFailureShowsTheCommunicationError() throws Exception {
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
        Purchase p = new Purchase(token);
        assertEquals("500", p.queryUserCoinBalance());
        p.setItemCode("no_such_item");
        try {
            p.queryItemInfo();
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("No appropriate data (Item)", e.getMessage());
        }
        try {
            new Purchase("expired").queryUserCoinBalance();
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
    public void webPurchasePageReturnsItsResultToTheGame() throws Exception {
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

    /** From now on the user pays on Google Play, which signs with the app's key. */
    private void payOnGooglePlay() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair playKey = generator.generateKeyPair();
        InAppBillingV3.setSignatureBase64(Base64.encodeToString(playKey.getPublic().getEncoded(), Base64.NO_WRAP));
        playStore.setPaying(playKey.getPrivate());
    }

    /** Google Play's purchase screen, opened by the screen, closes with what the user did there. */
    private void closePlayScreen(InAppBillingV3Activity billing) {
        waitFor(() -> shadowOf(billing).getLastIntentSenderRequest() != null);
        Instrumentation.ActivityResult screen = playStore.closePurchaseScreen();
        billing.onActivityResult(shadowOf(billing).getLastIntentSenderRequest().requestCode, screen.getResultCode(),
                screen.getResultData());
        waitFor(billing::isFinishing);
    }

    /** Picks one entry of the single-choice list that the button opens. */
    private static void choose(Activity screen, int button, int index) {
        screen.findViewById(button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** The game's coin select: the coin pack picked on the charge screen is bought on Google Play and charged by the store. */
    @Test
    public void coinSelectChargesThePickedCoinPack() throws Exception {
        payOnGooglePlay();
        GgeeSdk.getInstance().startCoinSelectPurchaseActivityForResult(purchase("sword01"), REQUEST);
        ChargeCoinActivity charge = next(game, ChargeCoinActivity.class);
        waitFor(() -> charge.findViewById(R.id.ggee_button_coin_quantity) != null);
        assertEquals(View.GONE, charge.findViewById(R.id.ggee_item_frame).getVisibility());
        choose(charge, R.id.ggee_button_coin_quantity, 1);
        assertEquals("500", text(charge, R.id.ggee_button_coin_quantity));

        charge.findViewById(R.id.ggee_button_buy).performClick();
        InAppBillingV3Activity billing = next(charge, InAppBillingV3Activity.class);
        assertEquals(102, billing.getIntent().getIntExtra("coinId", -1));
        closePlayScreen(billing);
        charge.onActivityResult(0, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        finishFlow(charge);
        assertEquals(0, reported[0]);
        assertEquals("1,000", new Purchase(token).queryUserCoinBalance());
    }

    /** A direct coin charge with a web settlement: the store's purchase page reports the charge, which is notified. */
    @Test
    public void directCoinChargeOnTheWebPage() throws Exception {
        coinCharge("M");
        WebPurchaseActivity page = next(game, WebPurchaseActivity.class);
        WebView view = (WebView) page.findViewById(R.id.ggee_web_view);
        ((WebPurchaseActivity.JsObj) shadowOf(view).getJavascriptInterface("vividruntime")).result("1");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Gコインの購入が完了しました。",
                shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        finishFlow(page);
        assertEquals(0, reported[0]);
    }

    /**
     * Coins charged on the store's purchase page for an item: once the page reports the charge (which the
     * store settles on its own side), the screen buys the item with them.
     */
    @Test
    public void webPurchaseBuysTheItemWithTheChargedCoins() throws Exception {
        GgeeSdk.getInstance().startPurchaseActivityForResult(purchase("sword01"), REQUEST);
        ItemInfoActivity info = next(game, ItemInfoActivity.class);
        ChargeCoinActivity charge = next(info, ChargeCoinActivity.class);
        waitFor(() -> charge.findViewById(R.id.ggee_button_coin_quantity) != null);
        choose(charge, R.id.ggee_button_purchase_options, 2);
        choose(charge, R.id.ggee_button_coin_quantity, 2);
        assertEquals("MyCard", text(charge, R.id.ggee_button_purchase_options));

        charge.findViewById(R.id.ggee_button_buy).performClick();
        WebPurchaseActivity page = next(charge, WebPurchaseActivity.class);
        HttpURLConnection settle = (HttpURLConnection) new URL(server.getUrl()
                + "/game/1.0.0/api/purchase.coinPurchaseComplete").openConnection();
        settle.setDoOutput(true);
        settle.getOutputStream().write(("accessToken=" + URLEncoder.encode(token, "UTF-8")
                + "&type=M&coinId=103&settlementNo=w1").getBytes("UTF-8"));
        assertEquals(200, settle.getResponseCode());
        WebView view = (WebView) page.findViewById(R.id.ggee_web_view);
        ((WebPurchaseActivity.JsObj) shadowOf(view).getJavascriptInterface("vividruntime")).result("1");
        waitFor(page::isFinishing);

        charge.onActivityResult(0, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        info.onActivityResult(0, shadowOf(charge).getResultCode(), shadowOf(charge).getResultIntent());
        assertEquals("残高：500", text(info, R.id.ggee_balance));
        info.findViewById(R.id.ggee_button_succeeded).performClick();
        finishFlow(info);
        assertEquals(0, reported[0]);
        assertEquals("sword01", reported[1]);
        assertTrue(new Purchase(token).queryIsPurchasedPaymentId((String) reported[2]));
    }

    /** The terms page of the store, in the game's service and language, closed by the page itself. */
    @Test
    public void termsShowTheStoreTermsPage() throws Exception {
        GgeeSdk.getInstance().startShowTermsPurchaseActivityForResult(REQUEST);
        TermsActivity terms = next(game, TermsActivity.class);
        WebView view = (WebView) terms.findViewById(R.id.ggee_web_view);
        assertEquals(server.getUrl() + "/game/1.0.0/view/coin/redirectToTos.html?serviceId=1&lang=en&hni=000000",
                shadowOf(view).getLastLoadedUrl());

        ((TermsActivity.JsObj) shadowOf(view).getJavascriptInterface("vividruntime")).close();
        assertTrue(terms.isFinishing());
        assertTrue(GgeeSdk.getInstance().onPurchaseActivityResult(REQUEST, shadowOf(terms).getResultCode(), null));

        // the terms flow has ended: the game's next purchase starts, and its cancel is reported as such
        Purchase next = purchase(null);
        waitFor(() -> {
            GgeeSdk.getInstance().startPurchaseActivityForResult(next, REQUEST);
            return shadowOf(game).peekNextStartedActivityForResult() != null;
        });
        ItemListActivity list = next(game, ItemListActivity.class);
        waitFor(() -> list.findViewById(R.id.ggee_cancel_button) != null);
        list.findViewById(R.id.ggee_cancel_button).performClick();
        finishFlow(list);
        assertEquals(-9, reported[0]);
    }

    /** The social game's purchase page, opened with the login session's key; what it hands the game goes to returned. */
    private SocialWebPurchaseActivity socialPage(List<String> returned) throws InterruptedException {
        GgeeSdk.getInstance().startSocialWebPurchaseActivityForResult(returned::add, "pay-1", "1955", "120");
        return next(game, SocialWebPurchaseActivity.class);
    }

    private static SocialPurchaseWebView.SocialPurchaseJI js(SocialWebPurchaseActivity page) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return (SocialPurchaseWebView.SocialPurchaseJI) shadowOf((WebView) layout.getChildAt(0))
                .getJavascriptInterface("vividruntime");
    }

    /** Hands what the social page returns to the game, as its onActivityResult does. */
    private void closeSocialPage(SocialWebPurchaseActivity page, List<String> returned) {
        waitFor(page::isFinishing);
        GgeeSdk.getInstance().onPurchaseActivityResult(238949852, shadowOf(page).getResultCode(),
                shadowOf(page).getResultIntent());
        waitFor(() -> !returned.isEmpty());
    }

    /** Coins bought from the social game's page with Google Play are charged to the session; the page closes to the game. */
    @Test
    public void socialWebPurchaseChargesTheSession() throws Exception {
        payOnGooglePlay();
        List<String> returned = new ArrayList<String>();
        SocialWebPurchaseActivity page = socialPage(returned);
        js(page).purchaseStart(101);

        InAppBillingV3Activity billing = next(page, InAppBillingV3Activity.class);
        assertEquals("pay-1", billing.getIntent().getStringExtra("paymentId"));
        closePlayScreen(billing);
        page.onActivityResult(0, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        GameServer.Request complete = server.received("v3.coin.purchaseComplete").get(0);
        assertEquals(token, complete.headers.get("Cookie"));
        assertEquals("101", complete.param("coinId"));

        js(page).closePurchaseView(server.getUrl() + "/game/done");
        closeSocialPage(page, returned);
        assertEquals(server.getUrl() + "/game/done", returned.get(0));
    }

    /** MyCard from the social page: the store registers the transaction, MyCard's screen is left unpaid, nothing is charged. */
    @Test
    public void myCardPurchaseIsRegisteredAndLeftUnpaid() throws Exception {
        List<String> returned = new ArrayList<String>();
        SocialWebPurchaseActivity page = socialPage(returned);
        js(page).purchaseStartMyCard(102);

        ActivityController<MyCardPurchaseActivity> myCard = GameHost.screen(page, MyCardPurchaseActivity.class);
        View progress = myCard.get().findViewById(R.id.ggee_progressbar);
        waitFor(() -> progress.getVisibility() == View.INVISIBLE);
        GameServer.Request register = server.received("mycard/register").get(0);
        assertEquals("/game/1.0.0/api/mycard/register/1955/102", register.path);
        assertEquals(token, register.headers.get("Cookie"));

        myCard.pause().stop().restart().start().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(myCard.get()).getResultCode());
        page.onActivityResult(0, Activity.RESULT_OK, null);
        assertTrue(server.received("purchaseComplete").isEmpty());

        js(page).close();
        closeSocialPage(page, returned);
        assertNull(returned.get(0));
    }
}
