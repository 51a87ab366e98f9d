/*
 * Builds metadata key names by joining the text of Service.metaData with a per-constant suffix, so
 * each constant's getText returns the prefix followed by the suffix, such as the prefix plus
 * "_LOG".
 */
package jp.privavio.tracking.sp.android.code;

import jp.privavio.tracking.sp.android.bland.Service;

/**
 * メタデータの列挙体です。
 */
public enum MetaData {
	RedirectUrl("_REDIRECT_URL"),
	AccessCode("_ACCESS_CODE"),
	Log("_LOG"),
	referrer("_REFERRER"),
	blowser("_BROWSER"),
	deviceId("_DEVICE_ID"),
	hash("_DEVICE_ID_HASH"),
	alertTitle("_ALERT_TITLE"),
	alertDescription("_ALERT_DESCRIPTION"),
	alertDenySelection("_ALERT_DENY_MSG"),
	alertButtonClose("_ALERT_BUTTON_CLOSE"),
	alertButtonYes("_ALERT_BUTTON_YES"),
	alertButtonNo("_ALERT_BUTTON_NO"),
	EconomyMode("_ECONOMY_MODE");

	private String text = null;

	MetaData(String txt) {
		// The prefix is read once, during enum initialization, so changing Service.metaData's text
		// changes every key built here.
		this.text = Service.metaData.getText() + txt;
	}

	public final String getText() {
		return this.text;
	}
}
