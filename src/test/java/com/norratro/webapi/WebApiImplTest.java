package com.norratro.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norratro.GgeeSdkTest;
import com.norratro.Network;
import com.norratro.ios.GameHost;
import com.norratro.webapi.WebApiImpl.JsonResult;
import com.norratro.webapi.WebApiImpl.WebApiImplResultCode;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;

/** The store web API client, called as the purchase screens and PurchaseMain call it, against the store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebApiImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private GameServer server;
    /** the program's access token of its login */
    private String token;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start();
        GgeeSdkTest.createInstance(RuntimeEnvironment.getApplication(), 1);
        GameHost.login();
        token = Network.getAccessToken();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** An item bought with coins: list, info, coin check, payment id, completion; then it is purchased and in the history. */
    @Test
    public void buysAnItemWithCoins() {
        ItemGetListResponse list = (ItemGetListResponse) WebApiImpl.getItemList(context, token).getJsonResult();
        assertEquals("500", list.getCoinBalance());
        assertEquals("gem01", list.getItems().get(2).getItemCode());
        assertEquals("Gem", list.getItems().get(2).getName());
        assertEquals("300", list.getItems().get(2).getPrice());

        ItemInfo info = ((ItemGetInfoResponse) WebApiImpl.getItemInfo(context, token, "gem01").getJsonResult()).getItemInfo();
        assertEquals(3, info.getItemId());
        assertEquals("A shiny gem.", info.getItemDetail());
        assertEquals("GGEE_QUANTITATIVE_RESTRICTIONS=3", info.getPurchaseLimit());
        assertEquals(1, ((CoinPurchaseStartResponse) WebApiImpl.startCoinPurchase(context, token, "gem01").getJsonResult()).getCoinStatus());

        String paymentId = ((AccessTokenResult) WebApiImpl.getItemPaymentId(context, token, "gem01").getJsonResult()).getPaymentId();
        JsonResult completed = WebApiImpl.completeItemPurchase(context, token, "gem01", paymentId);
        assertEquals(WebApiImplResultCode.RESULT_OK, completed.getResultCode());
        assertEquals(3, ((ItemPurchaseCompleteResponse) completed.getJsonResult()).getResponse().getResultCode());
        assertEquals("200", ((BalanceResponse) WebApiImpl.getUserCoinBalance(context, token).getJsonResult()).getCoinBalance());

        ItemPurchasedResponse purchased = (ItemPurchasedResponse) WebApiImpl.isItemPurchased(context, token, paymentId).getXmlResult();
        assertTrue(purchased.isPurchased());
        assertEquals("gem01", purchased.getItemCode());
        ArrayList<ItemOrder> orders = ((ItemOrderListResponse) WebApiImpl.getItemPaymentHistory(
                context, token, "gem01", null, true).getXmlResult()).getItemOrders();
        assertEquals(1, orders.size());
        assertTrue(orders.get(0).isPurchased());
        assertEquals(1, orders.get(0).getQuantity());
    }

    /** A reply laid out over several lines reads as the same reply without the whitespace between tags. */
    @Test
    public void indentedXmlReplies() throws Exception {
        ItemPurchasedResponse purchased = new ItemPurchasedResponse(
                "<response>\n  <purchased>true</purchased>\n  <itemCode>gem01</itemCode>\n</response>\n");
        purchased.parse();
        assertTrue(purchased.isPurchased());
        assertEquals("gem01", purchased.getItemCode());
        ItemOrderListResponse history = new ItemOrderListResponse("<response>\n  <itemOrdersCount>1</itemOrdersCount>\n"
                + "  <ItemOrders>\n    <ItemOrder>\n      <orderQuantity>2</orderQuantity>\n"
                + "      <purchased>true</purchased>\n    </ItemOrder>\n  </ItemOrders>\n</response>\n");
        history.parse();
        assertEquals(2, history.getItemOrders().get(0).getQuantity());
        assertTrue(history.getItemOrders().get(0).isPurchased());
    }

    /** The coin charge screen's choices: the settlement types, a type's coin packs, and MyCard's registration of a pack. */
    @Test
    public void listsCoinChargeChoices() {
        ArrayList<SettlementOption> options = ((PurchaseOptionsResponse) WebApiImpl.getPurchaseOptions(context, token)
                .getJsonResult()).getSettlementOptions();
        assertEquals("D", options.get(1).getSettlementType());
        assertEquals("Amazon Appstore", options.get(1).getDisplayName());

        ArrayList<ErrorInfo> coins = ((CoinListResponse) WebApiImpl.getCoinList(context, token, "sword01", "D")
                .getJsonResult()).getCoinOptions();
        assertEquals(103, coins.get(2).getCode());
        assertEquals("1,200", coins.get(2).getMessage());

        MyCardRegisterResponse myCard = (MyCardRegisterResponse) WebApiImpl.registerMyCard(context, token, "1955", 102, false)
                .getJsonResult();
        assertEquals("500", myCard.getCoinName());
        assertEquals("600", myCard.getCoinPrice());
        assertTrue(myCard.getGgeeTxId().length() > 0);
    }

    /** A store refusal keeps its code, an HTTP error its status, an unreadable reply, no token and no network their own codes. */
    @Test
    public void mapsFailuresToResultCodes() {
        String paymentId = ((AccessTokenResult) WebApiImpl.getItemPaymentId(context, token, "sword01").getJsonResult()).getPaymentId();
        JsonResult refused = WebApiImpl.completeItemPurchase(context, token, "sword01", paymentId);
        assertEquals(WebApiImplResultCode.JSON_RESULT_ERROR, refused.getResultCode());
        assertEquals("P76", refused.getErrorMessage());
        assertEquals(WebApiRequestBase.WebApiRequestType.PURCHASE_ITEM_PURCHASE_COMPLETE, refused.getRequestType());
        assertEquals("P68", WebApiImpl.getItemInfo(context, token, "nosuch").getErrorMessage());

        server.route("/game/1.0.0/api/purchase.getOptions", r -> r.reply(503, "text/plain", "maintenance"));
        JsonResult down = WebApiImpl.getPurchaseOptions(context, token);
        assertEquals(WebApiImplResultCode.HTTP_SERVER_ERROR, down.getResultCode());
        assertEquals(503, down.getHttpResponseCode());
        server.route("/game/1.0.0/api/user.getCoinBalance", r -> r.html("<html>maintenance</html>"));
        assertEquals(WebApiImplResultCode.JSON_ERROR_OTHERS, WebApiImpl.getUserCoinBalance(context, token).getResultCode());

        int sent = server.received().size();
        assertEquals(WebApiImplResultCode.ACCESS_TOKEN_ERROR, WebApiImpl.getItemList(context, "").getResultCode());
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(WebApiImplResultCode.NETWORK_NOT_CONNECTED, WebApiImpl.getItemList(context, token).getResultCode());
        assertEquals(sent, server.received().size());
    }
}
