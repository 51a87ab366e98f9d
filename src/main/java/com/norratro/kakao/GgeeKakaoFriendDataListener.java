package com.norratro.kakao;

import java.util.ArrayList;

/**
 * 取得友達情報リスナ.
 */
public interface GgeeKakaoFriendDataListener {

	/**
	 * カカオ友達情報取得完了.
	 * 
	 * @param friendType
	 *            友達タイプ
	 * @param friendList
	 *            友達情報リスト
	 */
	public void onComplete(int friendType, ArrayList<GgeeKakaoUserData> friendList);

	/**
	 * カカオ友達情報取得エラー.
	 * 
	 * @param status
	 *            Kakaoステータスコード
	 * @param errorMessage
	 *            エラーメッセージ
	 */
	public void onError(int status, String errorMessage);
}
