/*
 * Parses coin amounts out of display text, posts the coin charge success and recovery
 * notifications, and builds the coin charge URL. All members are static, so the recovery flag and
 * the cached monetary unit are shared by every caller. The recovery notification is posted and
 * cancelled on the main looper, but its flag changes at once on the calling thread. The success
 * notification loads the monetary unit from a string resource only while none is cached, and
 * setMonetaryUnit can preset it.
 */
package com.norratro.purchase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.NotificationBuilder;
import com.norratro.utils.service.ResourceLoader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoinChargeNotifier {

  /**
   * UTF-8 bytes of the characters that bound the character range in parseCoinValue's second
   * pattern; coinSymbolFull's character is removed from the text before any matching.
   */
  private static final byte[] coinSymbolStart = new byte[]{-17, -68, -112};
  private static final byte[] coinSymbolEnd = new byte[]{-17, -68, -103};
  private static final byte[] coinSymbolFull = new byte[]{-17, -68, -116};
  /**
   * Set by showRecoveryNotification and cleared by cancelRecoveryNotification before their posts
   * run, so isRecoveryPending can change before the notification itself does.
   */
  private static boolean recoveryPending = false;
  /**
   * An empty or null value means the unit has not been loaded yet.
   */
  private static String monetaryUnit = "";


  /**
   * Returns -1 for null or empty text, for text with no match, and when any step throws, such as
   * Integer.parseInt on a run too long for an int. For example, "1,200 coins" loses its comma, and
   * the first pattern finds 1200.
   */
  public static int parseCoinValue(String coinText) {
    RuntimeLog.d("getCoinIntValue() coinText:" + coinText);

    int val = -1;
    if(coinText != null && coinText.length() != 0) {
      try {
        String coinString = coinText;
        // replaceAll treats its first argument as a regular expression, so the symbol string is
        // matched as a pattern.
        coinString = coinString.replaceAll(",", "").replaceAll(new String(coinSymbolFull, "UTF-8"), "");
        Matcher matcher = Pattern.compile("([0-9]+)").matcher(coinString);
        // The first pass looks for ASCII digits. The second pass runs only if the first finds
        // none, and it looks for a run from the encoded character range.
        for (int i = 0; i < 2; ++i) {
          if (1 == i) {
            matcher =  Pattern.compile("([" + new String(coinSymbolStart, "UTF-8") + "-" 
                + new String(coinSymbolEnd, "UTF-8") + "]+)").matcher(coinString);
          }
          // Only the first run is used, so "12 for 300" gives 12.
          if (matcher.find()) {
            val = Integer.parseInt(matcher.group(0));
            break;
          }

        }
      } catch (Exception e) {
        RuntimeLog.d("getCoinIntValue() Exception e:" + e.toString());
      }
    }

    RuntimeLog.d("getCoinIntValue() val:" + val);
    
    return val;
  }


  public static void showChargeSuccessNotification(Context context) {
    RuntimeLog.v("showNotificationCoinChargeSuccess()");

    long when = System.currentTimeMillis();
    // The cast keeps the low 32 bits of the time, so calls made in different milliseconds get
    // different notification ids.
    final int id = (int) when;
    postChargeSuccessNotification(context, id, when);
  }


  /**
   * @param id notification id
   */
  public static void showChargeSuccessNotificationWithId(Context context, int id) {
    RuntimeLog.v("showNotificationCoinChargeSuccess() id:" + id);

    long when = System.currentTimeMillis();
    postChargeSuccessNotification(context, id, when);
  }


  /**
   * Any failure is logged, and no notification is posted.
   */
  private static void postChargeSuccessNotification(Context context, int id, long when) {
    RuntimeLog.v("showNotificationCoinChargeSuccessSub() id:" + id + " when:" + when);
    try {
      String appId = ServiceManager.getInstance().getAppId();
      try {
        // A non-numeric app id is replaced by the empty string before it reaches getLaunchIntent.
        Integer.parseInt(appId);
      } catch (Exception e) {
        // if appId is something wrong then set default appId
        appId = "";
      }

      RuntimeLog.v("showNotificationCoinChargeSuccess() appId:" + appId);
      // launch game when user tap this notification
      if (null == monetaryUnit || 0 == monetaryUnit.length()) {
        // If the resource is missing, getIdentifier returns 0 and getString throws. The outer
        // catch then logs the error, and nothing is posted.
        monetaryUnit = context.getString(
            context.getResources().getIdentifier("ggee_monetary_unit", "string", context.getPackageName()));
      }
      String message = context.getString(
          context.getResources().getIdentifier("ggee_notification_msg_coin_charge_success", "string", context.getPackageName()), monetaryUnit);
      // Passing id as the request code keeps each notification's PendingIntent separate.
      PendingIntent contentIntent = PendingIntent.getActivity(context, id, ServiceManager.getInstance().getLaunchIntent(appId), 
      Intent.FLAG_ACTIVITY_NEW_TASK);

      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.notify(id, NotificationBuilder.build(context, id, message, System.currentTimeMillis(), contentIntent));
    } catch (Exception e) {
      RuntimeLog.e("showNotificationCoinChargeSuccess() Exception e:" + e.toString());
    }
  }


  public static void showRecoveryNotification(final Context context, final int id, final long when) {
    recoveryPending = true;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        RuntimeLog.v("showNotificationRecovery() id:" + id + " when:" + when);
        try {
          String message = context.getString(
              context.getResources().getIdentifier("ggee_notification_msg_coin_charge_recovery", "string", context.getPackageName()));
          Intent it = new Intent();
          PendingIntent contentIntent = PendingIntent.getActivity(context, 0, it, 0);
          NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          Notification n = NotificationBuilder.build(context, id, message, System.currentTimeMillis(), contentIntent);
          // Assigning the flags replaces any flags the builder set, so the notification stays
          // ongoing until cancelRecoveryNotification is called with the same id.
          n.flags = Notification.FLAG_ONGOING_EVENT;
          nm.notify(id, n);
        } catch (Exception e) {
          RuntimeLog.e("showNotificationRecovery()", e);
        }
      }
    });
  }


  /**
   * id must be the one passed to showRecoveryNotification.
   */
  public static void cancelRecoveryNotification(final Context context, final int id) {
    recoveryPending = false;
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      public void run() {
        NotificationManager nm = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
      }
    });
  }


  public static boolean isRecoveryPending() {
    return recoveryPending;
  }


  /**
   * Builds the coin charge URL below the store's "game/" path.
   * 
   * @param context {@link Context}
   * @return the resolved charge URL
   *  
   *  @see ResourceLoader#resolvePath(Context, String, boolean, boolean)
   */
  public static String buildChargeUrl(Context context){
    // Initialises the loader before resolvePath uses it.
    ResourceLoader.init(context);
    String urlBase = ServiceUrls.getStoreUrl() + "game/";
    return ResourceLoader.resolvePath(context, urlBase, true, true);
  }

  
  public static void setMonetaryUnit(String mu) {
    monetaryUnit = mu;
  }
}
