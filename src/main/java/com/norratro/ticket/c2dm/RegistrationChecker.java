/*
 * Decides whether push registration may go ahead by running four checks in order: the RECEIVE
 * permission, an Android version of at least Froyo, a logged-in user, and the receiver component.
 * It logs and returns false at the first check that fails.
 */
package com.norratro.ticket.c2dm;

import android.content.Context;
import android.os.Build;

import com.norratro.c2dm.C2dmRegisterChecker;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.utils.android.AssetPathResolver;
import com.norratro.utils.android.RuntimeLog;

/**
 * C2DMの登録処理が可能かどうかをチェックするクラス
 */
public class RegistrationChecker extends C2dmRegisterChecker {

	@Override
	public boolean isCheckRegister(Context context) {

		// パーミッションの有無を確認する
		if (!AssetPathResolver.hasPermission(context, context
				.getPackageName(), "com.google.android.c2dm.permission.RECEIVE")) {
			RuntimeLog.d("c2dm isCheckRegister: permission error");
			return false;
		}

		// Androidのバージョンを確認する
		if (Build.VERSION_CODES.FROYO > Build.VERSION.SDK_INT) {
			RuntimeLog.d("c2dm isCheckRegister: adnrdoid version error");
			return false;
		}

		// ログイン状態の有無を確認する
		if (!TicketLoaderUtil.isLogin(context, ServiceManager.getInstance()
				.getServerAddress()))
		{
			RuntimeLog.d("c2dm isCheckRegister: not login error");
			return false;
		}

		// レシーバクラスの存在を確認する
		if (!AssetPathResolver.hasComponent(context,
				"com.norratro.ticket.c2dm.TicketC2dmReceiver"))
		{
			RuntimeLog.d("c2dm isCheckRegister: receiver class error");
			return false;
		}

		return true;
	}
}
