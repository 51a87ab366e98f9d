package com.norratro.kakao;

/**
 * カカオリクエスト結果リスナ.<br>
 * sendMessage,sendInviteMessage,gameUnregister,logoutの結果取得用
 */
public interface GgeeKakaoResponseListener {

	/**
	 * 完了.
	 */
	public void onComplete();

	/**
	 * エラー.
	 * 
	 * @param status
	 *            Kakaoステータスコード
	 * @param errorMessage
	 *            エラーメッセージ
	 */
	public void onError(int status, String errorMessage);

}
