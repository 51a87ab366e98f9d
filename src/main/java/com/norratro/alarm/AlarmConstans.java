/*
 * Shared constants for the alarm feature: the two intent actions that AlarmReceiverService
 * dispatches on, the action types for a status-bar notification or a dialog, and the launch types
 * read from the ltype extra.
 */
package com.norratro.alarm;

public class AlarmConstans {

    /** アラーム起動時のインテントアクション、ステータスバー通知 */
    static final String INTENT_ACTION_NOTIFICATION = "intent.action.notification";

    /** アラーム起動時のインテントアクション、ダイアログ表示 */
    static final String INTENT_ACTION_DIALOG = "intent.action.dialog";

    /** アクションタイプ:ステータスバー通知*/
    public static final int ACTION_TYPE_NOTIFICATIN = 0;

    /** アクションタイプ:ダイアログ*/
    public static final int ACTION_TYPE_DIALOG = 1;

    /** 起動タイプ:SNS*/
    public static final int LAUNCH_TYPE_SNS = 0;

    /** 起動タイプ:ダイレクトプレイ*/
    public static final int LAUNCH_TYPE_GAME = 1;

}
