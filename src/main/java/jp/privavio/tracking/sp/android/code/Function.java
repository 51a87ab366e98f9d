/*
 * Eight feature names, from track to referrer, as plain constants with no attached data.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * 機能ごとの列挙体です。
 */
public enum Function {
	track,
	event,
	virgin,
	course,
	information,
	status,
	order,
	referrer
}
