/*
 * Shows a game menu page in a WebView and reports what happens in it to the Handler given to
 * initialize, as Messages with numeric codes. dispatchKeyEvent handles the back key itself unless
 * pass-through is on. It walks back through history, or asks before exiting when there is no
 * history or a load error was recorded. GameMenuJI lets page script post messages.
 * GameMenuWebViewClient reports page starts and finishes, swaps failed loads for a bundled error
 * page, and sends social-game URLs to the handler instead of loading them. The view and its client
 * share the handler and the flags localMenuOpen, pageFinished and the recorded error.
 */
package com.norratro.sns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.GgeeSdk;
import com.norratro.service.RegionManager;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceQuery;

public class GameMenuWebView extends JacketView {
	/**
	 * Both prefixes are resolved once, when the class loads, and only shouldOverrideUrlLoading
	 * reads them.
	 */
	private final static String socialGameUrl1 = RegionManager.getInstance().getSocialGame(RegionManager.TYPE_URL_HTTP);
	private final static String socialGameUrl2 = RegionManager.getInstance().getSocialGame(RegionManager.TYPE_URL_HTTPS);

	private Handler handler;
	/**
	 * When true, dispatchKeyEvent hands every key to the superclass, including back.
	 */
	private boolean keyEventPassThrough = false;
	private String title;
	private boolean localMenuOpen = false;
	/**
	 * Becomes true at the first onPageFinished and is never set back in this class, so it selects
	 * which message onPageStarted sends.
	 */
	private boolean pageFinished = false;

	public GameMenuWebView(Context context) {
		super(context);
	}

	/**
	 * Must run before any key, page or script callback, because all of them post to handler. The
	 * bridge is exposed to page script under the name "vividruntime".
	 */
	public void initialize(Handler handler, String appId, String orientation, String cookieUrl, ProgressBar progressBar, String title) {
		super.set(handler, appId, orientation, cookieUrl, progressBar);

		this.handler = handler;
		this.title = title;

		setWebViewClient(new GameMenuWebViewClient(getContext()));
		addJavascriptInterface(new GameMenuJI(), "vividruntime");
	}

	public void setKeyEventPassThrough(boolean flag) {
		this.keyEventPassThrough = flag;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result;

		if (keyEventPassThrough) {
			result = super.dispatchKeyEvent(event);
		} else {
			RuntimeLog.d("GameMenuWebView dispatchKeyEvent:" + event.getKeyCode() + " " + event);
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						// Only the first down arms tracking, so auto-repeats of a held key don't
						// re-arm it, and an up with no matching down in this view does nothing.
						if (event.getRepeatCount() == 0) {
							mBackKeyTracking = true;
						}
					}
					if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking) {
						mBackKeyTracking = false;

						// History is used only while no load error is recorded; onReceivedError
						// sets that flag, so after an error the back key offers to exit instead.
						if (canGoBack() == true && mReceivedError == false) {
							WebBackForwardList fl = this.copyBackForwardList();
							// Index current-1 is the entry goBack will show. Its URL is posted as
							// 393219 before going back, the same code onPageFinished posts.
							String url = fl.getItemAtIndex(fl.getCurrentIndex() - 1).getUrl();
							RuntimeLog.d("dispatchKeyEvent() lastUrl:" + url);
							handler.sendMessage(handler.obtainMessage(393219, url));
							RuntimeLog.d("dispatchKeyEvent() goBack()");
							goBack();
						} else {
							// Any exception while building or showing the exit dialog is dropped,
							// and the key still counts as consumed.
							try {
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								DialogUtil.setInvalidSearchButton(builder);
								String firstButton = getContext().getString(
										GgeeSdk.getInstance().getResourceId("R.string.ggee_MainFinish_OKButton"));
								String secondButton = getContext().getString(
										GgeeSdk.getInstance().getResourceId("R.string.ggee_MainFinish_OKCancel"));
								DialogInterface.OnClickListener lister = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										RuntimeLog.d("onClick:" + which);
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												Message msg = handler.obtainMessage(6, null);
												handler.sendMessage(msg);
												break;
											case DialogInterface.BUTTON_NEGATIVE:
												break;
										}
									}
								};
								// Not cancelable, so the user must choose a button. Only the
								// positive button posts message 6, and the negative one just
								// closes the dialog.
								builder.setCancelable(false);
								builder.setTitle(title);
								String finishMessage = getContext().getString(
										GgeeSdk.getInstance().getResourceId("R.string.ggee_MainFinish_Title"));
								builder.setMessage(finishMessage);
								builder.setPositiveButton(firstButton, lister);
								builder.setNegativeButton(secondButton, null);
								builder.show();
							} catch (Exception e) {
							}
						}
					}
					// Both down and up of back are reported as consumed, so the superclass never
					// acts on back.
					result = true;
					break;
				default:
					result = super.dispatchKeyEvent(event);
					break;
			}
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Masking removes the pointer-index bits. Taking focus on the first touch lets later
			// key events reach this view's dispatchKeyEvent.
			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				if (isFocused() == false) {
					requestFocus();
				}
			}
		} catch (Exception e) {
			RuntimeLog.e("onTouchEvent e:" + e.toString());
		}
		return super.onTouchEvent(event);
	}

	public void loadSocialErrorPage() {
		// The %locale% placeholder is filled in before the bundled asset page is loaded.
		String url = ServiceQuery.replaceLocale(getContext(),
				"file:///android_asset/ggee/jacket/%locale%/view/error_social.html");
		loadUrl(url);
	}

	@Override
	protected void openLocalMenu() {
		RuntimeLog.d("openLocalMenu ******");
		this.localMenuOpen = true;
	}

	/**
	 * Page JavaScript calls these methods on a WebView thread. Each only posts a Message, so the
	 * work runs on the handler's thread.
	 */
	public class GameMenuJI extends JacketView.JI {
		// this is bridge class for js
		@SuppressWarnings("unused")
		@JavascriptInterface
		public void footerHighlight(String url) {
			RuntimeLog.d("GameMenuJI footerHighlight() url:" + url);
			Message msg = handler.obtainMessage(393218, url);
			handler.sendMessage(msg);
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void footerHighlight() {
			RuntimeLog.d("GameMenuJI footerHighlight()");
			// The no-argument form posts the same code with a null object.
			Message msg = handler.obtainMessage(393218, null);
			handler.sendMessage(msg);
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void openTransparentView(String url) {
			RuntimeLog.d("GameMenuJI openTransparentView() url:" + url);
			Message msg = handler.obtainMessage(458754, url);
			handler.sendMessage(msg);
		}
	}

	private class GameMenuWebViewClient extends JacketWebViewClient {
		public GameMenuWebViewClient(Context context) {
			super(context);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			RuntimeLog.d("onPageStarted url:" + url);
			localMenuOpen = false;
			super.onPageStarted(view, url, favicon);
			// the local menu stays unselectable until the first page has finished loading
			if (pageFinished == true) {
				if (!localMenuOpen) {
					if (!(view instanceof SNSTutorialWebView)) {
						Message msg = handler.obtainMessage(327683);
						handler.sendMessage(msg);
					}
				}
			} else {
				Message msg = handler.obtainMessage(327682);
				handler.sendMessage(msg);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Set before posting, so every later page start takes the finished branch.
			pageFinished = true;
			RuntimeLog.d("onPageFinished url:" + url);
			handler.sendMessage(handler.obtainMessage(393219, url));
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// When the inherited handler returns false, the error is recorded and the bundled
			// no-jacket page is loaded with the failing URL.
			boolean result = onRecievedErrorProcess(view, errorCode, description, failingUrl);
			if (!result) {
				GameMenuWebView.this.setReceivedError(true);
				String url = ServiceQuery.replaceLocale(GameMenuWebView.this.getContext(),
						"file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html");
				GameMenuWebView.this.loadAssetsErrorPage(url, failingUrl);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			RuntimeLog.d("shouldOverrideUrlLoading() url:" + url);
			boolean result;
			// A match returns true, which stops the WebView from loading the URL; it goes to the
			// handler as 393217. Any other URL is left to the superclass.
			if (url.startsWith(socialGameUrl1) || url.startsWith(socialGameUrl2)) {
				handler.sendMessage(handler.obtainMessage(393217, url));
				result = true;
			} else {
				result = super.shouldOverrideUrlLoading(view, url);
			}
			return result;
		}
	}
}
