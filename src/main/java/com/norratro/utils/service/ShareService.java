package com.norratro.utils.service;

import android.content.Context;
import android.content.Intent;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;

/**
 * ゲームを共有するアプリの選択画面を開く.
 */
public class ShareService {
	private final Context context;
	private final String appId;

	public ShareService(Context context, String appId, String version) {
		this.context = context;
		this.appId = appId;
	}

	public void share() {
		PackageResource res = PackageResource.getInstance();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(res.getIdentifier("string", "ggee_share_subject")));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(res.getIdentifier("string", "ggee_share_msg"))
				+ "\n" + ServiceManager.getInstance().getShareUrl(context, appId));
		context.startActivity(Intent.createChooser(intent, context.getString(res.getIdentifier("string", "ggee_share_title"))));
	}
}
