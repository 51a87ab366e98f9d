/*
 * Parses an XML order-history response into a list of item orders. parse() walks the pull parser
 * events, remembering the current element name on start tags and clearing it on end tags. Text is
 * assigned by that name, and each closing ItemOrder appends an order built from the latest values.
 * getItemOrders() returns the list only after parse() has run.
 */
package com.norratro.webapi;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * WebAPIのレスポンスXMLをパースし、ItemOrderのリストを生成します。
 * 
 */
public class ItemOrderListResponse extends ResponseBase {

    /**
     * ItemOrderのリスト
     */
    private ArrayList<ItemOrder> itemOrders;

    /**
     * コンストラクタ
     * 
     * @param body
     *            レスポンスXMLの文字列
     */
    public ItemOrderListResponse(String body) {
        super(body);
    }

    /**
     * ItemOrderのリストを取得します。
     */
    public ArrayList<ItemOrder> getItemOrders() {
        return itemOrders;
    }

    @Override
    public void parse() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(body));
        int eventType = parser.getEventType();
        // These hold the latest value of each order field. They are not reset between orders, so
        // an order that lacks a tag inherits the previous order's value.
        int orderQuantity = -1;
        boolean purchased = false;
        String orderNo = "";
        String orderDate = "";
        String currentTagName = "";
        String text = "";
        while (XmlPullParser.END_DOCUMENT != eventType) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                currentTagName = parser.getName();
                break;
            case XmlPullParser.TEXT:
                text = parser.getText();
                // For example, <itemOrdersCount>0</itemOrdersCount> ends parsing at once, and
                // getItemOrders() returns null. A non-numeric count throws NumberFormatException
                // out of parse().
                if (currentTagName.equals("itemOrdersCount")) {
                    int count = Integer.parseInt(text);
                    if (1 > count) {
                        return;
                    } else {
                        itemOrders = new ArrayList<ItemOrder>();
                    }
                } else if (currentTagName.equals("ItemOrders")) {
                } else if (currentTagName.equals("ItemOrder")) {
                } else if (currentTagName.equals("orderNo")) {
                    orderNo = text;
                } else if (currentTagName.equals("orderDate")) {
                    orderDate = text;
                } else if (currentTagName.equals("orderQuantity")) {
                    orderQuantity = Integer.parseInt(text);
                } else if (currentTagName.equals("purchased")) {
                    // parseBoolean gives true only for "true", ignoring case. Any other text gives
                    // false.
                    purchased = Boolean.parseBoolean(text);
                }
                break;
            case XmlPullParser.END_TAG:
                // Clearing the name means whitespace text between closing and opening tags matches
                // no branch above.
                currentTagName = "";
                if (parser.getName().equals("ItemOrder")) {
                    // One order is created per closing ItemOrder tag, using whatever values were
                    // read most recently.
                    itemOrders.add(new ItemOrder(orderNo, orderDate, orderQuantity, purchased));
                }
                break;
            case XmlPullParser.START_DOCUMENT:
            case XmlPullParser.END_DOCUMENT:
            default:
                break;
            }
            eventType = parser.next();
        }
    }
}
