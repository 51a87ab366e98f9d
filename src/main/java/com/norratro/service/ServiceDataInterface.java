/*
 * Declares what a service implementation must supply: market, store and account URLs, cookie URLs,
 * directories, feature flags, migration and ticket values, and a launch Intent for an app id. It
 * holds no state or logic of its own, so callers read everything through these getters.
 */
package com.norratro.service;

import android.content.Context;
import android.content.Intent;

import com.norratro.utils.noSdkProguardInterface;

public interface ServiceDataInterface extends noSdkProguardInterface{
    public String getMarketSearchBase();
    public String getFindMoreGameUrl(String packageName, String applicationId);
    public String getFindMoreGamePackage();
    public int getServiceId();
    public String getScheme();
    public String getServerAddress();
    public String[] getOldCookieUrl();

    /**
     * Looks up a directory by key, so one implementation can serve several directories.
     */
    public String getCommonAppDir(String key);

    public String getMarketName();
    public boolean getIsRoTrial();
    public boolean getIsApkUpdateCheck();
    public boolean getIsCancelRPKDownload();
    public boolean getIsFinishRPKSizeOver();
    public boolean isSingleFinish();
    /**
     * Needs a Context as well as the app id, so it can only be called where a Context is at hand.
     */
    public String getShareUrl(Context context, String appId);
    public String getGameDataUpdateUrl();

    public String getLoginUrl();
    public String getAccountUrl();
    public String getAddDefaultQuery();

    public String getPublishMigrationTokenDialogUrl();
    public String getAcceptMigrationTokenDialogUrl();
    public String getTicketDataDirectory();
    /**
     * Combines an Intent and a directory path into one string result.
     */
    public String getTicketAddPostData(Intent intent, String dataDir);

    public boolean isAPKOverspread();
    public boolean isBillingCoinCtn();
    public boolean isPaypal();
    public boolean isjacket();

    public String getDialogNotificationUrl();

    public Intent getLaunchIntent(String appId);

    public String getC2dmSenderId();
    public boolean getEnableForegroundService();
 }
