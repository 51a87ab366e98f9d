/*
 * Publishes posts, photos, feed dialogs and app requests through the Facebook SDK session,
 * blocking the calling thread at each step. Every public operation first runs login, which opens
 * the session and waits on mLock until the call status callback releases it. Depending on the
 * operation, it then confirms with ConfirmDialog, builds parameters from JSON with createParams,
 * and either posts a Graph request or has the user pick a friend from makeFriendList for a
 * FacebookDialog. Codes produced here are 0 success, -9 cancelled, -6 authorization or request
 * error, -5 bad parameters and -1 other failure. mCallbackResult, mPhotoMode and mErrorCode carry
 * results between steps, so one operation should run at a time per instance.
 */
package com.norratro.androidndk.facebook;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ConditionVariable;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.norratro.androidndk.GgeeJNIProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Facebook implements Session.StatusCallback {

    /**
     * Bit in flg that makes feedMe ask for confirmation before posting.
     */
    private static final int FLG_ACTIVITY_CONF = 0x01;

    private static final String PARAMS_KEY_VERSION = "version";
    private static final String PARAMS_KEY_PRIVACY = "privacy";
    private static final String PARAMS_KEY_LINK = "link";
    private static final String PARAMS_KEY_PICTURE = "picture";
    private static final String PARAMS_KEY_MESSAGE = "message";
    private static final String PARAMS_KEY_NAME = "name";
    private static final String PARAMS_KEY_CAPTION = "caption";
    private static final String PARAMS_KEY_DESCRIPTION = "description";
    private static final String MY_FRIENDS = "me/friends";
    private static final String MY_PHOTOS = "me/photos";
    private static final String MY_FEED = "me/feed";

    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    private String mApplicationId;
    /**
     * Status outcome set by call (0, -9, -6 or -1), read by login after mLock is released.
     */
    private int mCallbackResult;
    /**
     * Non-null only while login waits, so callbacks outside a wait release nothing.
     */
    private ConditionVariable mLock;
    /**
     * Set by a successful createParams; selects me/photos over me/feed.
     */
    private boolean mPhotoMode;
    /**
     * Error from the last failed makeFriendList, returned by callers when it yields null.
     */
    private int mErrorCode;

    public Facebook(String applicationId) {
        mApplicationId = applicationId;
    }

    /**
     * Any exception ends the wait with a mapped code. Without one, the wait ends only once the
     * session is open, so intermediate states such as opening keep login blocked.
     */
    public void call(Session session, SessionState state, Exception exception) {
        boolean openingSession = false;

        if (exception == null) {
            mCallbackResult = 0;
        } else {
            openingSession = true;
            if (exception instanceof FacebookOperationCanceledException) {
                mCallbackResult = -9;
            } else if (exception instanceof FacebookAuthorizationException) {
                mCallbackResult = -6;
            } else {
                mCallbackResult = -1;
            }
        }

        if (mLock != null && (openingSession || session.isOpened())) {
            mLock.open();
        }
    }

    /**
     * True when the native Facebook app package is installed, found by asking the package manager
     * for its application info.
     */
    private static boolean facebookAppExist(Activity activity) {
        boolean nativeAppInstalled = true;
        PackageManager pm = activity.getPackageManager();
        try {
            pm.getApplicationInfo("com.facebook.katana", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            nativeAppInstalled = false;
        }
        return nativeAppInstalled;
    }

    private static Bitmap createBitmap(String picture, Activity activity) {
        Bitmap bitmap = null;
        try {
            if (picture.startsWith("http://") || picture.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) (new URL(picture)).openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                     bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                } catch (IOException e) {
                    bitmap = null;
                } finally {
                    connection.disconnect();
                }
            } else {
                AssetManager assets = activity.getApplicationContext().getAssets();
                InputStream is = assets.open(picture);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (IOException e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Reuses an open active session. Otherwise it builds one for mApplicationId and opens it, for
     * read when the native app is present, or for publish with publish_actions when it is not.
     * Afterwards it requests publish_actions if the session lacks it. Returns 0 or the callback's
     * code.
     */
    private int login(Activity activity) {
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed()) {
            Session.Builder builder = new Session.Builder(activity);
            builder.setApplicationId(mApplicationId);
            Session.setActiveSession(builder.build());

            if (!Session.getActiveSession().isOpened()) {
                boolean isFacebookAppInstalled = facebookAppExist(activity);

                Session.OpenRequest openRequest = new Session.OpenRequest(activity).setCallback(this);

                // mLock is assigned before opening so the callback finds it even if it fires
                // during the open call; a null mLock would leave block() waiting forever.
                mLock = new ConditionVariable();
                if (isFacebookAppInstalled) {
                    Session.getActiveSession().openForRead(openRequest);
                } else {
                    openRequest.setPermissions(PERMISSIONS);
                    Session.getActiveSession().openForPublish(openRequest);
                }
                mLock.block();
                // Cleared so later status callbacks do not touch a finished wait.
                mLock = null;

                if (mCallbackResult != 0) {
                    return mCallbackResult;
                }
            }
        }

        int ec = 0;
        if (!Session.getActiveSession().getPermissions().contains("publish_actions")) {
            Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(activity, PERMISSIONS);
            request.setCallback(this);
            mLock = new ConditionVariable();
            Session.getActiveSession().requestNewPublishPermissions(request);
            mLock.block();
            mLock = null;
            ec = mCallbackResult;
        }

        return ec;
    }

    /**
     * Returns null when version is not "1", the JSON is invalid, a photo cannot be loaded, a
     * linked picture is not an http(s) URL, or there is neither a message, a link nor a photo. For
     * example, {"version":"1","picture":"a.png","message":"hi"} has no link, so photoMode is true,
     * a.png is loaded from assets as a Bitmap, and the post goes to me/photos.
     */
    private Bundle createParams(String json, Activity activity) {
        Bundle params = new Bundle();
        try {
            JSONObject jo = new JSONObject(json);
            if (!jo.getString(PARAMS_KEY_VERSION).equals("1")) {
                return null;
            }

            // Absent keys yield null so the presence checks below work
            String str = jo.optString(PARAMS_KEY_PRIVACY, null);
            if (str != null) {
                JSONObject privacy = new JSONObject();
                // privacy is sent as a JSON object, so "p" becomes {"value":"p"}.
                privacy.put("value", str);
                params.putString(PARAMS_KEY_PRIVACY, privacy.toString());
            }

            str = jo.optString(PARAMS_KEY_LINK, null);
            boolean hasLink = str != null;

            String picture = jo.optString(PARAMS_KEY_PICTURE, null);
            boolean photoMode = false;
            if (picture != null) {
                // A picture with no link is uploaded as a photo; with a link it is passed as a URL
                // string alongside the link.
                photoMode = !hasLink;
                if (photoMode) {
                    // Image post
                    Bitmap bitmap = createBitmap(picture, activity);
                    if (bitmap == null) {
                        return null;
                    }
                    params.putParcelable(PARAMS_KEY_PICTURE, bitmap);
                } else {
                    // Feed post
                    if (!(picture.startsWith("http://") || picture.startsWith("https://"))) {
                        return null;
                    }
                    params.putString(PARAMS_KEY_PICTURE, picture);
                }
            }

            str = jo.optString(PARAMS_KEY_MESSAGE, null);
            if (str != null) {
                params.putString(PARAMS_KEY_MESSAGE, str);
            } else if (!(hasLink || photoMode)) {
                return null;
            }

            if (hasLink) {
                params.putString(PARAMS_KEY_LINK, jo.optString(PARAMS_KEY_LINK, null));
                str = jo.optString(PARAMS_KEY_NAME, null);
                if (str != null) {
                    params.putString(PARAMS_KEY_NAME, str);
                }
                str = jo.optString(PARAMS_KEY_CAPTION, null);
                if (str != null) {
                    params.putString(PARAMS_KEY_CAPTION, str);
                }
                str = jo.optString(PARAMS_KEY_DESCRIPTION, null);
                if (str != null) {
                    params.putString(PARAMS_KEY_DESCRIPTION, str);
                }
            }
            // Written only on success, so a failed call leaves the previous mode.
            mPhotoMode = photoMode;
        } catch (JSONException e) {
            return null;
        }
        return params;
    }

    /**
     * Fetches me/friends with id, name and installed for the device locale. Keeps entries whose id
     * equals identifier (null keeps all) and whose installed flag matches install: -1 any, 1
     * installed, 0 not installed; any other value keeps none. Returns null and sets mErrorCode to
     * -6 on a request error or -1 on malformed JSON. The progress dialog is dismissed in finally
     * on every path.
     */
    private ArrayList<Friend> makeFriendList(final Activity activity, String identifier, int install) {
        GgeeJNIProgressDialog dialog = new GgeeJNIProgressDialog();
        dialog.showOnUIThread(activity);

        try {
            String locale = activity.getResources().getConfiguration().locale.toString();
            Bundle params = new Bundle();
            params.putString("locale", locale);
            params.putString("fields", "id,name,installed");

            Response response = (new Request(Session.getActiveSession(), MY_FRIENDS, params, null)).executeAndWait();
            if (response.getError() != null) {
                mErrorCode = -6;
                return null;
            }

            try {
                ArrayList<Friend> friends = new ArrayList<Friend>();
                JSONObject jsonObj = response.getGraphObject().getInnerJSONObject();
                JSONArray datas = jsonObj.getJSONArray("data");
                int i = 0;
                int length = datas.length();
                while (i < length) {
                    JSONObject data = datas.getJSONObject(i);

                    String id = data.getString("id");
                    if (identifier == null || identifier.equals(id)) {
                        // optBoolean gives false when installed is missing, so such friends count
                        // as not installed.
                        boolean installed = data.optBoolean("installed");
                        if (install == -1 || (install == 1 && installed) || (install == 0 && !installed)) {
                            String name = data.getString("name");
                            Friend f = new Friend(id, name, installed);
                            friends.add(f);
                        }
                    }
                    ++i;
                }
                return friends;
            } catch (JSONException e) {
                mErrorCode = -1;
                return null;
            }
        } finally {
            dialog.dismiss();
        }
    }

    /**
     * Posts straight to the wall through the Graph API after login, asking for confirmation first
     * when flg has FLG_ACTIVITY_CONF; for example, flg 3 confirms and flg 2 does not.
     */
    public int feedMe(Activity activity, String json, int flg) {
        int ec = login(activity);
        if (ec != 0) {
            return ec;
        }

        if ((flg & FLG_ACTIVITY_CONF) > 0) {
            ConfirmDialog dialog = new ConfirmDialog();
            ec = dialog.showOnUIThreadAndWait(activity);
            if (ec != 0) {
                return ec;
            }
        }

        GgeeJNIProgressDialog progressDialog = new GgeeJNIProgressDialog();
        progressDialog.showOnUIThread(activity);

        try {
            Bundle params = createParams(json, activity);
            if (params == null) {
                return -5;
            }

            // mPhotoMode was just set by createParams above.
            String path = mPhotoMode ? MY_PHOTOS : MY_FEED;
            Request request = new Request(Session.getActiveSession(), path, params, HttpMethod.POST);
            Response response = request.executeAndWait();
            FacebookRequestError error = response.getError();
            if (error != null) {
                return -6;
            }

            return 0;
        } finally {
            progressDialog.dismiss();
        }
    }

    /**
     * Lets the user pick one friend, or only the one whose id is identifier, then shows a feed
     * dialog addressed to that friend and returns its result. A negative pick index means cancel
     * and gives -9.
     */
    public int feedFriend(Activity activity, String json, String identifier) {
        int ec = login(activity);
        if (ec != 0) {
            return ec;
        }

        ArrayList<Friend> friends = makeFriendList(activity, identifier, -1);
        if (friends == null) {
            return mErrorCode;
        }

        FriendListDialog friendListDialog = new FriendListDialog();
        int result = friendListDialog.showOnUIThreadAndWait(activity, friends);
        if (result < 0) {
            return -9;
        }

        Bundle params = createParams(json, activity);
        if (params == null) {
            return -5;
        }

        // result is the index of the chosen friend in friends.
        String id = friends.get(result).mId;
        FacebookDialog dialog = new FacebookDialog();
        return dialog.showOnUIThreadAndWait_feed(activity, params, id);
    }

    public int applicationRequest(Activity activity, String message, String identifier, int install) {
        // Messages must be 1 to 255 characters; this is checked before login so bad input triggers
        // no sign-in.
        if (message == null || message.length() <= 0 || message.length() > 255) {
            return -5;
        }

        int ec = login(activity);
        if (ec != 0) {
            return ec;
        }

        ArrayList<Friend> friends = makeFriendList(activity, identifier, install);
        if (friends == null) {
            return mErrorCode;
        }

        FriendListDialog friendListDialog = new FriendListDialog();
        int result = friendListDialog.showOnUIThreadAndWait(activity, friends);
        if (result < 0) {
            return -9;
        }

        Bundle params = new Bundle();
        params.putString(PARAMS_KEY_MESSAGE, message);

        String id = friends.get(result).mId;
        FacebookDialog dialog = new FacebookDialog();
        return dialog.showOnUIThreadAndWait_request(activity, params, id);
    }

    /**
     * Makes the same post as feedMe, but the confirmation dialog is shown every time, whatever flg
     * holds.
     */
    public int activity(Activity activity, String json, int flg)
    {
        int ec = login(activity);
        if (ec != 0) {
            return ec;
        }

        ConfirmDialog dialog = new ConfirmDialog();
        ec = dialog.showOnUIThreadAndWait(activity);
        if (ec != 0) {
            return ec;
        }

        GgeeJNIProgressDialog progressDialog = new GgeeJNIProgressDialog();
        progressDialog.showOnUIThread(activity);

        try {
            Bundle params = createParams(json, activity);
            if (params == null) {
                return -5;
            }

            Request request = new Request(Session.getActiveSession(), mPhotoMode ? MY_PHOTOS : MY_FEED, params, HttpMethod.POST);
            Response response = request.executeAndWait();
            FacebookRequestError error = response.getError();
            if (error != null) {
                return -6;
            }

            return 0;
        } finally {
            progressDialog.dismiss();
        }
    }

    /**
     * Like applicationRequest, but over all friends, with parameters built from json by
     * createParams instead of a bare message.
     */
    public int invite(Activity activity, String json, int flg) {
        int ec = login(activity);
        if (ec != 0) {
            return ec;
        }

        ArrayList<Friend> friends = makeFriendList(activity, null, -1);
        if (friends == null) {
            return mErrorCode;
        }

        FriendListDialog friendListDialog = new FriendListDialog();
        int result = friendListDialog.showOnUIThreadAndWait(activity, friends);
        if (result < 0) {
            return -9;
        }

        Bundle params = createParams(json, activity);
        if (params == null) {
            return -5;
        }

        String id = friends.get(result).mId;
        FacebookDialog dialog = new FacebookDialog();
        return dialog.showOnUIThreadAndWait_request(activity, params, id);
    }
}
