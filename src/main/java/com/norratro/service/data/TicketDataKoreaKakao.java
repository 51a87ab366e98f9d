/*
 * Extends TicketDataKorea as service id 14. It sets the server base to "app/am/1.0.0/", adds a
 * register login URL and the "kk" directory and scheme, and turns coin billing back off.
 */
package com.norratro.service.data;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;

/**
 * Korea Kakao用 ticket server データ定義
 */
public class TicketDataKoreaKakao extends TicketDataKorea
{
    public TicketDataKoreaKakao()
    {
    }

    @Override
    public int getServiceId()
    {
        return 14;
    }

    public String  getServerAddress()
    {
        return RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS) + "app/am/1.0.0/";
    }

    public String  getLoginUrl()
    {
        // Has no trailing slash or service id: app id abc gives <base>api/kakao/register/abc.
        return getServerAddress() + "api/kakao/register/"
                + ServiceManager.getInstance().getAppId();
    }

    public String  getTicketDataDirectory()
    {
        return "kk";
    }

    public String  getScheme()
    {
        return "ggee-ticket" + "-" + "kk";
    }

    public boolean     isBillingCoinCtn()
    {
        return false;
    }
}
