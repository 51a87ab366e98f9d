package com.norratro.kakao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norratro.utils.android.LauncherActivityResolver;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * カカオメッセージデータ.
 */
public final class GgeeKakaoMessageData implements noSdkProguardInterface {
	/** ユーザーID. */
	private String mUserId;

	/** メッセージ. */
	private String mMessage;

	/** 実行パラメータ. */
	private String mExecParameter;

	/** 画像. */
	private Bitmap mBitmap;

	/**
	 * コンストラクタ.
	 * 
	 * @param userId
	 *            ユーザーID
	 * @param message
	 *            メッセージ
	 * @param execParameter
	 *            実行パラメータ
	 * @param bitmap
	 *            画像
	 */
	public GgeeKakaoMessageData(final String userId, final String message, final String execParameter, final Bitmap bitmap) {
		this.mUserId = userId;
		this.mMessage = message;
		this.mExecParameter = execParameter;
		this.mBitmap = bitmap; 
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param paramMsg
	 *            パラメータからのメッセージ
	 */
	public GgeeKakaoMessageData(Context context, final String paramMsg) {
		// userId and message are required. If either is missing, the exception is logged and the
		// fields stay null. execParameter is never read from the JSON. imageUrl is optional.
		try {
			JSONObject jObj = new JSONObject(paramMsg);
			mUserId = jObj.getString("userId");
			mMessage = jObj.getString("message");
			if (jObj.has("imageUrl")) {
				String imageUrl = jObj.getString("imageUrl");
				setUrlBitmap(context, imageUrl);
			}
		} catch (Exception e) {
			RuntimeLog.e("GgeeKakaoMessageData error", e);
		}
	}

	/**
	 * コンストラクタ.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param userId
	 *            ユーザーID
	 * @param message
	 *            メッセージ
	 * @param execParameter
	 *            実行パラメータ
	 * @param imageUrl
	 *            画像URL
	 */
	public GgeeKakaoMessageData(final Context context, final String userId, final String message, final String execParameter,
			final String imageUrl) {
		this.mUserId = userId;
		this.mMessage = message;
		this.mExecParameter = execParameter;
		setUrlBitmap(context, imageUrl);
	}

	/**
	 * ユーザーID取得.
	 * 
	 * @return ユーザーID
	 */
	String getUserId() {
		return mUserId;
	}

	/**
	 * メッセージ情報取得.
	 * 
	 * @return メッセージ情報
	 */
	String getMessage() {
		return mMessage;
	}

	/**
	 * 実行パラメータ取得.
	 * 
	 * @return 実行パラメータ
	 */
	String getExecParameter() {
		return mExecParameter;
	}

	/**
	 * 画像取得.
	 * 
	 * @return 画像
	 */
	Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * URLを元に画像取得.<br>
	 * @param context コンテキスト
	 * @param url URL
	 */
	private void setUrlBitmap(Context context, String url) {
		// A null url leaves the bitmap null and skips the icon fallback.
		if (url != null) {
			try {
				// The download blocks the calling thread until the image is read or fails.
				URL in_url = new URL(url);
				HttpURLConnection con = (HttpURLConnection) in_url.openConnection();
				con.setDoInput(true);
				con.connect();

				mBitmap = BitmapFactory.decodeStream(con.getInputStream());
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// 取得できなかった場合はアイコン画像を使用
			if (mBitmap == null) {
				int iconResId = LauncherActivityResolver.getIconResourceId(context);
				mBitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
			}
		}
	}
}
