/*
 * Preference keys shared by both consent dialogs and read back by Status.
 */
package jp.privavio.tracking.sp.android.permission;

public abstract class AbstractDialog {

	public static final String SHOW_FLG = "showedDialog";
	public static final String SEND_DATA = "sendData";

}
