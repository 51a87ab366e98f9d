/*
 * Two browser states, active and inactive, as plain constants with no attached data.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * ブラウザのステータスの列挙体です。
 */
public enum BrowserStatus {
	active,
	inactive
}
