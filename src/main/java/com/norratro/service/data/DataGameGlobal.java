/*
 * Extends DataGameCenter as service id 2. It supplies a store share link, a fixed more-games page
 * and a region-based server address, and inherits everything else.
 */
package com.norratro.service.data;

import android.content.Context;

import com.norratro.service.RegionManager;

/**
 * GameGlobal server データ定義
 */
public class DataGameGlobal extends DataGameCenter
{
    public DataGameGlobal()
    {
    }

    @Override
    public int getServiceId()
    {
        return 2;
    }

    @Override
    public String getShareUrl(Context context, String aAppId)
    {
        // Ignores aAppId and always links to the host app's own package.
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public String  getFindMoreGameUrl(String aPackageName, String aApplicationId)
    {
        return "http://apps.example/global/view/top/index.html";
    }
    public String  getServerAddress()
    {
        return RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS) + "app/1.0.0/api";
    }
}
