/*
 * Selects which consent dialog PermissionProxy.setup builds and shows.
 */
package jp.privavio.tracking.sp.android.permission;

public enum DialogType {

	button,
	checkbox
}
