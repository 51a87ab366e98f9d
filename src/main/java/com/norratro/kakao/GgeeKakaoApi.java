/*
 * Static wrappers that turn Kakao session requests into callbacks on simple listener interfaces.
 * Each method gets the session for the context, sends one request with an anonymous response
 * handler, and maps the result; errors are passed on as the Kakao status plus the result JSON as
 * text. On success, logout and unregister also clear stored preferences and every WebView cookie.
 * One static Handler is created lazily by makeHandler and bound to the looper of the thread that
 * first calls it, so that thread needs a looper.
 */
package com.norratro.kakao;

import android.content.Context;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.kakao.auth.ContextThread;
import com.norratro.kakao.auth.KakaoAccountHelper;
import com.norratro.kakao.auth.KakaoSession;
import com.norratro.kakao.auth.KakaoUser;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * カカオAPIクラス.
 */
public final class GgeeKakaoApi implements noSdkProguardInterface {

	/** ハンドル. */
	private static Handler mHandler;

	/**
	 * Kakao取得.
	 * 
	 * @param context
	 *            コンテキスト
	 * @return Kakao
	 */
	public static Kakao getInstance(Context context) {
		// This is the same session lookup each method here starts from.
		return KakaoSession.getSession(context);
	}

	/**
	 * ログアウト.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param listener
	 *            ログアウト結果
	 */
	public static void logout(final Context context, final GgeeKakaoResponseListener listener) {
		// Local cleanup happens only once the server confirms logout; on error, preferences and
		// cookies are kept. listener must not be null here.
		KakaoSession.getSession(context).logout(new KakaoResponseHandler(context) {
			@Override
			public void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				// Clears stored preferences, then both session and persistent cookies, and sync
				// pushes the cookie removal to storage.
				PreferenceStore.clear(context);
				CookieManager.getInstance().removeSessionCookie();
				CookieManager.getInstance().removeAllCookie();
				CookieSyncManager.createInstance(context).sync();
				listener.onComplete();
			}

			@Override
			public void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				listener.onError(kakaoStatus, getErrorMessage(result));
			}
		});
	}

	/**
	 * アプリ登録解除.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param listener
	 *            登録解除結果
	 */
	public static void gameUnregister(final Context context, final GgeeKakaoResponseListener listener) {
		// Created before the request so the worker thread below has a handler to post back to.
		makeHandler();
		KakaoSession.getSession(context).unregister(new KakaoResponseHandler(context) {
			@Override
			public void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				// Account removal and preference clearing run on a separate ContextThread, off the
				// callback thread.
				new ContextThread(context, new Runnable() {
					@Override
					public void run() {
						// モバイルSDKアカウント削除
						KakaoAccountHelper.unregister(getContext());
						// ゲーム内キャッシュデータ削除
						PreferenceStore.clear(getContext());
						// Cookie removal and the listener call are posted through mHandler, so
						// they run on the thread that created it, not the worker.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								// Cookie削除
								CookieManager.getInstance().removeSessionCookie();
								CookieManager.getInstance().removeAllCookie();
								CookieSyncManager.createInstance(context).sync();

								// A null listener is allowed for unregister; both outcomes are
								// then silent.
								if (listener != null) {
									listener.onComplete();
								}
							}
						});
					}
				}).start();
			}

			@Override
			public void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				if (listener != null) {
					listener.onError(kakaoStatus, getErrorMessage(result));
				}
			}
		});
	}

	/**
	 * ユーザー情報取得.
	 * 
	 * @param context
	 *            コンテキスト
	 * @return ユーザー情報
	 * @deprecated 非推奨
	 * @see #getAppUserNo(Context,String)
	 */
	@Deprecated
	public static GgeeUserData getGgeeMyInfo(final Context context) {
		// Builds the data from values cached in KakaoUser without sending any request.
		return new GgeeUserData(KakaoUser.getInstance().getAppUserNo(), KakaoUser.getInstance().getUrl());
	}
	
	/**
	 * ユーザー番号取得.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param externalUserNo
	 *            外部ユーザー番号
	 * @return ユーザー番号
	 */
	public static String getAppUserNo(final Context context, final String externalUserNo) {
		return KakaoAccountHelper.fetchUserId(context, externalUserNo);
	}

	/**
	 * カカオユーザー情報取得.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param listener
	 *            カカオユーザー情報取得結果
	 */
	public static void getMyInfo(final Context context, final GgeeKakaoMyDataListener listener) {
		makeHandler();
		KakaoSession.getSession(context).localUser(new KakaoResponseHandler(context) {
			@Override
			public void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				// The whole result JSON goes to GgeeKakaoUserData to be parsed.
				listener.onComplete(new GgeeKakaoUserData(result));
			}

			@Override
			public void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				listener.onError(kakaoStatus, getErrorMessage(result));
			}
		});
	}

	/**
	 * 友達情報取得リクエスト.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param friendType
	 *            友達タイプ
	 * @param listener
	 *            友達情報取得リスナ
	 */
	public static void getFriendsInfo(final Context context, final int friendType, final GgeeKakaoFriendDataListener listener) {
		makeHandler();
		RuntimeLog.d("getFriendsInfo:" + friendType);
		KakaoSession.getSession(context).friends(new KakaoResponseHandler(context) {
			@Override
			public void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				try {
					ArrayList<GgeeKakaoUserData> friends = new ArrayList<GgeeKakaoUserData>();
					// The type picks which arrays are read: ALL (0) reads app_friends_info then
					// friends_info, INSTALLED (1) reads only the first, NOT_INSTALLED (2) only the
					// second. Any other value gives an empty list to onComplete.
					if (friendType == GgeeKakaoConstants.FRIEND_REQUEST_TYPE_ALL || friendType == GgeeKakaoConstants.FRIEND_REQUEST_TYPE_INSTALLED) {
						// getJSONArray throws when the key is absent, so a missing array goes to
						// the catch and onError rather than skipping this block.
						JSONArray array = result.getJSONArray("app_friends_info");
						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject = array.getJSONObject(i);
								friends.add(new GgeeKakaoUserData(jsonObject));
							}
						}
					}
					if (friendType == GgeeKakaoConstants.FRIEND_REQUEST_TYPE_ALL || friendType == GgeeKakaoConstants.FRIEND_REQUEST_TYPE_NOT_INSTALLED) {
						JSONArray array = result.getJSONArray("friends_info");
						if (array != null) {
							for (int i = 0; i < array.length(); i++) {
								JSONObject jsonObject = array.getJSONObject(i);
								friends.add(new GgeeKakaoUserData(jsonObject));
							}
						}
					}
					// For ALL the list holds app friends first, then the other friends, in
					// response order.
					listener.onComplete(friendType, friends);
				} catch (Exception e) {
					RuntimeLog.e("GgeeKakaoApi getFriendsInfo error", e);
					// A parse failure after a successful response still reaches the listener
					// through onError, with the response status and text.
					listener.onError(kakaoStatus, getErrorMessage(result));
				}
			}

			@Override
			public void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				listener.onError(kakaoStatus, getErrorMessage(result));
			}
		});
	}

	/**
	 * メッセージ送信.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param appKey
	 *            カカオデベロッパー登録されたアプリキー
	 * @param messageData
	 *            送信メッセージ情報
	 * @param listener
	 *            メッセージ送信結果リスナ
	 */
	public static void sendMessage(final Context context, final String appKey, final GgeeKakaoMessageData messageData,
			final GgeeKakaoResponseListener listener) {
		makeHandler();
		RuntimeLog.d("sendMessage" + messageData);
		// The message is always sent; image is added only when a bitmap exists and executeurl only
		// when an exec parameter is set, so no null value goes into the map.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("message", messageData.getMessage());
		if (messageData.getBitmap() != null) {
			map.put("image", messageData.getBitmap());
		}
		if (messageData.getExecParameter() != null) {
			map.put("executeurl", messageData.getExecParameter());
		}
		// userId and appKey go as separate arguments next to the map.
		KakaoSession.getSession(context).sendLinkMessage(context, new KakaoResponseHandler(context) {
			@Override
			public void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				listener.onComplete();
			}

			@Override
			public void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				listener.onError(kakaoStatus, getErrorMessage(result));
			}
		}, messageData.getUserId(), appKey, map);
	}

	/**
	 * 招待メッセージ送信.
	 * 
	 * @param context
	 *            コンテキスト
	 * @param appKey
	 *            カカオデベロッパー登録されたアプリキー
	 * @param messageData
	 *            送信メッセージ情報
	 * @param listener
	 *            メッセージ送信結果リスナ
	 */
	public static void sendInviteMessage(final Context context, final String appKey, final GgeeKakaoMessageData messageData,
			final GgeeKakaoResponseListener listener) {
		makeHandler();
		RuntimeLog.d("sendInviteMessage" + messageData);
		// Like sendMessage, but no image is ever attached, even when messageData holds one.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("message", messageData.getMessage());
		if (messageData.getExecParameter() != null) {
			map.put("executeurl", messageData.getExecParameter());
		}
		KakaoSession.getSession(context).sendInviteLinkMessage(context, new KakaoResponseHandler(context) {
			@Override
			public void onComplete(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				listener.onComplete();
			}

			@Override
			public void onError(final int httpStatus, final int kakaoStatus, final JSONObject result) {
				listener.onError(kakaoStatus, getErrorMessage(result));
			}
		}, messageData.getUserId(), appKey, map);
	}

	/**
	 * ハンドル生成.<br>
	 * 既存ハンドル参照
	 */
	private static void makeHandler() {
		// Created on the first call and reused afterwards.
		if (mHandler == null) {
			mHandler = new Handler();
		}
	}

	/**
	 * エラーメッセージ取得.<br>
	 * @param result 結果
	 * @return エラーメッセージ
	 */
	private static String getErrorMessage(final JSONObject result) {
		// Gives an empty string when result is null; otherwise the full JSON text, not one message
		// field.
		String message = "";
		try {
			if (result != null) {
				message = result.toString();
			}
		} catch (Exception e) {
			// 無視
		}
		return message;
	}
}
