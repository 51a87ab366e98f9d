/*
 * Extends TicketDataGlobal as service id 3 for another app store. The store name, search base,
 * share link and more-games link all use that store's web URL with a package name. The ticket
 * directory and scheme use the "ga" suffix, and login, account and post-data handling are
 * inherited unchanged.
 */
package com.norratro.service.data;

import android.content.Context;

/**
 * Amazon server データ定義
 */
public class TicketDataAmazon extends TicketDataGlobal
{
    public TicketDataAmazon()
    {
    }

    @Override
    public int getServiceId()
    {
        return 3;
    }

    public String getMarketName()
    {
        return "Amazon Appstore";
    }

    public String getMarketSearchBase()
    {
        return "http://www.amazon.com/gp/mas/dl/android?p=";
    }

    @Override
    public String getShareUrl(Context context, String aAppId)
    {
        return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
    }

    public String getC2dmSenderId()
    {
        return "";
    }

    public String  getTicketDataDirectory()
    {
        return "ga";
    }

    public String  getFindMoreGamePackage()
    {
        // Holds a package name and a class name in one string, separated by a single space.
        return "com.norratro.gamecenteramazon com.norratro.gamecenteramazon.GGeeGamecenter";
    }

    public String  getFindMoreGameUrl(String aPackageName, String aApplicationId)
    {
        // Uses aPackageName, so package x.y gives ...?p=x.y&showAll=1.
        return "http://www.amazon.com/gp/mas/dl/android?p=" + aPackageName + "&showAll=1";
    }
    public String  getScheme()
    {
        return "ggee-ticket" + "-" + "ga";
    }
}
