/*
 * Default TicketMenu with empty hooks, permissive flags and a verify code of 0. resetAccount wipes
 * local data and sets restartPending; restartApp then relaunches the app, and does nothing until a
 * reset has run. The context must be an Activity, because resetAccount casts it for its finish
 * dialog.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.service.PackageResource;
import com.norratro.utils.FileUtil;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;

import java.io.File;
import java.util.List;

public abstract class TicketMenuBase implements TicketMenu
{	
	private Context context;
	/**
	 * Set at the start of resetAccount, so it stays true even if the wipe later fails.
	 */
	private boolean restartPending = false;
	
	public TicketMenuBase( Context context )
	{
		this.context = context;
	}
	
	protected Context getContext()
	{
		return context;
	}
	
	@Override
	public void restartApp()
	{
		if( restartPending )
		{
			RuntimeLog.d("all delete restart");
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager packageManager = getContext().getPackageManager();
			// Searches all launcher entries for this package's activity; if several match, the
			// last one wins.
			List<ResolveInfo> list =  packageManager.queryIntentActivities(intent, 0);
			String className = null;
			
			for(int i=0; i<list.size(); i++){
				ResolveInfo info = list.get(i);
				if( (info.activityInfo.packageName).equals(getContext().getPackageName()) ){
					className = info.activityInfo.name;
				}
			}
			
			if ( className != null){
				Intent intent2 = new Intent(Intent.ACTION_MAIN);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				intent2.setClassName(getContext().getPackageName(), className);
				getContext().startActivity(intent2);
				// Killing the process after startActivity makes the relaunch start fresh, so
				// nothing held in memory from before the wipe survives.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	@Override
	public void finishActivity()
	{
	}

	@Override
	public void setLoading(boolean isEnabled)
	{
	}

	@Override
	public void setEventListener(GameDataListener.OnStateListener listener)
	{
	}

	@Override
	public void launchAvatarPlatform()
	{
	}

	@Override
	public void resume()
	{
	}

	@Override
	public void markLoaded()
	{
	}

	@Override
	public void confirmInit()
	{
	}

	@Override
	public void resetAccount()
	{
		try
		{
			RuntimeLog.d("resetAccount start");
			restartPending = true;
			ApplicationInfo applicationInfo = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), 0);
			// Deletes the databases and cache folders under dataDir, then preferences; any
			// exception stops the remaining steps silently.
			File database = new File( applicationInfo.dataDir.concat(File.separator).concat("databases").concat(File.separator) );
			FileUtil.deleteRecursively( database );
			File cache = new File( applicationInfo.dataDir.concat(File.separator).concat("cache").concat(File.separator) );
			FileUtil.deleteRecursively( cache );
			PreferenceStore.clearAll(getContext());
			// The finish dialog is shown before cookies are cleared.
			DialogUtil.drawFinishDlg( (Activity)getContext(), getContext(), getContext().getString(
					PackageResource.getInstance().getIdentifier("string", "ggee_ticket_rpk_all_uninstall_complete")), true, null);
			
			// Cookies are only removed on API 19 and up; older devices keep web cookies.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		        CookieManager.getInstance().removeSessionCookie();
		        CookieManager.getInstance().removeAllCookie();
		        CookieSyncManager.getInstance().sync();
		    }
			
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause()
	{
	}

	@Override
	public boolean canRelaunch()
	{
		return true;
	}
	
	@Override
	public boolean isGameRunning()
	{
		return false;
	}
	
	@Override
	public int getVerifyCode()
	{
		return 0;
	}
	
	@Override
	public boolean canRestart()
	{
		return true;
	}
}
