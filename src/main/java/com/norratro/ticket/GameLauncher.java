/*
 * Operations to start the current app, another game via the runtime or its market page, plus
 * version lookup and an offline switch.
 */
package com.norratro.ticket;

import android.content.Context;

public interface GameLauncher
{
	public String getVersionName( Context context );
	public void launchCurrentApp();
	public void launchRuntime(String appId,String[] args);
	public void setOffline(boolean isEnabled);
	public void launchMarket(String appId,String[] args);
	public void launchGame(String appId,String[] args);
}
