/*
 * Extends TicketDataJapan as service id 10. It adds the "kg" directory and scheme, its own
 * more-games package and store search, a Korea sender id, and coin billing turned on. The server
 * address and login URL stay inherited.
 */
package com.norratro.service.data;

import com.norratro.service.ServiceManager;

/**
 * Korea Android Market用 ticket server データ定義
 */
public class TicketDataKorea extends TicketDataJapan
{
    public TicketDataKorea()
    {
    }

    @Override
    public int getServiceId()
    {
        return 10;
    }

    public String  getTicketDataDirectory()
    {
        return "kg";
    }

    public String  getFindMoreGamePackage()
    {
        return "com.norratro.gamecenterkr com.norratro.gamecenteram.GGeeGamecenter";
    }

    public String  getFindMoreGameUrl(String aPackageName, String aApplicationId)
    {
        return "market://search?q=Example+Publisher&c=apps";
    }
    public String  getScheme()
    {
        return "ggee-ticket" + "-" + "kg";
    }
    public String[]    getOldCookieUrl( )
    {
        // Reuses whatever ServiceManager reports as the current server address, unlike the
        // parent's fixed 1.0.0 path.
        String[] oldUrl = { ServiceManager.getInstance().getServerAddress() };
        return oldUrl;
    }
    public boolean     isBillingCoinCtn()
    {
        return true;
    }
    @Override
    public String getC2dmSenderId()
    {
        return "YOUR_KOREA_SENDER_ID";
    }
    
}
