package com.norratro.purchase.googlev3;

/**
 * コイン残高更新通知インターフェイス
 */
public interface BalanceListener {
	/**
	 * コイン残高通知
	 * @param balance コイン残高
	 */
	public void onBalanceUpdated(String balance);
}
