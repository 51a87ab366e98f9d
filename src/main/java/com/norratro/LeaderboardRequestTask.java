/*
 * Posts a signed request to a leaderboard web API on a background thread, either storing one score
 * or fetching the caller's ranking, and reports the result to a listener. The constructor picks
 * the operation from args[0], builds the endpoint URL and signed POST body through
 * OAuthRequestBuilder, and keeps the listener. run() then performs the POST and passes the
 * response text to the matching handler. The ranking handler pulls values out of the XML reply
 * with getXmlValue, and both handlers deliver the outcome through a Handler bound to the thread
 * that built the task.
 */
package com.norratro;

import android.os.Handler;

import com.norratro.service.RegionManager;
import com.norratro.utils.HttpRequest;
import com.norratro.utils.OAuthRequestBuilder;
import com.norratro.utils.ResourceConfig;
import com.norratro.utils.android.RuntimeLog;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class LeaderboardRequestTask extends Thread {
    private int requestType;
    private String response;
    private String userNo;
    private String postBody;
    private String baseUrl;
    private String requestUrl;
    private String consumerSecret;
    private LeaderboardScore[] scores;
    private Object listener;
    private Handler handler;
    /**
     * Starts at 0. It becomes -1 when building the request fails, when the HTTP call throws or
     * when the ranking reply cannot be parsed; otherwise it holds what execute returned, and it is
     * the code passed to onFailure.
     */
    private int resultCode = 0;
    private HttpRequest httpConnection;

    private String displayScore;
    /**
     * The raw "all" and "rank" texts are kept as fields so that the posted Runnable can parse them
     * again when it calls onSuccess.
     */
    private String allScore = null;
    private String rank = null;

    /**
     * @param args
     * 0 : request type (Integer)
     * 1 : access token (String)
     * 2 : leaderboard id (LeaderboardId)
     * 3 : score (LeaderboardScore) for store, otherwise the listener (Object)
     * 4 : the listener (Object) for store
     */
    public LeaderboardRequestTask(Object... args) {
        // new Handler() binds to the Looper of the constructing thread, so the task must be built
        // on a thread that has one, and every listener callback runs there rather than on this
        // worker thread.
        handler = new Handler();
        scores = null;

        this.requestType = (Integer) args[0];
        this.consumerSecret = ResourceConfig.getConsumerSecret(SdkPurchaseManager.getInstance().getContext(), SdkPurchaseManager.getInstance().getServiceId2());

        // Type values other than 0 and 1 leave the URL, body and listener unset.
        switch (requestType) {
        case 0:
            this.initStore((String) args[1], (LeaderboardId) args[2], (LeaderboardScore) args[3], args[4]);
            break;
        case 1:
            this.initRanking((String) args[1], (LeaderboardId) args[2], args[3]);
            break;
        default:
            break;
        }
    }

    @Override
    public void run() {
        super.run();

        try {
            // Sends the body built in the constructor. If creating the HttpRequest throws,
            // httpConnection stays null and the handler below receives null, which both handlers
            // report as failure.
            httpConnection = new HttpRequest(SdkPurchaseManager.getInstance().getContext(), this.requestUrl, null, postBody, "POST");
            this.resultCode = this.httpConnection.execute(null);
        } catch (Exception e) {
            this.resultCode = -1;
        }

        switch(this.requestType) {
        case 0:
            this.onStoreResponse(this.httpConnection != null ? this.httpConnection.getResponseText() : null);
            break;
        case 1:
            this.onRankingResponse(this.httpConnection != null ? this.httpConnection.getResponseText() : null);
            break;
        default:
            break;
        }
    }

    // ====================================================================
    // RANKING
    // ====================================================================

    /**
     * リクエストURL、リクエストポスト本文、リスナーをフィールドに格納する。
     * @param accessToken
     * @param leaderboardId
     * @param listener
     */
    void initRanking(String accessToken, LeaderboardId leaderboardId, Object listener) {
        int ret;

        this.baseUrl = RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS);
        this.requestUrl = this.baseUrl + "jacket/1.0.0/api/me/score.getRanking";

        // Signing happens here on the constructing thread; despite its name, sendRequest only
        // builds the body, and the network call waits for run().
        ret = this.sendRequest(accessToken, leaderboardId, null);

        if (ret != 0) {
            resultCode = -1;
        }
        this.listener = listener;
    }

    /**
     * Reads all, rank, displayScore and userNo from the XML response
     * and notifies the listener on the handler thread.
     * @param response
     */
    void onRankingResponse(String response) {
        this.response = response;

        if (this.response != null) {
            this.scores = new LeaderboardScore[1];

            // Each getXmlValue call parses the whole stored response again, so this makes four
            // parses in all.
            this.allScore = this.getXmlValue("all");
            this.rank = this.getXmlValue("rank");
            this.displayScore = this.getXmlValue("displayScore");
            this.userNo = this.getXmlValue("userNo");

            try {
                // Long.parseLong also throws NumberFormatException on null, so a missing
                // displayScore or rank element falls into the catch. Example: displayScore "980"
                // and rank "5" give a score of 980 at rank 5 for userNo.
                LeaderboardScore score = new LeaderboardScore(Long.parseLong(this.displayScore), this.displayScore, "", "", Long.parseLong(this.rank), this.userNo);
                // The result is ignored; this only checks that "all" is numeric, so that the later
                // parse inside the Runnable succeeds.
                Long.parseLong(this.allScore);

                this.scores[0] = score;
            } catch (NumberFormatException e) {
                // Clearing response is what makes the posted callback take the failure branch.
                this.response = null;
                this.resultCode = -1;
            }
        }

        handler.post(new Runnable() {

            @Override
            public void run() {
                LeaderboardOnScoreListener listener = (LeaderboardOnScoreListener) LeaderboardRequestTask.this.listener;

                if (LeaderboardRequestTask.this.response != null) {
                    // Passes the total from "all", the rank, the literal 1 and the one-entry
                    // scores array.
                    listener.onSuccess(Long.parseLong(allScore), Integer.parseInt(rank), 1, scores);
                } else {
                    listener.onFailure(resultCode);
                }
            }
        });
    }

    // ====================================================================
    // STORE
    // ====================================================================
    /**
     * Notifies the listener of the store result on the handler thread.
     * @param response
     */
    void onStoreResponse(String response) {
        this.response = response;

        handler.post(new Runnable() {

            @Override
            public void run() {
                LeaderboardOnStoreListener listener = (LeaderboardOnStoreListener) LeaderboardRequestTask.this.listener;

                // Success here depends only on whether the response text is non-null; resultCode
                // is used only to report a failure.
                if (response != null) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(resultCode);
                }
            }
        });
    }

    /**
     * リクエストURL、リクエストポスト本文、リスナーをフィールドに格納する。
     *
     * @param accessToken
     */
    void initStore(String accessToken, LeaderboardId leaderboardId, LeaderboardScore score, Object listener) {
        int ret;

        this.baseUrl = RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS);
        this.requestUrl = this.baseUrl + "jacket/1.0.0/api/me/score.storeScore";

        ret = this.sendRequest(accessToken, leaderboardId, score);

        if (ret != 0) {
            resultCode = -1;
        }
        this.listener = listener;
    }


    /**
     * リクエストポスト本文を生成してフィールドに格納する。
     *
     * @return 0:成功
     */
    private int sendRequest(String accessToken, LeaderboardId leaderboardId, LeaderboardScore score) {
        int ret;
        OAuthRequestBuilder builder = new OAuthRequestBuilder();

        // A non-null score selects the store request; null selects the ranking request.
        if (score != null) {
            ret = builder.buildScoreRequest(this.requestUrl, this.baseUrl, leaderboardId, score, this.consumerSecret,
                    accessToken);
        } else {
            ret = builder.buildRankingRequest(this.requestUrl, this.baseUrl, leaderboardId, this.consumerSecret,
                    accessToken);
        }

        // postBody is set only when the builder returns 0, and the init methods turn any other
        // return into resultCode -1.
        if (ret == 0) {
            this.postBody = builder.getRequestBody();
        }

        return ret;
    }



    public String getXmlValue(String key) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder;
        NodeList nodes = null;
        Node work = null;
        String ret = null;

        try {
            builder = factory.newDocumentBuilder();
            // Reads the text from httpConnection rather than from the response field, so it relies
            // on run() having set httpConnection.
            InputSource is = new InputSource(new StringReader(httpConnection.getResponseText()));
            Document document = builder.parse(is);
            Element root = document.getDocumentElement();
            // getElementsByTagName searches every descendant of the root, and only the first match
            // is used. Example: for <r><rank>5</rank></r> and key "rank", the first child is the
            // text node "5", which is returned; an empty element has no child and gives null.
            nodes = root.getElementsByTagName(key);
            if (nodes != null && nodes.item(0) != null) {
                work = nodes.item(0);
                work = work.getFirstChild();
                ret = work != null ? work.getNodeValue() : null;
            }
        } catch (SAXException e) {
            // Parse and configuration errors are logged, and the method then returns null.
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (IOException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (ParserConfigurationException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        }

        return ret;
    }
}
