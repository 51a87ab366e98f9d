/*
 * Hosts the ticket web pages in a WebView and bridges them to native code. setupTicket must run
 * first: it configures JavaScript, the user agent and the chrome client, registers a
 * VIVIDRuntimeJsObj under the name "vividruntime", builds the query strings that loadPageUrl sends
 * as the POST body, and hands the load listener to TicketMenu. Pages then call bridge methods,
 * which drive TicketMenu and GameLauncher or queue page loads on the handler. TicketMenu reports
 * results back through loadUrlListener, which launches the app, reloads the menu, or shows an
 * error page or dialog. The back key walks the WebView history unless TicketWebViewClient reports
 * an error page, and otherwise finishes the hosting Activity.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.utils.FileUtil;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.ServiceQuery;
import com.norratro.utils.service.StringResolver;
import com.norratro.utils.service.TrackerMars;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.utils.service.UniqueIdUtil;
import com.norratro.utils.service.UserPrefStore;

import java.io.File;

import org.apache.http.util.EncodingUtils;

public class TicketLoaderWebView extends WebView {

	private TicketMenu menuController;
	private GameLauncher gameLauncher;
	
	private String applicationId;

	private String ticketPostData;
	private String postData = "";

	/**
	 * Read once at class load from the ServiceManager singleton, so that singleton must be
	 * configured before this class is first used.
	 */
	private static final String serverAddress = ServiceManager.getInstance().getServerAddress();
	private static final String loginUrl = ServiceManager.getInstance().getLoginUrl();
	private static final String trialOvertimeUrl = serverAddress + "view/ticket/trialOvertime.html";
	
	private int lastErrorCode = 0;
	
	private TicketWebViewClient webClient = null;
	
	/**
	 * Set on a first back-key press and cleared on its release; a release with no matching press
	 * is ignored.
	 */
	protected boolean backPressed = false;
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs the view, and posted work runs there.
	 */
	private Handler handler = new Handler();
	
	/**
	 * TicketMenu calls this with a result type. Type 0 launches the current app and type 1 reloads
	 * the menu. Types 2 and 3 show an update error dialog when a relaunch is possible; otherwise
	 * they load an error page (2) or a download-cancel page (3). Any other value does nothing.
	 */
	private GameDataListener.OnLoadUrlListener loadUrlListener = new GameDataListener.OnLoadUrlListener() {
		
		@Override
		public void onLoadUrl(int type) {
			try {
					RuntimeLog.d("GameDataListener.OnloadUrlListener type:" + type);
					switch(type) {
					case 0:
						gameLauncher.launchCurrentApp();
						break;
					case 1:
						// Posted instead of called directly so the WebView load runs on the
						// handler's thread.
						handler.post(new Runnable() {							
							@Override
							public void run() {
								reloadMenu();
							}
						});
						break;
						
					case 2:
					case 3:
						if(menuController.canRelaunch()) {
							handler.post(new Runnable() {									
								@Override
								public void run() {
									DialogUtil.drawFinishDlg(
													null,
													getContext(), 
													getContext().getString(PackageResource.getInstance().getIdentifier("string","ggee_ticket_rpk_update_error")),
												false,
												null);
								}
							});
							
						} else {
							if(type == 2) {
								loadLocalizedUrl("file:///android_asset/ggee/webview/%locale%/view/error.html");
							} else if(type == 3) {
								loadLocalizedUrl("file:///android_asset/ggee/webview/%locale%/view/download_cancel.html");
							}
						}
						break;
					}
				} catch(Exception e) {
					RuntimeLog.e("load error type:" + type + " e:" + e.toString());
					
				}
			}
	};	
	
	private GameDataListener.OnFinishListener finishListener = new GameDataListener.OnFinishListener(){
		
	};
	private GameDataListener.OnStateListener stateListener = new GameDataListener.OnStateListener(){
		
	};
	
	/**
	 * initWebView runs here, so webClient is set before any key event or bridge call reads it.
	 */
	public TicketLoaderWebView(Context context) {
		super(context);		
		initWebView();
	}

	public void initWebView() {
		webClient = new TicketWebViewClient();
		setWebViewClient(webClient);
		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		this.requestFocus();
		this.setFocusable(true);
		this.setClickable(true);
	}

	/**
	 * Must run before any page load, because loadPageUrl builds its POST body from the
	 * ticketPostData and postData set here.
	 */
	public void setupTicket(Intent intent, String applicationId, ProgressBar pbar, TicketMenu menuController, GameLauncher gameLauncher) {
			
		this.applicationId = applicationId;
		this.menuController = menuController;
		this.gameLauncher = gameLauncher;		
		
		String userAgent = ServiceQuery.getUserAgent();
		
		RuntimeLog.D("userAgent :" + userAgent);

		WebSettings ws = getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setUserAgentString(userAgent);

		setWebChromeClient(new TicketWebChromeClient(pbar));

		// Pages reach every @JavascriptInterface method of VIVIDRuntimeJsObj as
		// window.vividruntime.<method>.
		this.addJavascriptInterface(
				new VIVIDRuntimeJsObj(), 		
				"vividruntime");
		
		TelephonyManager telephonyManager 
							= (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
		
		// Query string sent with every POST: the shared service query plus device id, application
		// id and subscriber id.
		ticketPostData =  ServiceQuery.getQuery() + "&imei=" +
				UniqueIdUtil.getUniqueID(getContext()) + "&applicationId=" + applicationId +
				"&imsi=" + UniqueIdUtil.getIMSI(telephonyManager);
		
		String dataDir = TicketLoaderUtil.getOldRootDir() + "/data";
		
		postData = ServiceQuery.normalizeQuery(ServiceManager.getInstance().getTicketAddPostData(intent, dataDir));
		
		menuController.initGame(loadUrlListener, finishListener);
		menuController.setEventListener(stateListener);
	}

	public void loadLogin() {
		RuntimeLog.d("loadLogin");
		loadPageUrl(loginUrl);
	}

	public void reloadMenu() {
		loadMenu(true);
	}
	
	/**
	 * reload only matters in jacket mode, where it is handed to GameLauncher as the offline flag;
	 * otherwise the menu page is loaded with TicketMenu marked as loading.
	 */
	public void loadMenu(boolean reload) {
		RuntimeLog.d("loadMenu");
		
		if(ServiceManager.getInstance().isjacket()) {
			TrackingUtil.trackPageView("sns");
			this.gameLauncher.setOffline(reload);
		} else {
			// In trial mode with a game already running, the game is started again before the menu
			// loads.
			if(ServiceManager.getInstance().getIsRoTrial() && menuController.isGameRunning()) {
				menuController.startGame();
			}
			
			TicketLoaderUtil.makeShortcutCheck(getContext(), handler);
			
			menuController.setLoading(true);
			loadPageUrl(TicketLoaderUtil.oldConvertStringLocal(getContext(), 
					"file:///android_asset/ggee/webview/%locale%/view/menu.html"));
		}		
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		RuntimeLog.d("TicketLoaderWebView dispatchKeyEvent:"+event.getKeyCode() + " " + event);

		// The back key is always consumed; only other keys reach the WebView.
		boolean ret = true;
		switch (event.getKeyCode()) {

		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					backPressed = true;
				}
			}

			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (backPressed == true) {
					backPressed = false;
				}else {
					break;
				}

				// History is not used while an error page is shown, so back leaves the screen
				// instead of returning to the failed page.
				if (canGoBack() == true && isHistoryBlocked() == false) {
					RuntimeLog.d("goBack");
					this.goBack();
				} else {
					// If the context is not an Activity the cast fails, the exception is swallowed
					// and nothing happens.
					try {
						((Activity) getContext()).finish();
					} catch (Exception e) {
					}
				}
			}

			break;
		default:
			ret = super.dispatchKeyEvent(event);
			break;
		}

		return ret;
	}

	/**
	 * Errors from the client are logged and treated as not blocked.
	 */
	private boolean isHistoryBlocked() {
		boolean isBlocked = false;
		try {
			isBlocked = webClient.isErrorShown();
		} catch (Exception e) {
			RuntimeLog.e(e.toString());
		}
		return isBlocked;
	}
	
	private void loadPageUrl(String url) {

		RuntimeLog.D("loadUrl url:" + url);
		try {
			// Example: ticketPostData "q=1&imei=A&applicationId=B&imsi=C" and postData "x=2" give
			// "q=1&imei=A&applicationId=B&imsi=C&x=2"; an empty postData adds nothing.
			String post = ticketPostData;

			try {
				if (postData.length() > 0) {
					post +=  "&" + postData;
				}

			} catch (Exception e) {
			}
			
			RuntimeLog.D("post data:" + post);
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			
			// A URL whose host is empty is loaded with loadUrl and no body; any other URL is
			// posted with the combined query. Any parse or load failure is only logged.
			if (host.length() == 0) {
				// httpSchemeがない場合(file://)等
				super.loadUrl(url);
			}else {
				super.postUrl(url, EncodingUtils.getBytes(post, "BASE64"));
			}
		}catch(Exception e) {
			RuntimeLog.d("wrong url: " + e.getMessage());
		}

	}

	/**
	 * Replaces the %locale% placeholder through TicketLoaderUtil right away but defers the load to
	 * the handler, since callers include bridge methods, which WebView invokes off the UI thread.
	 */
	private void loadLocalizedUrl(String url) {
		final String localUrl = TicketLoaderUtil.oldConvertStringLocal(getContext(), url);
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadPageUrl(localUrl);
			}
		});
	}

	/**
	 * Every method up to the end of this class is exposed to page script. Bridge calls arrive on a
	 * WebView background thread, so anything that touches views goes through handler.
	 */
	class VIVIDRuntimeJsObj implements noProguardInterface {
		
		public VIVIDRuntimeJsObj() {
		}
		
		@JavascriptInterface
		public void ticket_downloadRpk() {
			RuntimeLog.d("ticket_downloadRpk");
			menuController.startGame();
		}
		
		@JavascriptInterface
		public int ticket_getDownloadApplicationGetLastErrorCode() {
			RuntimeLog.d("ticket_getDownloadApplicationGetLastErrorCode");
			return 	lastErrorCode;
		}
		
	
	@JavascriptInterface
	public void ticket_deleteGame() {
		RuntimeLog.d("ticket_deleteGame");
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				menuController.confirmInit();
			}
		};
		
		// The popup is shown through the handler; only the positive choice calls confirmInit, and
		// the negative choice has no listener.
		DialogUtil.showUIThreadYesNoPopup(handler, 
				getContext(), 
				PackageResource.getInstance().getIdentifier("string","ggee_ticket_rpk_delete_confirm"), 
				listener, 
				null);
	}
	
	@JavascriptInterface
	public void ticket_versionCheck() {
		RuntimeLog.d("ticket_versionCheck");
		menuController.onPause();
	}
	
	@JavascriptInterface
	public void ticket_launchGame() {
		try {
			RuntimeLog.d("ticket_launchGame");
			gameLauncher.launchCurrentApp();
		} catch (Exception ex) {
			RuntimeLog.e("playGame error");
		}
	}
	
	

	//ユーザ情報更新
	@JavascriptInterface
	public void ticket_updateUserInfo(String typeStr, String data) {

		RuntimeLog.d("ticket_updateUserInfo type:" + typeStr + " value:" + data);
		
		// A non-numeric type stays 0, which matches no case, so nothing is stored.
		int type = 0;
		try {
			type = Integer.parseInt(typeStr);
		} catch(Exception e) {} 
		

		UserPrefStore pref = new UserPrefStore("/");

		switch(type) {
		case 1:
			pref.put("email", data,  "REPLACE_WITH_KEY");
			break;
		case 2:
			// Type 2 also deletes the shared "avatar" directory unless the client reports
			// auto-login; failures there are swallowed.
			pref.put("lsik", data,  pref.getDefaultKey());
			try {	               
				if(!webClient.isAutoLogin()) {
				       RuntimeLog.d("delete Avatar lite data");
		               String dir = ServiceManager.getInstance().getCommonAppDir("avatar");
		               RuntimeLog.d("dir:" + dir);
		               FileUtil.delete(new File(dir));
				}
           	} catch(Exception e) {}
			break;
		case 3:
			pref.put("member_code", data,  "REPLACE_WITH_KEY");
			break;
		}
	}
		
	
	@JavascriptInterface
	public void ticket_launchBrowser(String url) {
		RuntimeLog.d("ticket_launchBrowser");
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		} catch(Exception e) {}
	}
	
	@JavascriptInterface
	public void ticket_finish() {
		RuntimeLog.d("ticket_finish");
		try {
			((Activity) getContext()).finish();
		} catch(Exception e) {}
	}
	
	@JavascriptInterface
	public void ticket_accountSetting() {
		RuntimeLog.d("ticket_accountSetting");
		loadLocalizedUrl(ServiceManager.getInstance().getAccountUrl());
	}
	
	@JavascriptInterface
	public void ticket_showGameMenu() {
		RuntimeLog.d("ticket_showGameMenu");
		loadLocalizedUrl("file:///android_asset/ggee/webview/%locale%/view/menu.html");
	}
	
	//　他のゲームを見るボタン
	@JavascriptInterface
	public void ticket_showGamecenterWeb() {
		RuntimeLog.d("ticket_showGamecenterWeb");
		
		try {
			RuntimeLog.d("ticket_showGamecenterWeb");
			try {
				String ps = ServiceManager.getInstance().getFindMoreGamePackage();
				// The setting holds a package name and an activity class name separated by one
				// space. If it has fewer parts or the activity cannot start, the fallback opens a
				// URL built from this app's package name and applicationId in a viewer.
				String[] packageSets = ps.split(" ");
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.setClassName(packageSets[0],
						packageSets[1]);
				getContext().startActivity(intent);
			} catch (Exception ex) {
				String url = ServiceManager.getInstance().getFindMoreGameUrl(getContext().getPackageName(), applicationId);
				getContext().startActivity(new Intent(
						Intent.ACTION_VIEW, Uri
								.parse(url)));
			}
		} catch (Exception ex) {
		}
		
	}
	
	@JavascriptInterface
	public String ticket_getDeviceTokenForPayPal() {

		RuntimeLog.d("ticket_getDeviceTokenForPayPal");
		String token = "";
		try {
			// Returns an empty string unless ServiceManager enables this feature; the resolver is
			// given the handler, the context and a wait message.
			if (ServiceManager.getInstance().isPaypal()) {
				StringResolver resolver = new StringResolver();
				
				token = resolver.resolve(handler, getContext(), getContext().getString(PackageResource.getInstance().getIdentifier("string","ggee_main_wait_message")));
			}
		} catch (Exception ex) {
			RuntimeLog.e("getDeviceTokenForPayPal error:" + ex.toString());
		}
		return token;
	}
	
	@JavascriptInterface
	public void ticket_playTrialApp(int limitTime, int limitCount) {
		RuntimeLog.D("ticket_playTrialApp limitTime:" + limitTime +" limitCount:" + limitCount);
		menuController.launchAvatarPlatform();
	}
	
	
	@JavascriptInterface
	public void ticket_reTrialApp() {
		RuntimeLog.D("ticket_reTrialApp");
		menuController.launchAvatarPlatform();
	}
	
	/**
	 * Only type "1" returns data. Other numbers log a warning and non-numeric input is logged;
	 * both return an empty string.
	 */
	@JavascriptInterface
	public String ticket_getAppInfo(String typeStr) {
		RuntimeLog.d("ticket_getAppInfo:" + typeStr);
		String ret = "";
		try {
			int type = Integer.parseInt(typeStr);
			
			switch(type) {
			case 1:
				ret= 	TrackerMars.getAppInfo(getContext());
				break;
			default:
				RuntimeLog.w("unknown type:" + typeStr);
			}
		} catch(Exception e) {
			RuntimeLog.d("ticket_getAppInfo error e:" + e.toString());
		}
		
		return ret;
	}
	}
}
