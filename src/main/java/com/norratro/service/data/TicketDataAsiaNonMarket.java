/*
 * Extends TicketDataAsia as service id 18 for installs outside the store. It has its own name,
 * "an" directory and scheme, and a download-page search base. The inherited login URL is built
 * from getServiceId, so it ends in /18/ here.
 */
package com.norratro.service.data;

import com.norratro.service.ServiceManager;
import com.norratro.utils.service.ServiceQuery;

/**
 * asian Android Market以外用 ticket server データ定義
 */
public class TicketDataAsiaNonMarket extends TicketDataAsia
{
    public TicketDataAsiaNonMarket()
    {
    }

    @Override
    public int getServiceId()
    {
        return 18;
    }

    public String getMarketName()
    {
        return "Browser";
    }

    public String getTicketDataDirectory()
    {
        return "an";
    }

    public String getScheme()
    {
        return "ggee-ticket" + "-" + "an";
    }

    public String getMarketSearchBase()
    {
        // <サーバUrl>/jacket/1.0.0/user/page/download/<アプリID>/<サービスID>?id=
        String url = "";
        // ServiceQuery.isOriginalMarket chooses between the two hosts. The rest of the path is the
        // same either way, e.g. .../jacket/1.0.0/user/page/download/<appId>/18.
        if (ServiceQuery.isOriginalMarket())
        {
            url += "https://" + "a-jacket.apps.example" + "/";
        }
        else
        {
            url += "https://" + "stg-a.apps.example" + "/";
        }
        url += "jacket" + "/"
            + "1.0.0" + "/"
            + "user" + "/"
            + "page/download" + "/"
            + ServiceManager.getInstance().getAppId() + "/"
            + getServiceId();
        // Ends with "?id=" so a caller can append an id directly, as with the other search bases.
        url += "?id=";

        return url;
    }
}
