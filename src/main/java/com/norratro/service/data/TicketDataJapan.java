/*
 * Holds the ticket-server data for service id 1 and is the base of the Korea, OpenSocial and Japan
 * Amazon classes. Its server address is the regional HTTPS market plus "app/am/1.0.1/". The login,
 * account and update URLs are appended to ServiceManager.getServerAddress() instead. Its scheme
 * has no suffix, unlike every subclass here that overrides it.
 */
package com.norratro.service.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.utils.service.QueryParams;

/**
 * アプリ共通、サーバデータ定義
 */
public class TicketDataJapan extends ServiceDataAbstract
{
    public TicketDataJapan()
    {
    }

    public int getServiceId()
    {
        return 1;
    }

    public String getShareUrl(Context context, String aAppId)
    {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public String getC2dmSenderId()
    {
        return "YOUR_JAPAN_SENDER_ID";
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

    public String getMarketName()
    {
        return "Google Play";
    }

    public String getServerAddress()
    {
        return RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS) + "app/am/1.0.1/";
    }

    public String getLoginUrl()
    {
        return ServiceManager.getInstance().getServerAddress() + "view/ticket/gateway.html";
    }

    public String getAccountUrl()
    {
        return ServiceManager.getInstance().getServerAddress() + "view/ticket/accountTop.html";
    }
    public String getGameDataUpdateUrl()
    {
        return ServiceManager.getInstance().getServerAddress() + "api/ticket/application.getUpdateInfo";
    }
    public boolean getIsCancelRPKDownload()
    {
        return false;
    }
    public boolean getIsFinishRPKSizeOver()
    {
        return false;
    }
    public String getTicketDataDirectory()
    {
        return "ticketloader";
    }
    public String getTicketAddPostData(android.content.Intent aIntent, String aDataDir)
    {
        String extraParams = "";
        QueryParams queryParams = new QueryParams(aDataDir);
        String sessionId = queryParams.getParam( "lsik", queryParams.getDeviceId() );

        String userId = queryParams.getParam("email", "REPLACE_WITH_KEY");     // sessionIdが取れない場合に使う
        if ( 0 < sessionId.length() )
        {
            extraParams += "sessionId" + "=" + sessionId;
        }
        else if ( 0 < userId.length() )
        {
            extraParams += "email" + "=" + userId;
        }
        return extraParams;
    }
    public String getFindMoreGamePackage()
    {
        return "com.norratro.gamecenteram com.norratro.gamecenteram.GGeeGamecenter";
    }

    public String getFindMoreGameUrl(String aPackageName, String aApplicationId)
    {
		return "http://ap.store.example/st/am/install/";
    }

    public String getScheme()
    {
        return "ggee-ticket";
    }
    public String[] getOldCookieUrl()
    {
        // Points at the 1.0.0 path on the current market base, whereas getServerAddress uses
        // 1.0.1.
        String[] oldUrl = { RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS) + "app/am/1.0.0/" };
        return oldUrl;
    }
    public boolean getIsRoTrial()
    {
        return false;
    }

    public boolean getIsApkUpdateCheck()
    {
        return false;
    }
	public Intent getLaunchIntent(String aLaunchAppId)
    {
    	Intent intent = new android.content.Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse(ServiceManager.getInstance().getScheme() 
    			+ "://launch/" + aLaunchAppId + "/"));
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	return intent;
    }
}
