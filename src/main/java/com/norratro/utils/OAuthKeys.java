package com.norratro.utils;

import android.content.Context;

/**
 * OAuthのコンシューマーキーとシークレット (ggee_config.xml).
 * 設定されていなければnull.
 */
public class OAuthKeys extends ResourceConfig {

	public static String getConsumerKey(Context context, int serviceId) {
		return readXmlValue(context, serviceId, "ConsumerKey");
	}
}
