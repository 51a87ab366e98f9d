/*
 * Connects the game menu controller to a TicketMenu and a GameLauncher for one Activity. init must
 * run first: it stores the activity, menu, launcher and game id and initializes the superclass
 * with the menu's URLs. It also decides whether this is a direct play and registers the load-URL
 * listener with the menu. The superclass then calls the overridden hooks, which forward to the
 * launcher, to the menu, or start avatar and purchase screens. The Handler binds to the
 * constructing thread's looper, so work posted from listener callbacks runs there.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.service.AvatarLaunchConfig;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.sns.GameMenuController;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.GameVersionDialog;
import com.norratro.utils.android.ProgressTask;
import com.norratro.utils.android.RuntimeLog;

public class TicketGameMenu extends GameMenuController
{
	/**
	 * Set only by init; getIntent, getActivity and getContext all dereference it, so calling them
	 * before init throws NullPointerException.
	 */
	private Activity activity3;
	private TicketMenu menu;
	private GameLauncher launcher;
	/**
	 * Game id from init, compared in onViewSwitch to tell a switch to the same game from a
	 * different one.
	 */
	private String appId2;
	private Handler handler = new Handler();
	/**
	 * When true, a type-2 load failure shows no dialog.
	 */
	private boolean suppressErrorDialog = false;
	/**
	 * Appended in hex when nonzero, e.g. 255 gives "ErrorCode:0xff".
	 */
	private int errorCode = 0;

	public TicketGameMenu()
	{
	}
	
	private Intent getIntent()
	{
		return activity3.getIntent();
	}
	
	private Activity getActivity() {
		return activity3;
	}

	private Context getContext()
	{
		return activity3;
	}
	
	private GameDataListener.OnFinishListener finishListener = new GameDataListener.OnFinishListener()
	{
	};
	/**
	 * Maps the menu's load result codes: 1 relaunches the menu from the fallback URL on the
	 * handler thread and marks it loaded. 0 relaunches the current app, 2 shows the update error,
	 * and other codes are ignored.
	 */
	private GameDataListener.OnLoadUrlListener loadUrlListener = new GameDataListener.OnLoadUrlListener()
	{
		public void onLoadUrl(int type) 
		{
			try
			{
				RuntimeLog.d("GameDataListener.OnloadUrlListener type:"+ type );
				switch (type) {
				case 1:
					handler.post(new Runnable()
					{
						public void run()
						{
							Activity act = getActivity();
							launchGame(act, menu.getFallbackUrl());
							menu.markLoaded();
						}
					});
					break;
				case 0:
					launcher.launchCurrentApp();
					break;
				case 2:
					handler.post( new Runnable()
					{
						@Override
						public void run()
						{
							String message = getContext().getString(PackageResource.getInstance().getIdentifier("string", "ggee_ticket_rpk_update_error"));
							if( errorCode != 0 )
							{
								message = message + "\nErrorCode:0x" + Integer.toHexString(errorCode);
							}
							if( !suppressErrorDialog )
							{
								DialogUtil.drawFinishDlg(null, getContext(), message, false, null);
							}
						}
					});
					break;
				default:
					break;
				}
			} catch ( Exception e ) {
				RuntimeLog.e("load error type:" + type + " e:" + e.toString() );
			}
		}
	};

	private GameDataListener.OnStateListener stateListener = new GameDataListener.OnStateListener()
	{
	};

	public void init( Activity activity,String gameId,String screenName,TicketMenu menu,GameLauncher launcher,
			boolean jsmVersionUp,int analyticsId,int tag)
	{
		try
		{
			activity3 = activity;
			this.menu = menu;
			this.launcher = launcher;
			this.appId2 = gameId;
			
			boolean hasPlaytype = false;
			boolean isDirectPlay = false;
			
			// For services 6 and 12, a playtype extra or jsmVersionUp makes this a direct play
			// passed to the superclass. For other services the same conditions only set
			// hasPlaytype, e.g. service 6 with playtype gives isDirectPlay true and hasPlaytype
			// false.
			if(	ServiceManager.getInstance().getServiceId() == 6	||
					ServiceManager.getInstance().getServiceId() == 12)
			{
				if( jsmVersionUp || getIntent().hasExtra("playtype") )
				{
					isDirectPlay = true;
				}
			}
			else
			{
				hasPlaytype = getIntent().hasExtra("playtype") || jsmVersionUp;
			}
			super.initWithOptions(activity, gameId, menu.getServerUrl(), screenName, menu.getFallbackUrl(),
					jsmVersionUp, tag, isDirectPlay );
			
			handleAction(analyticsId);

			// Either flag marks the launch done before the menu's listeners are registered.
			if( hasPlaytype || isDirectPlay)
			{
				this.onLaunchDone();
			}

			menu.initGame(loadUrlListener,finishListener);
			menu.setEventListener(stateListener);
			
			menu.setLoading(false);
			
			// Scheduled only for services other than 6 and 12, since hasPlaytype stays false for
			// those, and only if the menu allows a restart.
			if( hasPlaytype && menu.canRestart() )
			{
				scheduleDirectPlay();
			}
		}
		catch( Exception e )
		{
			// A failure anywhere in init is only logged; fields assigned before it keep their
			// values.
			RuntimeLog.e("TicketGameMenu init error e:"+ e );
		}
	}
	
	public void startGameMenu(Activity context) {
		launchGame(context, menu.getFallbackUrl());
	}
	
	public void setSuppressErrorDialog( boolean suppress )
	{
		suppressErrorDialog = suppress;
	}

	@Override
	public void onGameStart()
	{
		menu.resume();
	}

	@Override
	public void onGameFinish()
	{
		getActivity().finish();
	}

	@Override
	public void onGameReload()
	{
		launcher.launchCurrentApp();
	}

	@Override
	public void onAppIdReady( String appId )
	{
		// Parameters are read and cleared before opening the market, so they are delivered once.
		String[] arguments2 = getParameters();
		clearParameters();
		launcher.launchMarket(appId, arguments2 );
	}

	@Override
	public void onViewSwitch( String appId3 )
	{
		// The same game with no pending parameters just relaunches. Otherwise the parameters are
		// consumed, and a "playtype=inapp" entry routes through launchGame (which relaunches if
		// appId3 is the host app's id) instead of directly to launchRuntime.
		if( appId2.equals( appId3 ) && getParameters() == null )
		{
			launcher.launchCurrentApp();
		}
		else
		{
			String[] arguments2 = getParameters();
			clearParameters();
			
			boolean executeFlag = false;
			try
			{
				if( arguments2 != null )
				{
					for( String str : arguments2 )
					{
						if( str.equals( "playtype=inapp" ) )
						{
							executeFlag = true;
						}
					}

				}
			}
			catch (Exception e)
			{
				RuntimeLog.e("params error", e );
			}
			if( executeFlag )
			{
				launcher.launchGame(appId3, arguments2);
			}
			else
			{
				launcher.launchRuntime(appId3,arguments2);
			}
		}
	}

	@Override
	public void onAvatarLaunch()
	{
		RuntimeLog.d("launchAvatarPlatformAbstract");
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.setComponent(new ComponentName(getContext().getPackageName(), AvatarLaunchConfig.getAvatarInstallActivity()));
		
		try
		{
			// Pending parameters are sent once and cleared; otherwise an empty array, so the
			// receiver always gets an arguments extra.
			if( getParameters() != null )
			{
				intent.putExtra("arguments",getParameters());
				clearParameters();
			}
			else
			{
				intent.putExtra("arguments",new String[]{});
			}
		} catch (Exception e) {
			intent.putExtra("arguments",new String[]{});
		}

		try
		{
			// The result returns to the activity under request code 65545; a failed start is
			// ignored.
			activity3.startActivityForResult(intent, 65545);
		}
		catch( Exception e )
		{
		}
	}
	
	@Override
	public void onGameLaunch(String paymentId,String appId,String price)
	{
		// Opens the purchase screen with payment id, app id and price as extras, request code 0.
		RuntimeLog.D("openPurchaseViewAbstract() paymentId:" + paymentId + " appId:" + appId + " price:" + price);
		Intent intent = new Intent(getContext(),SocialWebPurchaseActivity.class);
		intent.putExtra("paymentId", paymentId);
		intent.putExtra("appId",appId);
		intent.putExtra("price",price);
		getActivity().startActivityForResult(intent,0);
	}

	@Override
	public void onSocialStart()
	{
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				menu.confirmInit();
			}
		};
		// Only a yes in the popup resets through menu.confirmInit; no listener is given for the
		// other choice.
		DialogUtil.showUIThreadYesNoPopup(handler, getContext(),
				PackageResource.getInstance().getIdentifier("string", "ggee_jacket_webview_game_init_message2"),
				onClickListener, null);
	}

	@Override
	public void onAvatarClear()
	{
		menu.resetAccount();
	}

	@Override
	public void onDialogConfirm()
	{
		RuntimeLog.d("verifyGameDataAbstract start");
		// Runs menu.getVerifyCode in the task's compute step, then shows the verified message for
		// 0 or the reinstall error for any other code.
		new ProgressTask(getContext(),new ProgressTask.ResultListener()
		{
			@Override
			public void onFinished(ProgressTask verifier, int result)
			{
				int messageID;
				if ( result== 0)
				{
					messageID = PackageResource.getInstance().getIdentifier("string","ggee_loader_verify_correct");
				}
				else
				{
					messageID = PackageResource.getInstance().getIdentifier("string","ggee_ticket_loader_reinstall_error");
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage( messageID );
				builder.setPositiveButton("OK",null);
				builder.show();
			}
		}, new ProgressTask.Action()
		{
			@Override
			public int compute()
			{
				return menu.getVerifyCode();
			}
		}).executeEX();
	}
	
	@Override
	public boolean handleMenuItem(Context context, int i, String str)
	{
		boolean isReturned;
		// Item 10 under launch type 2 shows the game and platform versions and returns false;
		// every other case defers to the superclass.
		if (AssetPathResolver.getLaunchType(context, null) == 2 && 10 == i)
		{
			new GameVersionDialog(context).showGameAndPlatformVersion(menu.getFallbackUrl(), launcher.getVersionName(context));
			isReturned = false;
		}
		else
		{
			isReturned = super.handleMenuItem(context, i, str);
		}
		return isReturned;
	}
}
