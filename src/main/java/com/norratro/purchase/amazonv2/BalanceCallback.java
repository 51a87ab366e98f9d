/*
 * Receives the coin balance string fetched after a successful balance request.
 */
package com.norratro.purchase.amazonv2;

/**
 * @brief 残高更新を受け取るコールバック
 */
public interface BalanceCallback {
	abstract public void onBalanceUpdated(String pointBalance);
}
