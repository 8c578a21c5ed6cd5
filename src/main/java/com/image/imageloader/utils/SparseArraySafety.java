/*
 * SparseArray subclass whose overridden methods each take one ReentrantLock around the inherited
 * call, so single operations from different threads do not interleave. A sequence of calls takes
 * the lock once per call, so another thread can change the array between them; for example, an
 * index from indexOfKey may point at a different entry by the time valueAt runs.
 */
package com.image.imageloader.utils;

import android.util.SparseArray;

import java.util.concurrent.locks.ReentrantLock;

public class SparseArraySafety<E> extends SparseArray<E> {

	/**
	 * Reentrant, so a thread that already holds it can call these methods again without blocking
	 * itself.
	 */
	final ReentrantLock locker = new ReentrantLock();

	public SparseArraySafety() {
		this(10);
	}

	public SparseArraySafety(int initialCapacity) {
		super(initialCapacity);
	}

	public SparseArray<E> clone() {
		this.locker.lock();
		try {
			// The copy is taken under the lock so no writer changes the key and value arrays
			// partway through.
			return super.clone();
		} finally {
			this.locker.unlock();
		}
	}

	public E get(int key) {
		this.locker.lock();
		try {
			return super.get(key);
		} finally {
			this.locker.unlock();
		}
	}

	public E get(int key, E valueIfKeyNotFound) {
		this.locker.lock();
		try {
			return super.get(key, valueIfKeyNotFound);
		} finally {
			this.locker.unlock();
		}
	}

	public void delete(int key) {
		this.locker.lock();
		try {
			super.delete(key);
		} finally {
			this.locker.unlock();
		}
	}

	public void remove(int key) {
		// Goes through delete, which takes the lock, so none is taken here.
		delete(key);
	}

	/**
	 * The index must still be valid; an insert or delete by another thread since it was looked up
	 * can shift it.
	 */
	public void removeAt(int index) {
		this.locker.lock();
		try {
			super.removeAt(index);
		} finally {
			this.locker.unlock();
		}
	}

	public void removeAtRange(int index, int size) {
		this.locker.lock();
		try {
			super.removeAtRange(index, size);
		} finally {
			this.locker.unlock();
		}
	}

	public void put(int key, E value) {
		this.locker.lock();
		try {
			super.put(key, value);
		} finally {
			this.locker.unlock();
		}
	}

	public int size() {
		this.locker.lock();
		try {
			return super.size();
		} finally {
			this.locker.unlock();
		}
	}

	public int keyAt(int index) {
		this.locker.lock();
		try {
			return super.keyAt(index);
		} finally {
			this.locker.unlock();
		}
	}

	public E valueAt(int index) {
		this.locker.lock();
		try {
			return super.valueAt(index);
		} finally {
			this.locker.unlock();
		}
	}

	public void setValueAt(int index, E value) {
		this.locker.lock();
		try {
			super.setValueAt(index, value);
		} finally {
			this.locker.unlock();
		}
	}

	public int indexOfKey(int key) {
		this.locker.lock();
		try {
			return super.indexOfKey(key);
		} finally {
			this.locker.unlock();
		}
	}

	public int indexOfValue(E value) {
		this.locker.lock();
		try {
			return super.indexOfValue(value);
		} finally {
			this.locker.unlock();
		}
	}

	public void clear() {
		this.locker.lock();
		try {
			super.clear();
		} finally {
			this.locker.unlock();
		}
	}

	/**
	 * Keys should be appended in increasing order; otherwise SparseArray treats it as an ordinary
	 * put, still inside this lock.
	 */
	public void append(int key, E value) {
		this.locker.lock();
		try {
			super.append(key, value);
		} finally {
			this.locker.unlock();
		}
	}

	/**
	 * toString reads every entry, so it is locked like the other reads.
	 */
	public String toString() {
		this.locker.lock();
		try {
			return super.toString();
		} finally {
			this.locker.unlock();
		}
	}
}
