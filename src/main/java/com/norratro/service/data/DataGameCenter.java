/*
 * Holds the base answers for service id 0, which DataGameBox and DataGameGlobal extend. Flags, the
 * share link and the scheme are returned directly, and getLaunchIntent builds a custom-scheme
 * intent. Most address and ticket queries only log an error through RuntimeLog and return an empty
 * string, null or false. A subclass that needs a real value overrides them, as both subclasses
 * here do for getServerAddress and getFindMoreGameUrl. Defaults such as the market search base
 * come from ServiceDataAbstract.
 */
package com.norratro.service.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.utils.android.RuntimeLog;

/**
 * GameCenter server データ定義
 */
public class DataGameCenter extends ServiceDataAbstract
{
    public DataGameCenter()
    {
    }

    @Override
    public int getServiceId()
    {
        return 0;
    }

    @Override
    public String getShareUrl(Context context, String aAppId)
    {
        return "http://store.example/app/" + aAppId + "/";
    }

    public String getC2dmSenderId()
    {
        return "";
    }
    
    public boolean     isjacket()
    {
        return true;
    }
    public boolean     isPaypal()
    {
        return false;
    }
    public boolean     isBillingCoinCtn()
    {
        return false;
    }
    public boolean     isAPKOverspread()
    {
        return false;
    }
    public boolean     isSingleFinish()
    {
        return false;
    }

    public Intent getLaunchIntent(String aLaunchAppId)
    {
    	String uriString = "gmogame://ticket";
        if ((aLaunchAppId != null) && (aLaunchAppId.length() != 0))
        {
            uriString += "?id=" + aLaunchAppId;
        }
        Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(uriString));
        // Uses the same null/empty test as above, so the URI query and the extra are always
        // present or absent together.
        if ((aLaunchAppId != null) && (aLaunchAppId.length() != 0))
        {
            intent.putExtra("appid", aLaunchAppId);
        }
    	return intent;
    }
    public String  getMarketName()
    {
        RuntimeLog.e("******************* not support *****************");
        return "";
    }
    public String  getServerAddress()
    {
        RuntimeLog.e("******************* not support *****************");
        return "";
    }
    public String  getLoginUrl()
    {
        RuntimeLog.e("******************* not support *****************");
        return "";
    }
    public String  getAccountUrl()
    {
        RuntimeLog.e("******************* not support *****************");
        return "";
    }
    public String  getGameDataUpdateUrl()
    {
        RuntimeLog.e("******************* not support *****************");
        return "";
    }
    public boolean getIsCancelRPKDownload()
    {
        RuntimeLog.e("******************* not support *****************");
        return false;
    }
    public boolean getIsFinishRPKSizeOver()
    {
        RuntimeLog.e("******************* not support *****************");
        return false;
    }
    public String  getTicketDataDirectory()
    {
        RuntimeLog.e("******************* not support *****************");
        return "";
    }
    public String  getTicketAddPostData( Intent aIntent, String aDataDir )
    {
        RuntimeLog.e("******************* not support *****************");
        // Returns null rather than an empty string, so a caller must handle null here.
        return null;
    }
    public String  getFindMoreGamePackage()
    {
        RuntimeLog.e("******************* not support *****************");
        return "";
    }
    public String  getFindMoreGameUrl(String aPackageName, String aApplicationId)
    {
        RuntimeLog.e("******************* not support *****************");
        return "";
    }
    public String  getScheme()
    {
        // Neither subclass shown overrides this scheme, and it matches the prefix used in
        // getLaunchIntent.
        return "gmogame";
    }
    public String[]    getOldCookieUrl( )
    {
        RuntimeLog.e("******************* not support *****************");
        // Returns a null array, not an empty one.
        return null;
    }
    public boolean getIsRoTrial()
    {
        RuntimeLog.e("******************* not support *****************");
        return false;
    }
    public boolean getIsApkUpdateCheck()
    {
        RuntimeLog.e("******************* not support *****************");
        return false;
    }
}
