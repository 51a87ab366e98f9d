/*
 * Connects an Android activity to a web-view-based game menu and routes menu, launch and
 * view-switch events to subclass callbacks. Either init or initWithOptions must run first: they
 * set the activity and appId, choose a GameMenuDelegate from the layout id, and have it build a
 * GameMenuWebView wired to gameHandler and listener. Menu item ids created by createOptionsMenu
 * are dispatched by handleMenuItem, and the same ids can also arrive through gameHandler message
 * 327689. gameHandler is the central queue: it stores launch parameters, delays view switches
 * while a splash animates, launches other apps, and calls the abstract callbacks. The lifecycle
 * methods only forward to the delegate, so they also need one of the init methods to have run.
 */
package com.norratro.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norratro.GgeeSdk;
import com.norratro.service.AvatarLaunchConfig;
import com.norratro.service.PackageResource;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.FileUtil;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.DispUtil;
import com.norratro.utils.android.GameVersionDialog;
import com.norratro.utils.android.LicensesDialog;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.ServiceQuery;

import java.io.File;
import java.lang.reflect.Method;

public abstract class GameMenuController {

    /**
     * Holds the activity passed to init; getActivity casts it back, so it must always be an
     * Activity.
     */
    private Context activity;
    private String appId;


    /**
     * Launch arguments: set by splitting the text of handler messages 327684 and 327687 on spaces,
     * sent as the "arguments" extra by launchApp, read by launchAvatarPlatform, and reset to null
     * after a successful launch.
     */
    private String []                    parameters         = null;
    /**
     * Chosen once by initStrategy and kept for the controller's life; every forwarding method
     * below assumes it is non-null.
     */
    GameMenuDelegate             delegate;

    /**
     * Set only by init, not by initWithOptions; loadUrl appends the referer code while this is
     * still false.
     */
    private boolean initialized = false;
    private GameMenuWebView webView;
    private String version = "";
    /**
     * One-shot flag from initWithOptions: the first view-switch message 393217 is delayed by a
     * second and the flag is cleared, so later switches are not delayed this way.
     */
    private boolean directSocialGame = false;

    private Activity getActivity() {
        return (Activity)activity;
    }

    /**
     * The first call decides the delegate; later calls return at once. layoutId is compared with
     * the resource id of the "ggee_outer" layout in the app package: a match selects
     * SocialMenuController, anything else selects GameMenu.
     */
    private void initStrategy(final int layoutId) {
        if(null != delegate) {
            return;
        }

        if(activity.getResources().getIdentifier("ggee_outer", "layout", activity.getPackageName()) == layoutId) {
            delegate = new SocialMenuController();
        } else {
            delegate = new GameMenu();
        }
    }

    /**
     * Plain start path: stores the activity and appId, builds the web view and marks the
     * controller initialized. The extra post data is prefixed with the referer code, so "a=b"
     * becomes "refererPageCode=1&a=b" and null becomes just "refererPageCode=1". defaultUrl is
     * loaded only when the network is connected; otherwise the error page is shown.
     */
    public void init(final Activity activity, final String appId, final String cookieUrl, final String title,
                     final String addPostData, final int layoutId, final String defaultUrl) {
        this.activity = activity;
        this.appId = appId;
        initStrategy(layoutId);

        webView = delegate.createWebView(activity, appId, cookieUrl,
                                         title, gameHandler, listener);

        initialized = true;

        String addData;
        if(addPostData != null) {
            addData = "refererPageCode=1&" + addPostData;
        } else {
            addData = "refererPageCode=1";
        }
        // Key events reaching the web view are passed on rather than consumed.
        webView.setKeyEventPassThrough(true);
        webView.setAddPostData(addData);

        ConnectivityManager connManager =
            (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (ServiceQuery.isNetworkConnected(connManager)) {
            webView.loadUrlAddData(defaultUrl);
        } else {
            webView.loadSocialErrorPage();
        }
        webView.visibleAnimation();
    }

    /**
     * Start path that also records the version and direct-social-game flag. The whole body is in
     * one try block, so a failure part way is only logged and can leave the web view or delegate
     * partly set up.
     */
    public void initWithOptions(final Activity activity, final String appId,
                                final String cookieUrl, final String title,
                                final String version, final boolean showMenu,
                                final int layoutId, final boolean isSocialGame) {
        try {
            RuntimeLog.d("init");
            RuntimeLog.d("appid:" + appId);
            RuntimeLog.d("cookie_url" + cookieUrl);
            RuntimeLog.d("title" + title);
            RuntimeLog.d("version" + version);
            RuntimeLog.d("is_openmenu" + showMenu);
            RuntimeLog.d("directSocialGame:" + isSocialGame);

            this.activity = activity;
            this.appId = appId;
            this.version = version;
            this.directSocialGame = isSocialGame;

            initStrategy(layoutId);

            webView = delegate.createWebView(activity, appId, cookieUrl, title, version, showMenu,
                                             gameHandler, listener);

            if(isSocialGame) {
                // open the social game top page
                webView.setAddPostData("targetPageCode=SOCIALGAMETOP&refererPageCode=1");
                // Only the social-game path signals the delegate as ready here; the game path
                // waits for onLaunchDone or other events.
                delegate.onReady();
            } else {
                // launch into game loading page
                webView.setAddPostData("targetPageCode=AMLAUNCH&refererPageCode=1");
            }

            // in case showMenu, launch webview content
            if (showMenu) {
                // Without showMenu the target page code is stored but no page is loaded yet.
                ConnectivityManager connManager =
                    (ConnectivityManager) this.activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

                if (ServiceQuery.isNetworkConnected(connManager)) {
                    webView.loadUrlAddData(ServiceUrls.getRedirectToSocialUrl());
                } else {
                    webView.loadSocialErrorPage();
                }
            }
            webView.visibleAnimation();

            // invalidateOptionsMenu is reached through reflection so this code does not refer to
            // it directly on older platforms; the condition skips level 11 and below, and any
            // failure is only logged.
            if (Build.VERSION.SDK_INT > 11) {
                try {
                    RuntimeLog.d("invalidateOptionsMenu");
                    Class<?> clazz = Class.forName("android.app.Activity");
                    Method method = clazz
                        .getMethod("invalidateOptionsMenu", (Class[])null);
                    if (null != method) {
                        method.invoke(activity, (Object[])null);
                    }
                } catch (Exception e) {
                    RuntimeLog.e("menu invalidateOptionsMenu error");
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("webview setting error e:" + e.toString());
        }
    }

    /**
     * Posts 327688 after one second; the handler then polls every 100 ms while the splash animates
     * and the window has focus, and finally calls onViewSwitch with the stored appId.
     */
    public void scheduleDirectPlay() {
        gameHandler.sendEmptyMessageDelayed(327688, 1000);
    }

    public void handleAction(int type) {
        delegate.onMenuAction(type);
    }

    public void onLaunchDone() {
        delegate.onInit();
    }

    /**
     * Exceptions thrown by the delegate are swallowed here.
     */
    public void launchGame(Activity activity, String menu) {
        try {
            delegate.onGameLaunch(activity, menu);
        } catch (Exception e) {
        }
    }

    /**
     * Same as the five-argument form with the license and verify items left out.
     */
    public void createOptionsMenu(Context context, Menu menu, boolean use_join,
                                  boolean use_close) {
        createOptionsMenu(context, menu, use_join, use_close, false);
    }

    /**
     * Top level gets refresh (4), help (1), notifications (11) and settings (7), then a "more"
     * submenu (6) and finally either close (8) or finish (3). The submenu gets the delegate's
     * items first, then licenses (5) and verify (9) when use_extend is set, game init (2) when
     * use_join is set, an optional scale toggle, and always clean (0). Each id matches a case in
     * handleMenuItem.
     */
    public void createOptionsMenu(Context context, Menu menu, boolean use_join,
                                  boolean use_close, boolean use_extend) {

        menu.add(Menu.NONE, 4, Menu.NONE, GgeeSdk.getInstance().getResourceId("R.string.ggee_jacket_webview_refresh")).setIcon(
            GgeeSdk.getInstance().getResourceId("R.drawable.ggee_menu_refresh"));
        menu.add(Menu.NONE, 1, Menu.NONE, GgeeSdk.getInstance().getResourceId("R.string.ggee_jacket_webview_help"))
            .setIcon(GgeeSdk.getInstance().getResourceId("R.drawable.ggee_menu_help"));
        menu.add(Menu.NONE, 11, Menu.NONE, GgeeSdk.getInstance().getResourceId("R.string.ggee_menu_loader_notifications"))
            .setIcon(GgeeSdk.getInstance().getResourceId("R.drawable.ggee_menu_notifications"));
        menu.add(Menu.NONE, 7, Menu.NONE, GgeeSdk.getInstance().getResourceId("R.string.ggee_jacket_webview_setting"))
            .setIcon(GgeeSdk.getInstance().getResourceId("R.drawable.ggee_menu_manage"));
        SubMenu menu3 = menu.addSubMenu(Menu.NONE, 6, Menu.NONE,
                                        GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_more_menu"));

        menu3.setIcon(GgeeSdk.getInstance().getResourceId("R.drawable.ggee_menu_more"));
        delegate.addMenuItems(menu3);

        if (use_extend) {
            menu3.add(Menu.NONE, 5, Menu.NONE, GgeeSdk.getInstance().getResourceId(
                                "R.string.ggee_Main_about_licenses"));
            menu3.add(Menu.NONE, 9, Menu.NONE, GgeeSdk.getInstance().getResourceId(
                                "R.string.ggee_jacket_webview_game_verify"));
        }
        if (use_join) {
            menu3.add(Menu.NONE, 2, Menu.NONE, GgeeSdk.getInstance()
                      .getResourceId("R.string.ggee_jacket_webview_game_init"));
        }
        // The scale item appears only when the display fits; it offers "off" (13) while the user
        // setting is on and "on" (12) while it is off.
        if (DispUtil.isAppDispFit(context.getResources())) {
            if (DispUtil.getUserSetting(context)) {
                menu3.add(Menu.NONE, 13, Menu.NONE, GgeeSdk.getInstance().getResourceId(
                                    "R.string.ggee_jacket_webview_game_scale_off"));
            } else {
                menu3.add(Menu.NONE, 12, Menu.NONE, GgeeSdk.getInstance().getResourceId(
                                    "R.string.ggee_jacket_webview_game_scale_on"));
            }
        }
        menu3.add(Menu.NONE, 0, Menu.NONE, GgeeSdk.getInstance()
                  .getResourceId("R.string.ggee_jacket_webview_clean"));

        // Close (8) finishes at once, while finish (3) first asks for confirmation.
        if (use_close) {
            menu.add(Menu.NONE, 8, Menu.NONE, GgeeSdk.getInstance()
                     .getResourceId("R.string.ggee_jacket_webview_close"))
                .setIcon(GgeeSdk.getInstance().getResourceId("R.drawable.ggee_menu_finish"));
        } else {
            menu.add(Menu.NONE, 3, Menu.NONE, GgeeSdk.getInstance()
                     .getResourceId("R.string.ggee_MainFinish_OKButton"))
                .setIcon(GgeeSdk.getInstance().getResourceId("R.drawable.ggee_menu_finish"));
        }
    }

    public boolean onOptionsItemSelected2(Context context, MenuItem item, String title) {
        return handleMenuItem(context, item.getItemId(), title);
    }

    /**
     * Items 0, 2, 3 and 9 show a Yes/No dialog and run their action only on Yes, since No has a
     * null listener; title is optional. The return value is true only for 0, 1, 7 and 11, and
     * false for every other id, including those that showed a dialog. Item 10 shows the version
     * given to initWithOptions, which stays empty after plain init.
     */
    public boolean handleMenuItem(Context context, int itemId, String title) {

        RuntimeLog.d("optionsItemSelected id:" + itemId);
        AlertDialog.Builder dialog;

        switch (itemId) {
        // Menu.NONE is 0, which is the id createOptionsMenu gives the clean-cache item.
        case Menu.NONE:
            dialog = new AlertDialog.Builder(context);
            DialogUtil.setInvalidSearchButton(dialog);
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(context.getString(GgeeSdk.getInstance()
                                                .getResourceId("R.string.ggee_jacket_webview_clean_message")));
            dialog.setNegativeButton(context.getString(GgeeSdk.getInstance().
                                                       getResourceId("R.string.ggee_Main_No")), null);
            dialog.setPositiveButton(context.getString(GgeeSdk.getInstance().
                                                       getResourceId("R.string.ggee_Main_Yes")),
                                     new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                            cleanCache();
                        }
            });
            dialog.show();
            return true;
        case 1:
            showHelp();
            return true;
        case 2:
            dialog = new AlertDialog.Builder(context);
            DialogUtil.setInvalidSearchButton(dialog);
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(context.getString(GgeeSdk.getInstance().
                                                getResourceId("R.string.ggee_jacket_webview_game_init_message")));
            dialog.setNegativeButton(context.getString(GgeeSdk.getInstance().
                                                       getResourceId("R.string.ggee_Main_No")), null);
            dialog.setPositiveButton(context.getString(GgeeSdk.getInstance().
                                                       getResourceId("R.string.ggee_Main_Yes")),
                                     new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                                onSocialStart();
                        }
            });
            dialog.show();
            return false;
        case 3:
            dialog = new AlertDialog.Builder(context);
            DialogUtil.setInvalidSearchButton(dialog);
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(context.getString(GgeeSdk.getInstance()
                                                .getResourceId("R.string.ggee_MainFinish_Title")));
            dialog.setNegativeButton(context.getString(GgeeSdk.getInstance().
                                                       getResourceId("R.string.ggee_Main_No")), null);
            dialog.setPositiveButton(context.getString(GgeeSdk.getInstance().
                                                       getResourceId("R.string.ggee_Main_Yes")),
                                     new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                                onGameFinish();
                        }
            });
            dialog.show();
            break;
        case 4:
            reload();
            break;
        case 5:
            LicensesDialog licensesDialog = new LicensesDialog(context);
            licensesDialog.showLicensesDialog();
            break;
        case 7:
            showSettings();
            return true;
        case 8:
            onGameFinish();
            break;
        case 9:
            dialog = new AlertDialog.Builder(context);
            DialogUtil.setInvalidSearchButton(dialog);
            if (title != null) {
                dialog.setTitle(title);
            }
            dialog.setMessage(context.getString(GgeeSdk.getInstance().
                                                getResourceId("R.string.ggee_jacket_webview_game_verify_message")));
            dialog.setNegativeButton(context.getString(GgeeSdk.getInstance().
                                                       getResourceId("R.string.ggee_Main_No")), null);
            dialog.setPositiveButton(context.getString(GgeeSdk.getInstance().
                                                       getResourceId("R.string.ggee_Main_Yes")),
                                     new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                            final int which) {
                                onDialogConfirm();
                        }
            });
            dialog.show();
            return false;

        case 10:
            GameVersionDialog gameVersionDialog = new GameVersionDialog(context);
            gameVersionDialog.showGameVersion(version);
            break;
        case 11:
            showNotifications();
            return true;

        // 12 asks to turn scaling on and 13 to turn it off; showScaleDialog derives the setting
        // from the id.
        case 12: case 13:
            showScaleDialog(itemId);
            break;

        default:
            break;
        }

        return false;
    }

    /**
     * Returns the stored array itself, or null when nothing has been stored or it was cleared.
     */
    public String[] getParameters() {
        RuntimeLog.d("getParameters:" + parameters);
        return parameters;
    }

    public void clearParameters() {
        RuntimeLog.d("clearParameters");
        parameters = null;
    }

    /**
     * launchHook is "package/class". When the package is this app's own, no activity is started
     * and the view switches to the current appId. Otherwise an explicit intent is started with
     * new-task and clear-top flags, playtype "direct" and any stored arguments. If that throws,
     * for example because no such activity exists or the hook has no "/", an avatar-package hook
     * goes to launchAvatarPlatform. Every other failure falls through to opening url in a viewer.
     */
    public void launchApp(String launchHook, String url) {
        try {
            try {
                String intentComponentName[] = launchHook.split("/");
                if (activity.getPackageName().equals(
                                intentComponentName[0]))
                {
                    // skips launch since it is a valid activity of the current package
                    onViewSwitch(appId);
                    return;
                }
                Intent intent = new Intent();
                intent.setClassName(intentComponentName[0],
                                    intentComponentName[1]);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("playtype", "direct");
                if (null != parameters) {
                    intent.putExtra("arguments", parameters);
                }

                activity.startActivity(intent);
                clearParameters();
                // Returning here skips the url fallback below.
                return;
            } catch (Exception e) {
                String intentComponentName[] = launchHook.split("/");
                if (intentComponentName[0].
                    equals(RegionManager.getInstance().getAvatarPackage()))
                {
                    launchAvatarPlatform();
                    return;
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("avatar platform error");
        }

        // Fallback... launch to url
        Uri uri = Uri.parse(url);
        Intent startAppIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(startAppIntent);
        } catch(Exception e) {
            RuntimeLog.e("jacket_browserLaunch url:" + url);
        }
    }

    /**
     * Central message dispatcher: 2 and 3 carry an appId, 6 finishes, 327688 is delayed direct
     * play, 393217 is a view switch carrying a URL, 327684 and 327687 store parameters, 327685
     * launches an app, 327686 clears avatar data, and 327689 runs a menu item. Any other code goes
     * to the delegate, and every exception thrown while handling is swallowed.
     */
    private final Handler gameHandler = new Handler() {
        public void handleMessage(Message msg) {
            RuntimeLog.d("mGameHandler: msg.what:" + msg.what);
            try {
                switch (msg.what) {
                case 2:
                    if (null != msg.obj) {
                        onViewSwitch((String) msg.obj);
                    }
                    break;
                case 3:
                    if (null != msg.obj) {
                        onAppIdReady((String) msg.obj);
                    }
                    break;
                case 6:
                    onGameFinish();
                    break;

                case 327688:
                    // delayed direct play: wait for the splash animation to end
                    if (delegate.isSplashAnimating() && getActivity().hasWindowFocus()) {
                        RuntimeLog.d("isSplashAnimation wait HANDLER_TYPE_DELAY_SPLASH_DIRECT_PLAY ");
                        gameHandler.sendEmptyMessageDelayed(327688, 100);
                    } else {
                        onViewSwitch(appId);
                    }
                    break;
                case 393217:
                    // view switch
                    if (directSocialGame) {
                        RuntimeLog.d("mDirectSocialGame wait HANDLER_TYPE_VIEW_SWITCH ");
                        directSocialGame = false;
                        Message copyMsg = new Message();
                        copyMsg.copyFrom(msg);
                        gameHandler.sendMessageDelayed(copyMsg, 1000);

                    } else if (delegate.isSplashAnimating()) {
                        RuntimeLog.d("isSplashAnimation wait HANDLER_TYPE_VIEW_SWITCH ");
                        Message copyMsg = new Message();
                        copyMsg.copyFrom(msg);
                        gameHandler.sendMessageDelayed(copyMsg, 500);
                    } else {
                        // A recognized social-game URL is handled here; any other URL goes to the
                        // delegate.
                        if (!handleSocialUrl((String) msg.obj)) {
                            delegate.onMessage(msg);
                        }
                    }
                    break;
                case 327684: {
                    String value = (String) msg.obj;
                    RuntimeLog.d("value:" + value + ":end");
                    // "a b c" becomes {"a","b","c"}; a null value throws and is swallowed, leaving
                    // parameters unchanged.
                    parameters = value.split(" ");
                }
                break;
                case 327685: {
                    // Expects an array of at least two entries: the launch hook first and the
                    // fallback URL second.
                    final String data[] = (String[]) msg.obj;
                    launchApp(data[0], data[1]);
                }
                break;
                case 327687: {
                    String value = (String) msg.obj;
                    RuntimeLog.d("value:" + value + ":end");
                    parameters = value.split(" ");
                }
                break;
                case 327686: {
                    try {
                        // Deletes the whole common avatar directory; onAvatarClear runs afterwards
                        // even if the deletion failed.
                        String avatarDir = ServiceManager.getInstance().getCommonAppDir("avatar");
                        RuntimeLog.d("all uninstall dir:" + avatarDir);
                        FileUtil.delete(new File(avatarDir));
                    } catch (Exception e) {
                        RuntimeLog.e("avatar dir error", e);
                    }
                    onAvatarClear();
                }
                break;
                case 327689:
                    // arg1 carries the menu id; with a null title the confirmation dialogs have no
                    // title.
                    handleMenuItem(GameMenuController.this.activity, msg.arg1, null);
                    break;
                default:
                    delegate.onMessage(msg);
                    break;
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Strips the HTTP or HTTPS social-game prefix and cuts at "?", so prefix + "1234?x=1" yields
     * appId "1234". Only when getAssetId returns 0 or 2 does it queue 327684 with the full URL and
     * then 2 with the appId, and return true. Because the two messages are handled in that order,
     * parameters are already stored when onViewSwitch runs. Empty or null URLs, other prefixes and
     * other asset results return false.
     */
    private boolean handleSocialUrl(String url) {
        if (null == url || url.length() == 0) {
            return false;
        }

        String socialGameHttpUrl  = RegionManager.getInstance().getSocialGame(RegionManager.TYPE_URL_HTTP);
        String socialGameHttpsUrl = RegionManager.getInstance().getSocialGame(RegionManager.TYPE_URL_HTTPS);

        String targetAppId;
        if (url.startsWith(socialGameHttpUrl)) {
            targetAppId = url.substring(socialGameHttpUrl.length());
        } else if (url.startsWith(socialGameHttpsUrl)) {
            targetAppId = url.substring(socialGameHttpsUrl.length());
        } else {
            return false;
        }

        int parameterIndex = targetAppId.indexOf("?");
        if (-1 != parameterIndex) {
            targetAppId = targetAppId.substring(0, parameterIndex);
        }

        RuntimeLog.d("checkAppId() appId:" + targetAppId);

        try {
            int ret = AssetPathResolver.getAssetId(activity, null);
            if (ret == 2
                || ret == 0)
            {
                Message comemessage = gameHandler.obtainMessage(327684, url);
                gameHandler.sendMessage(comemessage);
                comemessage = gameHandler.obtainMessage(2, targetAppId);
                gameHandler.sendMessage(comemessage);

                return true;
            }
        } catch (Exception e) {
            RuntimeLog.e("checkAppId() Exception e:" + e.toString());
        }
        return false;
    }

    public void cleanCache() {
        try {
            RuntimeLog.d("cleanCache");
            // Any failure here is swallowed, which includes a web view that was never created.
            webView.clearCache(true);
        } catch (Exception e) {
        }
    }

    /**
     * Points the social redirect at the HELP page by setting its post data before loading.
     */
    public void showHelp() {
        try {
            String postData =
                "targetPageCode=HELP" +
                "&refererPageCode=1";
            webView.setAddPostData(postData);
            webView.loadUrlAddData(ServiceUrls.getRedirectToSocialUrl());
        } catch (Exception e) {
        }
    }

    /**
     * The web view is not touched here: message 7 has no case in gameHandler, so it reaches the
     * delegate's onMessage with the mail setting URL.
     */
    public void showNotifications() {
        try {
            final Message msg = gameHandler.obtainMessage(7,
                                                          ServiceUrls.getMailSettingUrl());
            gameHandler.sendMessage(msg);
        } catch (Exception e) {
        }
    }

    public void showSettings() {
        try {
            String postData =
                "targetPageCode=SETTING" +
                "&refererPageCode=1";
            webView.setAddPostData(postData);
            webView.loadUrlAddData(ServiceUrls.getRedirectToSocialUrl());
        } catch (Exception e) {
        }
    }

    /**
     * The delegate's onLaunch does the actual reload.
     */
    public void reload() {
        try {
            delegate.onLaunch();
        } catch (Exception e) {
        }
    }

    /**
     * Key-down and key-up both go to the same delegate method, which has to tell them apart from
     * the event itself.
     */
    public void onKeyDown2(final KeyEvent event) {
        try {
            delegate.onKeyEvent(event);
        } catch (Exception e) {
        }
    }

    public void onKeyUp2(final KeyEvent event) {
        try {
            delegate.onKeyEvent(event);
        } catch (Exception e) {
        }
    }

    /**
     * scaleSetting is false for 13 and true for anything else (12 in practice). On OK the setting
     * is saved, the game finishes, the app's launch intent for appId is started, and then this
     * process is killed so the new setting applies on a fresh start. The activity is started
     * before the kill so the relaunch is already requested.
     */
    public void showScaleDialog(int itemId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        final boolean scaleSetting;
        scaleSetting = (itemId != 13);

        dialog.setMessage(activity.getString(GgeeSdk.getInstance().
                                             getResourceId("R.string.ggee_jacket_webview_game_scale_msg")));
        dialog.setPositiveButton(activity.getString(GgeeSdk.getInstance().
                                                    getResourceId("R.string.ggee_jacket_webview_game_scale_ok")),
                                 new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog,
                                    final int which) {
                    DispUtil.setUserSetting(activity, scaleSetting);
                    onGameFinish();
                    Intent intent = ServiceManager.getInstance().getLaunchIntent(appId);
                    activity.startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        dialog.setNegativeButton(activity.getString(GgeeSdk.getInstance().
                                                    getResourceId("R.string.ggee_cancel")), null);
        dialog.show();
    }

    /**
     * Non-empty post data is set before loading, with "&refererPageCode=1" added while init has
     * not run. Null or empty post data leaves any earlier post data in place. Without a network
     * the error page is shown instead.
     */
    public void loadUrl(String postData) {
        ConnectivityManager connManager =
            (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (ServiceQuery.isNetworkConnected(connManager)) {
            if(postData != null && postData.length() > 0) {
                // add the referer code when not initialized yet
                if(!initialized) {
                    postData+="&refererPageCode=1";
                }
                webView.setAddPostData(postData);
            }

            webView.loadUrlAddData(ServiceUrls.getRedirectToSocialUrl());
        } else {
            webView.loadSocialErrorPage();
        }
    }

    /**
     * Lifecycle forwarding; the delegate must already exist, or these calls throw.
     */
    public void onStart2() {
        RuntimeLog.v("onStart()");
        delegate.onStartHook();
    }

    public void onResume2() {
        RuntimeLog.v("onResume()");
        delegate.onResumeHook();
    }

    public void onPause2() {
        RuntimeLog.v("onPause()");
        delegate.onPauseHook();
    }

    public void onStop2() {
        RuntimeLog.v("onStop()");
        delegate.onStopHook();
    }

    /**
     * After the delegate's hook, drawables under the "ggee_main_layout" view are released. If that
     * view is not found, the resulting exception is only logged.
     */
    public void onDestroy2() {
        RuntimeLog.v("onDestroy()");
        delegate.onDestroyHook();

        try {
            View view = getActivity().findViewById(PackageResource
                                                            .getInstance().getIdentifier("id", "ggee_main_layout"));
            recycleView(view);
        } catch (Exception e) {
            RuntimeLog.e("cleanupView error", e);
        }
    }

    /**
     * Walks the tree depth first, clearing image and background drawables on each view; root must
     * be non-null.
     */
    public static final void recycleView(View root) {
        RuntimeLog.d("view: " + root);
        if (root instanceof ImageView) {
            ImageView imv = (ImageView)root;
            imv.setImageDrawable(null);
            RuntimeLog.d("imageview free");
        }
        root.setBackgroundDrawable(null);

        if (root instanceof ViewGroup) {
            ViewGroup rootGroup = (ViewGroup)root;
            for (int i = 0, max = rootGroup.getChildCount(); i < max; i++)
            {
                recycleView(rootGroup.getChildAt(i));
            }
        }
    }

    /**
     * True only when the package's meta-data has a string under "ggee_avatar_platform"; a missing
     * package or missing meta-data gives false.
     */
    private boolean isAvatarPlatform(String packageName) {
        RuntimeLog.d("isAvatarPlay : " + packageName);
        try {
            Bundle meta = activity.getPackageManager()
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            if (null != meta &&
                null != meta.getString("ggee_avatar_platform"))
            {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Checks this app's own package for the avatar marker. If any stored parameter equals one of
     * the configured start-page values, the market search for the avatar package is opened even
     * when the marker is present. Otherwise a marked package gets onAvatarLaunch. The clear-task
     * flag is added only above level 10, and parameters are cleared only on the market path.
     */
    private void launchAvatarPlatform() {
        try {
            RuntimeLog.d("launchAvatarPlatform");
            String avatarPackage = activity.getPackageName();
            String[] startPage = AvatarLaunchConfig.getStartPageParams();
            boolean isAvatarOriginal = false;
            if (null != parameters) {
                for (String parameter : parameters) {
                    for (String original : startPage) {
                        if (parameter.equals(original)) {
                            isAvatarOriginal = true;
                        }
                    }
                }
            }
            RuntimeLog.d("isAvatarOriginal : " + isAvatarOriginal);
            if (isAvatarPlatform(avatarPackage) && !isAvatarOriginal) {
                onAvatarLaunch();
            } else {
                Uri uri = Uri.parse(ServiceManager.getInstance().getMarketSearchBase() + RegionManager.getInstance().getAvatarPackage());
                Intent startAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (android.os.Build.VERSION.SDK_INT > 10) {
                    startAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                activity.startActivity(startAppIntent);
                clearParameters();
            }
        } catch (Exception e) {
            RuntimeLog.e("launchAvatarPlatform:" + e.toString());
        }
    }

    /*
     * Abstract callbacks
     * */
    public abstract void onGameStart();
    /**
     * Called from gameHandler message 3 with the appId carried by the message.
     */
    public abstract void onAppIdReady(String appId);
    public abstract void onGameLaunch(String paymentId, String appId, String price);
    /**
     * Reached from handler message 6, menu items 3 and 8, the scale dialog, and the listener.
     */
    public abstract void onGameFinish();
    /**
     * Reached from handler message 2, the delayed direct play with the stored appId, and launchApp
     * when the hook names this app's own package.
     */
    public abstract void onViewSwitch(String appId);
    public abstract void onGameReload();
    /**
     * Runs after confirming menu item 2.
     */
    public abstract void onSocialStart();
    /**
     * Runs after message 327686 has tried to delete the avatar directory.
     */
    public abstract void onAvatarClear();
    /**
     * Runs after confirming menu item 9.
     */
    public abstract void onDialogConfirm();
    public abstract void onAvatarLaunch();


    /**
     * Handed to the delegate in createWebView; it forwards four events to the abstract methods, so
     * the delegate and web view only need this interface.
     */
    GameMenuListener listener = new GameMenuListener() {
            @Override
            public void onGameStart() {
                GameMenuController.this.onGameStart();
            }
            @Override
            public void onGameFinish() {
                GameMenuController.this.onGameFinish();
            }
            @Override
            public void onGameReload() {
                GameMenuController.this.onGameReload();
            }
            @Override
            public void onGameLaunch(String paymentId, String appId, String price) {
                GameMenuController.this.onGameLaunch(paymentId, appId, price);
            }
        };
}
