package com.norratro.webapi;

/**
 * WebAPIのレスポンスXMLの基底クラスです。
 * 
 */
public class ResponseBase {

    /**
     * レスポンスXMLの文字列(or JSON)を保持しています。
     */

    protected final String body;

    /**
     * コンストラクタ
     * 
     * @param body
     *            レスポンスXMLの文字列(or JSON)
     */
    public ResponseBase(String body) {
        // body is stored as given. Nothing is parsed until a subclass's parse() is called.
        this.body = body;
    }

    /**
     * レスポンスXMLをパースします。 具象クラスでのみ実装しています。
     * 
     * @throws Exception
     */
    public void parse() throws Exception {
    }
}
