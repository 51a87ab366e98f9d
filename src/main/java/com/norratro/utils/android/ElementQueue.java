package com.norratro.utils.android;

import java.util.Queue;

/**
 * A queue of elements.
 * 
 * @param <E>
 *            The type of the element.
 */
public interface ElementQueue<E> extends Queue<E> {
}
