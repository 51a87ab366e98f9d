package com.norratro.utils;

import com.norratro.LeaderboardId;
import com.norratro.LeaderboardScore;
import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;
import java.util.List;

/**
 * ランキングAPI(score.storeScore / score.getRanking)のPOST本文.
 * アクセストークン、ランキングID(とスコア)に、コンシューマーシークレットによる OAuth 1.0 (HMAC-SHA1) の署名を付ける.
 */
public class OAuthRequestBuilder {
	private String requestBody;

	/**
	 * @return 0:成功
	 */
	public int buildScoreRequest(String requestUrl, String baseUrl, LeaderboardId leaderboardId,
			LeaderboardScore score, String consumerSecret, String accessToken) {
		return build(requestUrl, leaderboardId, "score=" + score.getValue(), consumerSecret, accessToken);
	}

	/**
	 * @return 0:成功
	 */
	public int buildRankingRequest(String requestUrl, String baseUrl, LeaderboardId leaderboardId,
			String consumerSecret, String accessToken) {
		return build(requestUrl, leaderboardId, null, consumerSecret, accessToken);
	}

	public String getRequestBody() {
		return requestBody;
	}

	private int build(String requestUrl, LeaderboardId leaderboardId, String score, String consumerSecret,
			String accessToken) {
		try {
			List<String> params = new ArrayList<String>();
			params.add("access_token=" + accessToken);
			params.add("leaderboard_id=" + leaderboardId.getId());
			if (score != null) {
				params.add(score);
			}
			OAuthSigner.addOAuthParams(params);
			params.add("oauth_signature=" + OAuthSigner.sign("POST", requestUrl, params, OAuthSigner.encode(consumerSecret) + "&"));
			StringBuilder body = new StringBuilder();
			for (String param : params) {
				String[] p = OAuthSigner.split(param);
				body.append(body.length() == 0 ? "" : "&").append(OAuthSigner.encode(p[0])).append('=').append(OAuthSigner.encode(p[1]));
			}
			requestBody = body.toString();
			return 0;
		} catch (Exception e) {
			RuntimeLog.e("OAuthRequestBuilder error", e);
			return -1;
		}
	}
}
