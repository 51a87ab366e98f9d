package com.norratro.utils.android;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractCollection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A queue backed by a circular array.
 * <p>
 * There is two markers in this queue: {@code head} and {@code tail}, which point to the actual<br>
 * head and tail of the queue. Element insertion and removal will cause the relevant marker<br>
 * to increment or decrement.
 * 
 * <p>
 * When the markers wrap around the ends of the array, they'll continue their movement at the<br>
 * other side, which, depending on the content and size of the array, may lead to three different<br>
 * states of the array:
 * <ul>
 * <li>{@code Empty} - When {@code head == tail} and the array has just been initialized or cleared.</li>
 * <li>{@code Normal} - When {@code head != tail} and the array has content in-between.</li>
 * <li>{@code Full} - When {@code head == tail} and the array is full of elements.</li>
 * </ul>
 * 
 * <p>
 * The internal used array may need to grow once the array has been full. Every time it expands, the
 * size of the<br>
 * original array will be doubled.
 * 
 * @param <E>
 *            The type of the element in this queue.
 */
public class CircularArrayQueue<E> extends AbstractCollection<E> implements ElementQueue<E>, Serializable, Cloneable {

	/**
	 * This enum contains all possible states for this queue.
	 */
	private static enum BufferState {
		/**
		 * The array has only been initialized or cleared, so no data can be found in it.<br>
		 * Also, {@code isEmpty()} will return {@code true} only in this state.
		 */
		Empty,

		/**
		 * Usual state of this array, while the queue has some elements inside it but is not full.
		 */
		Normal,

		/**
		 * All elements of the backing array are occupied by the elements of this queue.
		 */
		Full;
	}

	/** The element array of this queue. */
	private transient E[] elements;
	/**
	 * The marker of the tail of the queue, which always points to the next free slot for an incoming
	 * element.
	 */
	private transient int tail;
	/**
	 * The marker of the head of the queue, which points to the first element.
	 */
	private transient int head;
	/** The current state of the backing array. */
	private transient BufferState state;
	/** The modification counter. Will be updated by every structural modification. */
	private transient int modCount;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copyQueue();
	}

	/**
	 * Constructs an empty queue with a default initial capacity (16).
	 */
	public CircularArrayQueue() {
		this(16);
	}

	/**
	 * Constructs an empty queue with the specified initial capacity.
	 * 
	 * @param initialCapacity
	 *            The initial capacity of this queue.
	 */
	public CircularArrayQueue(int initialCapacity) {
		// Capacity is always at least 16, and a power of two unless the request is too large to
		// round.
		elements = (E[])new Object[roundUpCapacity(initialCapacity)];
		tail = 0;
		head = 0;
		state = BufferState.Empty;
		modCount = 0;
	}

	/**
	 * Rounds up a given initial capacity to a power of two. If it's value is less
	 * than 16, it'll be changed to the default minimum capacity, 16.
	 * 
	 * @param initialCapacity
	 *            The size of this array.
	 * @return the rounded capacity.
	 */
	private int roundUpCapacity(int initialCapacity) {
		// Subtracting one keeps exact powers of two. 16 gives 15, highest bit 8, doubled to 16. 17
		// gives 16, doubled to 32. 100 gives 99, then 64, doubled to 128.
		int cap = Math.max(initialCapacity, 16) - 1;
		int roundedCap = Integer.highestOneBit(cap) << 1;
		// Above 2^30 the shift overflows to a non-positive value, so the requested size is used
		// unrounded.
		return roundedCap > 0
				? roundedCap
				: initialCapacity;
	}

	/**
	 * Always returns true, since a full array grows instead of rejecting the element.
	 */
	public boolean offer(E e) {
		return insertLast(e);
	}

	@Override
	public boolean add(E e) {
		return insertLast(e);
	}

	public E removeFirstElement() {
		checkNotEmpty();
		return removeHead();
	}

	@Override
	public E remove() {
		return removeFirstElement();
	}

	public E pollFirstElement() {
		return state == BufferState.Empty
				? null
				: removeHead();
	}

	@Override
	public E poll() {
		return pollFirstElement();
	}

	public E peekFirstOrThrow() {
		checkNotEmpty();
		return elements[head];
	}

	@Override
	public E element() {
		return peekFirstOrThrow();
	}

	public E peek() {
		return state == BufferState.Empty
				? null
				: elements[head];
	}

	private void checkNotNull(E e) {
		if (e == null) {
			throw new NullPointerException();
		}
	}

	/**
	 * 要素数に一つでもあるかを確認
	 */
	private void checkNotEmpty() {
		if (state == BufferState.Empty) {
			throw new NoSuchElementException();
		}
	}

	/**
	 * 現在の指標をデクリメントする
	 * 
	 * @param i
	 *            インデックスマーカー
	 * @return 更新したインデックスマーカー
	 */
	private int decrementIndex(int i) {
		// Wraps by comparison rather than bit masking, so it also works when growth has capped the
		// length at a size that is not a power of two.
		return i - 1 < 0
				? elements.length - 1
				: i - 1;
	}

	/**
	 * 現在の指標をインクリメントする
	 * 
	 * @param i
	 *            インデックスマーカー
	 * @return 更新したインデックスマーカー
	 */
	private int incrementIndex(int i) {
		return i + 1 >= elements.length
				? 0
				: i + 1;
	}

	/**
	 * 必要に応じて内部の配列を再作成する. 配列が満杯の場合に発動し、配列の容量を2倍にして既存の要素を新しい配列にコピーする。
	 */
	private void ensureCapacity() {
		// Growth happens only when every slot is in use, which is when head equals tail in the
		// Full state.
		if (state == BufferState.Full) {
			if (Integer.MAX_VALUE == elements.length) {
				throw new IllegalStateException();
			}
			int length = elements.length;
			// Doubling past Integer.MAX_VALUE turns negative, so the size is capped there.
			int newCapacity = length << 1;
			if (newCapacity < 0) {
				newCapacity = Integer.MAX_VALUE;
			}
			E[] newArray = (E[])new Object[newCapacity];
			// Unrolls the ring so the oldest element lands at index 0. With length 16 and head 5,
			// slots 5..15 go to 0..10 and slots 0..4 go to 11..15.
			System.arraycopy(elements, head, newArray, 0, length - head);
			System.arraycopy(elements, 0, newArray, length - head, head);
			head = 0;
			// Every old slot was occupied, so the next free slot is index length.
			tail = length;
			state = BufferState.Normal;
			elements = newArray;
		}
	}

	/**
	 * 現在のインデックスマーカーを調べて、現時点ではどのような状態かを更新する。　指標が衝突する場合は、配列が満杯か空かどちらかになる。
	 * 
	 * @param full
	 *            データを追加したstateか消したstateか
	 */
	private void updateState(boolean full) {
		// head == tail alone cannot tell full from empty. The caller says whether it just
		// inserted, which means full, or removed, which means empty.
		if (head == tail) {
			state = full
					? BufferState.Full
					: BufferState.Empty;
		}
		else {
			state = BufferState.Normal;
		}
	}

	/**
	 * 末尾にデータを入れ込むメソッドです
	 * 
	 * @param e
	 *            追加する要素
	 * @return 結果・戻り値
	 */
	private boolean insertLast(E e) {
		checkNotNull(e);
		ensureCapacity();
		// ensureCapacity must run first, because in the Full state tail points at the head element
		// and would overwrite it.
		elements[tail] = e;
		tail = incrementIndex(tail);
		updateState(true);
		modCount++;
		return true;
	}

	/**
	 * 先頭の項目を削除する
	 * 
	 * @return 先頭の要素
	 */
	private E removeHead() {
		E e = elements[head];
		elements[head] = null;
		head = incrementIndex(head);
		updateState(false);
		modCount++;
		return e;
	}

	/**
	 * 要素を指定して削除する
	 * 
	 * @param o
	 *            削除対象の要素
	 * @see java.util.ArrayList#remove(Object)
	 */
	public boolean remove(Object o) {
		return removeElement(o);
	}

	private boolean removeElement(Object e) {
		// Nulls are never stored, so a null argument can match nothing.
		if (e == null) {
			return false;
		}
		Iterator<E> it = iterator();
		while (it.hasNext()) {
			if (it.next().equals(e)) {
				it.remove();
				return true;
			}
		}
		return false;
	}

	/**
	 * 指定されたインデックスのデータを取り出す
	 * 
	 * @param current
	 *            インデックス
	 * @param front
	 *            前から消すかどうか
	 */
	private void removeAt(int current, boolean front) {
		// Removes by shifting neighbours into the gap. With front set, elements from head up to
		// current move one slot toward the tail and head advances. modCount is left unchanged, so
		// the iterator that calls this stays usable.
		int prev = -1;
		if (front) {
			while (current != head) {
				prev = decrementIndex(current);
				elements[current] = elements[prev];
				current = prev;
			}
			head = incrementIndex(head);
		}
		else {
			while (current != tail) {
				prev = incrementIndex(current);
				elements[current] = elements[prev];
				current = prev;
			}
			tail = decrementIndex(tail);
		}
		elements[current] = null;
		updateState(false);
	}

	@Override
	public int size() {
		// Full needs its own case because head == tail there too. In the wrapped case, length 16
		// with head 14 and tail 2 gives 2 + 16 - 14 = 4.
		return state == BufferState.Full
				? elements.length
				: head <= tail
						? tail - head
						: (tail + elements.length) - head;
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public boolean contains(Object e) {
		if (e == null) {
			return false;
		}
		Iterator<E> it = iterator();
		while (it.hasNext()) {
			if (e.equals(it.next())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void clear() {
		if (state != BufferState.Empty) {
			int i = head;
			// A do-while is needed because a full queue starts with i == tail, and a plain while
			// loop would clear nothing.
			do {
				elements[i] = null;
				i = incrementIndex(i);
			}
			while (i != tail);
			state = BufferState.Empty;
		}
		tail = head = 0;
		modCount = 0;
	}

	@SuppressWarnings("unchecked")
	public CircularArrayQueue<E> copyQueue() {
		CircularArrayQueue<E> newQueue;
		try {
			newQueue = (CircularArrayQueue<E>)super.clone();
			// super.clone copies fields only, so the array is cloned to keep the two queues' slots
			// apart. The elements themselves are shared.
			newQueue.elements = elements.clone();
		}
		catch (CloneNotSupportedException e) {
			newQueue = null;
		}
		return newQueue;
	}

	@Override
	public Object[] toArray() {
		return copyToArray(new Object[size()]);
	}

	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] a) {
		return copyToArray(a);
	}

	@SuppressWarnings("unchecked")
	private <T> T[] copyToArray(T[] a) {
		int size = size();
		Object[] array = a;
		if (size > a.length) {
			array = (Object[])Array.newInstance(a.getClass().getComponentType(), size);
		}
		// head < tail means one contiguous run. Otherwise the data wraps, or the queue is full
		// with head == tail, and it is copied in two parts.
		if (head < tail) {
			System.arraycopy(elements, head, array, 0, size);
		}
		else if (size != 0) {
			int part = elements.length - head;
			System.arraycopy(elements, head, array, 0, part);
			System.arraycopy(elements, 0, array, part, tail);
		}
		// As the Collection.toArray contract requires, a larger caller array gets null right after
		// the last element.
		if (size < array.length) {
			array[size] = null;
		}
		return (T[])array;
	}

	@Override
	public Iterator<E> iterator() {
		return new CircularIterator<E>();
	}

	private class CircularIterator<E> implements Iterator<E> {
		private int index = head;
		/**
		 * Captured once, so any later insert or removal made through the queue makes this iterator
		 * stop or throw.
		 */
		private final int expectedModCount = modCount;
		private boolean canRemove = false;

		public boolean hasNext() {
			// After a modification hasNext reports false rather than throwing, while next still
			// throws.
			return expectedModCount != modCount
					? false
					: hasRemainingElements();
		}

		private boolean hasRemainingElements() {
			// In the Full state index starts equal to tail. canRemove tells that start apart from
			// a finished pass that has come back round.
			return index != tail || (state == BufferState.Full && !canRemove);
		}

		@SuppressWarnings("unchecked")
		public E next() {
			if (!hasRemainingElements()) {
				throw new NoSuchElementException();
			}
			Object element = elements[index];
			// Null is never stored, so a null slot means the queue changed under the iterator.
			if (expectedModCount != modCount || element == null) {
				throw new ConcurrentModificationException();
			}
			canRemove = true;
			index = incrementIndex(index);
			return (E)element;
		}

		public void remove() {
			if (!canRemove) {
				throw new IllegalStateException();
			}
			// The element last returned sits one slot behind index.
			int i = decrementIndex(index);
			if (expectedModCount != modCount || elements[i] == null) {
				throw new ConcurrentModificationException();
			}
			// Shifting from the front keeps index pointing at the next unvisited element.
			removeAt(i, true);
			canRemove = false;
		}
	}
}
