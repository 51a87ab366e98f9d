/*
 * Three packet states, active, pause and stop, as plain constants with no attached data.
 */
package jp.privavio.tracking.sp.android.code;

/**
 * パケットステータスの列挙体です。
 */
public enum PacketStatus {
	active,
	pause,
	stop
}
