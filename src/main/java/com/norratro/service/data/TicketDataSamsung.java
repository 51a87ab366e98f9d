/*
 * Extends TicketDataGlobal as service id 5 for a separate game hub. It has its own default query,
 * store name, search base and share link, and no sender id. Jacket is off, isPaypal, the RPK
 * size-over flag and the APK update check are on, and it uses the "gs" directory and scheme. It
 * also turns off the foreground-service default from ServiceDataAbstract.
 */
package com.norratro.service.data;

import android.content.Context;

/**
 * Samsung server データ定義
 */
public class TicketDataSamsung extends TicketDataGlobal
{
    public TicketDataSamsung()
    {
    }

    @Override
    public int getServiceId()
    {
        return 5;
    }

    /**
     * Yields ticket_type=samsung instead of the parent's ticket_type=am.
     */
    public String getAddDefaultQuery()
    {
        return "ticket" + "_" + "type"
            + "=" + "samsung";
    }

    public boolean getEnableForegroundService()
    {
        return false;
    }

    public String getMarketName()
    {
        return "gamehub";
    }

    public String getMarketSearchBase()
    {
        return "http://apps.example/gamehub/index.html?id=";
    }

    @Override
    public String getShareUrl(Context context, String aAppId)
    {
        // Uses aAppId rather than the package name, so id 42 gives ...index.html?id=42.
        return "http://apps.example/gamehub/index.html?id=" + aAppId;
    }

    public String getC2dmSenderId()
    {
        return "";
    }
    public boolean     isjacket()
    {
        return false;
    }
    public boolean     isPaypal()
    {
        return true;
    }
    public boolean     getIsFinishRPKSizeOver()
    {
        return true;
    }
    public String getTicketDataDirectory()
    {
        return "gs";
    }
    public String  getFindMoreGamePackage()
    {
        // Holds a package name and a class name in one string, separated by a single space.
        return "com.norratro.gamecentergs com.norratro.gamecenteram.GGeeGamecenter";
    }

    public String  getFindMoreGameUrl(String aPackageName, String aApplicationId)
    {
        return "http://apps.example/gamehub/index.html";
    }

    public String getScheme()
    {
        return "ggee-ticket" + "-" + "gs";
    }
    public boolean getIsApkUpdateCheck()
    {
        return true;
    }
}
