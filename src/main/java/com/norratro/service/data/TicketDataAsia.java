/*
 * Extends TicketDataKorea as service id 16. It adds its own server base, login URL, "ag" directory
 * and scheme, and turns coin billing back off. It also builds three dialog URLs from
 * getServerAddress plus the current app id.
 */
package com.norratro.service.data;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;

/**
 * Asia Android Market用 ticket server データ定義
 */
public class TicketDataAsia extends TicketDataKorea
{
    public TicketDataAsia()
    {
    }

    @Override
    public int getServiceId()
    {
        return 16;
    }

    public String  getServerAddress()
    {
        return RegionManager.getInstance().getMarket(RegionManager.TYPE_URL_HTTPS) + "app/am/1.0.0/";
    }

    /**
     * Calls this object's getServerAddress and getServiceId, so subclasses change both. App id abc
     * gives <base>api/user/register/abc/16/ here, and /18/ in TicketDataAsiaNonMarket.
     */
    public String  getLoginUrl()
    {
        return getServerAddress() + "api/user/register/"
                + ServiceManager.getInstance().getAppId() + "/"
                + getServiceId() + "/";
    }

    public String  getTicketDataDirectory()
    {
        return "ag";
    }

    public String  getScheme()
    {
        return "ggee-ticket" + "-" + "ag";
    }
    public boolean     isBillingCoinCtn()
    {
        return false;
    }
    @Override
    public String getDialogNotificationUrl() {
        // Joins the path to the base with no slash before the app id's end, e.g.
        // <base>user/push/notificationSetting/abc.
        return getServerAddress() + "user/push/notificationSetting/"
                + ServiceManager.getInstance().getAppId();
    }
    @Override
    public String getPublishMigrationTokenDialogUrl() {
        return getServerAddress() + "user/continuation/register/"
                + ServiceManager.getInstance().getAppId();
    }
    @Override
    public String getAcceptMigrationTokenDialogUrl() {
        return getServerAddress() + "user/continuation/accept/"
                + ServiceManager.getInstance().getAppId();
    }
}
