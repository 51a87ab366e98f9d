/*
 * Asks a server whether this build may run and, if not, shows a blocking dialog. checkAppVersion
 * builds a versionInfo URL from the region host, service id, app id and versionCode, then fetches
 * it with requestVersionInfo. It parses the JSON into VersionInfo and compares the required app
 * and SDK versions with the installed package. A needed update shows the market dialog and a
 * nonzero serviceMode shows the maintenance dialog; either returns false. The fetch blocks the
 * calling thread, while dialogs are posted with runOnUiThread so they reach the UI thread
 * whichever thread calls.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.norratro.service.PackageResource;
import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnector;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AppVersionChecker 
{
	public AppVersionChecker()
	{
	}
	
	/**
	 * Returns false only after scheduling a dialog; result stays true, so every other path,
	 * including any exception, lets the app continue.
	 */
	public boolean checkAppVersion( final Activity activity )
	{
		boolean result = true;
		try
		{
			PackageManager packageManager = activity.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			int versionCode = packageInfo.versionCode;
			
			// e.g. host H, service 6, app "42" and versionCode 17 give H +
			// "jacket/1.0.0/rest/versionInfo/6/42/17".
			String checkUrl = RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTP) + "jacket/" + "1.0.0" + "/rest/versionInfo/"+
				ServiceManager.getInstance().getServiceId() + "/" + 
				ServiceManager.getInstance().getAppId() + "/" +
				versionCode;
			
			RuntimeLog.d("check url:"+ checkUrl);
			
			// A failed request yields "", so the JSONObject constructor throws and the catch lets
			// the app start.
			String json = requestVersionInfo( activity, checkUrl );
			
			RuntimeLog.d("json:" + json);
			
			final VersionInfo versionInfo = new VersionInfo( json );
			versionInfo.parse();
			
			// both checks run so that each one logs its result
			if( isUpdateAppVersion(activity,versionInfo.getAppVersion()) |
					isUpdateSdkVersion(activity,versionInfo.getSdkVersion()) )
			{
				// The method returns false at once and does not wait for the dialog to be shown or
				// answered.
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showInitErrorDialog(activity);
					}
				});
				return false;
			}
			
			// Only reached when no update is required, because that branch returns first; the
			// server's message text is shown as sent.
			if( versionInfo.getServiceMode() != 0 )
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						showMaintenanceDialog( activity, versionInfo.getMessage() );
					}
				});
				return false;
			}
		} catch (Exception e) {
			RuntimeLog.e("check AppVersion error", e);
		}
		return result;
	}
	
	/**
	 * Non-cancelable dialog whose single button opens this package's market page and finishes the
	 * activity, so the outdated build cannot be used.
	 */
	private void showInitErrorDialog( final Activity activity )
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setCancelable( false );
			builder.setOnKeyListener( new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					// Consuming the search key keeps it from acting while the dialog is up; other
					// keys fall through, and setCancelable(false) already stops back from
					// dismissing it.
					if( keyCode== KeyEvent.KEYCODE_SEARCH )
					{
						return true;
					}
					return false;
				}
				
			});
			// Replaces the %%market_name%% placeholder in the template with the market name, which
			// also labels the button.
			String messageError = activity.getString(
					PackageResource.getInstance().getIdentifier("string", "ggee_ticket_loader_init_error"))
					.replaceAll("%%market_name%%", ServiceManager.getInstance().getMarketName());
			builder.setMessage(messageError);
			builder.setPositiveButton(ServiceManager.getInstance().getMarketName(),
					new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(
							ServiceManager.getInstance().getMarketSearchBase() + activity.getPackageName() ) );
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
					{
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
					activity.startActivity(intent);
					activity.finish();
				}
			});
			builder.show();
		} catch (Exception e) {
			RuntimeLog.e( e );
		}
	}
	
	/**
	 * Shows the server message above an inflated layout; OK finishes the activity so the app does
	 * not proceed during maintenance.
	 */
	private void showMaintenanceDialog( final Activity activity, String message )
	{
		try
		{
			LayoutInflater inflater = activity.getLayoutInflater();
			View layout = inflater.inflate(
					PackageResource.getInstance().getIdentifier("layout", "ggee_maintenance_layout"),null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder( activity );
			builder.setCancelable( false );
			builder.setOnKeyListener( new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
					if( keyCode== KeyEvent.KEYCODE_SEARCH )
					{
						return true;
					}
					return false;
				}
			});
			builder.setMessage(message);
			builder.setView(layout);
			builder.setPositiveButton(
					PackageResource.getInstance().getIdentifier("string", "ggee_MainFinish_OKButton"),
					new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		catch(Exception e)
		{
			RuntimeLog.e( e );
		}
	}
	
	/**
	 * Returns the UTF-8 body of a 2xx response, or "" when open reports nonzero, the status is not
	 * 2xx, or anything throws.
	 */
	private String requestVersionInfo( Activity activity, String url )
	{
		String result = "";
		try
		{
			HttpConnector httpUtil = new HttpConnector(0);
			httpUtil.setTag(-1);
			httpUtil.setContext( activity );
			httpUtil.setTimeouts(5000, 10000);
			int nOpen = httpUtil.open(url, 0, 0, 0);
			if(nOpen != 0)
			{
				RuntimeLog.d("httpUtil init error");
				return result;
			}
			httpUtil.connect();
			if ( httpUtil.getResponseCode() / 100 == 2 ) {
				byte[] bodyContentByte = null;
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// The body arrives in chunks: each pass appends the current chunk and requests the
				// next, stopping once getBytesRead reports zero or less.
				while( true )
				{
					int len = httpUtil.getBytesRead();
					if( len <= 0 )
					{
						break;
					}
					bodyContentByte = httpUtil.getBody();
					outputStream.write(bodyContentByte);
					httpUtil.readNextBody();
				}
				result = new String( outputStream.toByteArray(), "UTF-8");
			}
		}
		catch( Exception e )
		{
			RuntimeLog.e("getResponse error", e );
		}
		return result;
	}

	/**
	 * True when the server's appVersion as an integer exceeds the installed versionCode, e.g. "18"
	 * against 17. Null or empty counts as 0 (no update), and a non-numeric value throws and yields
	 * false.
	 */
	private boolean isUpdateAppVersion( Activity activity, String version )
	{
		boolean isupdate = false;
		try
		{
			RuntimeLog.d("isUpdateAppVersion: " + version);
			int appVersion = 0;
			if( version != null && version.length() != 0 )
			{	
				appVersion = Integer.parseInt( version );
			}
			PackageManager packageManager = activity.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
			int versionCode = packageInfo.versionCode;
			RuntimeLog.d("packageInfo.versionCode: "+ versionCode);
			if( versionCode < appVersion )
			{
				isupdate = true;
			}
		}
		catch( Exception e )
		{
			RuntimeLog.e("isUpdateAppVersion error", e );
		}
		return isupdate;
	}
	
	/**
	 * Strips non-digits from versionName before comparing, so "1.2.3" becomes 123 and a required
	 * 124 means update. A name with no digits gives "" and parseInt throws, yielding false.
	 */
	protected boolean isUpdateSdkVersion( Activity activity, int requiredSdkVersion )
	{
		boolean isUpdate = false;
		try
		{
			RuntimeLog.d("isUpdateSdkVersion: " + requiredSdkVersion);

			String sdkVersionC = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA).versionName;
			
			sdkVersionC = sdkVersionC.replaceAll("[^0-9]", "");
			int sdkVersion = Integer.parseInt(sdkVersionC);
			RuntimeLog.d("sdkVersion: " + sdkVersion);

			if (sdkVersion < requiredSdkVersion)
			{
				isUpdate = true;
			}
		}
		catch( Exception e )
		{
			RuntimeLog.e("isUpdateSdkVersion error", e );
		}
		return isUpdate;
	}

	/**
	 * Wraps the server response; the constructor only parses the text, and parse() must run before
	 * the getters, which otherwise return null or 0.
	 */
	class VersionInfo
	{
		private final JSONObject json;
		private String appVersion;
		private int sdkVersion;
		private int serviceMode;
		private String message;
		
		public VersionInfo( String jsonStr ) throws JSONException
		{
			json = new JSONObject( jsonStr );
		}
		
		public void parse() throws JSONException
		{
			// All four keys under "app" are required; a missing one throws JSONException and
			// checkAppVersion lets the app continue.
			appVersion = json.getJSONObject("app").getString("appVersion");
			sdkVersion = json.getJSONObject("app").getInt("sdkVersion");
			serviceMode = json.getJSONObject("app").getInt("serviceMode");
			message = json.getJSONObject("app").getString("message");
		}
		
		public String getAppVersion()
		{
			return appVersion;
		}
		
		public int getSdkVersion()
		{
			return sdkVersion;
		}
		
		public int getServiceMode()
		{
			return serviceMode;
		}
		
		public String getMessage()
		{
			return message;
		}
	}
}
