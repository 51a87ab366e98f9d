/*
 * Supplies fixed launch settings for the avatar feature: three start-page query parameters and the
 * fully qualified install activity class name.
 */
package com.norratro.service;

/**
 * アバター関連の起動設定
 */
public class AvatarLaunchConfig {

	/**
	 * 起動するジャケットポイントを返す
	 *
	 * @return ジャケットポイント
	 */
	public static String[] getStartPageParams(){
		return new String[] {"startpage=5","startpage=7","startpage=9"};
	}

    /**
     * アバター用インストールアクティビティ名.
     */
    public static String getAvatarInstallActivity() {
        return "com.norratro.ticket.avatar.InstallActivity";
    }
}
