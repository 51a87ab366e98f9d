package com.norratro.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Facebookインターフェース
 * 
 */
public interface FacebookApiInterface{

    /**
     * 画面のフォーカスが変更された場合に呼ばれる
     * @param focus true:画面復帰/false:画面離脱
     */
	public void focusChange(boolean focus);
    
	/**
	 * Facebook処理を強制終了させる
	 */
    public void stop();

    /**
     * アプリ連携応答コールバック
     * @param requestCode 応答識別トークン
     * @param resultCode 実行結果
     * @param data Intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    
    /**
     * Facebook APP IDを返す
     * @return App Id
     */
    public String getAppId();

    /**
     * Facebook投稿
     * 
     * @param activity Activity
     * @param json アプリに関する情報
     * @param i フラグ
     * @return 結果
     */
    public int socialFacebookActivity(Activity activity, String json, int i);

    /**
     * Facebook招待
     * 
     * @param activity Activity
     * @param json 招待内容
     * @param i フラグ
     * @return 結果
     */
    public int socialFacebookInvite(Activity activity, String json, int i);

    /**
     * Facebookタイムライン投稿
     * 
     * @param activity Activity
     * @param json タイムライン投稿パラメータ
     * @param optional ダイアログフラグ
     * @return 結果
     */
    public int facebookFeedMe(Activity activity, String json, int optional);

    /**
     * Facebook友達のタイムライン投稿
     * 
     * @param activity Activity
     * @param json タイムライン投稿パラメータ
     * @param user 投稿先ユーザ
     * @return 結果
     */
    public int facebookFeedFriend(Activity activity, String json, String user);

    /**
     * アプリケーション側からFacebook Dialogのリクエスト
     * 
     * @param activity Activity
     * @param message リクエスト文字列
     * @param user ユーザID
     * @param optional サイトインストール済みかの判断用フラグ
     * @return 結果
     */
    public int facebookApplicationRequest(Activity activity, String message,
            String user, int optional);
}
