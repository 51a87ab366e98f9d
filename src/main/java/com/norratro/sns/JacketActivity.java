/*
 * Hosts the game menu in its own activity and turns menu actions into an activity result or a new
 * launch. onCreate reads the appid, cookie_url, jacket_add_post, title and start_url extras, picks
 * a layout from the service id and package type, and initialises the inner JacketMenu. The
 * activity's lifecycle and key callbacks are forwarded to the menu's matching *2 methods. Menu
 * callbacks either finish with a result code (131075, 131078, 131079 or 131080) and extras for the
 * caller, or start another activity: a market search, a scheme launch URI, a web trial activity or
 * the avatar install activity. The menu's parameters are passed on as the "arguments" extra and
 * then cleared.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.GgeeSdk;
import com.norratro.service.AvatarLaunchConfig;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.ActivityBase;
import com.norratro.utils.FileUtil;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;

import java.io.File;

public class JacketActivity extends ActivityBase {

	// inner
	public class JacketMenu extends GameMenuController {
		/**
		 * Reads the outer appId, title and layoutId, so it must be called after onCreate has set
		 * them. An init failure is only logged.
		 */
		public void initMenu(Activity parent, String cookieUrl, String postString, String defaultUrl) {
		    try {
	            init(parent, appId, cookieUrl, title, postString, layoutId, defaultUrl);
        	} catch (Exception e) {
        		RuntimeLog.e("JacketMenu init error e:" + e, e);
        	}
		}

		@Override
		public void onGameStart() {
		}

		@Override
		public void onGameFinish() {
			// The activity finishes with whatever result has already been set.
			JacketActivity.this.finish();
		}

		@Override
		public void onGameReload() {
		}

		@Override
		public void onAppIdReady(String appid) {
			launchDirectRuntime(appid);
		}

		@Override
		public void onViewSwitch(String appid) {
			JacketActivity.this.launchGame(appid);
		}

		@Override
		public void onSocialStart() {
		}
		
		@Override
		public void onAvatarLaunch() {
			launchRuntime();
		}

		@Override
		public void onAvatarClear() {
        	// The result is set first, so the caller gets 131080 even if a later step throws into
        	// the empty catch.
        	JacketActivity.this.setResult(131080);
            try {
        		RuntimeLog.d("resetAccount start");
        		ApplicationInfo ai = JacketActivity.this.getPackageManager().getApplicationInfo(JacketActivity.this.getPackageName(), 0);
        		// Deletes the databases and cache folders under the app data directory, then
        		// clears preferences and shows the finish dialog. Cookies are cleared only on API
        		// 19 and later.
        		File deleteFile = new File(ai.dataDir.concat(File.separator).concat("databases").concat(File.separator));
        		FileUtil.deleteRecursive(deleteFile);
        		deleteFile = new File(ai.dataDir.concat(File.separator).concat("cache").concat(File.separator));
        		FileUtil.deleteRecursive(deleteFile);
        		PreferenceStore.clear(JacketActivity.this);
        		DialogUtil.drawFinishDlg(
        			JacketActivity.this,
        			JacketActivity.this, 
        			JacketActivity.this.getString(PackageResource.getInstance().getIdentifier("string", "ggee_ticket_rpk_all_uninstall_complete")), 
        			true, 
        			null);
        		if(Build.VERSION.SDK_INT >= 19) {
        			CookieManager.getInstance().removeSessionCookie();
        			CookieManager.getInstance().removeAllCookie();
        			CookieSyncManager.getInstance().sync();
        		}
            } catch (Exception e) {
            }
		}

		@Override
		public void onDialogConfirm() {
		}

		@Override
		public void onGameLaunch(String paymentId, String appId, String price) {
		}

	}

	private String appId = "";
	private String title = "";
	/**
	 * Stays null until onCreate builds it, and lifecycle forwarding checks for null.
	 */
	private JacketMenu menu = null;

	private int layoutId;

	@Override
	public String getPageName() {
		return "to_sns";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RuntimeLog.d("JacketActivity onCreate");

		// requestWindowFeature has to come before setContentView. Only service 0 runs without a
		// title bar.
		if (ServiceManager.getInstance().getServiceId() == 0) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		Intent intent = getIntent();
		appId = intent.getStringExtra("appid");
		String cookieUrl = intent.getStringExtra("cookie_url");
		String postDataString = intent.getStringExtra("jacket_add_post");
		title = intent.getStringExtra("title");

		// Services 0, 1, 6, 11 and 12 share the outer layout. For other services, package type 2
		// picks a packaged layout by service id, and any other package type uses the standard game
		// menu layout.
		if (ServiceManager.getInstance().getServiceId() == 0 ||
			ServiceManager.getInstance().getServiceId() == 1 ||
			ServiceManager.getInstance().getServiceId() == 6 ||
			ServiceManager.getInstance().getServiceId() == 11 ||
			ServiceManager.getInstance().getServiceId() == 12
		) {
			layoutId = GgeeSdk.getInstance().getResourceId("R.layout.ggee_outer");
		} else {
			int packageType = AssetPathResolver.getPackageType(getApplication(), null);
			int serviceId = ServiceManager.getInstance().getServiceId();
			if (packageType == 2) {
				if (serviceId == 2 || serviceId == 3) {
					// main layout ggee_layout_game_menu_gg
					layoutId = PackageResource.getInstance().getIdentifier("layout", "ggee_layout_game_menu_gg");
				} else if (serviceId == 10) {
					// main layout ggee_layout_game_menu_kg
					layoutId = PackageResource.getInstance().getIdentifier("layout", "ggee_layout_game_menu_kg");
				}
			} else {
				// standard layout
				layoutId = GgeeSdk.getInstance().getResourceId("R.layout.ggee_layout_game_menu");
			}
		}
		String gaeUrl = ServiceUrls.getRedirectToSocialUrl();
		// The start_url extra, when present, takes the place of the social redirect URL.
		String defaultUrl = intent.hasExtra("start_url") ? intent.getStringExtra("start_url") : gaeUrl;
		if (postDataString == null) {
			// With no post extra, the menu posts a body that targets MYPAGE.
			postDataString = "targetPageCode=MYPAGE";
		}

        // The content view is set before the menu is initialised with the same layout id.
        setContentView(layoutId);
        menu = new JacketMenu();
		menu.initMenu(this, cookieUrl, postDataString, defaultUrl);
	}

	@Override
	public void onStart() {
		super.onStart();
		RuntimeLog.v("onStart()");
		if (menu != null) {
			menu.onStart2();
		}
	}

	@Override
	public void onResume() {
		// The tracking root tag is set before super.onResume runs.
		TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
		super.onResume();
		RuntimeLog.v("onResume");
		if (menu != null) {
			menu.onResume2();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		RuntimeLog.v("onPause");
		if (menu != null) {
			menu.onPause2();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		RuntimeLog.v("onStop()");
		if (menu != null) {
			menu.onStop2();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RuntimeLog.v("onDestroy()");
		if (menu != null) {
			menu.onDestroy2();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		RuntimeLog.d("onKeyDown:" + keyCode + " " + event);

		switch (keyCode) {
		// バックボタン対応
		case KeyEvent.KEYCODE_BACK:
			// A back key down is forwarded to the menu but not consumed, so the superclass still
			// receives it.
			menu.onKeyDown2(event);
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		RuntimeLog.d("onKeyUp:" + keyCode + " " + event);

		boolean result;

		switch (keyCode) {
		// With a menu present, back up is consumed after the menu handles it; otherwise the
		// superclass decides.
		case KeyEvent.KEYCODE_BACK:
			if (menu != null){
				menu.onKeyUp2(event);
				result = true;
			} else {
				result = super.onKeyUp(keyCode, event);
			}
			break;
		default:
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		boolean containsAvatarLaunch = false;
		// The options menu is built without the avatar-launch item.
		menu.createOptionsMenu(this, optionsMenu, containsAvatarLaunch, true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		menu.onOptionsItemSelected2(this, item, title);
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RuntimeLog.d("onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

		switch (requestCode) {
		// 65545 is the request code used by launchRuntime. On RESULT_OK its data is passed on as
		// 131079 and the activity closes; any other result keeps it open.
		case 65545:
			if (resultCode == RESULT_OK) {
				setResult(131079, data);
				finish();
			}
			break;
		}
	}

	/**
	 * For package type 2 with a non-empty appId, opens a market search URI (market base + package
	 * head + appId) in a new task and returns without finishing. On API above 10 the task is also
	 * cleared. In every other case, including a failed market launch, it finishes with 131075 and
	 * the appid extra when one was given.
	 */
	private void launchDirectRuntime(String appId) {
		try {
			if (AssetPathResolver.getPackageType(JacketActivity.this, null) == 2) {
				try {
					RuntimeLog.d("launchDirectRuntime appid:" + appId);
					if (appId != null && 0 != appId.length()) {
						String packageHead = AssetPathResolver.getPackageHead(JacketActivity.this);
						Intent intent = new Intent(
								Intent.ACTION_VIEW, 
								Uri.parse(ServiceManager.getInstance().getMarketSearchBase() + packageHead + appId));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (Build.VERSION.SDK_INT > 10) {
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						}
						startActivity(intent);
						return;
					}
				} catch (Exception e) {
					RuntimeLog.e("launch Market error:" + e.toString(), e);
				}
			}
			Intent data = new Intent(Intent.ACTION_MAIN);
			if (appId != null) {
				data.putExtra("appid", appId);
			}
			setResult(131075, data);
			finish();
		} catch (Exception e) {
			RuntimeLog.e(e);
		}
	}

	/**
	 * Picks one of three paths. Outside package type 2 and ticket mode it returns 131078 to the
	 * caller. For the same appId it finishes, setting a result only when parameters exist.
	 * Otherwise it launches the game by scheme URI, falling back to a web game or
	 * launchDirectRuntime.
	 */
	private void launchGame(String appId) {
		try {
			boolean startWebGame = false;
			if (AssetPathResolver.getPackageType(JacketActivity.this, null) != 2
					&& !ServiceManager.isTicketType(this)) {
				try {
					// For the same appId with no parameters, it finishes without setting a result.
					if (this.appId.equals(appId)) {
						if (menu == null || menu.getParameters() == null) {
							finish();
							return;
						}
					}
				} catch (Exception e) {
					RuntimeLog.e(e);
				}

				Intent data = new Intent(Intent.ACTION_MAIN);
				if (appId != null)
					data.putExtra("appid", appId);
				data.putExtra("playtype", "direct");
				if (menu != null && menu.getParameters() != null) {
					data.putExtra("arguments", menu.getParameters());
					menu.clearParameters();
				}
				setResult(131078, data);
				finish();
			} else if (this.appId.equals(appId)) {
				// ticket || 2.0
				RuntimeLog.d("launchDirectRuntime appid:" + appId);
				if (menu != null && menu.getParameters() != null) {
					Intent data = new Intent(Intent.ACTION_MAIN);
					data.putExtra("arguments", menu.getParameters());
					menu.clearParameters();
					setResult(131078, data);
				}
				finish();
			} else {
				// ticket || 2.0
				String packageHead = AssetPathResolver.getPackageHead(JacketActivity.this);
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(ServiceManager.getInstance().getScheme() + "://launch/" + appId + "/"));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.putExtra("playtype", "direct");
					if (menu != null) {
						String arguments[] = menu.getParameters();
						if (arguments != null) {
							String newArg[] = arguments;
							int len = arguments.length;
							// Any entry equal to "playtype=inapp" drops the whole argument array
							// and marks the launch as a web game. The loop still checks the
							// remaining entries.
							for (int i = 0; i < len; i++) {
								if (arguments[i].equals("playtype=inapp")) {
									newArg = null;
									startWebGame = true;
								}
							}
							arguments = newArg;
						}
						if (arguments != null) {
							intent.putExtra("arguments", arguments);
							menu.clearParameters();
						}
						// Parameters are cleared whether or not they were attached.
						menu.clearParameters();
					}
					// If no activity handles the URI, startActivity throws
					// ActivityNotFoundException, and the catch below handles it.
					startActivity(intent);
				} catch (Exception e) {
					// インストールしていない場合落ちる マーケットに飛ぶ
					RuntimeLog.d("not install start game :" + packageHead + appId);

					// The web game is tried only when an inapp argument was seen; if it does not
					// start, control falls through to launchDirectRuntime.
					if (startWebGame) {
						if (launchDirectWebGame(appId)) {
							return;
						}
					}

					launchDirectRuntime(appId);
				}
			}
		} catch (Exception e) {
			RuntimeLog.e(e);
		}
	}

	private void launchRuntime() {
		try {
			Intent data = new Intent(Intent.ACTION_MAIN);
			// The avatar install activity is resolved inside this package, and its result comes
			// back in onActivityResult under 65545.
			data.setComponent(new ComponentName(getPackageName(), AvatarLaunchConfig.getAvatarInstallActivity()));
			if (menu != null && menu.getParameters() != null) {
				data.putExtra("arguments", menu.getParameters());
				menu.clearParameters();
			}
			startActivityForResult(data, 65545);
		} catch (Exception e) {
			RuntimeLog.e(e);
		}
	}

	private boolean launchDirectWebGame(String appId) {
		try {
			// Only services 1, 6, 11 and 12 try the web game. For any other service the method
			// returns false.
			if (ServiceManager.getInstance().getServiceId() == 1
					|| ServiceManager.getInstance().getServiceId() == 6
					|| ServiceManager.getInstance().getServiceId() == 11
					|| ServiceManager.getInstance().getServiceId() == 12) {

				// The class is loaded by name, so if it is absent, ClassNotFoundException is
				// caught and the method returns false.
				Class<?> webgame = Class.forName("com.norratro.webgame.TrialActivity");
				Intent intent = new Intent(JacketActivity.this, webgame);
				intent.putExtra("appid", appId);

				// The page view is tracked before the activity starts, so it is recorded even if
				// startActivity then throws.
				TrackingUtil.trackPageView(appId + "/start_inapp_webgame");

				startActivity(intent);
				return true;
			}
		} catch (Exception e) {
			RuntimeLog.e("launchDirectWebGame error", e);
		}

		return false;
	}

}
