/*
 * Static entry points the host app calls to show or repair the permission dialog, start tracking
 * and report events, course changes and orders. Each reporting method first sets up Logger and
 * checks PermissionProxy's status. If sending is allowed, it runs the matching Rest call on a new
 * background thread and logs any exception instead of throwing it. track starts an AdIdTask at
 * most once per day as judged by DiffDays. track2 builds an HTML page that redirects to the
 * TrackVirgin URL. That page is loaded once into a WebView kept in a static field, guarded by the
 * OPEN_FLG preference, or a browser is opened instead, depending on the application's ad method.
 */
package jp.privavio.tracking.sp.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.entity.PrivaVioOrderDetail;
import jp.privavio.tracking.sp.android.permission.DialogType;
import jp.privavio.tracking.sp.android.permission.PermissionProxy;
import jp.privavio.tracking.sp.android.permission.Status;
import jp.privavio.tracking.sp.android.utils.DiffDays;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public final class PrivaVioConnector {

	/**
	 * Preference key shared with ReceiverVirgin; once it is true, the ad-method-1 branch of track2
	 * skips loading the page again.
	 */
	protected final static String OPEN_FLG = "OpenedBrowser";

	/**
	 * Static so the handler, which assigns it, and the later posted runnable, which reads it, see
	 * the same instance; stays null until message 1 is handled.
	 */
	static WebView webView = null;

	static String payload = "";

	/**
	 * Only static members, so no instances are made.
	 */
	private PrivaVioConnector() {

	}

	/**
	 * パーミッションダイアログの表示
	 * 
	 * @param type
	 *            ダイアログタイプ
	 * @param activity
	 *            ダイアログを表示するアクティビティ
	 */
	public static void setupPermission(DialogType type, Activity activity) {
		setupPermission(type, activity, null);
	}

	/**
	 * パーミッションダイアログの表示
	 * 
	 * @param type
	 *            ダイアログタイプ
	 * @param activity
	 *            ダイアログを表示するアクティビティ
	 * @param interceptor
	 *            ブラウザ呼び出しインターセプタ
	 */
	public static void setupPermission(DialogType type, Activity activity,
			BrowserInterceptor interceptor) {
		// A new proxy is made for every call, so no permission state is kept in this class.
		PermissionProxy proxy = new PermissionProxy();
		proxy.setup(type, activity, interceptor);

	}

	/**
	 * パーミッション修復
	 * 
	 * @param type
	 *            ダイアログタイプ
	 * @param activity
	 *            ダイアログを表示するアクティビティ
	 */
	public static void repairPermission(DialogType type, Activity activity) {
		repairPermission(type, activity, null);

	}

	/**
	 * パーミッション修復
	 * 
	 * @param type
	 *            ダイアログタイプ
	 * @param activity
	 *            ダイアログを表示するアクティビティ
	 * 
	 * @param interceptor
	 *            ブラウザ呼び出しインターセプタ
	 */
	public static void repairPermission(DialogType type, Activity activity,
			BrowserInterceptor interceptor) {
		PermissionProxy proxy = new PermissionProxy();
		proxy.repair(type, activity, interceptor);

	}

	/**
	 * 行動ログ取得
	 * 
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 */
	public static void track(final Context applicationContext) {
		track(applicationContext, null);
	}

	/**
	 * 行動ログ取得
	 * 
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * 
	 * @param interceptor
	 *            ブラウザ呼び出しインターセプタ
	 */
	public static void track(final Context applicationContext, final BrowserInterceptor interceptor) {

		// Logger is set up before anything else, because every later step may log.
		Logger.setup(applicationContext);

		// When DiffDays reports the same day, nothing is started, so repeated calls on one day do
		// no work.
		if (!DiffDays.isSameday(applicationContext)) {
			AdIdTask adIdTask = new AdIdTask(applicationContext,interceptor);
			adIdTask.execute();
		}

	}

	/**
	 * Unlike the other methods, this does not set up Logger and does not check the daily limit.
	 * Callers are expected to have done both, as track does before starting AdIdTask.
	 */
	protected static void track2(final Context applicationContext, final BrowserInterceptor interceptor) {

		// web view リクエスト先
		final String baseUrl = Service.browserDomain.getUrl();

		// JS読込 URL
		final String pathJSC = baseUrl + "/app/prefs.js";

		// web_id 生成
		TrackVirgin tv = new TrackVirgin();
		// Computed before the permission check, so the URL is built even when nothing is sent.
		final String path_web = tv.getBrowserUrl(applicationContext,interceptor);

		// path_web goes inside a single-quoted JS literal, so it is escaped first. The onload
		// handler then navigates to that URL plus the value returned by the loaded script's
		// collect call.
		final String html = "<html xmlns='http://www.w3.org/1999/xhtml'><head>"
				+ "<script type='text/javascript' src='" + pathJSC + "'></script>"
				+ "<script>function getAction() {   return '" + escapeJsString(path_web)
				+ "' + '&user_prefs=' + encodeURIComponent(fortyone.collect());}</script>"
				+ "</head>" + "<body onload='location.href = getAction();'>" + "</body>" + "</html>";

		// permissionの状態
		Status status = PermissionProxy.getStatus(applicationContext);
		// Without send permission, track2 does nothing further.
		if (status.isSend()) {

			// UIスレッドに変更依頼
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					// WebViewを作成
					webView = new WebView(applicationContext);

				}
			};

			// Both branches run the same steps; they differ only in how ad method 2 opens the
			// browser and in the logged message.
			if (TrackVirgin.isOpenBlowserByFoce(applicationContext)) {

				// track開始
				new Thread(new Runnable() {
					public void run() {

						try {

							// rest.track() runs before the ad-method choice, so it is sent
							// whichever method applies, including values other than 1 or 2.
							Application app = Application.generate(applicationContext);

							Rest rest = new Rest(applicationContext);

							// track準備
							rest.track();

							if (app.getAdMethod() == 1) {

								// リクエスト済か判定
								SharedPreferences sp = MetaDataProxy.getPreferences(applicationContext);
								// A missing flag reads as false, so the first run loads the page.
								boolean isOpen = sp.getBoolean(OPEN_FLG, false);
								if (!isOpen) {

									// handleMessage ignores the message code and just creates the
									// WebView.
									handler.sendEmptyMessage(1);

									// The message above is queued before the runnable below on the
									// same handler, so webView is assigned before the runnable
									// reads it.
									Thread.sleep(200);
									

									// リクエストを依頼
									handler.post(new Runnable() {

										@Override
										public void run() {

											// js read
											webView.getSettings().setJavaScriptEnabled(true);

											// キャッシュを使わないように
											webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

											// webview設定
											webView.setWebViewClient(new WebViewClient() {

												// Returning false keeps redirects inside this
												// WebView rather than handing them to another app.
												@Override
												public boolean shouldOverrideUrlLoading(WebView view, String url) {

													return false;
												}

												@Override
												public void onPageFinished(WebView view, String url) {
													Logger.debug("webview", "onPageFinished:"+url);
													super.onPageFinished(view, url);
												}

											});

											Logger.debug("webview", html);

											// リクエスト
											webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);

											// The flag is committed only after the load has been
											// started on the handler thread, so a failure before
											// this point leaves it false for a later attempt.
											sp.edit().putBoolean(OPEN_FLG, true).commit();

										}
									});

								}
							} else if (app.getAdMethod() == 2) {

								// The forced variant is used when isOpenBlowserByFoce holds; the
								// other branch calls openBrowser with the Application.
								TrackVirgin tv = new TrackVirgin();
								tv.openBrowserByForce(applicationContext,interceptor);

							}

						} catch (Exception e) {
							// Exceptions stop this thread only; the caller gets no signal.
							Logger.error(Service.name.getText() + " Track",
									"track\u306e\u30c7\u30fc\u30bf\u9001\u4fe1\u304c\u5931\u6557\u3057\u307e\u3057\u305f", e);
						}

					}

				}).start();

			} else {

				// track開始
				new Thread(new Runnable() {
					public void run() {

						try {

							Application app = Application.generate(applicationContext);

							Rest rest = new Rest(applicationContext);

							// track準備
							rest.track();

							// Same sequence as the forced branch above.
							if (app.getAdMethod() == 1) {

								// リクエスト済か判定
								SharedPreferences sp = MetaDataProxy.getPreferences(applicationContext);
								boolean isOpen = sp.getBoolean(OPEN_FLG, false);
								if (!isOpen) {

									handler.sendEmptyMessage(1);

									Thread.sleep(200);

									// リクエストを依頼
									handler.post(new Runnable() {

										@Override
										public void run() {

											// js read
											webView.getSettings().setJavaScriptEnabled(true);

											// キャッシュを使わないように
											webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

											// webview設定
											webView.setWebViewClient(new WebViewClient() {

												@Override
												public boolean shouldOverrideUrlLoading(WebView view, String url) {

													return false;
												}

												@Override
												public void onPageFinished(WebView view, String url) {
													Logger.debug("webview", "onPageFinished:"+url);
													super.onPageFinished(view, url);
												}

											});

											Logger.debug("webview", html);

											// リクエスト
											webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);

											sp.edit().putBoolean(OPEN_FLG, true).commit();

										}
									});

								}
							} else if (app.getAdMethod() == 2) {

								TrackVirgin tv = new TrackVirgin();
								// Unlike the forced branch, the Application settings are passed
								// along.
								tv.openBrowser(applicationContext,interceptor,app);

							}

						} catch (Exception e) {
							Logger.error(Service.name.getText() + " Track",
									"\u30a2\u30d7\u30ea\u8d77\u52d5\u306b\u5931\u6557\u3057\u307e\u3057\u305f", e);
						}

					}

				}).start();

			}

		}
	}

	/**
	 * イベントログ
	 * 
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * @param eventCode
	 *            イベントコード
	 */
	public static void event(final Context applicationContext, final String eventCode) {
		event(applicationContext, eventCode, null);
	}

	/**
	 * イベントログ
	 * 
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * @param eventCode
	 *            イベントコード
	 * @param memberId メンバーID
	 */
	public static void event(final Context applicationContext, final String eventCode, final String memberId) {

		Logger.setup(applicationContext);

		// permissionの状態
		Status status = PermissionProxy.getStatus(applicationContext);
		// event, addCourse, changeCourse, removeCourse and order all follow this pattern:
		// permission check, then one Rest call on a new thread.
		if (status.isSend()) {

			// track開始
			new Thread(new Runnable() {
				public void run() {

					try {

						Rest rest = new Rest(applicationContext);
						// memberId may be null when the two-argument overload is used.
						rest.event(eventCode, memberId);

					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event",
								"event\u306e\u30c7\u30fc\u30bf\u9001\u4fe1\u304c\u5931\u6557\u3057\u307e\u3057\u305f", e);
					}

				}

			}).start();

		}

	}

	/**
	 * コース追加ログ
	 * 
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * @param courseCode
	 *            コースコード
	 * @param memberId メンバーID
	 */
	public static void addCourse(final Context applicationContext, final String courseCode, final String memberId) {

		Logger.setup(applicationContext);

		// permissionの状態
		Status status = PermissionProxy.getStatus(applicationContext);
		if (status.isSend()) {

			// track開始
			new Thread(new Runnable() {
				public void run() {

					try {

						Rest rest = new Rest(applicationContext);
						// This and the course and order methods below log failures under the same
						// tag and message as event.
						rest.addCourse(courseCode, memberId);

					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event",
								"event\u306e\u30c7\u30fc\u30bf\u9001\u4fe1\u304c\u5931\u6557\u3057\u307e\u3057\u305f", e);
					}

				}

			}).start();

		}

	}

	/**
	 * コース変更ログ
	 * 
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * @param courseCode
	 *            コースコード
	 * @param memberId メンバーID
	 */
	public static void changeCourse(final Context applicationContext, final String courseCode, final String memberId) {

		Logger.setup(applicationContext);

		// permissionの状態
		Status status = PermissionProxy.getStatus(applicationContext);
		if (status.isSend()) {

			// track開始
			new Thread(new Runnable() {
				public void run() {

					try {

						Rest rest = new Rest(applicationContext);
						// Same pattern as addCourse; only the Rest call differs.
						rest.changeCourse(courseCode, memberId);

					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event",
								"event\u306e\u30c7\u30fc\u30bf\u9001\u4fe1\u304c\u5931\u6557\u3057\u307e\u3057\u305f", e);
					}

				}

			}).start();

		}

	}

	/**
	 * コース削除ログ
	 * 
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * @param courseCode
	 *            コースコード
	 * @param memberId メンバーID
	 */
	public static void removeCourse(final Context applicationContext, final String courseCode, final String memberId) {

		Logger.setup(applicationContext);

		// permissionの状態
		Status status = PermissionProxy.getStatus(applicationContext);
		if (status.isSend()) {

			// track開始
			new Thread(new Runnable() {
				public void run() {

					try {

						Rest rest = new Rest(applicationContext);
						// Same pattern; removeCourse is passed the same two arguments.
						rest.removeCourse(courseCode, memberId);

					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event",
								"event\u306e\u30c7\u30fc\u30bf\u9001\u4fe1\u304c\u5931\u6557\u3057\u307e\u3057\u305f", e);
					}

				}

			}).start();

		}

	}

	/**
	 * 注文ログ
	 * 
	 * @param applicationContext
	 *            アプリケーションコンテキスト
	 * @param orderId
	 *            注文番号
	 * @param total
	 *            注文金額
	 * @param memberId メンバーID
	 * @param detail
	 *            注文明細
	 */
	public static void order(final Context applicationContext, final String orderId, final int total,
			final String memberId, final PrivaVioOrderDetail detail) {

		Logger.setup(applicationContext);

		// permissionの状態
		Status status = PermissionProxy.getStatus(applicationContext);
		if (status.isSend()) {

			// track開始
			new Thread(new Runnable() {
				public void run() {

					try {

						Rest rest = new Rest(applicationContext);
						// total is passed as a plain int, and detail is handed on as given.
						rest.order(orderId, total, memberId, detail);

					} catch (Exception e) {
						Logger.error(Service.name.getText() + " Event",
								"event\u306e\u30c7\u30fc\u30bf\u9001\u4fe1\u304c\u5931\u6557\u3057\u307e\u3057\u305f", e);
					}

				}

			}).start();

		}

	}

	/**
	 * Converts a value into text that can sit inside a single-quoted JS string in an inline
	 * script.
	 */
	private static String escapeJsString(String value) {
		// A null value becomes the text "null" rather than failing.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Quotes and backslashes could end the literal, and angle brackets and ampersands
			// could end the script element. Control characters, DEL and U+2028/U+2029 are line or
			// format characters in JS.
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the same URL track2 embeds, with no permission check.
	 */
	public static String getBrowserUrl(Context applicationContext) {
		return getBrowserUrl(applicationContext, null);
	}
	
	/**
	 * Builds the URL through TrackVirgin with the given interceptor, which may be null.
	 */
	public static String getBrowserUrl(Context applicationContext, BrowserInterceptor interceptor) {

		TrackVirgin tv = new TrackVirgin();
		return tv.getBrowserUrl(applicationContext,interceptor);

	}
}
