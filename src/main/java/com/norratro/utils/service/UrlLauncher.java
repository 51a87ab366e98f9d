package com.norratro.utils.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * URLを外部のアプリ(ブラウザ等)で開く.
 */
public class UrlLauncher {
	private final Context context;

	public UrlLauncher(Context context, String appId, int flags) {
		this.context = context;
	}

	public void launch(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
