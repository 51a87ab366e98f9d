package com.norratro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Xml;
import android.webkit.CookieManager;

import com.norratro.asia.AsiaUserData;
import com.norratro.kakao.auth.KakaoUser;
import com.norratro.purchase.CoinChargeNotifier;
import com.norratro.purchase.PurchaseMain;
import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.AesUtil;
import com.norratro.utils.Base64Decoder;
import com.norratro.utils.ResourceConfig;
import com.norratro.utils.android.LauncherActivityResolver;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UtilArgument;
import com.norratro.utils.service.HttpConnector;
import com.norratro.utils.service.ResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class SdkPurchaseManager {

    private Activity activity;

    private Context context;

    private int serviceId;

    private String userId = "";

    /**
     * Created eagerly; every caller shares this one instance and its purchase state.
     */
    private static SdkPurchaseManager instance = new SdkPurchaseManager();

    private PurchaseMain purchaseMain;

    private int purchaseRequestCode;

    private UtilArgument waitArgument;

    private WebPurchaseAsyncTask webPurchaseTask;

    GgeeGameWebViewOnListener listener;

    String returnUrl;

    private PurchaseTask purchaseTask;

    /**
     * Constructor
     */
    private SdkPurchaseManager() {
        super();
    }

    /**
     * Get object
     * 
     * @return object
     */
    static SdkPurchaseManager getInstance() {
        return instance;
    }

    /**
     * Get Context
     * 
     * @return Context
     */
    public Context getContext() {
        RuntimeLog.d("Context");
        return context;
    }

    /**
     * Get Activity
     * 
     * @return Activity
     */
    public Activity getActivity() {
        RuntimeLog.d("getActivity");
        return activity;
    }

    /**
     * Initialization processing
     * 
     * @param context
     *            Context object
     * @param serviceId
     *            Service ID
     */
    public void init(Context context, int serviceId) {
        this.context = context;
        this.serviceId = serviceId;
    }

    /**
     * Get service ID
     * 
     * @return Service ID
     */
    int getServiceId2() {
        return serviceId;
    }

    /**
     * Get application ID
     * 
     * @return Application ID
     */
    String getAppId2(int serviceId) {
        boolean isFromResource = true;
        String appId = "";

        // Services 6 and 12 always take the decryption path below. Only the argument decides that;
        // both lookups read the id configured for this.serviceId.
        if (serviceId == 6 || serviceId == 12) {
            isFromResource = false;
        } else {
            appId = ResourceConfig.getApplicationId(context, this.serviceId);

            try {
                // A value that parses as an int (e.g. "12345") is returned unchanged. Anything
                // else, including a missing value, goes to decryption.
                int ret = Integer.parseInt(appId);

                RuntimeLog.d("ret:" + ret);
            } catch (Exception e) {
                // a non-numeric app id is stored encrypted
                isFromResource = false;
            }
        }

        if (!isFromResource) {
            try {
                // key used to encrypt and decrypt the app id
                final String key = "APP_ID_KEY_PLACEHOLDER";

                String encryptedAppId = ResourceConfig.getApplicationId(context, this.serviceId);
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // MD5 always yields 16 bytes, so the AES key is 128 bits whatever the key string's
                // length.
                byte[] keybytes = md5.digest(key.getBytes());
                Base64Decoder b64 = new Base64Decoder();
                // The stored value is Base64 text of the AES ciphertext. The result is read as
                // UTF-8.
                byte[] appIdCipherBytes = b64.finish(encryptedAppId);

                byte[] appIdBytes = AesUtil.decryptAes(appIdCipherBytes, keybytes);
                appId = new String(appIdBytes, "UTF-8");

            } catch (Exception e) {
                RuntimeLog.E("getAppId error", e);
                // Any decode or decrypt failure yields an empty app id, never an exception.
                appId = "";
            }
        }

        return appId;
    }

    /**
     * Check if a development server is configured
     * 
     * @return 1 if a development server is configured, 0 otherwise
     */
    int isEnvironmentSet() {
        boolean ret = false;
        String server = ResourceConfig.getDevelopment(context, this.serviceId);
        if ((server != null) && (server.length() != 0)) {
            ret = true;
        }
        return ret ? 1 : 0;
    }

    /**
     * Get member ID
     * 
     * @return Member ID
     */
    String getUserId() {
        String userId = "";

        // Service 14 takes the Kakao user number, 16 and 18 the Asia id. All others use the cached
        // or fetched member number.
        int currentKey = GgeeSdk.getInstance().getServiceId();

        switch (currentKey) {
            case 14: {
                userId = KakaoUser.getInstance().getAppUserNo();
                break;
            }
            case 16:

            case 18: {
                userId = AsiaUserData.getInstance().getGgeeId();
                break;

            }
            default: {
                if (this.userId == null || this.userId.length() == 0) {
                    this.fetchUserId();
                }

                userId = this.userId;
                break;
            }
        }

        return userId;
    }

    /**
     * Get session hash
     * 
     * @return Session hash
     */
    String getSessionHash() {
        String sessionHash = "";
        try {
            int currentKey = GgeeSdk.getInstance().getServiceId();

            // The branch is chosen by GgeeSdk's service id, not by this.serviceId. Unlisted ids
            // return "".
            switch (currentKey) {
                case 1:
                case 6:
                case 11:
                case 12: {
                    ResourceLoader.init(context);
                    // Services 1, 6, 11 and 12 get the hash from ResourceLoader instead of
                    // cookies.
                    sessionHash = ResourceLoader.getSessionHash(context, ServiceManager.getInstance().getServerAddress(), true,
                            true);

                    break;
                }
                case 14:

                case 16:

                case 18: {
                    ResourceLoader.init(context);
                    CookieManager cookieMManager = CookieManager.getInstance();
                    String url = "";
                    // Service 14 reads its cookies from the Kakao user URL; 16 and 18 use the
                    // first Asia URL.
                    if (currentKey == 14) {
                        url = KakaoUser.getInstance().getUrl();
                    } else if (currentKey == 16 || currentKey == 18) {
                        url = AsiaUserData.getInstance().getFirstUrl();
                    }
                    String cookieValue = cookieMManager.getCookie(url);
                    String[] csvStr = cookieValue.split(";");
                    for (String st : csvStr) {
                        // Spaces are stripped before splitting. A pair whose value itself contains
                        // "=" splits into more than two parts and is skipped, as is a name with no
                        // value. Example: "a=1; ryoma_app_store_session_key_hash=abc" yields
                        // "abc".
                        String[] sub = st.replace(" ", "").split("=");
                        if (sub.length == 2) {
                            String key = sub[0];
                            String value = sub[1];
                            // The first cookie with this exact name wins. A null cookie string
                            // throws here and is caught, leaving the hash empty.
                            if (key.equals("ryoma_app_store_session_key_hash")) {
                                sessionHash = value;
                                break;
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }

        } catch (Exception e) {
            RuntimeLog.e("getSessionHash error", e);
        }

        return sessionHash;
    }

    /**
     * <pre>
     * Get resource ID
     * </pre>
     * 
     * @param key
     *            Resource identification key
     * @return Resource ID
     */
    public int getResourceId(String key) {
        int id = 0;

        // Expects "prefix.type.name" with at least two dots. Example: "R.drawable.icon" gives type
        // "drawable" and name "icon". A key without a dot returns 0.
        int Idx0 = key.indexOf(".");
        int Idx1 = key.lastIndexOf(".");

        if (Idx0 != -1 && Idx1 != -1) {
            String ResName = key.substring(Idx1 + 1, key.length());
            String ResType = key.substring(Idx0 + 1, Idx1);
            id = context.getResources().getIdentifier(ResName, ResType, context.getPackageName());

            RuntimeLog.d("ResName: " + ResName + " ResType: " + ResType + " ResIdx: " + id);
        } else {
            RuntimeLog.e("Get ResourceId Fail");
        }
        return id;
    }

    /**
     * Set Activity object
     * 
     * @param activity
     *            Activity object
     */
    void setActivity(Activity activity) {
        RuntimeLog.d("setActivity");
        // The activity also replaces the context given to init.
        context = activity;
        this.activity = activity;

        // PurchaseMain is created once and afterwards only re-bound to the new activity.
        if (purchaseMain == null) {
            purchaseMain = new PurchaseMain(context, this.activity, null, null);

            purchaseMain.setAppId(ServiceManager.getInstance().getAppId());
        } else {
            purchaseMain.setActivity(activity);
        }

        String orientation = "portrait";

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "portrait";
        } else {
            orientation = "landscape";
        }

        // The orientation is captured at this call only. Later rotations are not pushed unless
        // setActivity runs again.
        PurchaseMain.setOrientation(orientation);
    }

    /**
     * onActivityResult base
     * 
     * @param requestCode
     *            Request code
     * @param resultCode
     *            Result code
     * @param data
     *            Result Intent object
     * @return true if the result was passed to the purchase flow
     */
    boolean onActivityResult2(int requestCode, int resultCode, Intent data) {
        RuntimeLog.d("extActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);

        // purchaseRequestCode is recorded by PurchaseTask when it runs. Before any purchase task
        // has run it is 0.
        if (requestCode == purchaseRequestCode) {
            if (purchaseMain != null) {
                purchaseMain.onActivityResult(purchaseRequestCode, resultCode, data);
                return true;
            }
        } else if (requestCode == 238949852) {
            try {
                if (data != null) {

                    if (data.hasExtra("returnUrl")) {
                        // When the result carries no returnUrl, the field keeps its earlier value.
                        returnUrl = data.getStringExtra("returnUrl");
                        RuntimeLog.d("onActivityResult() returnUrl:" + returnUrl);
                    }
                }
                // Wakes WebPurchaseTask, which is blocked in waitResult. waitArgument exists only
                // while that task waits; outside that window this call throws, and the exception
                // is logged below.
                waitArgument.signal(true);
            } catch (Exception e) {
                RuntimeLog.e("extActivityResult error", e);
            }
        } else if (requestCode == 238949853) {
            try {
                String message = "";
                if (data != null) {

                    if (data.hasExtra("game_web_purchase_result")) {
                        message = data.getStringExtra("game_web_purchase_result");
                        RuntimeLog.d("onActivityResult() message:" + message);
                    }
                }
                // Completes with "" when the result has no data or no purchase result extra.
                webPurchaseTask.complete(message);
            } catch (Exception e) {
                RuntimeLog.e("extActivityResult error", e);
            }
        }

        // The two web request codes are handled above but still return false. Only a purchase
        // result delivered to purchaseMain returns true.
        return false;
    }

    /**
     * onActivityResult base
     * 
     * @param requestCode
     *            Request code
     * @param resultCode
     *            Result code
     * @param data
     *            Result Intent object
     * @return true if the request code belongs to the social web view
     */
    boolean onSocialActivityResult(int requestCode, int resultCode, Intent data) {
        RuntimeLog.d("extSocialActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:"
                + data);

        // Any result for this request code is consumed (returns true); only 131080 triggers a
        // restart.
        if (requestCode == 65539) {
            if (resultCode == 131080) {
                // Finish the current activity
                getActivity().finish();

                // Call the launcher activity
                final android.content.Intent intent = new android.content.Intent(Intent.ACTION_MAIN);
                intent.setClassName(getContext(), LauncherActivityResolver.getLauncherActivityName(getContext()));
                // NEW_TASK is needed because the launch goes through a Context. CLEAR_TOP drops
                // activities above the launcher.
                intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The launch is issued before the process is killed so the launcher comes back in
                // a new process. killProcess does not return, so the return below is not reached
                // on this path.
                getContext().startActivity(intent);

                // Exit the process
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Start social web payment
     * 
     * @param l
     *            Listener for web payment
     * @param paymentId
     *            Payment ID
     * @param appId
     *            Application ID
     * @param price
     *            Price
     */
    void startSocialWebPurchase(GgeeGameWebViewOnListener l, String paymentId, String appId, String price) {
        listener = l;
        // This task blocks in the background until onActivityResult2 receives request 238949852
        // and signals it.
        new WebPurchaseTask(this).execute();

        Intent intent = new Intent(getContext(), SocialWebPurchaseActivity.class);
        intent.putExtra("paymentId", paymentId);
        intent.putExtra("appId", appId);
        intent.putExtra("price", price);
        // This request code must stay equal to the one checked in onActivityResult2.
        getActivity().startActivityForResult(intent, 238949852);
    }

    /**
     * Start payment
     * 
     * @param purchase
     *            Purchase information
     * @param requestCode
     *            Request code
     */
    void startPurchaseForResult(Purchase purchase, int requestCode) {

        // A new request is silently dropped while a purchase task is RUNNING; its listener is
        // never called. The same guard applies to the coin and terms requests below.
        if (purchaseTask == null || purchaseTask.getStatus() != PurchaseAsyncTaskBase.Status.RUNNING) {
            RuntimeLog.d("startPurchaseActivityForResult:" + purchase + " requestCode:" + requestCode);

            // Dereferences purchase, so purchase must be non-null here. Type 1 tasks apply the
            // background again when they run.
            setBackground(purchase);

            purchaseTask = new PurchaseTask();
            purchaseTask.purchase = purchase;
            purchaseTask.requestCode = requestCode;
            purchaseTask.execute();
        }
    }

    /**
     * Notify the coins remaining in the account
     * 
     * @param purchase
     *            Purchase information
     * @param requestCode
     *            Request code
     */
    void startCoinSelectPurchaseForResult(Purchase purchase, int requestCode) {
        if (purchaseTask == null || purchaseTask.getStatus() != PurchaseAsyncTaskBase.Status.RUNNING) {

            RuntimeLog.d("startCoinSelectPurchaseActivityForResult:" + purchase + " requestCode:" + requestCode);

            purchaseTask = new PurchaseTask(2);
            purchaseTask.purchase = purchase;
            purchaseTask.requestCode = requestCode;
            purchaseTask.execute();
        }
    }

    /**
     * Coin remaining notification
     * 
     * @param purchase
     *            Purchase information
     * @param requestCode
     *            Request code
     */
    void startCoinChargePurchaseForResult(Purchase purchase, int requestCode) {
        if (purchaseTask == null || purchaseTask.getStatus() != PurchaseAsyncTaskBase.Status.RUNNING) {
            RuntimeLog.d("startCoinChargePurchaseActivityForResult:" + purchase + " requestCode:" + requestCode);

            purchaseTask = new PurchaseTask(3);
            purchaseTask.purchase = purchase;
            purchaseTask.requestCode = requestCode;
            purchaseTask.execute();
        }
    }

    /**
     * Terms are displayed
     * 
     * @param requestCode
     *            Request code
     */
    void startShowTermsPurchaseForResult(int requestCode) {
        if (purchaseTask == null || purchaseTask.getStatus() != PurchaseAsyncTaskBase.Status.RUNNING) {
            RuntimeLog.d("startShowTermsPurchaseActivityForResult requestCode:" + requestCode);

            purchaseTask = new PurchaseTask(4);
            // Terms requests carry no Purchase, so onPostExecute notifies no listener for them.
            purchaseTask.purchase = null;
            purchaseTask.requestCode = requestCode;
            purchaseTask.requestType = 4;
            purchaseTask.execute();
        }
    }

    /**
     * Start web payment
     * 
     * @param url
     *            Web payment URL
     * @param addPostData
     *            Additional post data (may be null)
     * @param l
     *            Web payment response listener
     */
    void startWebPurchaseForResult(String url, String addPostData, GgeeGameWebPurchaseOnResultListener l) {
        String urlStr = "";
        if (url.contains("?")) {
            urlStr = url + "&";
        } else {
            urlStr = url + "?";
        }

        // For the default service this may run a blocking HTTP request on the calling thread when
        // no user number is cached yet. It appends an empty value if that fails.
        urlStr = urlStr + "app_user_no=" + this.getUserId();

        RuntimeLog.d("startShowWebPurchaseActivityForResult url:" + url + " l:" + l);

        // The task waits for complete(), which onActivityResult2 calls on request 238949853.
        webPurchaseTask = new WebPurchaseAsyncTask(l);
        webPurchaseTask.executeEX();

        Intent intent = new Intent(getContext(), GgeeGameWebPurchaseActivity.class);
        String[] params = new String[1];
        params[0] = urlStr;
        // The activity receives the URL as a one-element String array under "arguments".
        intent.putExtra("arguments", params);
        if (addPostData != null) {
            intent.putExtra("jacket_add_post", addPostData);
        }
        getActivity().startActivityForResult(intent, 238949853);
    }

    /**
     * A key for payment is initialized
     */
    void initAppKey() {

        String appKey = ResourceConfig.getApplicationKey(context, this.serviceId);

        // A null or empty key leaves the billing signature key unchanged. A key that fails to
        // decode is only logged.
        if (appKey != null && appKey.length() > 0) {
            try {
                InAppBillingV3.setSignatureBase64(appKey);

            } catch (Exception e) {
                RuntimeLog.w("unable to decode appkey with base64.");
            }
        }
    }

    /**
     * <pre>
     *   Check if already purchased
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param paymentId
     *            Payment ID
     * @return True if already purchased/ False otherwise
     * @exception IllegalArgumentException
     *                Thrown if the check failed
     */
    boolean purchaseIsPurchased(String accessToken, String paymentId) {
        RuntimeLog.d("purchaseIsPurchased " + paymentId);
        boolean ret = false;
        try {
            // Result 0 returns the purchased flag. -1, -5, -6 and -7 end as
            // IllegalArgumentException, because the catch rewraps everything, the IOException for
            // -6 included. Any other code returns false.
            switch (purchaseMain.checkItemPurchased(accessToken, paymentId)) {
                case 0:
                    ret = purchaseMain.isItemInfoPurchased();
                    break;
                case -6:
                    throw new IOException();
                case -7:
                case -5:
                case -1:
                    throw new IllegalArgumentException();
                default:
                    break;
            }
        } catch (Exception e) {
            // A null purchaseMain, i.e. before setActivity or getSavedPaymentId, also ends up
            // here.
            throw new IllegalArgumentException();
        }
        return ret;
    }

    /**
     * <pre>
     *   Gets the item code of the received payment completion notification.
     * </pre>
     * 
     * @return Purchase item code
     */
    String purchasedGetItemCode() {
        RuntimeLog.d("purchasedGetItemCode");
        return this.purchaseMain.getItemInfoItemCode();
    }

    /**
     * <pre>
     *   Gets the date of a received payment completion notification.
     * </pre>
     * 
     * @return Order date
     */
    String purchasedGetOrderDate() {
        RuntimeLog.d("purchasedGetOrderDate");
        return this.purchaseMain.getItemInfoOrderDate();
    }

    /**
     * <pre>
     *   Get payment status
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param itemCode
     *            Item Code
     * @param orderDateFrom
     *            The start date for history
     * @param onlyPurchased
     *            1: purchased items only, 0: the whole history
     * @return Response parameters included in the body
     * @exception IllegalArgumentException
     *                Thrown if the request failed
     */
    String purchaseGetHistory(String accessToken, String itemCode, String orderDateFrom, int onlyPurchased) {
        RuntimeLog.d("purchaseGetHistory " + itemCode + " " + orderDateFrom + " " + onlyPurchased);
        String ret = null;
        try {
            // Same code mapping as purchaseIsPurchased; any unlisted non-zero code returns null.
            switch (purchaseMain.loadItemPaymentHistory(accessToken, itemCode, orderDateFrom, onlyPurchased)) {
                case 0:
                    ret = purchaseMain.getOutputBody();
                    break;
                case -6:
                    throw new IOException();
                case -7:
                case -5:
                case -1:
                    throw new IllegalArgumentException();
                default:
                    break;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException();
        }
        return ret;
    }

    /**
     * Check if already purchased
     *
     * @param accessToken
     *            Access token
     * @param itemCode
     *            Item Code
     * @return True if already purchased / False otherwise
     * @exception IllegalArgumentException
     *                Thrown if getting the history failed
     */
    boolean purchaseIsPurchasedHistory(String accessToken, String itemCode) {
        RuntimeLog.d("purchaseIsPurchasedHistory " + itemCode);

        // Get the payment history
        String ret = purchaseGetHistory(accessToken, itemCode, null, 1);
        RuntimeLog.d("ret:" + ret);

        String numStr = "0";
        XmlPullParser parser = null;
        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(ret));
            // Only the first orderQuantity element is read. With no such element the count stays
            // "0".
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("orderQuantity".equals(parser.getName())) {
                        numStr = parser.nextText();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure, or a null history, sets null so the parse below fails and the
            // method returns false.
            numStr = null;
        } finally {
            parser = null;
        }

        try {
            // Return true if the ordered quantity is positive
            int num = Integer.parseInt(numStr);

            if (num > 0) {
                RuntimeLog.d("return true");
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Get Stored PaymentId
     * 
     * @return PaymentId (empty if failed to get PaymentId)
     */
    public String getSavedPaymentId() {
        String paymentId = "";
        try {
            if (this.purchaseMain == null) {
                // Created with whatever context and activity are current, possibly before
                // setActivity has run. setActivity then reuses this instance.
                purchaseMain = new PurchaseMain(context, this.activity, null, null);
            }
            RuntimeLog.d("getSavedPaymentId");
            paymentId = purchaseMain.getStoredPaymentId();

        } catch (Exception e) {

        }
        // Any failure is swallowed and returns "".
        return paymentId;

    }

    /**
     * Clear Stored PaymentId
     * 
     */
    public void clearSavedPaymentId() {

        try {
            if (this.purchaseMain == null) {

                purchaseMain = new PurchaseMain(context, this.activity, null, null);
            }
            RuntimeLog.d("clearSavedPaymentId");
            this.purchaseMain.clearStoredPaymentId();

        } catch (Exception e) {

        }

    }

    /**
     * <pre>
     * Get an item
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @return Response from server
     * @exception Exception
     *                Thrown if any error occurred during purchasing
     * @exception IOException
     *                Thrown if accessing via network, such as if the device
     *                was offline.
     */
    public String purchaseGetItemList(String accessToken) throws Exception {
        RuntimeLog.d("purchaseGetItemList");

        // -32768 marks a call that threw. It is no listed code, so throwPurchaseError reports
        // "Unknown error". The same sentinel is used by the calls below.
        int ret = -32768;
        try {
            ret = purchaseMain.loadItemList(accessToken);
        } catch (Exception e) {

        }

        String purchaseResult = null;
        if (ret == 0) {

            purchaseResult = purchaseMain.getWebApiOutputBody();
        } else {

            // Always throws for a non-zero code, so the null result is never returned.
            throwPurchaseError(ret);
        }
        return purchaseResult;
    }

    /**
     * <pre>
     * Get information on a specific item
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param itemCode
     *            Item Code
     * @return Response from server
     * @exception Exception
     *                Thrown if any error occurred during purchasing
     * @exception IOException
     *                Thrown if accessing via network, such as if the device
     *                was offline.
     */
    public String purchaseGetItemInfo(String accessToken, String itemCode) throws Exception {

        RuntimeLog.d("purchaseGetItemInfo itemCode=" + itemCode);

        int ret = -32768;
        try {
            ret = purchaseMain.loadItemInfo(accessToken, itemCode);
        } catch (Exception e) {

        }

        String purchaseResult = null;
        if (ret == 0) {
            purchaseResult = purchaseMain.getWebApiOutputBody();
        } else {

            throwPurchaseError(ret);
        }
        return purchaseResult;
    }

    /**
     * <pre>
     * Get the coin type of the balance the user holds
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @return The coin type the user holds
     * @exception Exception
     *                Thrown if any error occurred during purchasing
     * @exception IOException
     *                Thrown if accessing via network, such as if the device
     *                was offline.
     */
    public String purchaseGetUserCoinBalance(String accessToken) throws Exception {
        RuntimeLog.d("purchaseGetUserCoinBalance");

        int ret = -32768;
        try {
            ret = purchaseMain.loadUserCoinBalance(accessToken);
        } catch (Exception e) {
        }

        String balance = null;
        if (ret == 0) {
            balance = purchaseMain.getWebApiOutputCoinBalance();
        } else {

            throwPurchaseError(ret);
        }
        return balance;
    }

    /**
     * <pre>
     * Start payment for a specific item
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param itemCode
     *            Item ID
     * @return Coin status of the purchase
     * @exception Exception
     *                Thrown if any error occurred during purchasing
     * @exception IOException
     *                Thrown if accessing via network, such as if the device
     *                was offline.
     */
    public int purchaseStartItemPurchase(String accessToken, String itemCode) throws Exception {
        RuntimeLog.d("purchaseStartItemPurchase itemCode=" + itemCode);

        int ret = -32768;
        try {
            ret = purchaseMain.startItemPurchase(accessToken, itemCode);
        } catch (Exception e) {

        }

        // -1 is returned only if throwPurchaseError returns, which it never does for a non-zero
        // code.
        int purchaseStatus = -1;
        if (ret == 0) {
            purchaseStatus = purchaseMain.getWebApiOutputCoinStatus();
        } else {

            throwPurchaseError(ret);
        }

        return purchaseStatus;
    }

    /**
     * <pre>
     * Get the paymentId to perform a payment completion notification
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param itemCode
     *            Item ID
     * @return PaymentId
     * @exception Exception
     *                Thrown if any error occurred during purchasing
     * @exception IOException
     *                Thrown if accessing via network, such as if the device
     *                was offline.
     */
    public String purchaseGetPaymentId(String accessToken, String itemCode) throws Exception {
        RuntimeLog.d("purchaseGetPaymentId itemCode=" + itemCode);

        int ret = -32768;
        try {
            ret = purchaseMain.loadPaymentId(accessToken, itemCode);
        } catch (Exception e) {

        }

        String paymentId = null;
        if (ret == 0) {
            paymentId = purchaseMain.getWebApiOutputPaymentId();
        } else {

            throwPurchaseError(ret);
        }

        return paymentId;
    }

    /**
     * <pre>
     * Payment completion notification
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param itemCode
     *            Item ID
     * @param paymentId
     *            PaymentId
     * @return true if the notification succeeded
     * @exception Exception
     *                Thrown if any error occurred during purchasing
     * @exception IOException
     *                Thrown if accessing via network, such as if the device
     *                was offline.
     */
    public boolean purchaseCompleteItemPurchase(String accessToken, String itemCode, String paymentId) throws Exception {
        RuntimeLog.d("purchaseCompleteItemPurchase itemCode=" + itemCode
                + ", paymentId=" + paymentId);
        int ret = -32768;
        try {
            ret = purchaseMain.completeItemPurchase(accessToken, itemCode, paymentId);
        } catch (Exception e) {

        }
        boolean finished = false;
        if (ret == 0) {
            finished = true;
        } else {

            throwPurchaseError(ret);
        }
        return finished;
    }

    /**
     * <pre>
     * Get the OrderID of a coin type
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @return Order ID
     * @exception Exception
     *                Thrown if any error occurred during purchasing
     * @exception IOException
     *                Thrown if accessing via network, such as if the device
     *                was offline.
     */
    public String purchaseGetPurchaseOption(String accessToken) throws Exception {
        RuntimeLog.d("purchaseGetPurchaseOption");

        int ret = -32768;
        try {
            ret = purchaseMain.loadPurchaseOptions(accessToken);
        } catch (Exception e) {

        }

        String purchaseResult = null;
        if (ret == 0) {
            purchaseResult = purchaseMain.getWebApiOutputBody();
        } else {

            throwPurchaseError(ret);
        }
        return purchaseResult;
    }

    /**
     * <pre>
     * Get a list of coins that match the conditions
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param itemCode
     *            Item ID
     * @param purchaseOption
     *            Order ID of the coin type to use for payment
     * @return Response from the server
     * @exception Exception
     *                Thrown if any error occurred during purchasing
     * @exception IOException
     *                Thrown if accessing via network, such as if the device
     *                was offline.
     */
    public String purchaseGetCoinList(String accessToken, String itemCode, String purchaseOption) throws Exception {
        RuntimeLog.d("purchaseGetCoinList itemCode=" + itemCode
                + ", purchaseOption=" + purchaseOption);

        int ret = -32768;
        try {
            ret = purchaseMain.loadCoinList(accessToken, itemCode, purchaseOption);
        } catch (Exception e) {

        }

        String purchaseResult = null;
        if (ret == 0) {
            purchaseResult = purchaseMain.getWebApiOutputBody();
        } else {

            throwPurchaseError(ret);
        }
        return purchaseResult;
    }

    /**
     * <pre>
     * Store the consumption flag after the item has been consumed
     * </pre>
     * 
     * @param monetaryUnit
     *            Coin type of the item information used to purchase the item
     */
    public void purchaseConsumeItem(String monetaryUnit) {
        // Stored statically in CoinChargeNotifier, not in this instance.
        CoinChargeNotifier.setMonetaryUnit(monetaryUnit);
    }

    /**
     * <pre>
     * Start payment from all items
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param iconDir
     *            Directory of icons
     * @return Result code
     */
    private int startPurchase(String accessToken, String iconDir) {
        return purchaseMain.startPurchase(accessToken, iconDir);
    }

    /**
     * <pre>
     * Start payment from an item list
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param itemList
     *            Item list
     * @param iconDir
     *            Directory of icons
     * @return Result code
     */
    private int startPurchaseWithItemList(String accessToken, String itemList, String iconDir) {
        return purchaseMain.startPurchaseWithItemList(accessToken, itemList, iconDir);
    }

    /**
     * <pre>
     * Start payment for a specific item
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param itemCode
     *            Item Code
     * @param iconDir
     *            Directory of icons
     * @return Result code
     */
    private int startPurchaseWithItemCode(String accessToken, String itemCode, String iconDir) {
        return purchaseMain.startPurchaseWithItemCode(accessToken, itemCode, iconDir);
    }

    /**
     * <pre>
     * Start coin selection
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param itemCode
     *            Item Code
     * @return Result code
     */
    private int startCoinSelectPurchase(String accessToken, String itemCode) {
        return purchaseMain.startCoinSelectPurchase(accessToken, itemCode);
    }

    /**
     * <pre>
     * Start coin charge
     * </pre>
     * 
     * @param accessToken
     *            Access token
     * @param purchaseOption
     *            Purchase option
     * @param coinId
     *            Coin ID
     * @return Result code
     */
    private int startCoinChargePurchase(String accessToken, String purchaseOption, int coinId) {
        return purchaseMain.startCoinChargePurchase(accessToken, purchaseOption, coinId);
    }

    /**
     * <pre>
     * Called when terms are displayed
     * </pre>
     * 
     * @return int
     */
    private int showTerms() {
        purchaseMain.showTerms();
        return 0;
    }

    private void setBackground(Purchase purchase) {

        // A raw resource id takes precedence over an image buffer. -1 means no resource. With
        // neither, the background is left as it is.
        if (purchase.getBackgroundResId() != -1) {
            getInstance().setBackgroundFromRawResource(purchase.getBackgroundResId(), purchase.getBackgroundMode());

        } else if (purchase.getBackgroundBuffer() != null) {
            getInstance().setBackgroundImage(purchase.getBackgroundBuffer(), purchase.getBackgroundMode());
        }

    }

    private int setBackgroundFromRawResource(int resourceId, int mode) {
        byte[] buf = null;
        // Opened outside the try, so a missing resource throws Resources.NotFoundException to the
        // caller instead of returning -1.
        InputStream is = context.getResources().openRawResource(resourceId);
        int ret = -1;
        try {
            // The buffer is sized from available() before reading.
            buf = new byte[is.available()];
            while (is.read(buf) != -1)
                ;
            if (buf != null) {
                ret = setBackgroundImage(buf, mode);
            }
        } catch (IOException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        }
        // -1 when reading failed; otherwise the result of setBackgroundImage.
        return ret;
    }

    private int setBackgroundImage(byte[] buf, int mode) {

        return purchaseMain.setBackgroundImage(buf, buf.length, mode);

    }

    private String getLastPaymentId() {
        return purchaseMain.getPaymentId();
    }

    private String getLastItemCode() {
        return purchaseMain.getItemCode();
    }

    /**
     * <pre>
     * Get member ID
     * </pre>
     * 
     * @return User number (empty if failed)
     */
    String fetchUserId() {
        String userId = "";

        try {
            final String url = ServiceUrls.getUserNoUrl();
            ResourceLoader.configure(ServiceUrls.getApiBaseUrl(), ServiceManager.getInstance().getServerAddress());

            HttpConnector conn = new HttpConnector(0);
            conn.setTag(-1);
            conn.setContext(context);
            conn.open(url, 0, 2, 0);
            conn.connect();

            // Accepts any 2xx status; e.g. 204 / 100 == 2.
            if (conn.getResponseCode() / 100 == 2) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Reads the body in chunks until no bytes remain or readNextBody reports non-zero.
                while (conn.getBytesRead() > 0) {
                    bos.write(conn.getBody(), 0, conn.getBytesRead());
                    if (conn.readNextBody() != 0) {
                        break;
                    }
                }
                final String jsonData = new String(bos.toByteArray(), "UTF-8");

                RuntimeLog.v("jsondata:" + jsonData);

                JSONObject jsonObj = new JSONObject(jsonData);
                // getString throws when "stat" or "userNo" is missing. That is caught below and
                // yields "".
                final String stat = jsonObj.getString("stat");

                userId = jsonObj.getString("userNo");

                RuntimeLog.v("stat:" + stat);
                RuntimeLog.v("userNo:" + userId);

                // userNo is read before stat is checked, but it is cached only when stat is "ok"
                // and the value is non-empty. A failed fetch is therefore retried on the next
                // getUserId call.
                if (!stat.equals("ok")) {
                    RuntimeLog.v("stat error");
                    return "";
                }

                // check member ID length
                if (userId.length() == 0) {
                    RuntimeLog.d("userNo error");
                    return "";
                }
                this.userId = userId;
            } else {
                RuntimeLog.e("getUserId HTTP request error");
                userId = "";
            }
        } catch (Exception e) {
            RuntimeLog.e("getUserId e:" + e.toString());
            userId = "";
        }

        return userId;
    }

    /**
     * Throw error
     * 
     * @param ret
     *            Error number
     * @throws Exception
     *             exception
     * @throws IllegalArgumentException
     *             IllegalArgumentException
     */
    private void throwPurchaseError(int ret) throws Exception {
        // 0 returns normally. -6 maps to IOException; -5 and -100 to -120 map to
        // IllegalArgumentException; every other code, including unlisted ones, maps to a plain
        // Exception.
        switch (ret) {
            case 0:
                return;
            case -1:
                throw new Exception("System error");
            case -2:
                throw new Exception("Non support");
            case -3:
                throw new Exception("Memory error");
            case -4:
                throw new Exception("File access error");
            case -5:
                throw new IllegalArgumentException("Argument error");
            case -6:
                throw new IOException("Network error (mainly if no connection.)");
            case -7:
                throw new Exception("No login to G-Gee");
            case -8:
                throw new Exception("In-App billing usage is undefined");
            case -9:
                throw new Exception("Cancelled the purchase");
            case -100:
                throw new IllegalArgumentException("Parameter error (Empty AccessToken)");
            case -101:
                throw new IllegalArgumentException("No appropriate data (AccessToken)");
            case -102:
                throw new IllegalArgumentException("No appropriate data (App)");
            case -103:
                throw new IllegalArgumentException("No appropriate data (Member)");
            case -104:
                throw new IllegalArgumentException("Parameter error (Empty item code)");
            case -105:
                throw new IllegalArgumentException("No appropriate data (Item)");
            case -106:
                throw new IllegalArgumentException("Parameter error (Empty purchase method)");
            case -107:
                throw new IllegalArgumentException("No appropriate data (Purchase method)");
            case -108:
                throw new IllegalArgumentException("No appropriate data (Possible coin item to purchase)");
            case -109:
                throw new IllegalArgumentException("Parameter error (Empty paymentId)");
            case -110:
                throw new IllegalArgumentException("Parameter error (Failed paymentId composition)");
            case -111:
                throw new IllegalArgumentException("Parameter error (Uncorrected paymentId format)");
            case -112:
                throw new IllegalArgumentException("No appropriate data (paymentId)");
            case -113:
                throw new IllegalArgumentException("Purchase error (Lack in balance)");
            case -114:
                throw new IllegalArgumentException("Parameter error (Empty coin item ID)");
            case -115:
                throw new IllegalArgumentException("No appropriate data (Coin item)");
            case -116:
                throw new IllegalArgumentException("Parameter error (Empty payment number of payment company)");
            case -117:
                throw new IllegalArgumentException("Parameter error (Empty JSON strings)");
            case -118:
                throw new IllegalArgumentException("Parameter error (Uncorrected JSON strings)");
            case -119:
                throw new IllegalArgumentException("Parameter error (Empty service ID)");
            case -120:
                throw new IllegalArgumentException("Parameter error (Uncorrected service ID)");
            case -199:
                throw new Exception("JSON unknown error");
            default:
                throw new Exception("Unknown error");

        }
    }

    /**
     * Runs one purchase flow chosen by requestType: 1 purchase, 2 coin selection, 3 coin charge, 4
     * terms. Any other type does nothing and reports 0.
     */
    private class PurchaseTask extends PurchaseAsyncTaskBase<Void, Void, Integer> {

        int requestCode;

        Purchase purchase;

        int requestType = 1;

        public PurchaseTask() {
            super(SdkPurchaseManager.getInstance());

            requestType = 1;
        }

        public PurchaseTask(int rType) {

            super(SdkPurchaseManager.getInstance());
            requestType = rType;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground2(Void... param) {
            RuntimeLog.d("PurchaseAsyncTask start mRequest=" + requestType);
            purchaseMain.setRequestCode(requestCode);

            int result = 0;
            // Recorded so that onActivityResult2 routes the matching result to purchaseMain.
            purchaseRequestCode = requestCode;

            if (requestType == 1) {
                setBackground(purchase);

                // An item list wins over a single item code; with neither, all items are offered.
                if (purchase.getItemList() != null) {
                    result = SdkPurchaseManager.getInstance().startPurchaseWithItemList(purchase.getAccessToken(),
                            purchase.getItemList(), purchase.getIconDir());
                } else if (purchase.getItemCode() != null) {
                    result = SdkPurchaseManager.getInstance().startPurchaseWithItemCode(purchase.getAccessToken(),
                            purchase.getItemCode(), purchase.getIconDir());
                } else {
                    result = SdkPurchaseManager.getInstance().startPurchase(purchase.getAccessToken(),
                            purchase.getIconDir());
                }
            } else if (requestType == 2) {
                result = SdkPurchaseManager.getInstance().startCoinSelectPurchase(purchase.getAccessToken(),
                        purchase.getItemCode());

            } else if (requestType == 3) {

                result = SdkPurchaseManager.getInstance().startCoinChargePurchase(purchase.getAccessToken(),
                        purchase.getPurchaseOption(), purchase.getCoinId());

            }

            else if (requestType == 4) {

                result = SdkPurchaseManager.getInstance().showTerms();

            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Item code and payment id come from purchaseMain's last state, not from the Purchase
            // object.
            RuntimeLog.d("onPostExecute mRequest:" + requestType + " result:" + result + " ItemCode:" + getLastItemCode() + " PaymentId:" + getLastPaymentId());

            if (purchase != null) {
                PurchaseOnResultListener listener = purchase.getResultListener();
                if (listener != null) {
                    listener.onResult(purchase, result, getLastItemCode(), getLastPaymentId());
                }
            }
        }

    }

    /**
     * Only holds a background slot open until the social web purchase activity returns; it always
     * reports 0.
     */
    private class WebPurchaseTask extends PurchaseAsyncTaskBase<Void, Void, Integer> {

        WebPurchaseTask(SdkPurchaseManager __instance) {
            super(__instance);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground2(Void... param) {

            RuntimeLog.d("WebPurchaseAsyncTask start");
            // Created here, not earlier, so waitArgument exists only while this task is waiting.
            // It is cleared after the signal.
            waitArgument = new UtilArgument();
            waitArgument.waitResult();
            waitArgument = null;
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            RuntimeLog.d("onResult:" + result);

            super.onPostExecute(result);
        }

    }
}
