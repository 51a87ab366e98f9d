/*
 * Contract with a single reload method that takes no arguments.
 */
package com.norratro.sns;

public interface Reloadable {
	void reload();
}
