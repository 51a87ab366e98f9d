/*
 * Parses an XML response into the purchased flag, item code and order date. parse() tracks the
 * current element name from start tags, assigns text events to the matching field, and clears the
 * name on end tags. The getters reflect the values only after parse() has run.
 */
package com.norratro.webapi;

import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * WebAPIのレスポンスXMLをパースし、purchased、itemCode、orderDateを取得します。
 * 
 */
public class ItemPurchasedResponse extends ResponseBase {

    /**
     * プレミアムアイテムの購入有無
     */
    private boolean purchased;
    /**
     * WebAPIにリクエストされたItemCode
     */
    private String itemCode;
    /**
     * プレミアムアイテムの購入日時
     */
    private String orderDate;

    /**
     * コンストラクタ
     * 
     * @param body
     *            レスポンスXMLの文字列
     */
    public ItemPurchasedResponse(String body) {
        super(body);
    }

    /**
     * プレミアムアイテムの購入有無を取得します。
     */
    public boolean isPurchased() {
        return purchased;
    }

    /**
     * プレミアムアイテムの購入日時を取得します。
     */
    public String getOrderDate() {
        return orderDate;
    }

    /**
     * WebAPIにリクエストされたItemCodeを取得します。
     */
    public String getItemCode() {
        return itemCode;
    }

    @Override
    public void parse() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(body));
        // Fields whose tags are absent keep their defaults, so the item code and order date stay
        // null.
        int eventType = parser.getEventType();
        String currentTagName = "";
        String text = "";
        while (XmlPullParser.END_DOCUMENT != eventType) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
                currentTagName = parser.getName();
                break;
            case XmlPullParser.TEXT:
                text = parser.getText();
                if (currentTagName.equals("purchased")) {
                    // Only text equal to "true", ignoring case, sets this to true.
                    purchased = Boolean.parseBoolean(text);
                } else if (currentTagName.equals("itemCode")) {
                    itemCode = text;
                } else if (currentTagName.equals("orderDate")) {
                    orderDate = text;
                }
                break;
            case XmlPullParser.END_TAG:
                // Resetting the name keeps whitespace between elements from overwriting a field.
                currentTagName = "";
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
