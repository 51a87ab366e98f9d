package com.norratro;

import android.content.Context;

import com.norratro.service.ServiceUrls;
import com.norratro.utils.service.ResourceLoader;

import java.io.IOException;

/**
 * プラットフォームへのログイン情報
 */
public class Network {

    /**
     * ログイン中のユーザのアクセストークン(ストアのセッションキー)を取得する
     *
     * @return アクセストークン
     * @throws LoginException ログインしていない場合
     */
    public static String getAccessToken() throws IOException, LoginException {
        Context context = SdkPurchaseManager.getInstance().getContext();
        ResourceLoader.init(context);
        String accessToken = ResourceLoader.resolve(context, ServiceUrls.getStoreUrl() + "game/", true, true);
        if (accessToken == null || accessToken.length() == 0) {
            throw new LoginException("no login session");
        }
        return accessToken;
    }
}
