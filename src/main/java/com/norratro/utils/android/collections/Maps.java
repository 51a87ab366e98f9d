/*
 * Creates an empty HashMap whose type arguments are inferred from the caller.
 */
package com.norratro.utils.android.collections;

import java.util.HashMap;

public class Maps {
	public static <K, V> HashMap<K, V> newHashMap() {
    	return new HashMap<K, V>();
    }
}
