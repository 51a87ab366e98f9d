/*
 * Does the work for a fired alarm on an IntentService worker thread, either posting a status-bar
 * notification or opening AlarmActivity as a dialog. startInService, called from the receiver,
 * acquires a shared partial wake lock and starts this service with the alarm intent.
 * onHandleIntent dispatches on the intent action and releases the lock in its finally block,
 * pairing each acquire with one release. Notifications with a "banner" extra go through
 * shouldNotify, showBannerNotification and createBannerIntent; all others go through
 * showNormalNotification.
 */
package com.norratro.alarm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.LauncherActivityResolver;
import com.norratro.utils.android.NotificationBuilder;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;

/**
 * {@link AlarmReceiver}から呼ばれる、IntentServiceクラス。
 * IntentServiceはintentを別スレッドとして実行する。
 *
 */
public class AlarmReceiverService extends IntentService {

    /**
     * Static, so the lock that startInService acquires is the same one released in onHandleIntent;
     * it is created once and then reused. A wake lock from newWakeLock is reference counted by
     * default, so overlapping alarms each add one hold and each handled intent removes one.
     */
    protected static PowerManager.WakeLock wakeLock;

    public AlarmReceiverService() {
        super("");
        RuntimeLog.d("********** AlarmReceiverService create");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            Context context = getApplicationContext();

            // The two actions exclude each other, so at most one branch runs; an intent with any
            // other action only releases the lock.
            if (intent.getAction().equals(AlarmConstans.INTENT_ACTION_NOTIFICATION)) {
                // ステータスバーへの通知の場合
                showNotification(context, intent);
            }
            if (intent.getAction().equals(AlarmConstans.INTENT_ACTION_DIALOG)) {
                // ダイアログ表示の場合、AlarmActivityを起動する。
                Intent ac = new Intent(context, AlarmActivity.class);
                // The extras, such as msg, ltype and appid, are copied so that AlarmActivity can
                // read them; NEW_TASK is required to start an activity from a service.
                ac.putExtras(intent.getExtras());
                ac.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(ac);
            }
        } finally {
            // Runs even if handling the intent throws, so the device can sleep again once the
            // intent is handled.
            wakeLock.release();
        }

    }

    /**
     * Intentを別スレッドとして実装する。
     * AlarmReceiverのonReceiveからのみ呼び出される。
     *
     * startService(Intent service)::後動処理サービス(AlarmReceiverServiceのComponentName)起動を行う。
     *
     *
     * @param context
     * @param intent
     */
    public static void startInService(Context context, Intent intent) {
        RuntimeLog.d("runIntentInService start");
        // スレッドが完了する前に、スリープに移行させない
        // すでにロックを生成済みかをチェック
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ALARM_LIB");
        }
        // Acquired before startService so that the device stays awake between the broadcast
        // returning and onHandleIntent running.
        wakeLock.acquire();
        // Retargets the received intent to this service while keeping its action and extras.
        intent.setClassName(context, AlarmReceiverService.class.getName());
        context.startService(intent);
    }

    /**
     * 通知メッセージをステータスバーに設定する。
     * <li>バナーが設定されていた場合はバナー入り通知を使う。
     * <li>それ以外の場合は通常通知。
     *
     * @param context コンテキスト
     * @param intent インテント
     */
    private void showNotification(Context context, Intent intent) {
        RuntimeLog.d("setNotification");
        // intentにバナー通知用のキー情報が含まれるかどうかで判別
        if (intent.hasExtra("banner")) {
            // 自身のアプリか外部アプリか判定し正当な場合のみ出力
            if (shouldNotify(context, intent)) {
                // Banner alarms can carry another app's id, so they are shown only when
                // shouldNotify accepts them; plain notifications are shown without that check.
                showBannerNotification(context, intent);
            }
        } else {
            showNormalNotification(context, intent);
        }
    }

    /**
     * 通常通知を表示する。
     *
     *
     * @param context コンテキスト
     * @param intent インテント
     */
    private void showNormalNotification(Context context, Intent intent) {
        RuntimeLog.d("setNormalNotification");
        Context appContext = context.getApplicationContext();
        String msg = intent.getStringExtra("msg");
        int id = intent.getIntExtra("id", 0);
        int launchType = intent.getIntExtra("ltype", 0);
        String appId = intent.getStringExtra("appid");
        NotificationManager notificationManager = (NotificationManager) appContext
                        .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClassName(context, LauncherActivityResolver.getLauncherClassName(context));
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (appId != null) {
            launchIntent.putExtra("appid", appId);
        }
        if (launchType == AlarmConstans.LAUNCH_TYPE_GAME) {
            launchIntent.putExtra("playtype", "direct");
        }
        // The alarm id serves as the request code, and FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent for that id, so a tap carries this intent's extras.
        PendingIntent contentIntent =
                        PendingIntent.getActivity(appContext, id, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long currentTime = System.currentTimeMillis();
        Notification notification =
                        NotificationBuilder.createNotification(appContext, id, msg, currentTime, contentIntent);
        // Notifying with the alarm id replaces any notification already shown for the same alarm.
        notificationManager.notify(id, notification);
    }

    /**
     * バナー入り通知を表示する。
     *
     * @param context コンテキスト
     * @param intent インテント
     */
    private void showBannerNotification(Context context, Intent intent) {
        try {
            Context appContext = context.getApplicationContext();
            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("msg");
            String bannerUrl = intent.getStringExtra("banner");
            String appId = intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
            // A banner without an appid is not shown.
            if (appId != null) {
                // A banner whose appid differs from this app's id is marked as a trial.
                boolean isTrial = ! ServiceManager.getInstance().getAppId().equals(appId);
                long currentTime = System.currentTimeMillis();
                Notification notification =
                                NotificationBuilder.createBannerNotification(appContext, id, title, message, bannerUrl,
                                                currentTime, isTrial, createBannerIntent(context, intent));
                NotificationManager notificationManager = (NotificationManager) appContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(id, notification);
                // The tracking setup and the page view are made between lock and unlock with this
                // class's name. Example: appid "app1" and id 7 record "app1/alarm_banner/7".
                TrackingUtil.lock(getClass().getSimpleName());
                TrackingUtil.setContext(context.getApplicationContext());
                TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
                TrackingUtil.trackPageView(appId + "/alarm_banner/" + id);
                TrackingUtil.unlock(getClass().getSimpleName());
            }
        } catch (Exception e) {
            RuntimeLog.e("setBannerNotification error", e);
        }
    }

    /**
     * バナー通知用のインテントを生成する。
     * <li>自身のアプリの場合、自身のメインアクティビティを呼び出す。appidをセットし、playtypeをdirectにする。
     * <li>それ以外の場合、トライアル用アクティビティを呼び出す。
     *
     * @param context コンテキスト
     * @param intent インテント
     * @return 生成したインテント
     */
    private PendingIntent createBannerIntent(Context context, Intent intent) {
        PendingIntent contentIntent;
        try {
            Context appContext = context.getApplicationContext();
            String appId = intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
            // For this app, a tap opens the launcher activity with playtype=direct; for any other
            // app, it opens a trial activity loaded by class name, with alarm=true.
            if (ServiceManager.getInstance().getAppId().equals(appId)) {
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                launchIntent.setClassName(context, LauncherActivityResolver.getLauncherClassName(context));
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.putExtra("appid", appId);
                launchIntent.putExtra("playtype", "direct");
                contentIntent =
                                PendingIntent.getActivity(appContext, id, launchIntent,
                                                PendingIntent.FLAG_CANCEL_CURRENT);
            } else {
                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                // If that class cannot be loaded, Class.forName throws and the catch returns a
                // null PendingIntent.
                launchIntent.setClass(context, Class.forName("com.norratro.webgame.TrialActivity"));
                launchIntent.putExtra("appid", appId);
                launchIntent.putExtra("alarm", true);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                contentIntent = PendingIntent.getActivity(appContext, id, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
        } catch (Exception e) {
            RuntimeLog.e("getIntent error", e);
            contentIntent = null;
        }
        return contentIntent;
    }

    /**
     * 外部アプリの通知か、正しいappIdを含んでいるかを判定する。
     * <li>自アプリの場合はアラームIDの判定はせず、通知を出力する。
     * <li>外部アプリの場合はアラームIDに対応するグローバルアラームIDが自アプリのappIdと一致すれば
     * 正当な外部アラームであると判定する。
     *
     * @param context コンテキスト
     * @param intent インテント
     * @return true:外部通知判定、false:外部通知禁止
     */
    private boolean shouldNotify(Context context, Intent intent) {
        boolean ret = true;
        try {
            String appId = intent.getStringExtra("appid");
            int id = intent.getIntExtra("id", 0);
            // An alarm for this app is accepted without checking the alarm id.
            if (ServiceManager.getInstance().getAppId().equals(appId)) {
                return ret;
            }
            // For another app's alarm, the global alarm id looked up for this alarm id must equal
            // this app's id. Example: own app "A", alarm appid "B", id 3 is accepted only if the
            // lookup for "3" returns "A".
            String globalAlarmId = AlarmUtil.getGlobalAlarmId(String.valueOf(id));
            RuntimeLog.d("appid:" + appId);
            RuntimeLog.d("globalId:" + globalAlarmId);
            if (ServiceManager.getInstance().getAppId().equals(globalAlarmId)) {
                return ret;
            }
        } catch (Exception e) {
            // Errors are logged and count as a rejection.
            RuntimeLog.e("isNotification error", e);
        }
        RuntimeLog.d("isNotification false");
        return false;
    }

}
