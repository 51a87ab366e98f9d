package jp.privavio.tracking.sp.android.entity;

/**
 * デバイスIDを表す実体です。
 */
public class DeviceID {
	/** IMEI */
	private String imei;
	/** UUID */
	private String uuid;
	/** Android ID */
	private String androidId;
	/** MACアドレス */
	private String macAddress;
	/** ODIN */
	private String odin;
	/** Google Ad ID*/
	private String googleAdId;

	/**
	 * IMEIのゲッター
	 * 
	 * @return IMEI
	 */
	public final String getImei() {
		// Plain holder with no checks. Every field starts null, and each setter stores whatever it
		// gets, null or empty included, so readers must expect any identifier to be absent.
		return this.imei;
	}

	/**
	 * IMEIのセッター
	 * 
	 * @param imei IMEI
	 */
	public final void setImei(String imei) {
		this.imei = imei;
	}

	/**
	 * UUIDのゲッター
	 * 
	 * @return UUID
	 */
	public final String getUuid() {
		return this.uuid;
	}

	/**
	 * UUIDのセッター
	 * 
	 * @param uuid UUID
	 */
	public final void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * AndroidIDのゲッター
	 * 
	 * @return Android ID
	 */
	public final String getAndroidId() {
		return this.androidId;
	}

	/**
	 * AndroidIDのセッター
	 * 
	 * @param androidId Android ID
	 */
	public final void setAndroidId(String androidId) {
		this.androidId = androidId;
	}

	/**
	 * MACアドレスのゲッター
	 * 
	 * @return MACアドレス
	 */
	public final String getMacAddress() {
		return this.macAddress;
	}

	/**
	 * MACアドレスのセッター
	 * 
	 * @param macAddress MACアドレス
	 */
	public final void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	/**
	 * ODINのゲッター
	 * 
	 * @return ODIN
	 */
	public final String getOdin() {
		return this.odin;
	}

	/**
	 * ODINのセッター
	 * 
	 * @param odin ODIN
	 */
	public final void setOdin(String odin) {
		this.odin = odin;
	}

	/**
	 * Google Ad IDのゲッター
	 *
	 * @return Google Ad ID
	 */
	public final String getGoogleAdId() {
		return this.googleAdId;
	}

	/**
	 * Google Ad IDのセッター
	 *
	 * @param googleAdId Google Ad ID
	 */
	public final void setGoogleAdId(String googleAdId) {
		this.googleAdId = googleAdId;
	}
}
