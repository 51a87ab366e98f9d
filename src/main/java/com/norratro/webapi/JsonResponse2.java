package com.norratro.webapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebAPIのレスポンスJSONの基底クラスです。
 * 成功時は {"stat":"ok", ...}、失敗時は {"stat":"ng","code":"P63"} を返します。
 * 
 */
public class JsonResponse2 {

    /**
     * レスポンスJSON
     */
    protected final JSONObject json;

    /**
     * コンストラクタ
     * 
     * @param json
     *            レスポンスJSONの文字列
     * @throws JSONException
     *             JSONとして解析できない場合
     */
    public JsonResponse2(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /**
     * 処理が成功したかを取得します。
     */
    public boolean isSuccess() {
        return "ok".equals(json.optString("stat"));
    }

    /**
     * サーバのエラーコード(P63など)を取得します。
     */
    public String getErrorMessage() throws JSONException {
        return json.getString("code");
    }

    /**
     * 成功時の結果を解析します。 具象クラスでのみ実装しています。
     */
    public void parseResult() throws JSONException {
    }

    /**
     * JSONを解析します。
     */
    public void parse() throws JSONException {
        parseResult();
    }
}
