package com.norratro.kakao;

/**
 * カカオユーザー情報取得リスナ.
 */
public interface GgeeKakaoMyDataListener {

	/**
	 * カカオユーザー情報取得完了.
	 * 
	 * @param userData
	 *            カカオユーザー情報
	 */
	public void onComplete(GgeeKakaoUserData userData);

	/**
	 * カカオユーザー情報取得エラー.
	 * 
	 * @param status
	 *            Kakaoステータスコード
	 * @param errorMessage
	 *            エラーメッセージ
	 */
	public void onError(int status, String errorMessage);
}
