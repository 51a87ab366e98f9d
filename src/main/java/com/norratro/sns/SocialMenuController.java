/*
 * Runs a social menu screen on top of a game: an SNSView with a menu web view, a social game web
 * view, and a transparent overlay that hosts a tutorial web view. The createWebView overloads find
 * these views by resource ID, wire the header buttons and build the settings dialog. After that,
 * handler messages arrive through onMessage and drive switchView2 and the overlay open and close
 * methods, while SNSView reports slide and footer events back through viewSlideListener. Those
 * callbacks swap visibility, focus and screen orientation between menu and game. A createWebView
 * overload must run before onMessage, onKeyEvent, onLaunch or onClick, because those dereference
 * the fields it assigns.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.android.RuntimeLog;

/**
 * Acts as the click listener for its own header views, because prepareHeader2 registers this
 * instance on each of them.
 */
public class SocialMenuController extends GameMenuDelegate
	implements View.OnClickListener {

	/**
	 * The menu container that slides over the game; its animation events come back through
	 * viewSlideListener.
	 */
	private SNSView snsView;
	private GameMenuWebView gameMenuWebView;
	private SocialGameWebView socialGameWebView;
	/**
	 * Created anew on each openTransparentView2 call and released in onDestroyHook.
	 */
	private SNSTutorialWebView tutorialWebView = null;
	/**
	 * Built only by the two public createWebView overloads; the settings button and
	 * dialogClickListener both dereference it.
	 */
	private MenuDialog gameMenuDialog = null;
	
	/**
	 * The handler passed into createWebView; it receives relayed dialog commands and runs the
	 * delayed re-enable posted by onClick.
	 */
	private Handler handler;
	
	// マスク表示など GONEでは表示されない
	private RelativeLayout transparentView;
		
	// 通信先URL
	private String gameUrl;
	/**
	 * Overwritten from manifest meta-data. If the meta-data exists but lacks the key, getString
	 * yields null, and "landscape".equals(null) is false, so the game keeps portrait handling.
	 */
	private String socialGameOrientation = "portrait";
	/**
	 * Set at the very start of createWebView; the orientation and manifest lookups use it.
	 */
	private Activity activity2;
	
	/**
	 * Remembers whether the overlay should be shown, because onViewHiding hides the view without
	 * touching this flag. Starting at VISIBLE means the first onViewShown also shows the overlay.
	 */
	private int transparentVisibility = View.VISIBLE;
	
	/**
	 * True from splash.start() until the splash finish listener clears it; isSplashAnimating
	 * reports it.
	 */
	private boolean splashActive = false;
	

	// ヘッダーコントローラ
	private ImageButton circleButton;
	/**
	 * The header views stay null until prepareHeader2 runs, hence the null checks in
	 * setClickableViewsEnabled.
	 */
	private ImageButton closeButton;
	private ImageButton settingsButton;
	private View headerDimMask;
	
	// リソースファイル
	private int headerLogoRes = GgeeSdk.getInstance()
			.getResourceId("R.drawable.ggee_header_logo");
	/**
	 * Defaults; selectResourceByResolution2 may swap in wider variants before prepareHeader2
	 * applies them.
	 */
	private int headerBgRes = GgeeSdk.getInstance()
			.getResourceId("R.drawable.ggee_header_bg");

	/**
	 * フッターメニューアニメーションリスナー
	 */
	private SNSView.SnsEventListener viewSlideListener = new SNSView.SnsEventListener(){
		
		// タイムラインへのアニメーション開始
		@Override
		public void onViewHiding(String url) {
			RuntimeLog.d("onViewSlideOutStart() url:" + url);
			// Hides the overlay for the game, but transparentVisibility is left as it was so
			// onViewShown can bring it back.
			transparentView.setVisibility(View.GONE);
			snsView.setVisibility(View.GONE);

			// ゲームを表示
			if (socialGameWebView != null) {

				// ゲームを表示
				socialGameWebView.setVisibility(View.VISIBLE);

				// フォーカス移動
				socialGameWebView.requestFocus();

				// 読み込みURLが指定されていれば読み込み
				if (url != null && url.length() != 0) {
					// The boolean result of loadUrlWithCheck is not used here, unlike in
					// switchView2.
					socialGameWebView.loadUrlWithCheck(url);
				}
			}
			// Only the "landscape" setting changes the window; any other value keeps the portrait
			// mode set in onViewShowing.
			if("landscape".equals(socialGameOrientation)) {
				RuntimeLog.d("onViewSlideOutStart() SCREEN_ORIENTATION_LANDSCAPE");
				activity2.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				activity2.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		
		@Override
		public void onViewHidden() {
			RuntimeLog.d("onViewSlideOutEnd()");
		}
		
		@Override
		public void onViewShowing(String url) {
			RuntimeLog.d("onViewSlideInStart() url" + url);
			snsView.setVisibility(View.VISIBLE);
			snsView.requestFocus();
			// 読み込みURLが指定されていれば読み込み
			if (url != null && url.length() != 0) {
				gameMenuWebView.loadUrlAddData(url);
			}
			// The menu is portrait and non-fullscreen whatever the game uses; onViewHiding
			// reapplies landscape when returning to the game.
			activity2.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			activity2.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		@Override
		public void onViewShown() {
			RuntimeLog.d("onViewSlideInEnd()");
			// Restores the overlay only if closeTransparentView2 has not recorded it as GONE.
			if(transparentVisibility == View.VISIBLE) {
				transparentView.setVisibility(View.VISIBLE);
				transparentView.requestFocus();
			}
			// The game is hidden only once the slide-in ends, so it stays behind the menu during
			// the animation.
			if (socialGameWebView != null) {
				socialGameWebView.setVisibility(View.GONE);
			}
		}
		
		// フッターメニュー
		@Override
		public void onFooterMenuOpened() {
			RuntimeLog.d("onFooterMenuOpenEnd()");
			// The dim mask covers the header while the footer menu is open; tapping it reaches
			// onClick, which closes the menu.
			if (headerDimMask != null) {
				headerDimMask.setVisibility(View.VISIBLE);
			}
		}
		@Override
		public void onFooterMenuClosing() {
			RuntimeLog.d("onFooterMenuCloseStart()");
		}
		@Override
		public void onFooterMenuClosed() {
			RuntimeLog.d("onFooterMenuCloseEnd()");
			if (headerDimMask != null) {
				headerDimMask.setVisibility(View.GONE);
			}
		}

		// ボタン類
		@Override
		public void onTicketStartClicked() {
		    // スタートリロード
			RuntimeLog.d("onGameStartButtonPressed()");
	    	// The listener can be null, so each button callback checks it before forwarding.
	    	GameMenuListener l = getListener();
	    	if (l != null) {
	    		l.onGameReload();
	    	}
		}
		@Override
		public void onTicketUpdateClicked() {
			// アップデートボタン
			RuntimeLog.d("onUpdateButtonPressed()");
	    	GameMenuListener l = getListener();
	    	if (l != null) {
	    		l.onGameStart();
	    	}
		}
		@Override
		public void onFooterButtonClicked(String url) {
			RuntimeLog.d("onFooterButtonPressed() url:" + url);
			// WebViewにURLを指定する
			if (gameMenuWebView != null) {
				// Footer buttons and footer menu items both load their URL into the menu web view
				// through loadUrlAddData.
				gameMenuWebView.loadUrlAddData(url);
			}
		}
		@Override
		public void onFooterMenuItemClicked(String url) {
			RuntimeLog.d("onFooterMenuButtonPressed() url:" + url);
			// WebViewにURLを指定する
			if (gameMenuWebView != null) {
				gameMenuWebView.loadUrlAddData(url);
			}
		}
    };
                            

    /**
     * ダイアログクリックリスナー
     */
	DialogInterface.OnClickListener dialogClickListener = 
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
	   		// Maps the dialog position to a command ID. One ID reopens the dialog with true as its
	   		// last argument; every other ID is forwarded to the handler as arg1 of a fixed message
	   		// code.
	   		int id = gameMenuDialog.getCommandId(which);
	   		switch (id) {
			case -16711936:
				// ダイアログを再表示
				gameMenuDialog.show(getContext(), dialogClickListener, true);
				break;
			default:
				handler.sendMessage(handler.obtainMessage(
						327689,
						id, 0));
				break;
			}
		}
	};
	@Override
	protected GameMenuWebView createWebView(Activity activity, String appId, String gameUrl, ProgressBar proBar, String title,
			boolean addMenu, Handler handler, GameMenuListener listener) {
		try {
			activity2 = activity;
			// The superclass builds the menu web view; the rest of this method hangs the
			// surrounding views off it.
			this.gameMenuWebView = super.createWebView(activity, appId, gameUrl, proBar, title, addMenu, handler, listener);
			View transmissionBgView = getActivity()
					.findViewById(GgeeSdk.getInstance()
							.getResourceId("R.id.ggee_sns_transmission_bg_view_layout"));
			if (transmissionBgView != null) {
				gameMenuWebView.setTransmissionBgView(transmissionBgView);
			}

			gameMenuWebView.setAddPostData("refererPageCode=1");

			this.handler = handler;
	    	this.gameUrl = gameUrl;
	    	// ディスプレイ解像度からリソースファイルを変更する
	    	selectResourceByResolution2();
	    	// ヘッダーを初期化する
	    	prepareHeader2();
	    	
	    	RuntimeLog.d("initBase");
	    	snsView = (SNSView)getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_sns_view"));
	    	
	    	// Passing viewSlideListener here is what routes slide and footer events back into this
	    	// class.
	    	snsView.init(getActivity(), viewSlideListener, proBar, gameMenuWebView);
	
	    	transparentView = (RelativeLayout)getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_transparent_view"));
	    	
	    	socialGameWebView = (SocialGameWebView)getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_social_game_web_view"));
			socialGameWebView.set(handler, appId, getOrientation(), gameUrl, proBar, title);
			socialGameWebView.setActivity(getActivity());
			
			// getApplicationInfo can throw; the outer catch then swallows it, and the title below
			// is left unset.
			ApplicationInfo ai = activity2.getPackageManager().getApplicationInfo(activity2.getPackageName(), PackageManager.GET_META_DATA);
			if(ai.metaData != null) {
				socialGameOrientation= ai.metaData.getString("ggee_social_game_orientation");
			}
			RuntimeLog.d("initBase() mSocialGameOrientaion:" + socialGameOrientation);
			
			TextView title2 = (TextView)getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_title"));
	    	title2.setText(title);
		} catch (Exception e) {
	    	
	    }


		// Any exception above is swallowed, so this returns whatever was assigned; it is null if
		// the superclass call itself failed.
		return gameMenuWebView;
	}

	/**
	 * Entry point without a splash: builds the views with addMenu true, hides the splash, shows
	 * the close button, hides the ticket bar and builds the settings dialog.
	 */
	@Override
	public GameMenuWebView createWebView(Activity activity, String appId, String gameUrl, String title,
			Handler handler, GameMenuListener listener) {
		
		ProgressBar proBar = (ProgressBar)activity.findViewById(GgeeSdk.getInstance()
				.getResourceId("R.id.ggee_progress_bar"));
		createWebView(activity, appId, gameUrl, proBar, title, true, handler, listener);
	
		GameMenuSplash splash = (GameMenuSplash)activity.findViewById(
				GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_layout_splash"));
		splash.setVisibility(View.GONE);
	
		// 閉じるボタンを表示し、チケットバーを隠す
		ImageButton closeButton = (ImageButton)getActivity().findViewById(GgeeSdk.getInstance()
				.getResourceId("R.id.ggee_close_button"));

		closeButton.setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout)getActivity().findViewById(GgeeSdk.getInstance()
				.getResourceId("R.id.ggee_ticket_bar"));
		layout.setVisibility(View.GONE);
	
		
		boolean headerOff = false;

	    // Covers API 12 and up. headerOff becomes true if the activity theme is Theme_NoTitleBar,
	    // or if the activity has no theme of its own (0) and the application theme is
	    // Theme_NoTitleBar.
	    if (Build.VERSION.SDK_INT > 11) {
			try {
				ActivityInfo info = getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName(), PackageManager.GET_ACTIVITIES);
				// ゲーム側ですでにNoTitleBarを指定している場合以外はヘッダーを表示
				if(info.theme == android.R.style.Theme_NoTitleBar) {
					headerOff = true;
				} else if( (info.theme == 0)
						&& (getContext().getApplicationInfo().theme == android.R.style.Theme_NoTitleBar)) {
					// Application側ですでにNoTitleBarを指定している場合も非表示
					headerOff = true;
				}
			} catch (Exception e) {
				//特に処理なし
			}
		}
		// Dialog for this variant; headerOff carries the title-bar check above.
		gameMenuDialog = new MenuDialog(getContext(), false, true, false, headerOff);
		
		return gameMenuWebView;
	}

	/**
	 * スプラッシュ付きのゲーム起動
	 */
	@Override
	public GameMenuWebView createWebView(Activity activity, String appId, String url, 
			String menuUrl, String version, boolean hasLoginMenu,
			Handler handler, GameMenuListener listener) {
		
		// Splash variant: menuUrl is passed in the title position and addMenu is false.
		createWebView(activity, appId, url,
				(ProgressBar)activity.findViewById(GgeeSdk.getInstance()
						.getResourceId("R.id.ggee_progress_bar")), menuUrl, false, handler, listener);

		try {
			TextView title = (TextView)getActivity().findViewById(GgeeSdk.getInstance()
					.getResourceId("R.id.ggee_ticket_title"));
			GameMenuSplash splash = (GameMenuSplash)activity.findViewById(
					GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_layout_splash"));
			// The splash calls reload() when it finishes, which clears splashActive.
			splash.setFinishListener(new Reloadable() {
				@Override
				public void reload() {
					splashActive = false;
				}
			});
			splash.set(title);
			splash.start();
			// Set only after start() returns, so an exception in start leaves the flag false.
			splashActive = true;

			boolean ticketType = ServiceManager.isTicketType(getContext());
			// Direct install means install type 0 for this app's own package.
			boolean isDirect = (0 == AssetPathResolver.getInstallType(getContext(), getContext().getPackageName()));
			boolean headerOff = false;

			//APIレベル12以上の処理
			if (Build.VERSION.SDK_INT > 11) {
		
					//ActivityInfo情報取得（テーマ設定のみに使用）
					try {
						ActivityInfo info = getActivity().getPackageManager().
						getActivityInfo(getActivity().getComponentName(), PackageManager.GET_ACTIVITIES);
		
						if(info.theme == android.R.style.Theme_NoTitleBar) {
							headerOff = true;
						} else if( (info.theme == 0)
								&& (getContext().getApplicationInfo().theme == android.R.style.Theme_NoTitleBar)) {
							headerOff = true;
						}
					} catch (Exception e) {
						//特に何も処理しない
					}
	
			}
	
			// Non-short-circuit AND on two precomputed booleans; the first flag is true only for a
			// ticket-type app that is also a direct install.
			gameMenuDialog = new MenuDialog(getContext(), ticketType & isDirect, false, isDirect, headerOff);
		} catch (Exception e) {
			
		}
		return gameMenuWebView;
	}

	/**
	 * スプラッシュをダイレクトゲーム設定にする
	 */
	@Override
	protected void onInit() {
		try {
			GameMenuSplash splash = (GameMenuSplash)getActivity().findViewById(
					GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_layout_splash"));
			// Failure to find or configure the splash is ignored.
			splash.setDirectGame();
		} catch (Exception e) {
			
		}		
	}

	/**
	 * チケットアイコンの設定
	 * @param resourceId
	 */
	@Override
	public void onMenuAction(int resourceId) {
	    ((ImageView)getActivity().findViewById(GgeeSdk.getInstance()
	    		.getResourceId("R.id.ggee_ticket_icon"))).setImageResource(resourceId);
	}
	
	@Override
	public void onGameLaunch(Activity activity, String gameUrl) {
		
    	// updateボタンを見えなくする		
		RuntimeLog.d("invisibleGameUpdate");
	    // Hides the ticket update button; the animation listener attached first has empty
	    // callbacks.
	    final Button view = (Button)activity.findViewById(GgeeSdk.getInstance()
	    		.getResourceId("R.id.ggee_ticket_update_button"));
	    
	    if (view.getAnimation() != null)
	    view.getAnimation().setAnimationListener(new Animation.AnimationListener() {
	    	
	    	@Override
	    	public void onAnimationStart(Animation animation) {
	    	}

	    	@Override
	    	public void onAnimationRepeat(Animation animation) {
	    	}

	    	@Override
	    	public void onAnimationEnd(Animation animation) {
	    	}
	    	
		});
	    view.setVisibility(View.GONE);
	}

	@Override
	public void addMenuItems(SubMenu sub) {
		
	    RuntimeLog.d("addSubMenu");
	    
    	// Adds the version item (ID 10) only outside direct play, and only for install type 0 or
    	// 2.
    	if(isDirectPlay() != true){
    		if((0 == AssetPathResolver.getInstallType(getContext(), null))
    		|| (2 == AssetPathResolver.getInstallType(getContext(), null)) ) {

    			sub.add(Menu.NONE, 10, Menu.NONE, GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_about_version"));
    		}
    	}

	}
	@Override
	public void onLaunch() {
 		// Reloads whichever side is on screen: the menu if SNSView is shown, otherwise the game.
 		if (snsView.isShown()) {
			gameMenuWebView.reload();
		} else if (socialGameWebView != null) {
				// ゲームをリロード
				socialGameWebView.reload();
		}
	}
	
	@Override
	public void onKeyEvent(KeyEvent event) {

		// Key routing priority: overlay, menu web view, game, then SNSView. Child 0 of the overlay
		// is the tutorial web view, because openTransparentView2 adds it before the spinner.
		if (transparentView.isShown()) {
			transparentView.getChildAt(0).dispatchKeyEvent(event);
		}
		else if (gameMenuWebView.isShown()) {
			gameMenuWebView.dispatchKeyEvent(event);
		}
		else if (socialGameWebView.isShown()) {
			socialGameWebView.dispatchKeyEvent(event);
		}else{
			snsView.dispatchKeyEvent(event);
		}
		
		
	}

	/**
	 * ハンドルメッセージ
	 */
	@Override
	public void onMessage(Message msg) {
		// Each message code is matched to one view action; unknown codes are ignored.
		switch (msg.what) {
		case 393217: // 表示ビューの切替え
			RuntimeLog.d("HANDLER_TYPE_VIEW_SWITCH");
			switchView2((String)msg.obj);
			break;
		case 393218:
			// フッター アイコンのアクティブ化
			RuntimeLog.d("HANDLER_TYPE_FOOTER_HIGHLIGHT");
			snsView.changeFooterImgHighlight((String)msg.obj);
			break;
		case 393219:
			// フッター 閉じるボタンの表示非表示変更
			RuntimeLog.d("HANDLER_TYPE_FOOTER_CHECK_VISIBLE_URL");
			snsView.checkFooterVisibleUrlPatterns((String)msg.obj);
			break;
		case 458753:
			RuntimeLog.d("HANDLER_TYPE_OPEN_PURCHASE_VIEW");
			// Expects an array of at least three strings, forwarded in order to the listener.
			String [] purchaseParams = (String[])msg.obj;
			GameMenuListener listener = getListener();
			listener.onGameLaunch(purchaseParams[0], purchaseParams[1], purchaseParams[2]);
			break;
		case 458754:
			// 透明ビューの起動
			RuntimeLog.d("HANDLER_TYPE_OPEN_TRANSPARENT_VIEW");
			openTransparentView2((String) msg.obj);
			break;
		case 458755:
			// 透明ビューを閉じる
			RuntimeLog.d("HANDLER_TYPE_CLOSE_TRANSPARENT_VIEW");
			closeTransparentView2((String) msg.obj);
			break;
		case 7:
			// URLを開く
			RuntimeLog.d("HANDLER_TYPE_OPEN_URL");
			// switchView2 with an empty URL only animates, so the menu slides in before the URL is
			// loaded into it.
			if (snsView.isShown() == false) {
				switchView2("");
			}
			gameMenuWebView.loadUrlAddData((String)msg.obj);
			break;
		default:
			break;
		}
		
	}

	/**
	 * 各種イベント処理
	 */
	@Override
	public void onResumeHook() {
		RuntimeLog.v("onResume()");
	}
	@Override
	public void onPauseHook() {
		RuntimeLog.v("onPause()");
	}
	@Override
	public void onStopHook() {
		RuntimeLog.v("onStop()");
	}
	@Override
	public void onDestroyHook() {
		RuntimeLog.v("onDestroy()");
    	// Each web view is stopped, unhooked from its clients, destroyed and nulled, so a repeated
    	// call skips it.
    	try {

        	if (gameMenuWebView != null) {
        		
        		// WebView 解放処理
        		gameMenuWebView.stopLoading();
        		gameMenuWebView.setWebChromeClient(null);
        		gameMenuWebView.setWebViewClient(null);
        		gameMenuWebView.destroy();
        		gameMenuWebView = null;
        	}

        	if (socialGameWebView != null) {
        		
        		// WebView 解放処理
        		socialGameWebView.stopLoading();
        		socialGameWebView.setWebChromeClient(null);
        		socialGameWebView.setWebViewClient(null);
        		socialGameWebView.destroy();
        		socialGameWebView = null;
        	}

        	if (tutorialWebView != null) {
        		
        		// WebView 解放処理
        		tutorialWebView.stopLoading();
        		tutorialWebView.setWebChromeClient(null);
        		tutorialWebView.setWebViewClient(null);
        		tutorialWebView.destroy();
        		tutorialWebView = null;
        	}
    	} catch (Exception e) {
    		RuntimeLog.e("onDestroy() e:" + e.toString());
    	}

	}

	@Override
	protected boolean isSplashAnimating() {
		return splashActive;
	}
	@Override
	protected void onReady() {
		try {
			GameMenuSplash splash = (GameMenuSplash)activity2.findViewById(
					GgeeSdk.getInstance().getResourceId("R.id.ggee_game_menu_layout_splash"));
			// Clears the splash title once the game is ready.
			splash.set(null);
		} catch (Exception e) {
			RuntimeLog.e(e);
		}

	}




	/*** ここから下は画面のイベント **/
	
	@Override
	public void onClick(View v) {
		// Disables all header views for about 500 ms to absorb repeated taps. A tap at time t is
		// re-enabled near t+500 ms, when the handler runs the posted runnable on its own looper.
		setClickableViewsEnabled(false);
		
		if( v == circleButton){
			RuntimeLog.d("onClick() mCircleButton");
			if (snsView.isShown() == false) {
				switchView2("");
			}
			// Slides the menu in first if needed, then loads the circle top page into it.
			gameMenuWebView.loadUrlAddData(ServiceUrls.getCircleTopUrl());
		}else if (v == closeButton) {
			RuntimeLog.d("onClick() mTopCloseButton");
			getListener().onGameFinish();
		}else if (v == settingsButton) {
			gameMenuDialog.show(this.getContext(), dialogClickListener, false);
		}else if (v == headerDimMask) {
			RuntimeLog.d("onClick() mHeaderDimMask");
			snsView.footerMenuClose();
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setClickableViewsEnabled(true);
					}
				}, 500);
			}
		}).start();
	}

	
	/**
	 * ヘッダーの初期化
	 */
	private void prepareHeader2() {

		RuntimeLog.d("prepareHeader()");


		getActivity().findViewById(GgeeSdk.getInstance()
				.getResourceId("R.id.ggee_header")).setBackgroundResource(headerBgRes);
		getActivity().findViewById(GgeeSdk.getInstance()
				.getResourceId("R.id.ggee_header_logo")).setBackgroundResource(headerLogoRes);


		// 右上×ボタン
		closeButton = (ImageButton)getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_close_button"));
		closeButton.setOnClickListener(this);
		
		// 中央サークルボタン
		circleButton = (ImageButton)getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_circle_button"));
		circleButton.setOnClickListener(this);

		// 右上歯車ボタン
		settingsButton = (ImageButton)getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_settings_button"));
		settingsButton.setOnClickListener(this);
		
		// ヘッダーをタッチしたときにフッターメニューを戻す
		headerDimMask = getActivity().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_header_dim_mask"));
		headerDimMask.setOnClickListener(this);
	}

	/**
	 * 表示ビューを切替え
	 * @param url
	 */
	private void switchView2(String url) {
		
		RuntimeLog.d("switchView() url:" + url);
		if (socialGameWebView.isShown()) {
			// 現在ゲーム画面が表示されている
			
			snsView.viewSlideIn();
			// 読み込みURLが指定されていれば読み込み
			if (url != null && url.length() != 0) {
				gameMenuWebView.loadUrlAddData(url);
			}
			
		} else {
			// 現在サークル画面が表示されている
			// 読み込みURLが指定されていれば読み込み
			boolean isLoad = true;
			if (url != null && url.length() != 0) {
				isLoad = socialGameWebView.loadUrlWithCheck(url);
			}
			if (isLoad) { 		
				snsView.viewSlideOut();
			}
		}
	}

	/**
	 * 透明ビューを開く
	 */
	private void openTransparentView2(String url){
		
		RuntimeLog.d("openTransparentView() url:" + url + " mWeb.isShown():" + gameMenuWebView.isShown());
		
		// The overlay opens only while SNSView is on screen; otherwise the request has no effect.
		if (snsView.isShown() == true) {
		
			// Clears the previous tutorial view and spinner so each open starts fresh.
			transparentView.removeAllViews();
	
			tutorialWebView =
				new SNSTutorialWebView(getContext());
	
			// Added first so it becomes child 0, the view onKeyEvent sends keys to.
			transparentView.addView(
					tutorialWebView,
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.FILL_PARENT));
			
			ProgressBar loading = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLargeInverse);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			transparentView.addView(loading, lp);
			// The centred spinner is handed to the tutorial view, which receives it along with the
			// handler and page data.
			tutorialWebView.initialize(handler, getAppId(), getOrientation(), gameUrl, url, loading, getVersion());
	
			transparentView.setVisibility(View.VISIBLE);
			// Recorded so the overlay reappears after the next slide-in.
			transparentVisibility = View.VISIBLE;
			transparentView.requestFocus();
		}
	}

	/**
	 * 透明ビューを閉じる
	 */
	private void closeTransparentView2(String url){
		
		RuntimeLog.d("closeTransparentView() url:" + url);
		
		transparentView.setVisibility(View.GONE);
		// Recording GONE keeps onViewShown from reopening the overlay; focus then returns to the
		// menu, which loads the given URL.
		transparentVisibility = View.GONE;
		snsView.requestFocus();

		gameMenuWebView.loadUrlAddData(url);
	}

	
	
	/**
	 * ディスプレイ解像度からリソースファイルを変更する
	 */
	private void selectResourceByResolution2() {
		// 現在の解像度を調べる
		DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		RuntimeLog.d("selectResourceByResolution() width:" + width);
		// A width of 720 or more picks the w720 drawables, 540 to 719 picks w540, and anything
		// narrower keeps the defaults. For example, a width of 600 selects w540.
		if (720 <= width) {
			// 720ｐの解像度
			headerLogoRes = GgeeSdk.getInstance()
					.getResourceId("R.drawable.ggee_header_logo_w720");
			headerBgRes = GgeeSdk.getInstance()
					.getResourceId("R.drawable.ggee_header_bg_w720");
		} else if (540 <= width) {
			// 540ｐの解像度
			headerLogoRes = GgeeSdk.getInstance()
					.getResourceId("R.drawable.ggee_header_logo_w540");
			headerBgRes = GgeeSdk.getInstance()
					.getResourceId("R.drawable.ggee_header_bg_w540");
		}
	}

	/**
	 * クリッカブルビュー
	 * @param isEnable
	 */
	private void setClickableViewsEnabled(boolean isEnable) {		
		// Toggles all four header views together; any that prepareHeader2 has not yet assigned are
		// skipped.
		RuntimeLog.d("clickableViewsSetEnabled() enabled:" + isEnable);
		
		if (circleButton != null) {
			circleButton.setEnabled(isEnable);
		}
		if (closeButton != null) {
			closeButton.setEnabled(isEnable);
		}
		if (settingsButton != null) {
			settingsButton.setEnabled(isEnable);
		}
		if (headerDimMask != null) {
			headerDimMask.setEnabled(isEnable);
		}
	}
}
