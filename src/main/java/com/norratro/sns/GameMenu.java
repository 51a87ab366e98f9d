/*
 * Drives the game screen's menu around a game web view. The createWebView variants build that
 * view, attach it to the layout and wire up the slide-down drawer, buttons and splash, and
 * onMessage turns handler message codes into drawer, URL and overlay actions. The drawer, handler,
 * game URL and overlay layout are shared between those variants, the gesture listener and the
 * message cases, so the eight-argument createWebView must run before any of them. Flings on the
 * header or content post drawer codes to the handler, and an overlay holding a tutorial web view
 * can cover the game view and take its key events.
 */
package com.norratro.sns;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ShareService;

/**
 * ゲーム画面のメニュー
 */
public class GameMenu extends GameMenuDelegate {

	/* タップ無効化用レイアウト */
	private RelativeLayout transparentView;
	/**
	 * Mirrors the overlay's visibility as last set by openTransparentView3 or
	 * closeTransparentView3.
	 */
	private int transparentViewVisibility = View.VISIBLE;

	/* チュートリアルWebビュー */
	private SNSTutorialWebView tutorialWebView = null;

	/**
	 * Game web view built by the eight-argument createWebView; key events, URL loads, reloads and
	 * focus go to it unless the overlay is showing.
	 */
	private GameMenuWebView webView;
	/**
	 * Handler given to createWebView; the gesture listener posts drawer codes to it and each
	 * tutorial view receives it.
	 */
	private Handler handler;
	/**
	 * Game URL kept to initialise each new tutorial view.
	 */
	private String gameUrl;

	/* スライドメニューの表示状態 */
	private boolean drawerOpen;

	/**
	 * Stays null unless the version-taking createWebView looked it up. drawerOpen is set only by
	 * the drawer's open and close listeners, and the message cases read it so that a request
	 * matching the current state does nothing.
	 */
	private ExtSlidingDrawer drawer;
	/**
	 * Header title, which takes focus when the drawer finishes opening.
	 */
	private TextView titleView;

	/**
	 * Builds the game view through the superclass, places it full size in the web view container,
	 * looks up the overlay layout and makes the main back button report game finish to the
	 * listener. Any exception is logged and the current webView field is returned, which may be
	 * null if the superclass call itself failed.
	 */
	@Override
	protected GameMenuWebView createWebView(final Activity activity,
											String appId, String gameUrl, ProgressBar progressBar,
											String gameName, boolean isMenu, Handler handler,
											GameMenuListener listener) {

		try {
			/* ゲーム用Webビュー */
			this.webView = super.createWebView(activity, appId, gameUrl,
					progressBar, gameName, isMenu, handler, listener);
			RuntimeLog.d("initBase");

			this.handler = handler;
			this.gameUrl = gameUrl;

			/* Webビューをレイアウトに追加 */
			RelativeLayout layoutWebView = (RelativeLayout) activity
					.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_web_view"));
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutWebView.addView(this.webView, layoutParams);

			// Looked up here so onKeyEvent and the overlay methods can use it; onKeyEvent needs it
			// to be non-null.
			this.transparentView = (RelativeLayout) this.getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_transparent_view"));

			// リファラページコードをPOSTデータに追加する
			this.webView.setAddPostData("refererPageCode=1");

			// メイン画面のゲーム再開ボタン

			final ImageButton buttonMainMenuBack = (ImageButton) activity
					.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_btn_image"));

			// The back button ends the game through the listener rather than acting on the web
			// view.
			buttonMainMenuBack.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					getListener().onGameFinish();
				}
			});

		} catch (Exception e) {
			RuntimeLog.e("initInGame error e:" + e.toString());
		}

		return webView;
	}

	/**
	 * Menu-mode setup builds the view with isMenu true and the shared progress bar, then hides the
	 * drawer and splash layouts, so drawer is never assigned on this path.
	 */
	@Override
	public GameMenuWebView createWebView(Activity activity, String appId,
										 String gameUrl, String gameName, Handler handler,
										 GameMenuListener listener) {

		webView = createWebView(activity, appId, gameUrl,
				(ProgressBar) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_progressbar")),
				gameName, true, handler, listener);

		this.getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main")).setVisibility(View.GONE);
		this.getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_layout_splash")).setVisibility(View.GONE);

		return webView;
	}

	/**
	 * Game-mode setup builds the view with isMenu false and fills the header title and version
	 * label, e.g. version 1.2 shows "Ver. 1.2". It then opens the drawer and wires its listeners,
	 * the fling listeners, the three buttons and finally the splash.
	 */
	@Override
	public GameMenuWebView createWebView(final Activity activity, String appId,
										String gameUrl, String gameName, String version, boolean visibleLoading,
										Handler handler, GameMenuListener listener) {
		RuntimeLog.d("init");

		webView = createWebView(activity, appId, gameUrl,
				(ProgressBar) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_progressbar")),
				gameName, false, handler, listener);

		// メインのヘッダタイトル設定
		titleView = (TextView) activity
				.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_title"));
		titleView.setText(gameName);

		// メインのヘッダバージョン設定
		TextView labelVersion = (TextView) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_version"));

		labelVersion.setText("Ver. " + version);

		try {

			// ゲームタイトル
			titleView = (TextView) activity
					.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_title"));

			// スライドメニュー
			drawer = (ExtSlidingDrawer) activity
					.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main"));

		} catch (Exception e) {
			RuntimeLog.e("layout error e:" + e.toString());
		}

		// The menu starts open, but drawerOpen becomes true only when the open listener below
		// runs.
		drawer.animateOpen();

		// スライドメニュー表示時（下向き矢印を表示）
		drawer.setOnDrawerOpenListener(new ExtSlidingDrawer.OnDrawerOpenListener() {

			// Opening shows the first section image, hides the second and moves focus to the
			// title, keeping the image pair and drawerOpen in step with the drawer.
			@Override
			public void onDrawerOpened() {

				RuntimeLog.d("onDrawerOpened");

				titleView.requestFocus();

				((ImageView) drawer
						.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_bg_menu_section_image_01")))
						.setVisibility(View.VISIBLE);
				((ImageView) drawer
						.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_bg_menu_section_image_02")))
						.setVisibility(View.GONE);

				drawerOpen = true;

				((TextView) drawer
						.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_title")))
						.requestFocus();

			}
		});

		// スライドメニュー非表示時（下向き矢印を非表示）
		drawer.setOnDrawerCloseListener(new ExtSlidingDrawer.OnDrawerCloseListener() {
			// Reverse of the open listener: the second image shows, focus returns to the game view
			// and drawerOpen is cleared.
			@Override
			public void onDrawerClosed() {

				RuntimeLog.d("onDrawerClosed");

				webView.requestFocus();

				((ImageView) drawer
						.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_bg_menu_section_image_01")))
						.setVisibility(View.GONE);
				((ImageView) drawer
						.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_bg_menu_section_image_02")))
						.setVisibility(View.VISIBLE);

				drawerOpen = false;

			}

		});

		try {

			/* メインメニュー */
			RelativeLayout headerLayout = (RelativeLayout) activity
					.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_header_layout"));
			// The header and the content area each get their own gesture listener, so a vertical
			// fling on either one opens or closes the drawer.
			headerLayout.setOnTouchListener(new GestureTouchListener());

			// コンテンツへのタッチリスナー追加
			RelativeLayout contentLayout = (RelativeLayout) activity
					.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_content"));
			contentLayout.setOnTouchListener(new GestureTouchListener());

			// Start reloads the game and update starts it, both through the listener.
			Button buttonStart = (Button) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_btn_start"));
			buttonStart.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RuntimeLog.d("onClick");
					getListener().onGameReload();
				}
			});

			Button buttonUpdate = (Button) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_btn_update"));
			buttonUpdate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RuntimeLog.d("update");
					getListener().onGameStart();
				}
			});

			Button buttonShare = (Button) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_btn_share"));
			buttonShare.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					RuntimeLog.d("share");
					// A new share service is built on each tap from the current app id and
					// version.
					ShareService serviceShare = new ShareService(GameMenu.this
							.getContext(), getAppId(), getVersion());
					serviceShare.share();
				}
			});
		} catch (Exception e) {
			RuntimeLog.d("GameMenu error e:" + e.toString());
			// If wiring any of these views failed, the splash below is skipped.
			return webView;
		}

		try {

			TextView titleView = (TextView) activity
					.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_title"));

			// The splash gets the header title view and is started; failures here are ignored so
			// the game view is still returned.
			GameMenuSplash sv = (GameMenuSplash) activity
					.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_layout_splash"));

			sv.set(titleView);

			sv.start();

		} catch (Exception e) {

		}

		return webView;
	}

	/**
	 * After launch, swaps the update section for the share section and refreshes the version
	 * label; a missing view is logged and the remaining steps are skipped.
	 */
	@Override
	public void onGameLaunch(Activity activity, String version) {

		try {
			RuntimeLog.d("invisibleGameUpdate");

			((LinearLayout) activity
					.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_layout_update_visible"))).setVisibility(View.GONE);
			((LinearLayout) activity
					.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_layout_share_visible"))).setVisibility(View.VISIBLE);

			TextView labelVersion = (TextView) activity.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_game_version"));

			labelVersion.setText("Ver. " + version);

		} catch (Exception e) {
			RuntimeLog.e("updateView error e:" + e.toString());
		}
	}

	@Override
	public void onMenuAction(int resourceId) {

		// Puts the given drawable resource on the app launch image in the menu.
		ImageView imageGame = (ImageView) this.getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_menu_main_btn_appli")); //アプリ起動ボタンを取得

		imageGame.setImageResource(resourceId); //ゲームアイコンをセットする。

	}

	@Override
	public void addMenuItems(SubMenu menu) {
		// Adds nothing to the menu; it only logs.
		RuntimeLog.d("addSubMenu");
	}

	@Override
	public void onLaunch() {
		// Needs createWebView to have run, otherwise webView is null.
		webView.reload();
	}

	@Override
	public void onKeyEvent(KeyEvent event) {
		// While the overlay is up, keys go to its first child, which openTransparentView3 makes
		// the tutorial view by clearing the layout and adding that view before the progress bar.
		if (this.transparentView.isShown()) {
			this.transparentView.getChildAt(0).dispatchKeyEvent(event);
		} else {
			webView.dispatchKeyEvent(event);
		}
	}

	/** <p>Activityのライフサイクル:onResume()。</p> */
	@Override
	public void onResumeHook() {
		RuntimeLog.v("onResume()");
	}

	/** <p>Activityのライフサイクル:onPause()。</p> */
	@Override
	public void onPauseHook() {
		RuntimeLog.v("onPause()");
	}

	/** <p>Activityのライフサイクル:onStop()。</p> */
	@Override
	public void onStopHook() {
		RuntimeLog.v("onStop()");
	}

	/** <p>Activityのライフサイクル:onDestroy()。</p> */
	@Override
	public void onDestroyHook() {
		RuntimeLog.v("onDestroy()");
		try {
			// Each web view is stopped, detached from its clients and destroyed, then nulled so a
			// repeated call skips it.
			if (this.webView != null) {
				this.webView.stopLoading();
				this.webView.setWebChromeClient(null);
				this.webView.setWebViewClient(null);
				this.webView.destroy();
				this.webView = null;
			}
			if (this.tutorialWebView != null) {
				this.tutorialWebView.stopLoading();
				this.tutorialWebView.setWebChromeClient(null);
				this.tutorialWebView.setWebViewClient(null);
				this.tutorialWebView.destroy();
				this.tutorialWebView = null;
			}

		} catch (Exception e) {
			RuntimeLog.e("onDestroy() e:" + e.toString());
		}
	}

	@Override
	public void onMessage(android.os.Message msg) {

		// Codes 327681 and 327683 both close the drawer and 327682 opens it. For example, a
		// downward fling while the drawer is already open posts 327682, which does nothing because
		// drawerOpen is true.
		switch (msg.what) {

			// URLを開く
			case 7:
				RuntimeLog.d("HANDLER_TYPE_OPEN_URL");


				// msg.obj must be the URL string.
				webView.loadUrlAddData((String) msg.obj);
				break;

			// スライドメニューを閉じる
			case 327681:
				if (drawerOpen) {
					animateDrawer(false);
				}

				break;

			// スライドメニューを開く
			case 327682:

				if (!drawerOpen) {
					animateDrawer(true);
				}

				break;

			// スライドメニューを閉じる
			case 327683:
				if (drawerOpen) {
					animateDrawer(false);
				}
				break;

			// 透明画面を開く
			case 458754:
				RuntimeLog.d("HANDLER_TYPE_OPEN_TRANSPARENT_VIEW");

				// msg.obj carries the URL for the overlay; the close case passes its URL on to the
				// game view instead.
				this.openTransparentView3((String) msg.obj);

				break;

			// 透明画面を閉じる
			case 458755:
				RuntimeLog.d("HANDLER_TYPE_CLOSE_TRANSPARENT_VIEW");
				this.closeTransparentView3((String) msg.obj);
				break;

			default:
				break;
		}
	}

	/* スライドメニュー表示／非表示アニメーション */
	private void animateDrawer(boolean open) {

		// drawer is null outside the game-mode setup, and the caught exception turns the request
		// into a no-op.
		try {

			if (open) {
				drawer.animateOpen();
			} else {
				drawer.animateClose();
			}

		} catch (NullPointerException e) {
			return;
		}
	}

	/**
	 * 透明画面を開く。
	 *
	 * @param url URL
	 */
	private void openTransparentView3(String url) {

		// The overlay opens only while the game view is on screen; otherwise the request is
		// dropped.
		RuntimeLog.d("openTransparentView() url:" + url + " mWeb.isShown():" + webView.isShown());

		// ゲーム起動中は表示しない
		if (this.webView.isShown()) {
			// Old children, including any earlier tutorial view, are removed so that index 0 is
			// the new tutorial view that onKeyEvent forwards to.
			this.transparentView.removeAllViews();

			this.tutorialWebView = new SNSTutorialWebView(this.getContext());

			LinearLayout.LayoutParams tutorialparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			this.transparentView.addView(this.tutorialWebView, tutorialparams);

			// A large spinner centred over the tutorial view, handed to it in initialize.
			ProgressBar progressbar = new ProgressBar(this.getContext(), null, android.R.attr.progressBarStyleLargeInverse);
			RelativeLayout.LayoutParams progressbarParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			progressbarParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			this.transparentView.addView(progressbar, progressbarParams);

			// The tutorial view receives the handler, app id, orientation, game URL, the requested
			// URL, the spinner and the version.
			this.tutorialWebView.initialize(this.handler, this.getAppId(), this.getOrientation(), this.gameUrl, url, progressbar, this.getVersion());

			this.transparentView.setVisibility(View.VISIBLE);
			this.transparentViewVisibility = View.VISIBLE;
			this.transparentView.requestFocus();
		}
	}

	/**
	 * 透明画面を閉じる。
	 *
	 * @param url URL
	 */
	private void closeTransparentView3(String url) {
		RuntimeLog.d("closeTransparentView() url:" + url);
		// Hides the overlay, returns focus to the game view and loads the given URL there; the
		// tutorial view is kept until the next opening or onDestroyHook.
		this.transparentView.setVisibility(View.GONE);
		this.transparentViewVisibility = View.GONE;
		this.webView.requestFocus();
		this.webView.loadUrlAddData(url);
	}

	/* 上下のフリックでスライドメニューを開閉するタッチリスナー */
	private class GestureTouchListener implements View.OnTouchListener {
		/**
		 * Only flings matter. A positive velocityY, which is a downward swipe in screen
		 * coordinates, posts 327682 to open the drawer, and zero or upward posts 327683 to close
		 * it.
		 */
		final GestureDetector gestureDetector = new GestureDetector(
				getContext(), new GestureDetector.OnGestureListener() {

			public boolean onDown(MotionEvent e) {
				return false;
			}

			public boolean onFling(MotionEvent event1,
								   MotionEvent event2, float velocityX, float velocityY) {

				if (velocityY > 0) {
					Message msg = handler
							.obtainMessage(327682);
					handler.sendMessage(msg);
				} else {
					Message msg = handler
							.obtainMessage(327683);
					handler.sendMessage(msg);
				}

				return false;
			}

			public void onLongPress(MotionEvent e) {

			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2,
									float distanceX, float distanceY) {

				return false;
			}

			public void onShowPress(MotionEvent e) {

			}

			public boolean onSingleTapUp(MotionEvent e) {

				return false;
			}
		});

		public boolean onTouch(View v, MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			// Returning true keeps the rest of the gesture coming to this listener, which the
			// detector needs in order to see a fling.
			return true;
		}
	}

}
