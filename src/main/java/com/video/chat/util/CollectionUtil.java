/*
 * Null-tolerant emptiness checks, list casting and duplicate handling for collections, plus
 * SparseArraySafety, a SparseArray whose overridden methods each run under one shared
 * ReentrantLock. The isEmpty overloads treat null and zero length alike, and the duplicate helpers
 * compare elements through equals and hashCode.
 */
package com.video.chat.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class CollectionUtil {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isEmpty(SparseArray<?> collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.size() == 0;
    }

    public static boolean isEmpty(Object[] objs) {
        return objs == null || objs.length == 0;
    }

    public static boolean isEmpty(int[] objs) {
        return objs == null || objs.length == 0;
    }

    public static boolean isEmpty(byte[] objs) {
        return objs == null || objs.length == 0;
    }

    public static boolean isEmpty(long[] objs) {
        return objs == null || objs.length == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<T> castList(Object obj, Class<T> clazz) {
        // Returns null only when an argument is null; a non-List obj gives an empty list, and an
        // element of the wrong type makes clazz.cast throw ClassCastException.
        if (obj == null || clazz == null) return null;
        List<T> result = new ArrayList<>();
        if (obj instanceof List<?>) {
            for (Object o : (List<?>) obj) {
                result.add(clazz.cast(o));
            }
        }
        return result;
    }

    /**
     * Keeps the first occurrence of each value in place: for each i, j walks back from the end
     * removing later equal matches, and walking backwards keeps the unvisited indices valid after
     * a removal. Example: [a,b,a,c,b] at i=0 removes the a at index 2 giving [a,b,c,b], then at
     * i=1 removes the last b giving [a,b,c].
     */
    public static void removeDuplicate(List list) {
        for (int i = 0; i < list.size() - 1; i++)
            for (int j = list.size() - 1; j > i; j--)
                if (list.get(j).equals(list.get(i))) list.remove(j);
    }

    public static <T> List<T> distinct(Collection<T> data) {
        if (null == data) return new ArrayList<>();

        // Passing through a HashSet drops duplicates, but the result order follows the set's
        // hashing, not the input order.
        HashSet<T> set = new HashSet<>(data);
        return new ArrayList<>(set);
    }

    public static <T> List<T> findRepeat(Collection<T> data) {
        // A Set cannot hold duplicates, so an empty list is returned straight away.
        if (data instanceof Set<?>) return new ArrayList<>();

        Set<T> set = new HashSet<>();
        List<T> listRepeat = new ArrayList<>();
        for (T t : data) {
            // A value that appears k times is added k-1 times, so [a,a,a,b] yields [a,a].
            if (set.contains(t)) listRepeat.add(t);
            else set.add(t);
        }

        return listRepeat;
    }

    public static boolean isRepeatInCollection(Collection<?> data) {
        if (null == data) return false;
        else if (data instanceof Set<?>) return false;
        else return data.size() != new HashSet<>(data).size();
    }

    /**
     * Each overridden read and write takes locker, so single calls from different threads do not
     * interleave; a sequence such as size() followed by keyAt(i) is still two separate lock
     * acquisitions, so the contents can change between them.
     */
    public static class SparseArraySafety<E> extends SparseArray<E> {
        final ReentrantLock locker = new ReentrantLock();
        public SparseArraySafety() {
            this(10);
        }
        public SparseArraySafety(int initialCapacity) {
            super(initialCapacity);
        }

        @Override
        public SparseArray<E> clone() {
            locker.lock();
            try {
                return super.clone();
            } finally {
                locker.unlock();
            }
        }
        @Override
        public E get(int key) {
            locker.lock();
            try {
                return super.get(key);
            } finally {
                locker.unlock();
            }
        }
        @Override
        public E get(int key, E valueIfKeyNotFound) {
            locker.lock();
            try {
                return super.get(key, valueIfKeyNotFound);
            } finally {
                locker.unlock();
            }
        }

        @Override
        public void delete(int key) {
            locker.lock();
            try {
                super.delete(key);
            } finally {
                locker.unlock();
            }
        }
        @Override
        public void remove(int key) {
            // Routes through the overridden delete so the lock is taken there; being reentrant,
            // the lock would also allow a nested acquisition by the same thread.
            delete(key);
        }
        @Override
        public void removeAt(int index) {
            locker.lock();
            try {
                super.removeAt(index);
            } finally {
                locker.unlock();
            }
        }
        @Override
        public void removeAtRange(int index, int size) {
            locker.lock();
            try {
                super.removeAtRange(index, size);
            } finally {
                locker.unlock();
            }
        }

        @Override
        public void put(int key, E value) {
            locker.lock();
            try {
                super.put(key, value);
            } finally {
                locker.unlock();
            }
        }

        @Override
        public int size() {
            locker.lock();
            try {
                return super.size();
            } finally {
                locker.unlock();
            }
        }

        @Override
        public int keyAt(int index) {
            locker.lock();
            try {
                return super.keyAt(index);
            } finally {
                locker.unlock();
            }
        }
        @Override
        public E valueAt(int index) {
            locker.lock();
            try {
                return super.valueAt(index);
            } finally {
                locker.unlock();
            }
        }
        @Override
        public void setValueAt(int index, E value) {
            locker.lock();
            try {
                super.setValueAt(index, value);
            } finally {
                locker.unlock();
            }
        }
        @Override
        public int indexOfKey(int key) {
            locker.lock();
            try {
                return super.indexOfKey(key);
            } finally {
                locker.unlock();
            }
        }
        @Override
        public int indexOfValue(E value) {
            locker.lock();
            try {
                return super.indexOfValue(value);
            } finally {
                locker.unlock();
            }
        }

        @Override
        public void clear() {
            locker.lock();
            try {
                super.clear();
            } finally {
                locker.unlock();
            }
        }

        @Override
        public void append(int key, E value) {
            locker.lock();
            try {
                super.append(key, value);
            } finally {
                locker.unlock();
            }
        }

        @Override
        public String toString() {
            locker.lock();
            try {
                return super.toString();
            } finally {
                locker.unlock();
            }
        }
    }
}
