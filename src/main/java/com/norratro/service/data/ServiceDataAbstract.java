package com.norratro.service.data;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceConstants;
import com.norratro.service.ServiceDataInterface;

/**
 * サーバー間のインターフェースの差異の増減を埋める
 * 
 */
public abstract class ServiceDataAbstract implements ServiceDataInterface
{
	public String getAddDefaultQuery()
	{
		return "";
	}

	public boolean getEnableForegroundService()
	{
		return true;
	}

	public String getMarketSearchBase()
	{
		return "market://details?id=";
	}

	/**
	 * Only "avatar" and "rootdir" give a path. "rootdir" yields storageDir + "a/<region>/",
	 * "avatar" also appends the avatar platform app id and "/", and any other key yields "". A
	 * null key throws at equals.
	 */
	public String getCommonAppDir(String aKey)
	{
		String rootdir = ServiceConstants.storageDir
				+ "a/" + RegionManager.getInstance().getRegionString()
				+ "/";
		if (aKey.equals("avatar"))
		{
			rootdir += RegionManager.getInstance().getAvatarPlatformAppID() + "/";
		}
		else if (aKey.equals("rootdir"))
		{
			// なにもしない
		}
		else
		{
			rootdir = "";
		}
		return rootdir;
	}

	public String getDialogNotificationUrl()
	{
		return "";
	}
	public String getPublishMigrationTokenDialogUrl()
	{
		return "";
	}
	public String getAcceptMigrationTokenDialogUrl()
	{
		return "";
	}
}
