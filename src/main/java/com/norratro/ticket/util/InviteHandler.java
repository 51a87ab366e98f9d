/*
 * Stores an invite code taken from an incoming link and reports it to the server once.
 * saveInviteCode reads the "iv" query parameter from the intent's data URI, stores it under
 * "iv_code", and then calls sendInviteNotice. sendInviteNotice can also be called on its own to
 * retry a stored code. It does nothing when no code is stored or the user is not logged in.
 * Otherwise it sends the code on a background thread and clears it only after a 2xx response, so a
 * failed send leaves the code for a later call.
 */
package com.norratro.ticket.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.service.RegionManager;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PreferenceStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnector;
import com.norratro.utils.service.ResourceLoader;

/**
 * 招待コードの対応
 */
public class InviteHandler {
	/**
	 * 招待文字列を保存する
	 */
	public static void saveInviteCode(Context context, Intent intent) {
		try {
			Uri uri = intent.getData();
			if (uri != null) {
				// intentから招待文字列を取得
				String inviteKey = uri.getQueryParameter("iv");
				// 招待文字列がnull、または文字列長が0でなければデータに保存し通知
			    if (inviteKey != null && inviteKey.length() > 0) {
			    	PreferenceStore.put(context, "iv_code", inviteKey,
			    			"uowi3ujlsadf43fj");
			    	sendInviteNotice(context);
			    }
			}
		} catch (Exception ex) {
			RuntimeLog.e("checkInvite error", ex);
		}
	}

	/**
	 * 招待コードをサーバーに通知する
	 */
	public static void sendInviteNotice(final Context context) {
		try {
        	// 招待文字列が存在しない場合は送信しない
			final String inviteCode = PreferenceStore.get(context,
        			"iv_code", "uowi3ujlsadf43fj");
        	if (inviteCode == null || inviteCode.length() <= 0) {
        		return;
        	}

        	// ログインしている場合のみ通知するので、未ログイン時は何もせずに終了する
        	if (!TicketLoaderUtil.isLogin(context, ServiceManager.getInstance().getServerAddress())) {
            	return;
            }

        	// 通知することが決まったら非同期処理で送信をする
        	new Thread(new Runnable() {
        		@Override
        		public void run() {
        			try {
        	            String inviteUrl = RegionManager.getInstance().getJacket(RegionManager.TYPE_URL_HTTPS)
        	            		+ String.format("jacket/1.0.0/rest/extinvitenotice/%s", Uri.encode(inviteCode));
    		            ResourceLoader.load(context, inviteUrl, true, true);

    		            HttpConnector connector = new HttpConnector(0);
    		            connector.setTag(-1);
    	                connector.setContext(context);
    	                connector.open(inviteUrl, 0, 2, 0);
    	                connector.connect();
    	                if (connector.getResponseCode() / 100 != 2) {
    	            		RuntimeLog.e("checkInvite HTTP request error");
    	            	} else {
    	            		RuntimeLog.e("checkInvite HTTP request success");
    	            		// 送信済みのため招待文字列を消去する
    	            		PreferenceStore.put(context, "iv_code", "", "uowi3ujlsadf43fj");
    	            	}
    		        } catch (Exception ex) {
    		            RuntimeLog.e("checkInvite HTTP Exception", ex);
    		        }
        		}
			}).start();
		} catch (Exception ex) {
			RuntimeLog.e("checkInvite error", ex);
		}
	}
}
