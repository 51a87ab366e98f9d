package com.norratro.ticket.c2dm;

import com.norratro.service.ServiceManager;

/**
 * 登録先のURLを管理するクラス
 */
public class RegistUrl {
	/** 登録先のURL */
	public static final String registUrl =
			ServiceManager.getInstance().getServerAddress()
			+ "api/gcm.registNotification";
}
