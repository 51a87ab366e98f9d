/*
 * Loads the footer and menu images and layout from a footer.zip kept in the app's files directory,
 * downloading a fresh copy when the saved one is missing or expired. startLoading runs
 * downloadTask on a background thread, then a second thread waits for it. If the result is not
 * success, that thread copies a zip bundled in the assets and loads it. It calls the listener only
 * when loading succeeds. Every successful path goes through loadFooterFromZip, which parses
 * footer.json and fills the fields the getters return. The single instance from getInstance shares
 * resultCode, these fields and the listener across both threads.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.webapi.WebApiRequestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * フッタ情報を取り扱うクラス。<br>
 *
 */
public class FooterManager {

	/**
	 * フッタ情報のロードを完了した際にコールされる Listener 。<br>
	 *
	 */
	public interface LoadedListener {
		/**
		 * フッタ情報のロードが成功した際にコールされる。<br>
		 *
		 */
		public void onLoaded();
	}

	// スレッド実行後の処理完了時に利用する
	private LoadedListener listener;

	// DL処理スレッド
	private Thread loaderThread;

	// DL結果。成功時1、失敗時4、初期値2
	private int resultCode = 2;

	/**
	 * コンストラクタ。<br>
	 * @param context コンテキスト
	 */
	private FooterManager(Context context) {
		// コンテキストを保持
		this.context = context;
	}


	/**
	 * Each URL is the server base URL plus a fixed path; getFooterZipUrl2 picks the plain, _m or
	 * _h file by display width.
	 */
	private static final String ANDROID_FOOTER_ZIP_URL = ServiceUrls
			.getSocialJacketUrl()
			+ "client/android/footer.zip";
	private static final String ANDROID_FOOTER_M_ZIP_URL = ServiceUrls
			.getSocialJacketUrl()
			+ "client/android/footer_m.zip";
	private static final String ANDROID_FOOTER_H_ZIP_URL = ServiceUrls
			.getSocialJacketUrl()
			+ "client/android/footer_h.zip";

	/**
	 * The same three width variants, under the amazon path, for the service IDs that the code
	 * treats as Amazon.
	 */
	private static final String AMAZON_FOOTER_ZIP_URL = ServiceUrls
			.getSocialJacketUrl()
			+ "client/amazon/footer.zip";
	private static final String AMAZON_FOOTER_M_ZIP_URL = ServiceUrls
			.getSocialJacketUrl()
			+ "client/amazon/footer_m.zip";
	private static final String AMAZON_FOOTER_H_ZIP_URL = ServiceUrls
			.getSocialJacketUrl()
			+ "client/amazon/footer_h.zip";

	/**
	 * Used for the files directory, resources and assets, and kept for as long as the singleton
	 * lives.
	 */
	private Context context;

	// シングルトン
	private static FooterManager instance = null;

	// フッタの背景
	private Drawable background;

	// フッタ
	private ArrayList<FooterButton2> footerItems;

	// フッタ MENUボタン
	private FooterIcons mainButton;

	// メニュー要素
	private ArrayList<FooterElementItem> menuItems;

	// メニュータイトル
	private Drawable menuTitle;
	// メニュータイトルの背景
	private Drawable menuTitleBackground;

	// 該当タグのリスト
	private ArrayList<String> footerTags;

	// footer.zip の中から取り出した、footer.jsonの文字列
	private String footerJson;

	// シングルトンインスタンス取得メソッド
	public static FooterManager getInstance(Context context) {
		// Only the first caller's context is kept; later calls ignore their argument and return
		// the same instance.
		if (instance == null) {
			instance = new FooterManager(context);
		}
		return instance;
	}

	/**
	 * フッタアイテム取得メソッド。<br>
	 * @return フッタアイテム
	 */
	public ArrayList<FooterButton2> getFooterItems() {
		// Null until a load gets past parsing; a load that then fails on a missing image can leave
		// this replaced with a partly filled list.
		return footerItems;
	}

	/**
	 * メニューアイテム取得メソッド。<br>
	 * @return メニューアイテム
	 */
	public ArrayList<FooterElementItem> getMenuItems() {
		return menuItems;
	}

	/**
	 * フッタMENUボタン取得メソッド。<br>
	 * @return フッタMENUボタン
	 */
	public FooterIcons getMainButton() {
		return mainButton;
	}

	/**
	 * フッタ背景取得メソッド。<br>
	 * @return フッタ背景
	 */
	public Drawable getBackground() {
		return background;
	}

	/**
	 * フッタメニュータイトル取得メソッド。<br>
	 * @return フッタメニュータイトル
	 */
	public Drawable getMenuTitle() {
		return menuTitle;
	}

	/**
	 * フッタメニュータイトル背景取得メソッド。<br>
	 * @return フッタメニュータイトル背景
	 */
	public Drawable getMenuTitleBackground() {
		return menuTitleBackground;
	}

	/**
	 * 該当タグ群取得メソッド。<br>
	 * @return 該当タグ群
	 */
	public ArrayList<String> getFooterTags() {
		// Assigned only at the very end of a fully successful load.
		return footerTags;
	}

	// Listener を設定し、フッタ情報のロードを開始する
	public synchronized void startLoading(LoadedListener listener) {
		RuntimeLog.d("setExecutedListenerAndRun()");

		// Stored before any thread starts; the waiter thread reads the field when it notifies, so
		// the most recent listener is the one called.
		this.listener = listener;

		// A new download starts only when none has run yet or the last one has finished; a call
		// made while one is running waits on that same thread instead.
		if (loaderThread == null || (loaderThread != null && !loaderThread.isAlive())) {
			loaderThread = new Thread(downloadTask);
			loaderThread.start();
		}
		// ロードスレッドの終了を待ってから結果を通知する
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// This blocks the helper thread, not the caller, until the download ends; if
					// it is interrupted it goes on and reads whatever resultCode holds.
					loaderThread.join();
				} catch (InterruptedException e) {
					RuntimeLog.d("setExecutedListenerAndRun() InterruptedException");
				}

				// Any value other than 1 here means the download path failed, so the zip bundled
				// in the assets is used instead.
				if (resultCode != 1) {

					RuntimeLog.d("setExecutedListenerAndRun() SET DEFAULT footer.zip ");
					// defaultのfooter.zipをデバイスにコピーする

					// 既存のファイルを削除してから新たに生成　
					String filePath = context.getFilesDir().getAbsolutePath();
					// openFileOutput below writes into the same files directory, so this is the
					// file that gets replaced.
					String localZipFileFullPath = filePath + "/footer.zip";

					File file = new File(localZipFileFullPath);
					if (file != null && file.exists()) {
						file.delete();
					}

					// dataディレクトリにコピー用
					FileOutputStream destFos = null;
					AssetManager am = context.getResources().getAssets();
					// ファイル出力先で用意したバッファ
					byte[] buffer = new byte[1024];
					// 読み込んだバイト数を取得
					int count = 0;
					try {
						// AssetsからInputStreamを取得
						InputStream fis = am.open("ggee/footer/footer.zip");

						// 空のファイル作成
						destFos = context.openFileOutput("footer.zip", Context.MODE_PRIVATE);
						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// stream.
						while ((count = fis.read(buffer)) != -1) {
							// コピー先にバッファの内容を書き込み
							destFos.write(buffer, 0, count);
						}
						// ロード
						if (loadFooterFromZip("footer.zip")) {
							// Success from the bundled zip overrides the earlier failure code, so
							// the listener below is still called.
							resultCode = 1;
						}
					} catch (Exception e) {
						RuntimeLog.e("setExecutedListenerAndRun() Exception");
					} finally {
						if (destFos != null) {
							try {
								destFos.close();
							} catch (IOException e) {
								RuntimeLog.e("setExecutedListenerAndRun() IOException");
							}
						}
					}
				}

				RuntimeLog.d("mResult:" + resultCode);
				if (resultCode == 1) {
					// Runs on this background thread, not the UI thread, and is never called on
					// failure.
					FooterManager.this.listener.onLoaded();
				}
			}
		}).start();
	}


	// 定義ファンクタ
	private Runnable downloadTask = new Runnable() {
		// Chooses between the saved zip and a download using FooterJsonInfo's saved state. It sets
		// 1 first and overwrites it with 4 on any failure, returning at once.
		public void run() {

			RuntimeLog.d("run()");

			// 成功を初期値とし、失敗時に上書きする
			resultCode = 1;

			FooterJsonInfo footerJsonInfo = new FooterJsonInfo(context);


			//有効期限が切れていないかチェック(ローカル)
			if (!footerJsonInfo.loadInfo() || footerJsonInfo.isExpired2()) {

				// 有効期限切れ


				// 一時ファイルを作成
				HttpFileDownloadRequest task = new HttpFileDownloadRequest(
						context, FooterManager.this.getFooterZipUrl2(),
						"footer.tmp");
				task.prepareRequest();

				String Etag = footerJsonInfo.getEtag();
				if (Etag != null && Etag.length() != 0) {
					// The saved ETag is wrapped in quotes unless it already starts or ends with
					// one, e.g. abc becomes "abc"; a null or empty ETag sends no conditional
					// header.
					if (!Etag.startsWith("\"") && !Etag.endsWith("\"")) {
						Etag = "\"" + Etag + "\"";
					}
					// With If-None-Match, a server whose copy is unchanged answers 304, which is
					// handled below by reloading the existing footer.zip.
					task.addHeader("If-None-Match:" + Etag);
				}

				//ダウンロード実行
				WebApiRequestBase.WebApiResultCode resultCode2 = task.run2();
				RuntimeLog.d("run() resultCode" + resultCode2);

				// The download lands in footer.tmp and is fully loaded first; footer.zip is
				// replaced by the temp file only when that load succeeds.
				if (WebApiRequestBase.WebApiResultCode.RESULT_OK == resultCode2) {
					String filePath = context.getFilesDir().getAbsolutePath();
					String localZipFileFullPath;
					String tmpZipFileFullPath;
					File file;

					// ロード
					if (loadFooterFromZip("footer.tmp")) {
						// 既存のファイルがあれば削除
						localZipFileFullPath = filePath + "/footer.zip";
						file = new File(localZipFileFullPath);
						if (file != null && file.exists()) {
							file.delete();
						}

						tmpZipFileFullPath = filePath + "/footer.tmp";
						File tmpFile = new File(tmpZipFileFullPath);
						// renameTo reports failure by returning false instead of throwing, so that
						// case is turned into result 4 here, although the fields already hold the
						// new content.
						if (!tmpFile.renameTo(new File(localZipFileFullPath))) {
							RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
							FooterManager.this.resultCode = 4;
							return;
						}

					} else {
						RuntimeLog.d("run() setFooterResource:false");

						// 既存のファイルがあれば削除
						localZipFileFullPath = filePath + "/footer.zip";
						file = new File(localZipFileFullPath);
						if (file != null && file.exists()) {
							file.delete();
						}

						// ロード
						if (!loadFooterFromZip("footer.zip")) {
							RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
							FooterManager.this.resultCode = 4;
							return;
						}
					}

				} else {

					// A 304 means the saved zip is still current, so it is loaded as is and its
					// expiry info is refreshed below.
					if (WebApiRequestBase.WebApiResultCode.HTTP_304_NOT_MODIFIED == resultCode2) {

						// ロード
						if (!loadFooterFromZip("footer.zip")) {
							RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
							FooterManager.this.resultCode = 4;
							return;
						}

					} else if (WebApiRequestBase.WebApiResultCode.FILE_IO_ERROR == resultCode2) {
						RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
						FooterManager.this.resultCode = 4;
						return;
					} else {
						// その他エラー
						RuntimeLog.d("run() mResult:RESULT_ERROR (OTHER)");
						FooterManager.this.resultCode = 4;
						return;
					}
				}

				// Reached only after a 200 or 304 load has succeeded; the response's ETag and
				// expiry are saved so later runs can skip the download until the data expires.
				FooterJsonInfo footerJsonInfo2 = new FooterJsonInfo(context);
				if (!footerJsonInfo2.saveInfo2(task.getEtag(),
						task.getExpires())) {
					RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
					FooterManager.this.resultCode = 4;
					return;
				}
			} else {
				// ダウンロードの必要がない場合は保存済みの footer.zip をロード
				if (!loadFooterFromZip("footer.zip")) {
					RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
					FooterManager.this.resultCode = 4;
					return;
				}
			}

			// 結果が初期値のままの場合は保存済みの footer.zip をロード
			if (FooterManager.this.resultCode == 2) {

				if (!loadFooterFromZip("footer.zip")) {
					RuntimeLog.d("run() mResult:RESULT_FILE_IO_ERROR");
					FooterManager.this.resultCode = 4;
					return;
				}
			}

			RuntimeLog.d("run() mResult:RESULT_SUCCESS");
		}
	};

	/**
	 * Reads footer.json from the named zip in the files directory, parses it, and builds the
	 * footer buttons, menu items, main button icons, background and menu title images, then sorts
	 * both lists. It returns true only when parsing succeeds and every required image exists.
	 * Missing menu images only leave that item's drawable unset. Fields assigned before a failure
	 * keep their new values.
	 */
	private boolean loadFooterFromZip(String zipFileName) {
		ZipFile zipFile = null;

		try {
			zipFile = new ZipFile(context.getFilesDir().getAbsolutePath() + "/" + zipFileName);
			InputStream isFooterJson = extractFile2(zipFile, "footer.json");

			InputStreamReader isr = new InputStreamReader(isFooterJson);
			StringBuilder sb = new StringBuilder();
			char[] buff = new char[512];
			int r = 0;
			// Reads the whole JSON in 512-char chunks until read returns -1; with no charset
			// given, the reader uses the platform default.
			while ((r = isr.read(buff)) >= 0) {
				sb.append(buff, 0, r);
			}
			footerJson = sb.toString();

			RuntimeLog.d("setFooterResource() mFooterJson:" + footerJson);
			// パース
			FooterConfig config = new FooterConfig(footerJson);

			if (config.parse()) {
				// Fresh lists are made on each load, so a list reference obtained from a getter
				// earlier keeps its old contents.
				footerItems = new ArrayList<FooterButton2>();
				menuItems = new ArrayList<FooterElementItem>();

				for (FooterElement el : config.getElements()) {

					// Elements whose type is neither footer nor menu are skipped.
					if ("footer".equals(el.getType())) {
						FooterButton2 fb = new FooterButton2(el);

						InputStream is;

						is = extractFile2(zipFile, "images/footer/footer_" + el.getId() + "_released.png");

						if (is != null) {
							fb.setReleasedDrawable(new BitmapDrawable(is));
						} else {
							return false;
						}

						is = extractFile2(zipFile, "images/footer/footer_" + el.getId() + "_pressed.png");

						if (is != null) {
							fb.setPressedDrawable(new BitmapDrawable(is));
						} else {
							return false;
						}

						is = extractFile2(zipFile, "images/footer/footer_" + el.getId() + "_highlight.png");

						if (is != null) {
							fb.setHighlightDrawable(new BitmapDrawable(is));
						} else {
							return false;
						}

						footerItems.add(fb);

					} else if ("menu".equals(el.getType())) {
						FooterElementItem fe = new FooterElementItem(el);

						InputStream is;

						String releasedPath;
						String pressedPath;

						// A menu item without a url gets the shared default image and an empty
						// pressed path; extractFile2 returns null for the empty path, so its
						// pressed drawable stays unset.
						if (fe.getUrl() == null || fe.getUrl().length() == 0) {
							//url無しの場合は、デフォルトの画像を表示
							releasedPath = "images/menu/menu_default.png";
							pressedPath = "";
						} else {
							//urlに正しい値が設定されている場合
							releasedPath = "images/menu/menu_" + el.getId() + "_released.png";
							pressedPath = "images/menu/menu_" + el.getId() + "_pressed.png";
						}

						is = extractFile2(zipFile, releasedPath);

						// Missing menu images are tolerated, and the item is added anyway.
						if (is != null) {
							fe.setReleasedDrawable(new BitmapDrawable(is));
						}

						is = extractFile2(zipFile, pressedPath);

						if (is != null) {
							fe.setPressedDrawable(new BitmapDrawable(is));
						}

						menuItems.add(fe);

					}
				}

				// The main button uses fixed footer_5 image names, and all four icons must exist.
				mainButton = new FooterIcons();

				InputStream is;

				is = extractFile2(zipFile, "images/footer/footer_5_released.png");

				if (is != null) {
					mainButton.setReleasedIcon(new BitmapDrawable(is));
				} else {
					return false;
				}

				is = extractFile2(zipFile, "images/footer/footer_5_pressed.png");

				if (is != null) {
					mainButton.setPressedIcon(new BitmapDrawable(is));
				} else {
					return false;
				}

				is = extractFile2(zipFile, "images/footer/footer_5_opened_released.png");

				if (is != null) {
					mainButton.setNormalIcon(new BitmapDrawable(is));
				} else {
					return false;
				}

				is = extractFile2(zipFile, "images/footer/footer_5_opened_pressed.png");

				if (is != null) {
					mainButton.setNormalPressedIcon(new BitmapDrawable(is));
				} else {
					return false;
				}

				is = extractFile2(zipFile, "images/footer/footer_bg.png");

				if (is != null) {
					background = new BitmapDrawable(is);
				} else {
					return false;
				}

				is = extractFile2(zipFile, "images/menu/menu_title.png");

				if (is != null) {
					menuTitle = new BitmapDrawable(is);
				} else {
					return false;
				}

				is = extractFile2(zipFile, "images/menu/menu_title_bg.png");

				if (is != null) {
					menuTitleBackground = new BitmapDrawable(is);
				} else {
					return false;
				}

				//フッタ要素をソート
				Collections.sort(footerItems, new Comparator<Object>() {
					@Override
					public int compare(Object object1, Object object2) {
						return compareOrder((FooterButton2) object1,
								(FooterButton2) object2);
					}

					public int compareOrder(FooterButton2 fb1, FooterButton2 fb2) {
						return (fb1.getOrder() - fb2.getOrder());
					}

				});

				//メニュー要素をソート
				Collections.sort(menuItems, new Comparator<Object>() {
					@Override
					public int compare(Object object1, Object object2) {
						return compareIndex((FooterElementItem) object1,
								(FooterElementItem) object2);
					}

					// Menu items are ordered by getIndex, not by their id.
					public int compareIndex(FooterElementItem fb1, FooterElementItem fb2) {
						return (fb1.getIndex() - fb2.getIndex());
					}

				});

				// Set last, so it changes only when every required image was found.
				footerTags = config.getVisibleUrlPatterns();

				return true;
			}

		} catch (Exception e) {
			RuntimeLog.e("setFooterResource() Exception");
		} finally {
			// The early false returns above are inside the try, so the zip is closed on those
			// paths too.
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					RuntimeLog.e("setFooterResource() IOException");
				}
			}
		}

		return false;
	}

	private InputStream extractFile2(ZipFile zipFile, String targetFilename) {
		RuntimeLog.d("extractFile() targetFilename:" + targetFilename);

		InputStream result = null;

		// An empty name, such as the pressed path of a menu item with no url, returns null without
		// touching the zip.
		if (zipFile == null || targetFilename == null || targetFilename.length() == 0) {
			return null;
		}

		try {
			// getEntry returns null for a name that is not in the zip, and getInputStream then
			// fails; that exception is caught, so a missing entry also yields null.
			ZipEntry entry = zipFile.getEntry(targetFilename);
			result = zipFile.getInputStream(entry);
		} catch (Exception e) {
			RuntimeLog.e("extractFile() Exception");
		}

		return result;
	}

	/**
	 * Chooses the zip by service and screen width and adds the width as a query parameter; e.g. a
	 * 720-pixel screen on a non-Amazon service gets footer_h.zip?width=720.
	 */
	private String getFooterZipUrl2() {
		// 画面幅から画像サイズを特定する
		int displayWidth = context.getResources().getDisplayMetrics().widthPixels;

		String fileUrl;

		// サービスID 11, 12 は Amazon 向け
		if ((ServiceManager.getInstance().getServiceId() == 11) ||
		   (ServiceManager.getInstance().getServiceId() == 12)) {
			// Widths up to 480 get the plain zip, widths from 481 to 540 get the _m zip, and
			// anything wider gets the _h zip.
			if (480 >= displayWidth) {
				fileUrl = AMAZON_FOOTER_ZIP_URL;
			} else if (540 >= displayWidth) {
				fileUrl = AMAZON_FOOTER_M_ZIP_URL;
			} else {
				fileUrl = AMAZON_FOOTER_H_ZIP_URL;
			}
		} else {
			if (480 >= displayWidth) {
				fileUrl = ANDROID_FOOTER_ZIP_URL;
			} else if (540 >= displayWidth) {
				fileUrl = ANDROID_FOOTER_M_ZIP_URL;
			} else {
				fileUrl = ANDROID_FOOTER_H_ZIP_URL;
			}
		}

		String url = fileUrl + "?width=" + displayWidth;
		RuntimeLog.d("getFooterZipUrl() url:" + url);
		return url;
	}

}
