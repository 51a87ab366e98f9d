package com.norratro.utils.android;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norratro.service.PackageResource;

import java.io.InputStream;
import java.net.URL;

/**
 * ステータスバー通知.
 */
public class NotificationBuilder {

	/**
	 * アプリ名をタイトルにした、タップで消える通知.
	 */
	public static Notification build(Context context, int id, String message, long when, PendingIntent contentIntent) {
		return newBuilder(context, message, when, contentIntent).build();
	}

	public static Notification createNotification(Context context, int id, String message, long when, PendingIntent contentIntent) {
		return build(context, id, message, when, contentIntent);
	}

	public static Notification buildNotification(Context context, String message, long when, PendingIntent contentIntent) {
		return build(context, 0, message, when, contentIntent);
	}

	/**
	 * バナー画像(bannerUrlから取得)入りの通知. 画像が取れなければ通常の通知.
	 */
	public static Notification createBannerNotification(Context context, int id, String title, String message,
			String bannerUrl, long when, boolean isTrial, PendingIntent contentIntent) {
		Notification.Builder builder = newBuilder(context, message, when, contentIntent).setContentTitle(title);
		try {
			InputStream in = new URL(bannerUrl).openStream();
			Bitmap banner = BitmapFactory.decodeStream(in);
			in.close();
			if (banner != null) {
				builder.setStyle(new Notification.BigPictureStyle().bigPicture(banner).setSummaryText(message));
			}
		} catch (Exception e) {
			RuntimeLog.e("banner error url:" + bannerUrl, e);
		}
		return builder.build();
	}

	private static Notification.Builder newBuilder(Context context, String message, long when, PendingIntent contentIntent) {
		PackageResource res = PackageResource.getInstance();
		return new Notification.Builder(context)
				.setSmallIcon(res.getIdentifier("drawable", "ggee_statusbar_icon"))
				.setContentTitle(context.getString(res.getIdentifier("string", "ggee_application_name")))
				.setContentText(message)
				.setTicker(message)
				.setWhen(when)
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
	}
}
