package com.norratro.utils.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.norratro.service.PackageResource;

/**
 * "ggee:line?テキスト" / "ggee:kakao?テキスト" をLINE / KakaoTalkで共有する.
 * アプリが無ければその旨を表示する.
 */
public class SchemeUrlHandler {
	/** スキーム、共有先パッケージ、アプリ名の文字列 */
	private static final String[][] APPS = {
		{ "ggee:line?", "jp.naver.line.android", "ggee_share_line" },
		{ "ggee:kakao?", "com.kakao.talk", "ggee_share_kakao" },
	};
	private final Activity activity;

	public SchemeUrlHandler(Activity activity, String appId, int flags) {
		this.activity = activity;
	}

	public void open(String url) {
		for (String[] app : APPS) {
			if (url.startsWith(app[0])) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.setPackage(app[1]);
				intent.putExtra(Intent.EXTRA_TEXT, url.substring(app[0].length()));
				try {
					activity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					PackageResource res = PackageResource.getInstance();
					Toast.makeText(activity, activity.getString(res.getIdentifier("string", "ggee_share_app_not_installed"),
							activity.getString(res.getIdentifier("string", app[2]))), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
