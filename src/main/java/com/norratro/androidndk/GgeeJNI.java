/*
 * Static bridge between native code and Android: the host app stores the activity, context and
 * container views in static fields, and the other static methods use them to do device work and
 * report back with integer codes. Most wrappers hand the call to a helper class (camera, movie,
 * webview, purchase, jacket, font, Facebook, Twitter) inside a try block and return
 * GGEE_ERROR_SYSTEM when anything throws, so failures reach the caller only as codes. Results that
 * are not the return value go out through arrays the caller passes in. setContext and setActivity
 * must run before any method that touches them, and setFacebookApplicationId must run before the
 * Facebook wrappers. Work that must happen on the UI thread is posted with runOnUiThread, so such
 * calls return before that work runs.
 */
package com.norratro.androidndk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.Session;
import com.norratro.GgeeSdk;
import com.norratro.GgeeUser;
import com.norratro.LoginException;
import com.norratro.Network;
import com.norratro.alarm.AlarmUtil;
import com.norratro.androidndk.facebook.Facebook;
import com.norratro.androidndk.facebook.FacebookApiTicket;
import com.norratro.androidndk.twitter.GgeeTwitter;
import com.norratro.service.RegionManager;
import com.norratro.utils.service.TrackingUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

public final class GgeeJNI {
    /**
     * Used for runOnUiThread, startActivity and display metrics. While it is null, the wrappers
     * that catch exceptions return GGEE_ERROR_SYSTEM, but launchApp, launchStore and the clipboard
     * and toast calls throw a NullPointerException at the call site or report nothing.
     */
    private static Activity mActivity = null;
    private static View mWebviewUnfocusView = null;
    /**
     * Needed by openStream for assets, by the gallery, clipboard and toast helpers, and by the
     * alarm calls. Nothing here sets it apart from setContext.
     */
    private static Context mContext = null;

    /**
     * Implemented in the loaded native library; callers pass a request id with a result string, a
     * data string and an optional byte payload.
     */
    public static native int js_callback(final int requestId, final String ret, final String data, final byte[] bin);

    public static void setActivity(final Activity activity) {
        mActivity = activity;
    }

    public static void setWebviewUnfocusView(final View view) {
        mWebviewUnfocusView = view;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    public static View getWebviewUnfocusView() {
        return mWebviewUnfocusView;
    }

    public static void setContext(final Context context) {
        mContext = context;
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Builds both Facebook objects from the same id. The Facebook wrappers test mFacebook for null
     * but then call mFacebookApi, which works because the two fields are always assigned together
     * here. Calling this again replaces both.
     */
    public static void setFacebookApplicationId(final String appId) {
        mFacebook = new Facebook(appId);
        mFacebookApi = new FacebookApiTicket(appId);
    }

    public static void setMultiViewEnabled(final boolean isMulti) {
        mMultiViewEnabled = isMulti;
    }

    public static boolean getMultiViewEnabled() {
        return mMultiViewEnabled;
    }

    public static void setMovieView(final FrameLayout movieView) {
        mMovieView = movieView;
    }

    public static FrameLayout getMovieView() {
        return mMovieView;
    }

    public static void setCameraView(final FrameLayout cameraView) {
        mCameraView = cameraView;
    }

    public static FrameLayout getCameraView() {
        return mCameraView;
    }

    public static void setProgressView(final RelativeLayout progressView) {
        mProgressView = progressView;
    }

    public static RelativeLayout getProgressView() {
        return mProgressView;
    }

    public static void setWebViewView(final FrameLayout v) {
        mWebviewView = v;
    }

    public static FrameLayout getWebviewView() {
        return mWebviewView;
    }

    /**
     * Hands the activity's lifecycle on to the camera first and then the movie player; the host
     * activity must call this and onResume from its own callbacks.
     */
    public static void onPause() {
        GgeeJNICamera.onPause();
        GgeeJNIMovie.onPause();
    }

    public static void onResume() {
        GgeeJNICamera.onResume();
        GgeeJNIMovie.onResume();
    }

    /**
     * Cached token; only getAT writes it, and nothing in this class clears it, so once a fetch
     * succeeds the same token is returned for the life of the process.
     */
    private static String mAccessToken = null;
    private static GgeeUser mUser = null;
    /**
     * Fetches the token lazily. On any failure the cache stays null, so the next call tries the
     * network again and callers must handle a null result. Being synchronized, concurrent callers
     * do not start two fetches at once.
     */
    private static synchronized String getAT() {
        if (mAccessToken == null) {
            try {
                mAccessToken = Network.getAccessToken();
            } catch (final IllegalArgumentException | IOException | LoginException e) {
                mAccessToken = null;
            }  catch (final Exception e) {
                mAccessToken = null;
            }
        }

        return mAccessToken;
    }

    /**
     * A leading slash is read as an absolute file path and buffered; anything else is opened
     * relative to the app's assets through mContext. An empty string makes charAt throw
     * StringIndexOutOfBoundsException, and a null uri throws NullPointerException.
     */
    public static InputStream openStream(final String uri) throws FileNotFoundException, IOException {
        InputStream stream;
        if (uri.charAt(0) == '/') {
            stream = new BufferedInputStream(new FileInputStream(uri));
        }
        else {
            final AssetManager mgr = mContext.getAssets();
            stream = mgr.open(uri);
        }
        return stream;
    }

    /**
     * The extension is lower-cased before lookup, so "Shot.PNG" resolves the same as "shot.png". A
     * name with no known extension gives "" rather than null, so the MIME column receives an empty
     * string.
     */
    private static String getMIMEType(final String url) {
        String type = null;
        final String tmp = URLEncoder.encode (url);
            final String extension = MimeTypeMap.getFileExtensionFromUrl(tmp).toLowerCase();
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null) {
                type = "";
            }

        return type;
    }

    /**
     * Returns true when the result belonged to Facebook login or to the SDK purchase flow, so the
     * host activity knows whether to handle it itself.
     */
    public static boolean onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
        boolean isProccessed = false;
        // Facebook login request code
        if (requestCode == 64206) {
            // The Facebook branch claims the result even when no session is active, so such a
            // result is swallowed without being forwarded.
            final Session session = Session.getActiveSession();
            if (session != null) {
                session.onActivityResult(activity, requestCode, resultCode, data);
            }
            isProccessed = true;
        } else {
            // The purchase helper is notified only after the SDK reports that it consumed the
            // result.
            final GgeeSdk sdk = GgeeSdk.getInstance();
            if (sdk.onPurchaseActivityResult(requestCode, resultCode, data)) {
                GgeeJNIPurchase.onActivityResult();
                isProccessed = true;
            }
        }
        return isProccessed;
    }

    /**
     * Implemented natively; takes a call type and one integer value and returns an integer.
     */
    public static native int nativeCall(int callType, int value);

    public static int getServiceId() {
        final GgeeSdk ggeesdk = GgeeSdk.getInstance();
        return ggeesdk.getServiceId();
    }

    public static String getAppId() {
        final GgeeSdk ggeesdk = GgeeSdk.getInstance();
        return ggeesdk.getApplicationId();
    }

    public static String getUserNumber() {
        final GgeeSdk ggeesdk = GgeeSdk.getInstance();
        return ggeesdk.getUid();
    }

    /**
     * Can return null when no token could be obtained; see getAT.
     */
    public static String getAccessToken() {
        return getAT();
    }

    /**
     * Copies a file into the shared image store. Returns GGEE_SUCCESS, GGEE_ERROR_FILE_IO when the
     * file is missing or an I/O error occurs, and GGEE_ERROR_SYSTEM for any other exception, which
     * is also printed.
     */
    public static int commonGalleryAddFile(final String filename) {
        int result = GGEE_ERROR_FILE_IO;
        try {
            final long now = System.currentTimeMillis();
            final File src = new File(filename);
            // A missing file skips all work and leaves the initial GGEE_ERROR_FILE_IO as the
            // result.
            if (src.exists()) {
                final ContentResolver contentResolver = getContext().getContentResolver();
                final ContentValues values = new ContentValues(5);
                values.put(Media.TITLE, src.getName());
                values.put(Media.DISPLAY_NAME, src.getName());
                values.put(Media.DATE_TAKEN, now);
                values.put(Media.MIME_TYPE, getMIMEType(src.getName()));
                values.put(ImageColumns.ORIENTATION, 0);
                // The media row is created first; its returned URI is the target whose output
                // stream receives the file bytes below.
                final Uri uri = contentResolver.insert(Media.EXTERNAL_CONTENT_URI, values);

                // Goes through openStream, so an absolute path reads from disk and a relative one
                // reads from assets.
                final InputStream inStream = openStream(filename);
                final OutputStream outStream = contentResolver.openOutputStream(uri);

                final byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1 at end of stream. For a
                // 2500-byte file that is three writes, of 1024, 1024 and 452 bytes.
                while((len = inStream.read(buf)) > 0) {
                    outStream.write(buf, 0, len);
                }
                inStream.close();
                outStream.close();

                result = GGEE_SUCCESS;
            }
        } catch (final FileNotFoundException e) {
            result = GGEE_ERROR_FILE_IO;
        } catch (final IOException e) {
            result = GGEE_ERROR_FILE_IO;
        } catch (final Exception e) {
            e.printStackTrace();
            result = GGEE_ERROR_SYSTEM;
        }
        return result;
    }

    /**
     * GGEE_SUCCESS here only means the update was queued on the UI thread; an exception thrown
     * later inside run is not seen by this method.
     */
    public static int commonSetClipboardText(final String text) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            getActivity().runOnUiThread( new Runnable() {
                @SuppressWarnings("deprecation")
                @Override
                public void run() {
                    // Uses the older text-only clipboard service, which the suppressed deprecation
                    // warning refers to.
                    final ClipboardManager cm = (ClipboardManager)getContext().getSystemService(
                            Context.CLIPBOARD_SERVICE);
                    cm.setText(text);
                }
            });
            result = GGEE_SUCCESS;
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Accepts 0 for a short toast and 1 for a long one. Any other value, for example 2, returns
     * GGEE_ERROR_BAD_ARGUMENT at once without touching the UI.
     */
    public static int commonShowToast(final String msg, final int duration) {
        int jduration = Toast.LENGTH_SHORT;
        switch (duration) {
            case 0: jduration = Toast.LENGTH_SHORT; break;
            case 1: jduration = Toast.LENGTH_LONG; break;
            default: return GGEE_ERROR_BAD_ARGUMENT;
        }
        int result = GGEE_ERROR_SYSTEM;
        try {
            // jduration is reassigned in the switch, so it is copied to a final local that the
            // anonymous Runnable can capture.
            final int i_duration = jduration;
            getActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), msg, i_duration).show();
                }
            });
            result = GGEE_SUCCESS;
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Ignores its argument and always reports success.
     */
    public static int commonSetProgressLayout(final int layout) {
        return GGEE_SUCCESS;
    }



    /**
     * Passes the view to the progress animation; any exception is swallowed, so the caller gets no
     * sign of failure.
     */
    public static void setProgress(final View v) {
        try {
            GgeeJNIProgressAnimation.setView(v);
        } catch (final Exception e) {

        }
    }

    /**
     * Returns the progress helper's own code, or GGEE_ERROR_SYSTEM if it throws.
     */
    public static int commonSetProgressVisibility(final boolean visibility) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIProgressAnimation.setVisibility(visibility);
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * The file name is stored as the animation's tag; success only means that call did not throw.
     */
    public static int commonSetProgressAnimation(final String fileName) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            GgeeJNIProgressAnimation.setTag(fileName);
            result = GGEE_SUCCESS;
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * The jacket wrappers below all pass the helper's own result through and turn any exception
     * into GGEE_ERROR_SYSTEM.
     */
    public static int jacketSetValues(final int key, final int value) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIJacket.setValues(key, value);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int jacketDrawBanner(final boolean isDraw) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIJacket.drawBanner(isDraw);
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Reports false both when the banner is not drawn and when the query throws, so the two cases
     * look the same to the caller.
     */
    public static boolean jacketIsDrawBanner() {
        boolean result = false;
        try {
            result = GgeeJNIJacket.isDrawBanner();
        } catch (final Exception e) {

        }
        return result;
    }

    public static int jacketGetBannerRect(final int[] args) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIJacket.getBannerRect(args);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int jacketGetSocialStatus() {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIJacket.getSocialStatus();
        } catch (final Exception e) {

        }
        return result;
    }

    public static int jacketRequestNavigateTo(final int pageId, final String path) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIJacket.requestNavigateTo(pageId, path);
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Exceptions are swallowed, so on failure the size array keeps whatever values the caller put
     * in it.
     */
    public static void systemFontGetTextSize(final String text, final int[] size) {
       try {
           GgeeJNISystemFont.getTextSize(text, size);
       } catch (final Exception e) {

       }
    }

    /**
     * Returns null when rendering throws, so callers must check before using the bitmap.
     */
    public static Bitmap systemFontRenderText(final String text, final int[] size) {
        Bitmap bitmap = null;
        try {
            bitmap = GgeeJNISystemFont.renderText(text, size);
        } catch (final Exception e) {

        }
        return bitmap;
    }

    /**
     * Same contract as systemFontGetTextSize but backed by GgeeJNISystemFont2.
     */
    public static void systemFontGetTextSize2(final String text, final int[] size) {
       try {
           GgeeJNISystemFont2.getTextSize(text, size);
       } catch (final Exception e) {

       }
    }

    public static Bitmap systemFontRenderText2(final String text, final int[] size) {
        Bitmap bitmap = null;
        try {
            bitmap = GgeeJNISystemFont2.renderText(text, size);
        } catch (final Exception e) {

        }
        return bitmap;
    }

    private static GgeeJNIDialog mDialog = null;
    /**
     * Each call builds a new dialog and replaces the stored one. Exceptions from exec are not
     * caught here and reach the caller.
     */
    public static int dialog(final String str) {
        mDialog = new GgeeJNIDialog();
        return mDialog.exec(str);
    }

    /**
     * Starting the view intent throws when no app can handle the URL; that case and a null
     * activity both return GGEE_ERROR_SYSTEM.
     */
    public static int launchWebBrowser(final String url) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(i);
            result = GGEE_SUCCESS;
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Builds a full platform URL from a path and opens it in the SDK's social page activity.
     */
    public static int launchPlatformPath(final String path) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            String url = "";

            final GgeeSdk sdk = GgeeSdk.getInstance();
            final int serverId = sdk.getServerId();

            // Server id 0 selects the first base URL; every other id selects the second.
            if (serverId == 0) {
                url = "https://jacket.platform.example/";
            }
            else {
                url = "https://jacket.sb.platform.example/";
            }

            url += path;
            // The joined URL is then rewritten by the region settings before it is opened.
            url = RegionManager.applyServerSetting(url);

            final GgeeSdk ggeesdk = GgeeSdk.getInstance();

            ggeesdk.startSocialDirectPageActivity(url);
            result = GGEE_SUCCESS;
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * A null bundle id falls back to this app's own id. GGEE_SUCCESS is returned as soon as the
     * launch is queued on the UI thread, so a failed launch is not reported here.
     */
    public static int launchApp(final String bundleId) {
        final String aid = (bundleId == null) ? GgeeSdk.getInstance().getApplicationId() : bundleId;
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                GgeeJNIService.launchApp(aid);
            }
        };
        mActivity.runOnUiThread(r);
        return GGEE_SUCCESS;
    }

    /**
     * Opens the store page, the same as launchStore.
     */
    public static int launchAppReview(final String bundleId) {
        return launchStore(bundleId);
    }

    /**
     * Same queuing and null fallback as launchApp, but opens the market page instead.
     */
    public static int launchStore(final String bundleId) {
        final String aid = (bundleId == null) ? GgeeSdk.getInstance().getApplicationId() : bundleId;
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                GgeeJNIService.launchMarket(aid);
            }
        };
        mActivity.runOnUiThread(r);
        return GGEE_SUCCESS;
    }

    /**
     * The aid argument is not used; the social circle screen opens regardless and success is
     * always returned.
     */
    public static int launchCircle(final String aid) {
        final GgeeSdk ggeesdk = GgeeSdk.getInstance();
        ggeesdk.startSocialCircleActivity();
        return GGEE_SUCCESS;
    }

    /**
     * Zero is success and every error is negative, so a caller can test for failure with a
     * less-than-zero check.
     */
    public static final int GGEE_SUCCESS = 0;
    public static final int GGEE_ERROR_SYSTEM = -1;
    public static final int GGEE_ERROR_NOT_SUPPORT = -2;
    public static final int GGEE_ERROR_OUTOFMEMORY = -3;
    public static final int GGEE_ERROR_FILE_IO = -4;
    public static final int GGEE_ERROR_BAD_ARGUMENT = -5;
    public static final int GGEE_ERROR_NETWORK = -6;
    public static final int GGEE_ERROR_NO_MEMBERSHIP = -7;
    public static final int GGEE_ERROR_NO_DEFINED = -8;
    public static final int GGEE_ERROR_CANCEL = -9;
    public static final int GGEE_ERROR_UNKNOWN = -32768;

    public static final int GGEE_FALSE = 0;
    public static final int GGEE_TRUE = 1;

    /**
     * Bit flags meant to be ORed together; for example top plus left is 0x1 | 0x2 = 0x3.
     */
    public static final int GGEE_LAYOUT_ALIGN_TOP = 0x1;
    public static final int GGEE_LAYOUT_ALIGN_LEFT = 0x2;
    public static final int GGEE_LAYOUT_ALIGN_RIGHT = 0x4;
    public static final int GGEE_LAYOUT_ALIGN_BOTTOM = 0x8;
    public static final int GGEE_LAYOUT_CENTER_VERTICAL = 0x10;
    public static final int GGEE_LAYOUT_CENTER_HORIZONTAL = 0x20;

    private static GgeeJNIPurchase mPurchase = null;
    /**
     * Creates the purchase helper on first use and then reuses the same instance, so its state
     * carries over across the instance-based purchase calls.
     */
    private static GgeeJNIPurchase getPurchase() {
        if (mPurchase == null) {
            mPurchase = new GgeeJNIPurchase();
        }
        return mPurchase;
    }

    /**
     * Returns GGEE_ERROR_SYSTEM when setFacebookApplicationId has not run, since mFacebook is
     * still null.
     */
    public static int socialFacebookActivity(final String value, final int sync) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            if (mFacebook != null) {
                result = mFacebookApi.socialFacebookActivity(mActivity, value, sync);
            }
        } catch (final Exception e) {

        }
        return result;
    }

    public static int socialFacebookInvite(final String value, final int sync) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            if (mFacebook != null) {
                result = mFacebookApi.socialFacebookInvite(mActivity, value, sync);
            }
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Posting runs on a new background thread, so GGEE_SUCCESS only means the thread started; the
     * post's own result is thrown away.
     */
    public static int facebookFeedMe(final String json, final int async) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            if (mFacebook != null) {
                final Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Always passes 0 as the last argument; the async parameter of this method
                        // is not forwarded.
                        mFacebookApi.facebookFeedMe(mActivity, json, 0);
                    }
                });
                t.start();
                result = GGEE_SUCCESS;
            }
        } catch (final Exception e) {

        }
        return result;
    }

    public static int facebookFeedFriend(final String request, final String to) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            if (mFacebook != null) {
                result = mFacebookApi.facebookFeedFriend(mActivity, request, to);
            }
        } catch (final Exception e) {

        }
        return result;
    }

    public static int facebookApplicationRequest(final String request, final String to, final int async) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            if (mFacebook != null) {
                result = mFacebookApi.facebookApplicationRequest(mActivity, request, to, async);
            }
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * start, startSetItemList, startSetItemId, the background image setters and the coin select
     * and charge calls go through the shared instance from getPurchase; the other purchase
     * wrappers call static methods on GgeeJNIPurchase.
     */
    public static int purchaseStart(final String[] args) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = getPurchase().start(args);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseStartSetItemList(final String[] args) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = getPurchase().startSetItemList(args);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseStartSetItemId(final String[] args) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = getPurchase().startSetItemId(args);
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * errcode is an out-parameter array passed straight to the helper alongside the returned code.
     */
    public static int purchaseisPurchased(final String[] args, final int[] errcode) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIPurchase.isPurchased(args, errcode);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseGetPurchaseHistory(final String[] args, final int flg) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIPurchase.getPurchaseHistory(args, flg);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseSetBackgroundImageFile(final String filename, final int keep_ratio) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = getPurchase().setBackgroundImageFile(filename, keep_ratio);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseSetBackgroundImage(final byte[] bin, final int keep_ratio) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = getPurchase().setBackgroundImage(bin, keep_ratio);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseGetItemList(final String[] args) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIPurchase.getItemList(args);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseGetItemInfo(final String[] args) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIPurchase.getItemInfo(args);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseGetUserCoinBalance(final String[] args) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIPurchase.getUserCoinBalance(args);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseStartItemPurchase(final String[] args, final int[] ints) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIPurchase.startItemPurchase(args, ints);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseGetPaymentId(final String[] args) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIPurchase.getPaymentId(args);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseCompleteItemPurchase(final String[] args, final int[] ints) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIPurchase.completeItemPurchase(args, ints);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseGetPurchaseOption(final String[] args) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIPurchase.getPurchaseOption(args);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseGetCoinList(final String[] args) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIPurchase.getCoinList(args);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseStartCoinSelect(final String accessToken, final String itemCode) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = getPurchase().startCoinSelect(accessToken, itemCode);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int purchaseStartCoinCharge(final String accessToken, final String purchaseOption, final int coinId) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = getPurchase().startCoinCharge(accessToken, purchaseOption, coinId);
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Any exception is swallowed and nothing is returned, so the caller cannot tell whether the
     * terms were shown.
     */
    public static void purchaseShowTerms() {
        try {
            GgeeJNIPurchase.showTerms();
        } catch (final Exception e) {

        }
    }

    /**
     * Returns six values in this order: width and height in pixels, density scale, density dpi, x
     * dpi and y dpi. Returns null if the activity is missing or the metrics call throws.
     */
    public static float[] screenGet() {
        float[] ary = null;
        try {
            final DisplayMetrics metrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ary = new float[6];
            ary[0] = metrics.widthPixels;
            ary[1] = metrics.heightPixels;
            ary[2] = metrics.density;
            ary[3] = metrics.densityDpi;
            ary[4] = metrics.xdpi;
            ary[5] = metrics.ydpi;
        } catch (final Exception e) {

        }
        return ary;
    }

    public static int movieSetVisibility(final int visibility) {
        int result = GGEE_ERROR_SYSTEM;
        // Any nonzero value means visible; only 0 hides the movie.
        final boolean v  = (visibility == 0) ? false : true;
        try {
            result = GgeeJNIMovie.setVisibility(v);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int movieSetRect(final int x, final int y, final int width, final int height) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.setRect(x, y, width, height);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int movieSetPath(final String path) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.setPath(path);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int movieStart() {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.start();
        } catch (final Exception e) {

        }
        return result;
    }

    public static int movieStop() {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.stop();
        } catch (final Exception e) {

        }
        return result;
    }

    public static int moviePause() {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.pause();
        } catch (final Exception e) {

        }
        return result;
    }

    public static int movieResume() {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.resume();
        } catch (final Exception e) {

        }
        return result;
    }

    public static int movieSetLoop(final int isLoop) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            // Any nonzero value turns looping on.
            final boolean loop = (isLoop != 0);
            result = GgeeJNIMovie.setLoop(loop);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int movieSeekTo(final int msec) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.seekTo(msec);
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * The duration is written into the caller's array rather than returned; the return value is
     * only the status code.
     */
    public static int movieGetDuration(final int[] msec) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.getDuration(msec);
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Like movieGetDuration, the position comes back through the array and the return value is a
     * status code.
     */
    public static int movieGetCurrentPosition(final int[] msec) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.getCurrentPosition(msec);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int movieSetVolume(final int value) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.setVolume(value);
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * The volume comes back through the array; the return value is a status code.
     */
    public static int movieGetVolume(final int[] value) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIMovie.getVolume(value);
        } catch (final Exception e) {

        }
        return result;
    }

    public static final int NativeCall_MovieCompletion = 0x01;
    public static final int NativeCall_CameraStart      = 0x02;
    public static final int NativeCall_CameraTakePicture   = 0x03;

    /**
     * The camera wrappers pass the helper's code through and turn any exception into
     * GGEE_ERROR_SYSTEM.
     */
    public static int cameraSetVisibility(final boolean visibility) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNICamera.setVisibility(visibility);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int cameraSetRect(final int x, final int y, final int width, final int height) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNICamera.setRect(x, y, width, height);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int cameraStart() {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNICamera.start();
        } catch (final Exception e) {

        }
        return result;
    }

    public static int cameraStop() {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNICamera.stop();
        } catch (final Exception e) {

        }
        return result;
    }

    public static int cameraChangeFacing(final int facing) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNICamera.changeFacing(facing);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int cameraTakePicture(final String path) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNICamera.takePicture(path);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int sendTextTwitter(final String str) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeTwitter.sendText(str);
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Always returns 1 and checks nothing.
     */
    public static int sendTextTwitterIsAvailable() {
        return 1;
    }

    /**
     * Declared after the methods that use them; static fields are initialised when the class
     * loads, before any static method runs, so their place in the file does not matter.
     */
    private static RelativeLayout mProgressView = null;
    private static Facebook mFacebook = null;
    private static FacebookApiTicket mFacebookApi = null;
    /**
     * Defaults to true until setMultiViewEnabled changes it.
     */
    private static boolean mMultiViewEnabled = true;
    private static FrameLayout mMovieView = null;
    private static FrameLayout mCameraView = null;
    private static FrameLayout mWebviewView = null;

    /*
     * ネットワーク
     */
    public static int networkGetUri(final int baseUri, final int category, final String[] args_array) {
        // Writes the chosen URI into args_array[0]. A null or empty array throws and gives
        // GGEE_ERROR_SYSTEM.
        int result = GGEE_ERROR_SYSTEM;
        try {
            String uri = "";
            // Categories 0 to 4 choose game web, store, jacket, social and social game API in that
            // order, each resolved for baseUri by the region manager.
            switch (category) {
            case 0:
                uri = RegionManager.getInstance().getGameWeb(baseUri);
                break;
            case 1:
                uri = RegionManager.getInstance().getStore(baseUri);
                break;
            case 2:
                uri = RegionManager.getInstance().getJacket(baseUri);
                break;
            case 3:
                uri = RegionManager.getInstance().getSocial(baseUri);
                break;
            case 4:
                uri = RegionManager.getInstance().getSocialGameApi(baseUri);
                break;
            // An unknown category still returns GGEE_SUCCESS but writes an empty string, so
            // callers must check the string as well as the code.
            default:
                break;
            }
            args_array[0] = uri;
            result = GGEE_SUCCESS;
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Returns the same server id that launchPlatformPath uses to pick its base URL.
     */
    public static int networkGetServerEnvironmentId() {
        return GgeeSdk.getInstance().getServerId();
    }

    /**
     * The type argument selects which webview the helper manages; each wrapper below passes it
     * through unchanged.
     */
    public static int webviewCreate(final int type, final int x, final int y, final int width, final int height) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIWebview.create(type, x, y, width, height);
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * Exceptions are swallowed and nothing is returned, so a failed destroy goes unreported.
     */
    public static void webviewDestroy(final int type) {
        try {
            GgeeJNIWebview.destroy(type);
        } catch (final Exception e) {

        }
    }

    public static int webviewSetErrorPage(final int type, final String url, final String data) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIWebview.setErrorPage(type, url, data);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int webviewSetVisibility(final int type, final boolean visibilty) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIWebview.setVisibility(type, visibilty);
        } catch (final Exception e) {

        }
        return result;
    }

    public static int webviewGetReceivedError(final int type) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            result = GgeeJNIWebview.getRecivedError(type);
        } catch (final Exception e) {

        }
        return result;
    }

    public static void webviewLoadUrl(final int type, final String url) {
        try {
            GgeeJNIWebview.loadURL(type, url);
        } catch (final Exception e) {

        }
    }

    public static void webviewAddJavascriptInterface(final int type, final String name) {
        try {
            GgeeJNIWebview.addJavascriptInterface(type, name);
        } catch (final Exception e) {

        }
    }

    /**
     * Unlike most wrappers here, a failure is printed before GGEE_ERROR_SYSTEM is returned.
     */
    public static int trackerSetPage(final String path) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            TrackingUtil.trackGameView(path);
            result = GGEE_SUCCESS;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int trackerEvent(final String category, final String action) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            TrackingUtil.trackEvent(category, action);
            result = GGEE_SUCCESS;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Schedules a local alarm. msg must be non-null and non-empty and atype and ltype must each be
     * 0 or 1, otherwise GGEE_ERROR_BAD_ARGUMENT is returned and nothing is scheduled.
     */
    public static int alarmSet(final int time, final int id, final int atype, final int ltype, final String msg) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            if (msg != null && msg.length() > 0
                    && (atype == 0 || atype == 1)
                    && (ltype == 0 || ltype == 1)) {
                // time is converted to milliseconds as a long. With int arithmetic, 3,000,000
                // seconds would give 3,000,000,000, which is above the int maximum of
                // 2,147,483,647 and would wrap to a negative number.
                AlarmUtil.setAlarm(getContext(), time * 1000L, id, atype, ltype, msg);
                result = GGEE_SUCCESS;
            } else {
                result = GGEE_ERROR_BAD_ARGUMENT;
            }
        } catch (final Exception e) {

        }
        return result;
    }

    /**
     * The value is passed to AlarmUtil.removeAlarm as the id to cancel; failures give
     * GGEE_ERROR_SYSTEM.
     */
    public static int alarmCancel(final int badgeNo) {
        int result = GGEE_ERROR_SYSTEM;
        try {
            AlarmUtil.removeAlarm(getContext(), badgeNo);
            result = GGEE_SUCCESS;
        } catch (final Exception e) {

        }
        return result;
    }
}
