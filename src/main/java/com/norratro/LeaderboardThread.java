/*
 * Submits and reads leaderboard scores on a background thread and posts the result to a listener
 * through a Handler. The Object array argument holds the type (0 submit, 1 fetch), the listener,
 * then per-type arguments from index 2. Both operations build an OAuth-signed request against the
 * social game API, check keys, connectivity and user id in turn, and map the HTTP outcome to
 * resultCode. The fetch path also fills scoreTable. The notify methods read resultCode and
 * scoreTable when their posted Runnable runs on the Looper of the thread that built the object.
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
import com.norratro.utils.service.ServiceQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * ランキング系スレッド
 *
 */

public class LeaderboardThread extends Thread {

    /**
     * 取得結果
     */
    private int resultCode = 0;
    private Object[] params;
    private GgeeLeaderboardListener listener;
    
    private ConnectivityManager connectivityManager;
    private GgeeLeaderboardScoreTable scoreTable; 
    /**
     * Binds to the constructing thread's Looper; that thread must have one.
     */
    private Handler handler = new Handler();
    
    /**
     * コンストラクタ
     */
    public LeaderboardThread(Object ... params){
        super();
        RuntimeLog.v("GgeeLeaderboardThread");
        this.params = params;       
    }
    
    @Override
    public void run() {
        super.run();
        RuntimeLog.v("GgeeLeaderboardThread run");
        
        Integer type = (Integer)params[0];              
        listener = (GgeeLeaderboardListener)params[1];;
        
        // ネットワークマネージャーの取得
        connectivityManager = 
            (ConnectivityManager)SdkPurchaseManager.getInstance().getContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unknown types finish without a callback.
        switch (type) {
        case 0:
            submitScore();
            break;
        case 1:
            getScore();
            break;
            
        default:
            break;
        }
    }

    /**
     * スコア送信
     */
    private void submitScore() {
        RuntimeLog.v("submitScore start");
        String leaderboardId = (String)params[2];
        Long score = (Long)params[3];
        String api = RegionManager.getInstance().getSocialGameApi(RegionManager.TYPE_URL_HTTP);
        StringBuffer url = new StringBuffer();
        url.append(api);
        url.append("os/v1/rest");
        url.append(String.format("/leaderboards/%s/scores/%s/%s/%s", leaderboardId, "@me", "@self", "daily"));
        // OAuth のヘッダ作成
        String consumerKey = OAuthKeys.getConsumerKey(SdkPurchaseManager.getInstance().getContext(), SdkPurchaseManager.getInstance().getServiceId2());
        String consumerSecret = OAuthKeys.getConsumerSecret(SdkPurchaseManager.getInstance().getContext(), SdkPurchaseManager.getInstance().getServiceId2());
        if (consumerKey == null || consumerSecret == null) {
            RuntimeLog.v("submitScore not set key/secret");
            resultCode = -32768;
            notifySubmitScoreResult();
            return;
        }
        if (ServiceQuery.isNetworkConnected(connectivityManager) == false) {
            RuntimeLog.v("submitScore network connect error");
            resultCode = -6;
            notifySubmitScoreResult();
            return;
        }
        String userNumber = SdkPurchaseManager.getInstance().fetchUserId();
        if (userNumber.equals("")) {
            RuntimeLog.v("submitScore not user number");
            resultCode = -32768;
            notifySubmitScoreResult();
            return;
        }
        OAuthSigner oath = new OAuthSigner();
        // Signed with no parameters, so the JSON body is not part of the signature.
        int result = oath.signRequest("POST", url.toString(), null, userNumber, consumerKey, consumerSecret);
        if ( result == 0) {
            String authorization = oath.getAuthHeader();
            // For example, score 1200 gives the body {"score":1200}.
            String body = "{\"score\":" + score + "}";

            try {
                HttpForm form = new HttpForm(
                        SdkPurchaseManager.getInstance().getContext(), 
                        url.toString(), 
                        authorization,
                        body, "POST");
                form.setContentType(1);
                int responseCode = form.execute(null);
                RuntimeLog.v("submitScore connection result:"+responseCode);
                // 0 and 201 are success, 400 maps to -5, 490 to -9, 5xx to -1, -1 to -6, and
                // everything else to -32768.
                if (responseCode == 0 ||
                        responseCode == org.apache.http.HttpStatus.SC_CREATED) {
                    resultCode = 0;
                } else if (responseCode == org.apache.http.HttpStatus.SC_BAD_REQUEST) {
                    resultCode = -5;
                } else if (responseCode == 490) {
                    resultCode = -9;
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
        notifySubmitScoreResult();
    }
    
    /**
     * リスナーへコールバックを通知する。
     *
     */
    private void notifySubmitScoreResult() {
        RuntimeLog.v("onResultForSubmitScore result:" + resultCode);

        if(listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 結果を通知する.
                    listener.onSubmitScoreResult( resultCode);
                }
            });
        }
    }
    
    /**
     * スコア取得
     *
     */
    private void getScore() {
        RuntimeLog.v("getScore start");
        if (listener == null) {
            RuntimeLog.v("getScore not set listener");
            return;
        }
        String leaderboardId = (String)params[2];
        Integer scope = (Integer)params[3];
        Integer period = (Integer)params[4];
        Integer index = (Integer)params[5];
        Integer count = (Integer)params[6];
        @SuppressWarnings("unchecked")
        List<Integer> imageList = (List<Integer>)params[7];
        String authorization = null;
        String api = RegionManager.getInstance().getSocialGameApi(RegionManager.TYPE_URL_HTTP);
        // Scope 1 maps to @self, 2 to @friends, anything else to @all; period 1 to daily, 2 to
        // weekly, otherwise all_time. For example, scope 2 and period 0 give
        // ".../scores/@me/@friends/all_time".
        String scopeB = "@all";
        if (scope == 1) {
            scopeB = "@self";
        } else if (scope == 2) {
            scopeB = "@friends";
        }
        String periodB = "all_time";
        if (period == 1) {
            periodB = "daily";
        } else if (period == 2) {
            periodB = "weekly";
        } 
        StringBuffer url = new StringBuffer();
        url.append(api);
        url.append("os/v1/rest");
        url.append(String.format("/leaderboards/%s/scores/%s/%s/%s", 
                leaderboardId, "@me", scopeB, periodB));
        // パラメータの作成
        List<String> params = createGetScoreParams(index, count, imageList);
        if (params == null) {
            notifyGetScoresResult();
            return;
        }
        
        // OAuth のヘッダ作成
        String consumerKey = OAuthKeys.getConsumerKey(SdkPurchaseManager.getInstance().getContext(), SdkPurchaseManager.getInstance().getServiceId2());
        String consumerSecret = OAuthKeys.getConsumerSecret(SdkPurchaseManager.getInstance().getContext(), SdkPurchaseManager.getInstance().getServiceId2());
        if (consumerKey == null || consumerSecret == null) {
            RuntimeLog.v("getScore not set key/secret");
            resultCode = -32768;
            notifyGetScoresResult();
            return;
        }
        if (ServiceQuery.isNetworkConnected(connectivityManager) == false) {
            RuntimeLog.v("getScore network connect error");
            resultCode = -6;
            notifyGetScoresResult();
            return;
        }
        String userNumber = SdkPurchaseManager.getInstance().fetchUserId();
        if (userNumber.equals("")) {
            RuntimeLog.v("getScore not user number");
            resultCode = -32768;
            notifyGetScoresResult();
            return;
        }
        OAuthSigner oath = new OAuthSigner();
        // Query parameters are signed separately from the bare URL and appended only afterwards,
        // in the same order.
        int result = oath.signRequest("GET", url.toString(), params, userNumber, consumerKey, consumerSecret);
        if ( result == 0) {
            authorization = oath.getAuthHeader();
            for (int i=0; i<params.size(); i++) {
                if (i == 0) {
                    url.append("?");
                } else {
                    url.append("&");
                }
                url.append(params.get(i));
            }

            try {
                HttpForm form = new HttpForm(
                        SdkPurchaseManager.getInstance().getContext(), 
                        url.toString(), 
                        authorization,
                        null, "GET");
                form.setContentType(1);
                int responseCode = form.execute(null);
                RuntimeLog.v("getScore connection result:"+responseCode);
                if (responseCode == 0 ) {
                    resultCode = 0;
                    String scoreresponse = form.getResponseText();
                    scoreTable = new GgeeLeaderboardScoreTable(scoreresponse, scope, period);
                    // A self-scoped query is never treated as paging past the end. In other scopes
                    // an empty page after the first becomes -5.
                    if (scope == 1) {
                        // OK
                    } else if (index > 1 && scoreTable.getScoreListCnt() == 0) {
                        resultCode = -5;
                    }
                } else if (responseCode == org.apache.http.HttpStatus.SC_BAD_REQUEST) {
                    resultCode = -5;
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
        notifyGetScoresResult();
    }
    
    /**
     * スコア取得API用リクエストパラメータ作成
     *
     * @param index
     *            開始インデックス
     * @param count
     *            取得件数
     * @param imageList
     *            画像サイズリスト
     */
    private List<String> createGetScoreParams(final int index,
            final int count, final List<Integer> imageList) {
        List<String> params = new ArrayList<String>();

        // 取得フィールド条件作成
        StringBuffer fields = new StringBuffer();
        fields.append("fields").append("=");
        fields.append("resetTime");
        fields.append(",").append("playerScore");
        fields.append(",").append("items");
        fields.append(",").append("id");
        fields.append(",").append("nickname");
        fields.append(",").append("thumbnailUrl");
        fields.append(",").append("rank");
        fields.append(",").append("score");
        fields.append(",").append("formattedRank");
        fields.append(",").append("formattedScore");
        fields.append(",").append("noData");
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
                case 5:
                    fields.append(",").append("updatedTime");
                    break;
                }
            }
        }
        params.add(fields.toString());
        
        if (index < 0) {
            RuntimeLog.v("createGetScoreParams startIndex error:" + index);
            resultCode = -5;
            return null;
        }
        // startIndexの最小値は１
        int startNum = index;
        // Only index 0 reaches this after the negative check, and it is sent as startIndex=1.
        if (index < 1 ) {
            startNum = 1;
        }
        StringBuffer startIndex = new StringBuffer();
        startIndex.append("startIndex").append("=").append(startNum);
        params.add(startIndex.toString());
        if (count > 0 && 20 >= count) {
            StringBuffer countB = new StringBuffer();
            countB.append("count").append("=").append(count);
            params.add(countB.toString());
            RuntimeLog.v("createGetScoreParams:" + params.toString());
        } else {
            RuntimeLog.v("createGetScoreParams count error:" + count);
            resultCode = -5;
            return null;
        }
        return params;
    }
    
    /**
     * リスナーへコールバックを通知する。
     *
     */
    private void notifyGetScoresResult() {
        RuntimeLog.v("onResultForGetScore result:" + resultCode);
        
        // scoreTable stays null unless a response with code 0 was parsed; the listener is non-null
        // because getScore returns first otherwise.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 結果を通知する.
                listener.onGetScoresResult( resultCode, scoreTable);
            }
        });
    }
}
