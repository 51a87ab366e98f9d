/*
 * Runs one HTTP GET on its own thread for one of four request kinds chosen by the first
 * constructor argument: the caller's own profile, another user's profile, a page of friends, or a
 * user image. The constructor stores the URL, auth header and listener through a set*Params
 * method. run() sends the request, keeps the status in resultCode and passes the response text or
 * bytes to the matching on*Response method. That method parses on the worker thread, then posts a
 * Runnable to the Handler created in the constructor, which calls the listener's onSuccess or
 * onFailure.
 */
package com.norratro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.norratro.service.RegionManager;
import com.norratro.utils.HttpRequest;
import com.norratro.utils.android.RuntimeLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserRequestTask extends Thread {
    /**
     * 0 is the own profile, 1 a profile by user number, 2 a friends page and 3 an image; any other
     * value makes both the constructor and run() do nothing.
     */
    private int requestType;
    private String url;
    private String authHeader;
    private GgeeUser[] users;
    private GgeeUser user;
    private Object listener;
    private Handler handler;
    /**
     * Holds the value returned by HttpRequest.execute, or -1 if the request threw; every callback
     * treats only 0 as success.
     */
    private int resultCode = 0;
    /**
     * Set only by onFriendsResponse; types 0 and 1 report fixed values instead.
     */
    private int startIndex;
    private int totalResults;
    private HttpRequest httpConnection;
    /**
     * Set only when an image request ends with resultCode 0, and read later on the handler's
     * thread.
     */
    Bitmap bitmap;

    /**
     * @param args
     *            0 : request type (Integer), followed by the parameters of that
     *            request type and the listener (Object)
     */
    public UserRequestTask(Object... args) {
        // new Handler() binds to the calling thread's Looper, so callbacks are delivered on the
        // thread that built the task.
        handler = new Handler();
        requestType = (Integer) args[0];

        // Expected layouts are (0, token, listener), (1, token, userNumber, listener), (2, token,
        // startIndex, count, listener) and (3, user, folder, app, format, listener); other
        // argument types fail the casts with ClassCastException.
        switch (requestType) {
        case 0:
            setUserParams((String) args[1], null, args[2]);
            break;
        case 1:
            setUserParams((String) args[1], (String) args[2], args[3]);
            break;
        case 2:
            setFriendsParams((String) args[1], (Integer) args[2], (Integer) args[3], args[4]);
            break;
        case 3:
            setImageParams((GgeeUser)args[1], (String) args[2], (String)args[3],(String)args[4], args[5]);
            break;
        default:
            break;
        }
    }

    @Override
    public void run() {
        // Thread was built without a Runnable target, so this call does nothing.
        super.run();
        switch (requestType) {
        case 0:
        case 1:
            try {
                // If construction or execution throws, resultCode becomes -1 and the response is
                // still passed on; if the constructor itself threw, null is passed.
                httpConnection = new HttpRequest(SdkPurchaseManager.getInstance().getContext(), this.url, this.authHeader, null, "GET");
                this.resultCode = httpConnection.execute(null);
            } catch (Exception e) {
                resultCode = -1;
            }
            this.onUserResponse(httpConnection != null ? httpConnection.getResponseText() : null);
            break;
        case 2:
            try {
                httpConnection = new HttpRequest(SdkPurchaseManager.getInstance().getContext(), this.url, this.authHeader, null, "GET");
                this.resultCode = httpConnection.execute(null);
            } catch (Exception e) {
                resultCode = -1;
            }
            this.onFriendsResponse(httpConnection != null ? httpConnection.getResponseText() : null);
            break;
        case 3:
            String userNumber = this.user.getId();
            // The #USER_NUMBER# placeholder left by setImageParams is filled here from the user's
            // id.
            this.url = this.url.replaceAll("#USER_NUMBER#", userNumber);
            try {
                // No auth header is sent for images, and the body is read as bytes rather than
                // text.
                httpConnection = new HttpRequest(SdkPurchaseManager.getInstance().getContext(), this.url, null, null, "GET");
                this.resultCode = httpConnection.execute("BUFFER");
            } catch (Exception e) {
                resultCode = -1;
            }
            this.onImageResponse(httpConnection != null ? httpConnection.getResponseBytes() : null);
            break;
        default:
            break;
        }
    }

    /**
     * @param user
     */
    private GgeeUser parseUser(JSONObject user) {
        String gender = null;
        String nickname = null;
        String id = null;
        String birthday = null;
        String bloodType = null;
        String freeComment = null;
        GgeeUser u = null;

        // A null object yields null. Each key is read separately, so a missing key only leaves
        // that field null and logs the error.
        if (user != null) {
            u = new GgeeUser();

            try {
                gender = user.getString("gender");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            try {
                nickname = user.getString("nickname");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            try {
                id = user.getString("id");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            try {
                birthday = user.getString("birthday");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            try {
                bloodType = user.getString("bloodType");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            try {
                freeComment = user.getString("aboutMe");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            // The "aboutMe" value is passed in the freeComment position.
            u.set(id, nickname, birthday, freeComment, gender, bloodType);
        }
        return u;
    }

    /**
     * Parses the "entry" user of the response and notifies the listener on the handler thread.
     * 
     * @param response
     */
    void onUserResponse(String response) {
        JSONObject entry = null;
        // On a null or unparsable response, users keeps its previous value, which is null on a
        // fresh task; onSuccess still runs if resultCode is 0.
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                entry = json.getJSONObject("entry");
                users = new GgeeUser[1];
                users[0] = this.parseUser(entry);
            } catch (JSONException e) {
                RuntimeLog.e("Exception :: " + e.toString());
            }
        }

        // For types 0 to 2 the stored listener must be a GgeeUserOnUserListener, because the cast
        // happens here on the handler's thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                GgeeUserOnUserListener listener = (GgeeUserOnUserListener) UserRequestTask.this.listener;

                if (resultCode == 0) {
                    // A single profile is reported as start index 0 and total 1.
                    listener.onSuccess(0, 1, users);
                } else {
                    listener.onFailure(resultCode);
                }
            }
        });
    }

    /**
     * Reads startIndex, totalResults and the "entry" users of the response
     * and notifies the listener on the handler thread.
     * 
     * @param response
     */
    void onFriendsResponse(String response) {
        JSONObject json = null;
        if (response != null) {
            try {
                json = new JSONObject(response);
                // If either key is missing, the fields keep their defaults of 0. parseUsers
                // reparses the string on its own, so the users array is still read.
                this.startIndex = json.getInt("startIndex");
                this.totalResults = json.getInt("totalResults");
            } catch (JSONException e) {
                RuntimeLog.e("Exception :: " + e.toString());
            }
            users = this.parseUsers(response);
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                GgeeUserOnUserListener listener = (GgeeUserOnUserListener) UserRequestTask.this.listener;

                if (resultCode == 0) {
                    listener.onSuccess(startIndex, totalResults, users);
                } else {
                    listener.onFailure(resultCode);
                }
            }
        });
    }

    /**
     * Decodes the received image and notifies the listener on the handler thread.
     * 
     * @param imageData
     */
    void onImageResponse(byte[] imageData) {
        // decodeByteArray returns null for data it cannot decode, and the callback treats a null
        // bitmap as failure.
        if (resultCode == 0) {
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }
        
        handler.post(new Runnable() {

            @Override
            public void run() {
                GgeeUserOnImageListener listener = (GgeeUserOnImageListener) UserRequestTask.this.listener;

                // A decode failure is reported with resultCode 0, since the HTTP request itself
                // succeeded.
                if (resultCode != 0 || bitmap == null ) {
                    listener.onFailure(resultCode);
                } else {
                    listener.onSuccess(bitmap);
                }
            }
        });
    }

    private GgeeUser[] parseUsers(String response) {
        GgeeUser[] ret = null;
        JSONArray entry = null;

        try {
            JSONObject respJson = new JSONObject(response);
            entry = respJson.getJSONArray("entry");
        } catch (JSONException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        }

        // A missing or empty "entry" array gives null rather than a zero-length array.
        if (entry != null && entry.length() >= 1) {
            ret = new GgeeUser[entry.length()];

            // A bad element leaves a null slot but keeps the array length. For example, three
            // entries whose second is not an object give [user, null, user].
            for (int i = 0; i < entry.length(); i++) {
                try {
                    JSONObject user = entry.getJSONObject(i);
                    ret[i] = this.parseUser(user);
                } catch (JSONException e) {
                    RuntimeLog.e("Exception :: " + e.toString());
                }
            }
        }

        return ret;
    }

    /**
     * リクエストURL、リクエストヘッダ(認証情報)、リスナーをフィールドに格納する。
     * @param accessToken
     * @param userNo
     * @param listener
     */
    void setUserParams(String accessToken, String userNo, Object listener) {
        String url = null;
        // A null user number selects @me, which is how type 0 requests the caller's own profile.
        if (userNo != null) {
            url = RegionManager.getInstance().getSocial(RegionManager.TYPE_URL_HTTPS) + "os/v1/rest/people/" + userNo + "/@self"
                    + "?fields=id,nickname,birthday,gender,aboutMe,bloodType";
        } else {
            url = RegionManager.getInstance().getSocial(RegionManager.TYPE_URL_HTTPS) + "os/v1/rest/people/@me/@self"
                    + "?fields=id,nickname,birthday,gender,aboutMe,bloodType";
        }
        // An access token abc gives the header value AccessToken token="abc".
        String auth = "AccessToken token=\"" + accessToken + "\"";

        this.url = url;
        this.authHeader = auth;
        this.listener = listener;
    }

    /**
     * リクエストURL、リクエストヘッダ(認証情報)、リスナーをフィールドに格納する。
     * @param accessToken
     * @param startIndex
     * @param count
     * @param listener
     */
    void setFriendsParams(String accessToken, int startIndex, int count, Object listener) {
        // For example, startIndex 1 and count 20 give
        // ".../people/@me/@friends?count=20&startIndex=1&fields=id,nickname,birthday,gender,aboutMe,bloodType".
        String url = RegionManager.getInstance().getSocial(RegionManager.TYPE_URL_HTTPS) + "os/v1/rest/people/@me/@friends" + "?count=" + count + "&startIndex=" + startIndex + "&fields=id,nickname,birthday,gender,aboutMe,bloodType";
        String auth = "AccessToken token=\"" + accessToken + "\"";

        this.url = url;
        this.authHeader = auth;
        this.listener = listener;
    }
    
    /**
     * @param user
     * @param folder
     * @param app
     * @param format
     * @param listener
     */
    void setImageParams(GgeeUser user, String folder, String app, String format, Object listener) {
        StringBuilder builder = new StringBuilder(1024);

        // The user number is not known here, so the URL keeps a placeholder that run() replaces
        // with the user's id.
        builder.append(RegionManager.getInstance().getSocial(RegionManager.TYPE_URL_HTTPS) + "os/v1/images/#USER_NUMBER#/" + folder + "/" + app);
        
        // A null format leaves the URL with no query string.
        if(format != null) {
            builder.append("?format=" + format);
        }

        this.url = builder.toString();
        this.user = user;
        this.listener = listener;
    }
}
