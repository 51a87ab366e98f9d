package com.norratro.utils.android;

import android.os.ConditionVariable;

import com.norratro.utils.noSdkProguardInterface;

/**
 * One-shot handoff of a boolean result between threads.
 */
public final class UtilArgument implements noSdkProguardInterface {

	public boolean result;

	/**
	 * Never closed, so after the first signal every wait returns at once with the latest result.
	 */
	ConditionVariable cond = new ConditionVariable();

	/**
	 * blocking await result.
	 *
	 * @return boolean result
	 */
	public boolean waitResult() {
		cond.block();
		return result;
	}

	/**
	 * blocking await result.
	 *
	 * @return boolean result
	 */
	public boolean waitResult(long timeout) {
		if(!cond.block(timeout)){
			// A timeout returns false, the same as a signalled false result.
			return false;
		}
		return result;
	}

	/**
	 * signal result.
	 *
	 * @param result boolean result
	 */
	public void signal(boolean result) {
		this.result = result;
		cond.open();
	}

}
