/*
 * Runs one of three invite-related requests on a background thread and reports the outcome to a
 * listener through a Handler. The Object array argument holds the type (1 friend list, 2 send
 * invite, 3 extra invite info), the listener, then per-type arguments from index 2. Each operation
 * validates its input, checks keys, connectivity and user id, builds the request, maps the
 * response to resultCode and posts one listener callback. The helpers share the fields resultCode,
 * friends and inviteInfo: a helper that returns null or "" has already set resultCode, and the
 * notify methods read these fields when the posted Runnable runs. Each instance serves a single
 * request, since a Thread can be started only once.
 */
package com.norratro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.norratro.service.RegionManager;
import com.norratro.utils.HttpForm;
import com.norratro.utils.OAuthKeys;
import com.norratro.utils.OAuthSigner;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnector;
import com.norratro.utils.service.ResourceLoader;
import com.norratro.utils.service.ServiceQuery;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invite系スレッド
 *
 */
public class InviteThread extends Thread {

	
	/**
	 * 取得結果
	 */
	private int resultCode = 0;
	private Object[] params;
	/**
	 * Assigned in run from params[1], so it is null until the thread starts.
	 */
	private GgeeInviteListener listener;
	
	private ConnectivityManager connectivityManager;
	private List<GgeeInviteFriendInfo> friends;	
	private GgeeInviteInfo inviteInfo;
	/**
	 * Created in the constructor's thread, whose Looper the callbacks run on; that thread needs a
	 * Looper.
	 */
	private Handler handler = new Handler();
	
	

	/**
	 * コンストラクタ
	 */	
	public InviteThread(Object ... params){
		super();
		
		this.params = params;		
	}
	
	@Override
	public void run() {
		super.run();
		
		Integer type = (Integer)params[0];				
		listener = (GgeeInviteListener)params[1];;
		
		// ネットワークマネージャーの取得
		connectivityManager = 
			(ConnectivityManager)SdkPurchaseManager.getInstance().getContext()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
		// An unknown type returns without any callback.
		switch(type)
		{			
		case 1:
			getFriends();
			break;
		
		case 2:
			sendInvite2();
			break;
			
        case 3:
			
        	getOtherInfo();
			
        	break;

		default:
			break;
		}
		
	}
	
	/**
     * 友達一覧を取得する。
     */
    private void getFriends() {
        // With no listener the request is skipped entirely and nothing is posted.
        if (listener == null) {
            RuntimeLog.v("getFriends not set listener");
            return;
        }
        // Expected arguments: params[2] start index, params[3] page size, params[4] optional list
        // of thumbnail size codes.
        Integer index = (Integer) params[2];
        Integer count = (Integer) params[3];
        @SuppressWarnings("unchecked")
        List<Integer> imageList = (List<Integer>) params[4];

        // URLの作成
        String api = RegionManager.getInstance().getSocialGameApi(RegionManager.TYPE_URL_HTTP);
        StringBuffer url = new StringBuffer();
        url.append(api);
        url.append("os/v1/rest");
        url.append(String.format("/invite/%s/%s/%s", "@me",
                "@self", "@app"));
        
        // パラメータの作成
        List<String> params = createGetFriendsParams(index, count, imageList);
        // The builder has already set resultCode to -5.
        if (params == null) {
            notifyGetFriendsResult();
            return;
        }        
        // OAuth のヘッダ作成
        String consumerKey = OAuthKeys.getConsumerKey(SdkPurchaseManager.getInstance().getContext(), SdkPurchaseManager.getInstance().getServiceId2());
        String consumerSecret = OAuthKeys.getConsumerSecret(SdkPurchaseManager.getInstance().getContext(), SdkPurchaseManager.getInstance().getServiceId2());
        if (consumerKey == null || consumerSecret == null) {
            RuntimeLog.v("getFriends not set key/secret");
            resultCode = -32768;
            notifyGetFriendsResult();
            return;
        }
        if (ServiceQuery.isNetworkConnected(connectivityManager) == false){
            RuntimeLog.v("getFriends network connect error");
            resultCode = -6;
            notifyGetFriendsResult();
            return;
        }
        String userNumber = SdkPurchaseManager.getInstance().fetchUserId();
        if (userNumber.equals("")) {
            RuntimeLog.v("getFriends not userNumber");
            resultCode = -32768;
            notifyGetFriendsResult();
            return;
        }
        OAuthSigner oath = new OAuthSigner();
        // The query parameters are signed separately from the bare URL and appended only after
        // signing, in the same order. For example, index 0, count 10 and sizes [1,3] append
        // "?fields=id,nickname,thumbnailUrl,thumbnailUrlSmall,thumbnailUrlMedium&startIndex=1&count=10".
        int oathResult = oath.signRequest("GET", url.toString(), params, userNumber, consumerKey, consumerSecret);
        if (oathResult == 0) {      	        	
        	String authorization = oath.getAuthHeader();
            for (int i = 0; i < params.size(); i++) {
                if (i == 0) {
                    url.append("?");
                } else {
                    url.append("&");
                }
                url.append(params.get(i));
            }
            try {
                HttpForm form = new HttpForm(SdkPurchaseManager.getInstance().getContext(), url.toString(), authorization, null, "GET");
                form.setContentType(1);
                // execute returns 0 when the response body is ready to read; other values are the
                // status codes and -1 handled below.
                int responseCode = form.execute(null);
                RuntimeLog.v("getFriends connect result:" + responseCode);
                if (responseCode == 0) {
                    resultCode = 0;
                    String friendJson = form.getResponseText();
                    parseFriendInfoList(friendJson);
                    // An empty page past the first is reported as -5; an empty first page stays 0.
                    if (friends.size() == 0) {
                        if (index > 1) {
                            resultCode = -5;
                        }
                    }
                } else if (responseCode == 404) {
                    if (index > 1) {
                        resultCode = -5;
                    } else {
                        // 第一リクエストの時に0のときは空を返す。
                        resultCode = 0;
                        friends = new ArrayList<GgeeInviteFriendInfo>();
                    }
                    
                } else if (responseCode / 100 == 5) {
                    resultCode = -1;
                } else if (responseCode == -1) {
                    resultCode = -6;
                } else {
                    resultCode = -32768;
                }
            } catch (Exception e) {
                resultCode = -32768;
            }
        } else {
            resultCode = -32768;
        }
        notifyGetFriendsResult();
    }
    
    /**
     * 友達一覧取得のパラメータを作成する。
     *
     * @param index
     *            開始インデックス
     * @param count
     *            取得件数
     * @param imageList
     *            取得サムネイルのリスト
     * @return パラメータのリスト
     */
    private List<String> createGetFriendsParams(final int index, final int count,
    		final List<Integer> imageList) {
        RuntimeLog.v("createGetFriendsParams");
        List<String> params = new ArrayList<String>();
        StringBuffer fields = new StringBuffer();
        fields.append("fields").append("=");
        fields.append("id");
        fields.append(",").append("nickname");
        fields.append(",").append("thumbnailUrl");
        if (imageList != null) {
            for (int i=0; i<imageList.size(); i++) {
                switch (imageList.get(i)) {
                case 1:
                    fields.append(",").append("thumbnailUrlSmall");
                    break;
                case 2:
                    fields.append(",").append("thumbnailUrlSmallLong");
                    break;
                case 3:
                    fields.append(",").append("thumbnailUrlMedium");
                    break;
                case 4:
                    fields.append(",").append("thumbnailUrlLarge");
                    break;
                }
            }
        }
        params.add(fields.toString());
        StringBuffer startIndex = new StringBuffer();
        if (index < 0) {
            RuntimeLog.v("createGetFriendsParams startIndex error:" + index);
            resultCode = -5;
            return null;
        }
        // Index 0 is sent as 1, so callers may count pages from 0 or 1.
        int startNum = index;
        // startIndexが0のときは1とする。
        if (index == 0) {
            startNum = 1;
        }
        startIndex.append("startIndex").append("=").append(startNum);
        params.add(startIndex.toString());
        StringBuffer countB = new StringBuffer();
        // Page size must be 1 to 15; 0 or 16, for example, is rejected.
        if (count > 0 && 15 >= count) {
            countB.append("count").append("=").append(count);
            params.add(countB.toString());
        } else {
            RuntimeLog.v("createGetFriendsParams count error:" + count);
            resultCode = -5;
            return null;
        }
        return params;
    }

    /**
     * Friends情報文字列をGgeeInviteFriendInfoのリストに変換する。
     *
     * @param responseStr
     *            Friends情報文字列
     */
    private void parseFriendInfoList(final String responseStr) {
        try {
            JSONObject obj = new JSONObject(responseStr);
            JSONArray array = obj.getJSONArray("entry");
            friends = new ArrayList<GgeeInviteFriendInfo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jobj = array.getJSONObject(i);
                GgeeInviteFriendInfo info = new GgeeInviteFriendInfo(jobj.toString());
                friends.add(info);
            }
        } catch (JSONException e) {
            RuntimeLog.e("createFriendInfoList error", e);
            resultCode = -32768;
            friends = null;
        }
    }
    
    /**
     * リスナーへコールバックを通知する。
     *
     */
    private void notifyGetFriendsResult() {
        RuntimeLog.v("onResultForGetFriends result:" + resultCode);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // friends is null after failures, so count falls back to 0.
                int count = 0;
                if (friends != null) {
                    count = friends.size();
                }
                // 結果を通知する.
                listener.onGetNotPlayFriendsResult(resultCode, friends, count);
            }
        });
    }

    /**
     * Posts an invite message to the listed friends. params[2] is the message and params[3] the
     * recipients. Unlike getFriends, it still sends when no listener is set; only the callback is
     * skipped.
     */
    private void sendInvite2() {
        RuntimeLog.v("sendInvite()");
        String message = (String)params[2];
        @SuppressWarnings("unchecked")
        List<GgeeInviteFriendInfo> inviteList = (List<GgeeInviteFriendInfo>)params[3];

        String api = RegionManager.getInstance().getSocialGameApi(RegionManager.TYPE_URL_HTTP);
        StringBuffer url = new StringBuffer();
        url.append(api);
        url.append("os/v1/rest");
        url.append(String.format("/invite/%s/%s/%s", "@me", "@self", "@app"));
        
        String consumerKey = OAuthKeys.getConsumerKey(SdkPurchaseManager.getInstance().getContext(), SdkPurchaseManager.getInstance().getServiceId2());
        String consumerSecret = OAuthKeys.getConsumerSecret(SdkPurchaseManager.getInstance().getContext(), SdkPurchaseManager.getInstance().getServiceId2());
        if (consumerKey == null || consumerSecret == null) {
            RuntimeLog.v("sendInvite not set key/secret");
            resultCode = -32768;
            notifySendInviteResult();
            return;
        }
        if (ServiceQuery.isNetworkConnected(connectivityManager) == false){
            RuntimeLog.v("sendInvite network connect error");
            resultCode = -6;
            notifySendInviteResult();
            return;
        }
        String userNumber = SdkPurchaseManager.getInstance().fetchUserId();
        if (userNumber.equals("")) {
            RuntimeLog.v("sendInvite not userNumber");
            resultCode = -32768;
            notifySendInviteResult();
            return;
        }

        OAuthSigner oath = new OAuthSigner();
        // The POST is signed with no parameters, so the JSON body is not part of the signature.
        int oathResult = oath.signRequest("POST", url.toString(), null, userNumber, consumerKey, consumerSecret);
        if (oathResult == 0) {
            String authorization = oath.getAuthHeader();
            // Built after signing; a null return means createSendInvitePostData has already set
            // resultCode.
            String body = createSendInvitePostData(message, inviteList);
            if (body == null) {
                notifySendInviteResult();
                return;
            }
            try {
                HttpForm form = new HttpForm(SdkPurchaseManager.getInstance().getContext(), url.toString(), authorization, body, "POST");
                form.setContentType(1);
                int responseCode = form.execute(null);
                RuntimeLog.v("sendInvite connect result:" + responseCode);
                
                // Both 0 and HTTP 201 Created count as success.
                if (responseCode == 0 || responseCode == org.apache.http.HttpStatus.SC_CREATED) {
                    resultCode = 0;
                } else if (responseCode / 100 == 5) {
                    resultCode = -1;
                } else if (responseCode == -1) {
                    resultCode = -6;
                } else {
                    resultCode = -32768;
                }
            } catch (Exception e) {
                resultCode = -32768;
            }
        } else {
            resultCode = -32768;
        }
        notifySendInviteResult();
        
    }
    

    /**
     * Produces {"message": ..., "recipients": [uid, ...]} with one uid per recipient, in list
     * order. The message must be non-null and at most 140 characters, and the list non-empty;
     * otherwise resultCode becomes -5 and null is returned. JSON errors map to -32768.
     */
    private String createSendInvitePostData(final String message, final List<GgeeInviteFriendInfo> recipents) {

        try {

            JSONObject json = new JSONObject();
            if (message == null || message.length() > 140) {
                RuntimeLog.v("createSendInvitePostData message length error:" + message.length());
                resultCode = -5;
                return null;
            }
            json.put("message", message);
            if (recipents == null || recipents.size() == 0) {
                RuntimeLog.v("createSendInvitePostData not set friends");
                resultCode = -5;
                return null;
            }
            JSONArray values = new JSONArray();
            for (int i = 0; i < recipents.size(); i++) {
                values.put(recipents.get(i).getUid());
            }
            json.put("recipients",values);

            return json.toString();
            
        } catch (Exception e) {
        
            RuntimeLog.e(" Invite Postdata create error", e);
            resultCode = -32768;
        }
        return null;
    }

    /**
     * リスナーへコールバックを通知する。
     *
     */
    private void notifySendInviteResult() {
        RuntimeLog.v("onResultForSendInvite result:" + resultCode);
        
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 結果を通知する.
                    listener.onSendInvitesionToFriendsResult(resultCode);
                }
            });
        }
    }
        
    
    /**
     * Fetches invite info of the kind given in params[2], which must be 1 to 3. It uses the jacket
     * host over HTTPS with no OAuth header, and parses the body into GgeeInviteInfo.
     */
    private void getOtherInfo() {
        if(listener == null) {
            RuntimeLog.v("getOtherInfo not set listener");
            return;
        }
        Integer type = (Integer)params[2];
    
        if (type < 1 || type > 3) {
        	RuntimeLog.v("getOtherInfo not userNumber");
            resultCode = -5;
            notifyRequestInfoResult();
            return;
        }
    
        // urlの作成
        StringBuffer url = new StringBuffer();

        url.append(RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS));
        // For example, type 2 gives "jacket/1.0.0/rest/extinvite/<app id>/2" after the base URL.
        url.append(String.format("jacket/1.0.0/rest/extinvite/%s/%s", SdkPurchaseManager.getInstance().getAppId2(SdkPurchaseManager.getInstance().getServiceId2()), type));
    	
        if (ServiceQuery.isNetworkConnected(connectivityManager) == false){
            RuntimeLog.v("getOtherInfo network connect error");
            resultCode = -6;
            notifyRequestInfoResult();
            return;
        }
        
        String jsonStr = fetchOtherInfo(url.toString());
        // An empty string covers HTTP errors and exceptions, with resultCode already set by
        // fetchOtherInfo, and also an empty 2xx body, where resultCode stays unchanged and
        // inviteInfo stays null.
        if(jsonStr.equals("")){
            notifyRequestInfoResult();
            return;
        }
        resultCode = 0;
        inviteInfo = new GgeeInviteInfo(jsonStr,type);

        notifyRequestInfoResult();
    }

    /**
     * Returns the response body decoded as UTF-8 for a 2xx status, or "" otherwise. On non-2xx it
     * maps 5xx to -1, -1 to -6 and anything else to -32768; exceptions give -32768 and the initial
     * "".
     */
    private String fetchOtherInfo(final String url){
        String responseStr = "";
        HttpConnector connection= null;
        try {
        	ResourceLoader.load(SdkPurchaseManager.getInstance().getContext(), url, true, true);
            connection = new HttpConnector(0);
            connection.setTag(-1);
        	connection.setContext(SdkPurchaseManager.getInstance().getContext());
        	connection.open(url, 0, 2, 0);
            connection.connect();
            
            int responseCode = connection.getResponseCode();
            if (responseCode / 100 == 2) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Appends each chunk the connector holds until a chunk is empty or readNextBody
                // reports non-zero.
                while(connection.getBytesRead() > 0) {
                    os.write(connection.getBody(), 0, connection.getBytesRead());
                    if (connection.readNextBody() != 0) {
                        break;
                    }
                }
                // reponseTextの作成
                responseStr = new String(os.toByteArray(), "UTF-8");
            } else {
                RuntimeLog.e("getOtherInfoConnection HTTP request error");
                if (responseCode / 100 == 5) {
                    resultCode = -1;
                }
                else if (responseCode == -1) {
                    resultCode = -6;
                }
                else {
                    resultCode = -32768;
                }
                return "";
            }
        }
        catch (Exception e) {
            RuntimeLog.e("getOtherInfoConnection error",e);
            resultCode = -32768;
        }
        return responseStr;
    }
    
    /**
     * The listener is known non-null because getOtherInfo returns first when it is null.
     */
    private void notifyRequestInfoResult() {
        RuntimeLog.v("onResultGetOtherInfo result:" + resultCode);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 結果を通知する.
            	listener.onRequestInfoResult(resultCode, inviteInfo);
            }
        });
    }	

}
