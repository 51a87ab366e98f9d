/*
 * Extends DataGameCenter as service id 4. It replaces the share and more-games links, turns on the
 * coin-billing and APK flags, and builds a server address. Every other query falls through to
 * DataGameCenter.
 */
package com.norratro.service.data;

import android.content.Context;

import com.norratro.service.RegionManager;

/**
 * GameBox server データ定義
 */
public class DataGameBox extends DataGameCenter
{
    public DataGameBox()
    {
    }

    @Override
    public int getServiceId()
    {
        return 4;
    }

    @Override
    public String getShareUrl(Context context, String aAppId)
    {
        return "http://apps.example/gamebox/app/" + aAppId + "/";
    }

    public boolean     isBillingCoinCtn()
    {
        return true;
    }
    public boolean     isAPKOverspread()
    {
        return true;
    }
    public String  getFindMoreGameUrl(String aPackageName, String aApplicationId)
    {
		return "http://ap.store.example/st/install/?mkt=3";
    }
    public String  getServerAddress()
    {
        // Appends the API path to the HTTPS market base of the current region, the same as
        // DataGameGlobal.
        return RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS) + "app/1.0.0/api";
    }
}
