package com.norratro.kakao;

import com.norratro.utils.noSdkProguardInterface;

/**
 * カカオ固定値クラス.
 */
public class GgeeKakaoConstants implements noSdkProguardInterface {
	/** 友達リクエスト種類:All. */
	public static final int FRIEND_REQUEST_TYPE_ALL = 0;

	/** 友達リクエスト種類:Installed. */
	public static final int FRIEND_REQUEST_TYPE_INSTALLED = 1;

	/** 友達リクエスト種類:NotInstalled. */
	public static final int FRIEND_REQUEST_TYPE_NOT_INSTALLED = 2;
}
