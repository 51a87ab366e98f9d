package com.norratro;

import java.util.List;

/**
 * 招待(InviteThread)の結果通知
 * <p>
 * 結果コード 0:成功 -1:サーバーエラー -5:引数エラー -6:通信エラー -32768:その他のエラー
 */
public interface GgeeInviteListener {

    /**
     * @param resultCode 未プレイの友達一覧取得の結果
     * @param friends 未プレイの友達 (失敗時はnull)
     * @param count 友達の件数
     */
    void onGetNotPlayFriendsResult(int resultCode, List<GgeeInviteFriendInfo> friends, int count);

    /**
     * @param resultCode 招待送信の結果
     */
    void onSendInvitesionToFriendsResult(int resultCode);

    /**
     * @param resultCode 招待情報取得の結果
     * @param info 招待情報 (失敗時はnull)
     */
    void onRequestInfoResult(int resultCode, GgeeInviteInfo info);
}
