package jp.privavio.tracking.sp.android.unity;

import android.app.Activity;

import jp.privavio.tracking.sp.android.PrivaVioConnector;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * Unity用接続クラス.
 *
 */
public final class UnityConnector {

	/**<p>
	 * Constructor.
	 * </p>
	 */
	private UnityConnector() {}

	/**<p>
	 * Initialize.
	 * </p>
	 * @param activity 実行Activity
	 * @param deviceId デバイスID
	 * @param hashlized デバイスIDをハッシュ化するか（"true"/"false"）
	 */
	public static void init(
			final Activity activity,
			final String deviceId,
			final String hashlized) {
		// Boolean.valueOf returns true only for "true" in any case. Null or any other text gives
		// false.
		MetaDataProxy.putString(activity, MetaData.deviceId, deviceId);
		MetaDataProxy.putBoolean(activity, MetaData.hash, Boolean.valueOf(hashlized));
	}

	/**<p>
	 * Unity用送信メソッド.
	 * </p>
	 * @param activity 実行Activity
	 * @param accessCode アクセスコード
	 * @param javaScriptLink 未使用
	 */
	public static void track(
			final Activity activity,
			final String accessCode,
			final String javaScriptLink) {
		// Every entry point stores the access code before its call, replacing any earlier value.
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		// Logger is set up only in track, not in the event or course methods.
		Logger.setup(activity);
		// If called off the UI thread, tracking is queued and this method returns before it runs.
		activity.runOnUiThread(new Runnable() {
			/* インターセプタなしで送信 */
			@Override
			public void run() {
			  PrivaVioConnector.track(activity.getApplicationContext(),
					  null);
			}
		});
	}

	/**<p>
	 * event.
	 * </p>
	 */
	public static void event(
			final Activity activity,
			final String accessCode,
			final String eventCode) {
		// Delegates with a null member code.
		event(activity, accessCode, eventCode, null);
	}

	/**<p>
	 * event.
	 * </p>
	 */
	public static void event(
			final Activity activity,
			final String accessCode,
			final String eventCode,
			final String memberCode) {
		MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
		PrivaVioConnector.event(activity, eventCode, memberCode);
	}

    /**<p>
     * コース追加.
     * </p>
     * @param courseCode コースコード
     * @param memberCode メンバーコード
     */
	public static void addCourse(
	        final Activity activity,
	        final String accessCode,
	        final String courseCode,
	        final String memberCode) {
	        MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
	        PrivaVioConnector.addCourse(activity, courseCode, memberCode);
	}

    /**<p>
     * コース変更.
     * </p>
     * @param courseCode コースコード
     * @param memberCode メンバーコード
     */
	public static void changeCourse(
	        final Activity activity,
	        final String accessCode,
	        final String courseCode,
	        final String memberCode) {
	        MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
	        PrivaVioConnector.changeCourse(activity, courseCode, memberCode);
	}

	/**<p>
	 * コース削除.
	 * </p>
	 * @param courseCode コースコード
	 * @param memberCode メンバーコード
	 */
    public static void removeCourse(
            final Activity activity,
            final String accessCode,
            final String courseCode,
            final String memberCode) {
            MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
            PrivaVioConnector.removeCourse(activity, courseCode, memberCode);
	}

    /**<p>
    * Get Browser Url.
    * </p>
    * @return ブラウザURL.
    */
    public static String getBrowserUrl(
            final Activity activity,
            final String accessCode) {
        MetaDataProxy.putString(activity, MetaData.AccessCode, accessCode);
        // No interceptor is passed here either.
        return PrivaVioConnector.getBrowserUrl(activity, null);
    }

	/**<p>
	 * Get Device Id.
	 * </p>
	 * @return デバイスID.
	 */
	public static String getDeviceId(final Activity activity) {
		return PrivaVioDevice.getId(activity);
	}
}
