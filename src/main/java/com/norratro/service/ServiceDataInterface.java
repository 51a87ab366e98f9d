package com.norratro.service;

import android.content.Context;
import android.content.Intent;

import com.norratro.utils.noSdkProguardInterface;

public interface ServiceDataInterface extends noSdkProguardInterface{
    public String getMarketSearchBase();
    public String getFindMoreGameUrl(String loginId, String platformAppId);
    public String getFindMoreGamePackage();
    public int getServiceId();
    public String getScheme();
    public String getServerAddress();
    public String[] getOldCookieUrl();

    public String getCommonAppDir(String rpkDir);

    public String getMarketName();
    public boolean getIsRoTrial();
    public boolean getIsApkUpdateCheck();
    public boolean getIsCancelRPKDownload();
    public boolean getIsFinishRPKSizeOver();
    public boolean isSingleFinish();
    public String getShareUrl(Context context, String appName);
    public String getGameDataUpdateUrl();

    public String getLoginUrl();
    public String getAccountUrl();
    public String getAddDefaultQuery();

    public String getPublishMigrationTokenDialogUrl();
    public String getAcceptMigrationTokenDialogUrl();
    public String getTicketDataDirectory();
    public String getTicketAddPostData(Intent intent, String referder);

    public boolean isAPKOverspread();
    public boolean isBillingCoinCtn();
    public boolean isPaypal();
    public boolean isjacket();

    public String getDialogNotificationUrl();

    public Intent getLaunchIntent(String packageName);

    public String getC2dmSenderId();
    public boolean getEnableForegroundService();
 }
