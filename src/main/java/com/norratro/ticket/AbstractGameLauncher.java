/*
 * Decides how to start a game from its appId. The host app's own id relaunches the current app.
 * Other ids go through a scheme URI handled by a runtime. If no activity takes that URI, it falls
 * back to an in-app web trial (certain service ids plus a "playtype=inapp" argument) or to the
 * market listing. Subclasses supply launchCurrentApp and setOffline. Every activity is started
 * from the stored Context with FLAG_ACTIVITY_NEW_TASK, which Android requires when that context is
 * not an Activity, and failures are caught rather than thrown to callers.
 */
package com.norratro.ticket;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webgame.TrialActivity;

public abstract class AbstractGameLauncher implements GameLauncher
{
	/**
	 * Context kept for the launcher's lifetime; every intent here is started from it.
	 */
	private Context appContext;

	protected AbstractGameLauncher(Context appContext)
	{
		this.appContext = appContext;
	}

	protected Context getContext()
	{
		return appContext;
	}

	/**
	 * Opens TrialActivity for appId only when the service id is 1, 6, 11 or 12, recording a page
	 * view first. Returns true once started, and false for other services or if anything throws,
	 * so the caller can fall back to the market.
	 */
	private boolean launchDirectWebGame( String appId )
	{
		try
		{
			int serviceId = ServiceManager.getInstance().getServiceId();
			if( serviceId == 1 ||
					serviceId == 6 ||
					serviceId == 11 ||
					serviceId == 12 )
			{
				Intent intent = new Intent( getContext(),TrialActivity.class );
				intent.putExtra("appid",appId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				TrackingUtil.trackPageView(appId + "/start_inapp_webgame");
				getContext().startActivity( intent );
				return true;
			}
		} catch ( Exception e ) {
			RuntimeLog.e("launchDirectWebGame error", e );
		}
		return false;
	}

	@Override
	public void launchMarket(String appId,String[] args)
	{
		try
		{
			Intent openMarketIntent = null;
			RuntimeLog.d("launchDirectMarket:" + appId);
			// The host app's own listing is the search base plus this package name; any other app
			// uses base + ticket id + appId, e.g. base B, ticket T and appId "42" give B + T +
			// "42".
			if( ServiceManager.getInstance().getAppId().equals( appId ))
			{
				openMarketIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(
						ServiceManager.getInstance().getMarketSearchBase() + appContext.getPackageName() ) );
			}
			else
			{
				String ticketId = AssetPathResolver.getTicketId(getContext());
				openMarketIntent = new Intent( Intent.ACTION_VIEW, Uri.parse(
						ServiceManager.getInstance().getMarketSearchBase() + ticketId + appId ) );
			}
			openMarketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// CLEAR_TASK is only added above API 10, so older devices get NEW_TASK alone.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
			{
				openMarketIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			if( args != null )
			{
				openMarketIntent.putExtra("arguments",args);
			}
			// Any failure here, including no app handling the market URI, is swallowed, so callers
			// get no signal.
			getContext().startActivity(openMarketIntent);
		}
		catch( Exception e )
		{
		}
	}

	@Override
	public void launchRuntime( final String appId,final String[] arguments2 )
	{
		// executeFlag records a request for in-app play; arguments is a local reference, so
		// dropping it leaves the caller's array untouched.
		boolean executeFlag = false;
		String[] arguments = arguments2;
		try
		{
			if( arguments != null )
			{
				// A "playtype=inapp" entry discards the whole array, so neither the runtime intent
				// nor the market fallback receives arguments. A null element throws and is logged,
				// keeping the flags set so far.
				for( String str : arguments )
				{
					if( str.equals( "playtype=inapp" ) )
					{
						executeFlag = true;
						arguments = null;
					}
				}

			}
		}
		catch (Exception e)
		{
			RuntimeLog.e("params error", e );
		}
		try {
			RuntimeLog.d("launchDirectRuntime:" + appId);
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			String dataString = ServiceManager.getInstance().getScheme() + "://" + "launch" + "/" + appId + "/";

			intent.setData(Uri.parse(dataString));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("playtype", "direct");
			if( arguments != null )
			{
				intent.putExtra("arguments",arguments);
			}
			// When no activity handles the URI, startActivity throws ActivityNotFoundException and
			// the catch below picks a fallback.
			getContext().startActivity(intent);
		} catch ( Exception e ) {
			// runtime not available: try the in-app web game, else open the market
			if( executeFlag )
			{
				if( launchDirectWebGame( appId ) )
				{
					return;
				}
			}
			// Reached when in-app play was not requested or the web trial could not start; in the
			// in-app case arguments is already null here.
			launchMarket(appId, arguments);
		}
	}

	/**
	 * Ignores its arguments and just relaunches the current app.
	 */
	public void launchCurrentAppFromArgs(final Object... args)
	{
		launchCurrentApp();
	}

	@Override
	public void launchGame(String appId,String[] arguments)
	{
		// The host app's own id goes to launchCurrentApp; all others take launchRuntime with its
		// fallbacks.
		if( ServiceManager.getInstance().getAppId().equals( appId ))
		{
			launchCurrentApp();
		}
		else
		{
			launchRuntime(appId, arguments);
		}
	}
	
	@Override
	public String getVersionName( Context context )
	{
		// Returns "" when the package lookup throws.
		String version6="";
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			version6 = packageInfo.versionName;
		} catch (Exception e) {
		}
		return version6;
	}
}
