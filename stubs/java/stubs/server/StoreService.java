/*
 * Stand-in for the store server under game/1.0.0/ of the store host: the item list and item info, coin
 * balances, payment ids and item purchases with coins, the purchase options and coin packs, whether a
 * payment id was purchased and the payment history (both as XML without whitespace between tags), MyCard
 * registration and the completions of coin purchases made with Google Play (v1 and v3), Amazon and MyCard.
 * Items, coin packs and settlement types come from the data file store.json; balances, payment ids
 * (orders), completed settlements and purchases are kept in memory. A user is the member of the ticket
 * login's session (TicketService) that its access token (POST parameter accessToken, the session key) or,
 * for the social game's requests, its session cookie names, and starts with the data's initialCoinBalance.
 * A completion adds the coin pack's coins once per settlement number and then buys the item of the payment
 * id when the coins cover it. Replies are {"stat":"ok",...} or {"stat":"ng","code":...} with the SDK's
 * codes (PurchaseMain): P63 no access token or session key, P64 unknown access token or session key, P68
 * unknown item, P70 unknown settlement type, P75 unknown or used payment id, P76 not enough coins, P78
 * unknown coin pack, P79 no settlement number; and P84, a code the SDK's table leaves free, settlement
 * already completed.
 */
package stubs.server;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreService implements GameServer.Service {

    private static final String API = "/game/1.0.0/api/";
    private static final String REST = "/game/1.0.0/rest/purchase/";
    /** who may call: the access token, the session key, or either */
    private static final int AT = 1, CK = 2, AT_CK = 3;

    /** A payment id and the purchase of its item. */
    private static class Order {
        String user;
        String itemCode;
        int orderNo;
        String orderDate;
        boolean purchased;
    }

    private interface Endpoint {
        void handle(GameServer.Request r, String user) throws IOException, JSONException;
    }

    /** An answer that ends the request with {"stat":"ng","code":code}. */
    private static class Refusal extends RuntimeException {
        final String code;

        Refusal(String code) {
            this.code = code;
        }
    }

    private final TicketService ticket;
    private final JSONObject data;
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    private final Map<String, Order> orders = new HashMap<String, Order>();
    private final List<String> paymentIds = new ArrayList<String>();
    private final Set<String> settlements = new HashSet<String>();
    private int lastOrderNo = 0;

    public StoreService(TicketService ticket) {
        this.ticket = ticket;
        try {
            data = new JSONObject(GameServer.data("store.json"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void register(GameServer server) {
        endpoint(server, API + "item.getList", AT, this::itemList);
        endpoint(server, API + "item.getInfo", AT, this::itemInfo);
        endpoint(server, API + "user.getCoinBalance", AT, this::coinBalance);
        endpoint(server, API + "purchase.coinPurchaseStart", AT, this::coinPurchaseStart);
        endpoint(server, API + "item.getPaymentId", AT, this::paymentId);
        endpoint(server, API + "purchase.itemPurchaseComplete", AT, this::itemPurchaseComplete);
        endpoint(server, API + "purchase.getOptions", AT, this::options);
        endpoint(server, API + "coin.getList", AT, this::coinList);
        endpoint(server, API + "item.isPurchased", AT, this::isPurchased);
        endpoint(server, API + "item.getItemPaymentHistory", AT, this::history);
        endpoint(server, API + "v3.purchase.getInAppKey", AT_CK, this::inAppKey);
        endpoint(server, API + "v3.purchase.registPurchaseInfo", AT_CK, this::accepted);
        endpoint(server, API + "v3.purchase.consumePurchaseError", AT_CK, this::accepted);
        endpoint(server, API + "mycard/register/", AT_CK, this::myCardRegister);
        endpoint(server, API + "purchase.itemCoinPurchaseComplete", AT, this::itemCoinComplete);
        endpoint(server, API + "v3.purchase.itemCoinPurchaseComplete", AT, this::itemCoinComplete);
        endpoint(server, REST + "console/amazon2/itemcoin/complete", AT, this::itemCoinComplete);
        endpoint(server, API + "purchase.coinPurchaseComplete", AT, this::coinComplete);
        endpoint(server, API + "v3.purchase.coinPurchaseComplete", AT, this::coinComplete);
        endpoint(server, REST + "console/amazon2/coin/complete", AT, this::coinComplete);
        endpoint(server, API + "coin.purchaseComplete", CK, this::coinComplete);
        endpoint(server, API + "v3.coin.purchaseComplete", CK, this::coinComplete);
        endpoint(server, REST + "social/amazon2/coin/complete", CK, this::coinComplete);
    }

    private void endpoint(GameServer server, final String path, final int auth, final Endpoint endpoint) {
        server.route(path, r -> {
            String token = r.param("accessToken");
            String session = r.cookie("ryoma_app_store_session_key");
            String key = (auth & AT) != 0 && token != null && !token.isEmpty() ? token
                    : (auth & CK) != 0 && session != null && !session.isEmpty() ? session : null;
            String user = ticket.user(key);
            try {
                if (key == null) {
                    throw new Refusal("P63");
                } else if (user == null) {
                    throw new Refusal("P64");
                }
                synchronized (this) {
                    endpoint.handle(r, user);
                }
            } catch (Refusal e) {
                r.json("{\"stat\":\"ng\",\"code\":\"" + e.code + "\"}");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void ok(GameServer.Request r, JSONObject reply) throws IOException, JSONException {
        r.json(reply.put("stat", "ok").toString());
    }

    private void itemList(GameServer.Request r, String user) throws IOException, JSONException {
        ok(r, new JSONObject().put("coinBalance", format(balance(user))).put("items", data.getJSONArray("items")));
    }

    private void itemInfo(GameServer.Request r, String user) throws IOException, JSONException {
        ok(r, new JSONObject().put("item", item(r.param("itemCode"))));
    }

    private void coinBalance(GameServer.Request r, String user) throws IOException, JSONException {
        ok(r, new JSONObject().put("coinBalance", format(balance(user))));
    }

    /** 1: the coins cover the item, 2: they do not, 3: the item's purchase limit is reached */
    private void coinPurchaseStart(GameServer.Request r, String user) throws IOException, JSONException {
        JSONObject item = item(r.param("itemCode"));
        int status = limitReached(user, item) ? 3 : balance(user) >= coins(item.getString("coinQuantity")) ? 1 : 2;
        ok(r, new JSONObject().put("coinStatus", status));
    }

    private void paymentId(GameServer.Request r, String user) throws IOException, JSONException {
        Order order = new Order();
        order.user = user;
        order.itemCode = item(r.param("itemCode")).getString("itemCode");
        order.orderNo = ++lastOrderNo;
        order.orderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String paymentId = UUID.randomUUID().toString().replace("-", "");
        orders.put(paymentId, order);
        paymentIds.add(paymentId);
        ok(r, new JSONObject().put("paymentId", paymentId));
    }

    private void itemPurchaseComplete(GameServer.Request r, String user) throws IOException, JSONException {
        JSONObject item = item(r.param("itemCode"));
        buy(user, item, r.param("paymentId"));
        ok(r, new JSONObject().put("itemId", item.getInt("itemId")).put("coinQuantity", item.getString("coinQuantity")));
    }

    private void options(GameServer.Request r, String user) throws IOException, JSONException {
        ok(r, new JSONObject().put("options", data.getJSONArray("options")));
    }

    private void coinList(GameServer.Request r, String user) throws IOException, JSONException {
        settlementType(r.param("type"));
        JSONArray coins = new JSONArray();
        JSONArray packs = data.getJSONArray("coins");
        for (int i = 0; i < packs.length(); i++) {
            coins.put(new JSONObject().put("coinId", packs.getJSONObject(i).getInt("coinId"))
                    .put("coinQuantity", packs.getJSONObject(i).getString("coinQuantity")));
        }
        ok(r, new JSONObject().put("coins", coins));
    }

    private void isPurchased(GameServer.Request r, String user) throws IOException {
        Order order = orders.get(r.param("paymentId"));
        if (order == null || !order.user.equals(user)) {
            r.xml("<response><purchased>false</purchased></response>");
        } else {
            r.xml("<response><purchased>" + order.purchased + "</purchased><itemCode>" + order.itemCode
                    + "</itemCode><orderDate>" + order.orderDate + "</orderDate></response>");
        }
    }

    /** The user's orders, of the item when itemCode names one, from orderDateFrom when it is a date. */
    private void history(GameServer.Request r, String user) throws IOException, JSONException {
        String itemCode = r.param("itemCode");
        boolean knownItem = findItem(itemCode) != null;
        String from = r.param("orderDateFrom");
        try {
            from = from == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(
                    new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(from));
        } catch (ParseException e) {
            from = null;
        }
        boolean onlyPurchased = "true".equals(r.param("onlyPurchasedItem"));
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (String paymentId : paymentIds) {
            Order o = orders.get(paymentId);
            if (o.user.equals(user) && (!knownItem || o.itemCode.equals(itemCode))
                    && (from == null || o.orderDate.compareTo(from) >= 0) && (!onlyPurchased || o.purchased)) {
                count++;
                list.append("<ItemOrder><orderNo>").append(o.orderNo).append("</orderNo><orderDate>").append(o.orderDate)
                        .append("</orderDate><orderQuantity>1</orderQuantity><purchased>").append(o.purchased)
                        .append("</purchased></ItemOrder>");
            }
        }
        r.xml("<response><itemOrdersCount>" + count + "</itemOrdersCount><ItemOrders>" + list + "</ItemOrders></response>");
    }

    private void inAppKey(GameServer.Request r, String user) throws IOException, JSONException {
        ok(r, new JSONObject().put("appKey", data.getString("appKey")));
    }

    private void accepted(GameServer.Request r, String user) throws IOException, JSONException {
        ok(r, new JSONObject());
    }

    private void myCardRegister(GameServer.Request r, String user) throws IOException, JSONException {
        String[] appAndCoin = r.rest(API + "mycard/register/");
        JSONObject coin = coin(appAndCoin.length == 2 ? appAndCoin[1] : null);
        ok(r, new JSONObject().put("ggeeTxId", UUID.randomUUID().toString()).put("coinName", coin.getString("coinQuantity"))
                .put("coinPrice", coin.getString("coinPrice")));
    }

    /** Adds the coin pack, then buys the item of the payment id when the coins cover it. */
    private void itemCoinComplete(GameServer.Request r, String user) throws IOException, JSONException {
        credit(r, user);
        JSONObject item = findItem(r.param("itemCode"));
        Order order = orders.get(r.param("paymentId"));
        if (item != null && order != null && !order.purchased && balance(user) >= coins(item.getString("coinQuantity"))) {
            buy(user, item, r.param("paymentId"));
        }
        ok(r, new JSONObject());
    }

    private void coinComplete(GameServer.Request r, String user) throws IOException, JSONException {
        credit(r, user);
        ok(r, new JSONObject());
    }

    /** Adds the coins of the coin pack bought with the settlement, once per settlement. */
    private void credit(GameServer.Request r, String user) throws JSONException {
        JSONObject coin = coin(r.param("coinId"));
        String settlement = settlementType(r.param("type")) + ":" + r.param("settlementNo");
        if (r.param("settlementNo") == null) {
            throw new Refusal("P79");
        } else if (!settlements.add(settlement)) {
            throw new Refusal("P84");
        }
        balances.put(user, balance(user) + coins(coin.getString("coinQuantity")));
    }

    private void buy(String user, JSONObject item, String paymentId) throws JSONException {
        Order order = orders.get(paymentId);
        if (order == null || order.purchased || !order.user.equals(user) || !order.itemCode.equals(item.getString("itemCode"))) {
            throw new Refusal("P75");
        }
        int price = coins(item.getString("coinQuantity"));
        if (balance(user) < price) {
            throw new Refusal("P76");
        }
        balances.put(user, balance(user) - price);
        order.purchased = true;
    }

    private boolean limitReached(String user, JSONObject item) throws JSONException {
        String option = item.optString("option5");
        String prefix = "GGEE_QUANTITATIVE_RESTRICTIONS=";
        int at = option.indexOf(prefix);
        if (at < 0) {
            return false;
        }
        int limit = Integer.parseInt(option.substring(at + prefix.length()).split(",")[0]);
        int bought = 0;
        for (Order o : orders.values()) {
            if (o.user.equals(user) && o.purchased && o.itemCode.equals(item.getString("itemCode"))) {
                bought++;
            }
        }
        return bought >= limit;
    }

    private int balance(String user) {
        Integer balance = balances.get(user);
        return balance != null ? balance : data.optInt("initialCoinBalance");
    }

    private JSONObject findItem(String itemCode) throws JSONException {
        JSONArray items = data.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("itemCode").equals(itemCode)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject item(String itemCode) throws JSONException {
        JSONObject item = findItem(itemCode);
        if (item == null) {
            throw new Refusal("P68");
        }
        return item;
    }

    private JSONObject coin(String coinId) throws JSONException {
        JSONArray coins = data.getJSONArray("coins");
        for (int i = 0; i < coins.length(); i++) {
            if (String.valueOf(coins.getJSONObject(i).getInt("coinId")).equals(coinId)) {
                return coins.getJSONObject(i);
            }
        }
        throw new Refusal("P78");
    }

    private String settlementType(String type) throws JSONException {
        JSONArray options = data.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getString("settlementType").equals(type)) {
                return type;
            }
        }
        throw new Refusal("P70");
    }

    private static int coins(String text) {
        return Integer.parseInt(text.replace(",", ""));
    }

    private static String format(int coins) {
        return String.format(Locale.US, "%,d", coins);
    }
}
