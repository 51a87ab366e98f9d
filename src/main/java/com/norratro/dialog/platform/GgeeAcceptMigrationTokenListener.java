package com.norratro.dialog.platform;

import com.norratro.utils.noProguardInterface;

/**
 * ユーザ移行のリスナー
 *
 */
public interface GgeeAcceptMigrationTokenListener extends noProguardInterface{
	
	/**
	 * ワンタイムトークンを取得したら呼ばれる関数
	 * @param token ワンタイムトークン
	 */
	void onComplete(String token);
	
}
