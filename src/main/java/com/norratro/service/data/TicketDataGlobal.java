/*
 * Holds the ticket-server data for service id 2, which TicketDataAmazon and TicketDataSamsung
 * extend. Most answers are constants or URLs built from RegionManager's HTTPS market base. The
 * login, account and update URLs go through ServiceManager.getServerAddress() rather than this
 * class's method. getTicketAddPostData builds an ampersand-joined string from stored QueryParams
 * values and the incoming intent.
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
public class TicketDataGlobal extends ServiceDataAbstract
{
    public TicketDataGlobal()
    {
    }

    public int getServiceId()
    {
        return 2;
    }

    /**
     * Yields ticket_type=am, which replaces the empty default from ServiceDataAbstract.
     */
    public String getAddDefaultQuery()
    {
        return "ticket" + "_" + "type"
                + "="
                + "am";
    }

    public String getShareUrl(Context context, String aAppId)
    {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public String getC2dmSenderId()
    {
        return "YOUR_GLOBAL_SENDER_ID";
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

    /**
     * Takes the scheme from ServiceManager, not from getScheme here. NEW_TASK allows starting from
     * a non-Activity context, and CLEAR_TOP brings an existing instance of the target to the top.
     */
    public Intent getLaunchIntent(String aLaunchAppId)
    {
    	Intent intent = new android.content.Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse(ServiceManager.getInstance().getScheme() 
    			+ "://launch/" + aLaunchAppId + "/"));
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	return intent;
    }

    public String getMarketName()
    {
        return "Google Play";
    }

    public String getServerAddress()
    {
        return RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS) + "app/gs/1.0.0/";
    }

    public String getLoginUrl()
    {
        return ServiceManager.getInstance().getServerAddress() + "view/ticket/signIn.html";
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
        return true;
    }
    public boolean getIsFinishRPKSizeOver()
    {
        return false;
    }
    public String getTicketDataDirectory()
    {
        return "gg";
    }
    /**
     * Each part is added only when non-empty, and "&" is inserted only after something already
     * present. The stored sessionId comes first. A VIEW intent then adds its URI query; any other
     * intent adds the stored email and member_code. An empty result means nothing was found.
     */
    public String getTicketAddPostData(android.content.Intent aIntent, String aDataDir)
    {
    	String extraParams = "";
    	
        QueryParams queryParams = new QueryParams(aDataDir);
        String sessionId = queryParams.getParam("lsik", queryParams.getDeviceId());
        if ( 0 < sessionId.length() )
        {
            extraParams += "sessionId=" + sessionId;
        }

    	if ("android.intent.action.VIEW".equals(aIntent.getAction())) {
    		// Calls getData() without a check, so a VIEW intent must carry a data URI. getQuery()
    		// is null when the URI has no query part.
    		String params = aIntent.getData().getQuery();
    		if ( params != null )
    		{
        		// クエリの id と p を email と password に置き換えて渡す
        		params = params.replaceAll("id=", "email=").replaceAll("p=", "password=");
                if (0 < extraParams.length())
                {
                    extraParams += "&";
                }
                extraParams += params;
    		}
    	}else {
    		// Reads the stored email and member_code instead, and skips each one that is empty.
    		String email = queryParams.getParam("email", "REPLACE_WITH_KEY");
    		String member_code = queryParams.getParam("member_code", "REPLACE_WITH_KEY");
    		if ( 0 < email.length() )
    		{
                if (0 < extraParams.length())
                {
                    extraParams += "&";
                }
                extraParams += "email=" + email;
    		}
    		if ( 0 < member_code.length() )
    		{
                if (0 < extraParams.length())
                {
                    extraParams += "&";
                }
                extraParams += "member_code=" + member_code;
    		}
    	}
    	return extraParams;
    }
    public String getFindMoreGamePackage()
    {
        return "com.norratro.gamecenterglobal com.norratro.gamecenterglobal.GGeeGamecenter";
    }

    public String getFindMoreGameUrl(String aPackageName, String aApplicationId)
    {
        return "http://apps.example/global/view/top/index.html";
    }
    public String getScheme()
    {
        return "ggee-ticket" + "-" + "gg";
    }
    public String[] getOldCookieUrl()
    {
        // Builds a one-entry array from RegionManager's old market base, whereas getServerAddress
        // uses getMarket.
        String[] oldUrl = { RegionManager.getInstance().getOldMarket(RegionManager.TYPE_URL_HTTPS) + "app/gs/1.0.0/" };
        return oldUrl;
    }
    public boolean getIsRoTrial()
    {
        return true;
    }

    public boolean getIsApkUpdateCheck()
    {
        return false;
    }
}
