/*
 * Six event kinds, from start to itemOrder, as plain constants with no attached data.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * イベントタイプの列挙体です。
 */
public enum EventType {
	start,
	custom,
	courseAdd,
	courseChange,
	courseRemove,
	itemOrder
}
