package com.norratro.purchase.googlev3;

/**
 * 何もしないリカバリー用BalanceListenerを提供します。
 */
final class RecoveryListenerFactory {

	private static final BalanceListener NULL_LISTENER = new BalanceListener() {
		@Override
		public void onBalanceUpdated(String balance) {
			BillingLogger.verbose("NullRecoveryListener onBalanceUpdated", balance);
		}
	};

	static BalanceListener getNullRecoveryListener() {
		return NULL_LISTENER;
	}
}
