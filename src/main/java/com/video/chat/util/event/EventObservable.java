/*
 * Keeps a registry from int event ids to observers and fans events out to them. A subclass calls
 * notify to deliver an event. Every read and write of the registry happens under one
 * ReentrantLock. Because the lock is reentrant, the multi-id addListener can call the single-id
 * one while holding it, and an observer may add or remove listeners from inside a callback on the
 * same thread. notify runs the callbacks while holding the lock, so other threads touching this
 * observable wait until every callback returns.
 */
package com.video.chat.util.event;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class EventObservable {
    private static final boolean USE_PROXY = true;
    /**
     * 65536 is 0x10000, so families are spaced by the low 16 bits.
     */
    public static final int EVENT_FAMILY_STEP = 65536;
    /**
     * Keeps the upper 16 bits of an id; for example, 65538 & mask = 65536, which is family 1.
     */
    public static final int EVENT_FAMILY_MASK = 0xFFFF0000;
    /**
     * Each event id maps to a list without duplicates, since the map skips a listener that is
     * already registered for that id.
     */
    private final OneToManyHashMap<Integer, EventObserver> observers = new OneToManyHashMap<>();
    private final ReentrantLock mLocker = new ReentrantLock();

    public EventObservable() {
    }

    public abstract int getEventFamily();

    public void addListener(int eventId, EventObserver listener) throws InvalidParameterException {
        mLocker.lock();
        try {
            observers.put(eventId, listener);
        } finally {
            mLocker.unlock();
        }
    }

    public void addListener(EventObserver listener, int... eventIds) {
        // A null listener or an empty id list makes this a no-op.
        if (listener == null || eventIds == null || eventIds.length == 0) {
            return;
        }

        // Holds the lock across the loop, so other threads see either none or all of the ids
        // registered.
        mLocker.lock();
        try {
            for (int eventId : eventIds) {
                addListener(eventId, listener);
            }
        } finally {
            mLocker.unlock();
        }
    }

    public boolean hasListener(int eventId) {
        boolean result = false;
        mLocker.lock();
        try {
            // An id whose list was emptied by removals counts as having no listener.
            result = !isEmpty(observers.get(eventId));
        } finally {
            mLocker.unlock();
        }
        return result;
    }

    public void removeListener(int eventId, EventObserver listener) throws InvalidParameterException {
        mLocker.lock();
        try {
            // The id's key stays in the map even when this removes its last listener.
            observers.remove(eventId, listener);
        } finally {
            mLocker.unlock();
        }
    }

    public void removeListener(EventObserver listener) {
        if (listener == null) {
            return;
        }

        mLocker.lock();
        try {
            // Removes the listener from every event id it was registered for.
            observers.removeValue(listener);
        } finally {
            mLocker.unlock();
        }
    }

    /**
     * 移除指定事件的所有监听者
     */
    public void removeListener(int eventId) {
        mLocker.lock();
        try {
            observers.remove(eventId);
        } finally {
            mLocker.unlock();
        }
    }

    public void clear() {
        mLocker.lock();
        try {
            observers.clear();
        } finally {
            mLocker.unlock();
        }
    }

    protected void notify(Object sender, int eventId, Object... args) {
        mLocker.lock();
        try {
            ArrayList<EventObserver> list = observers.get(eventId);
            if (!isEmpty(list)) {
                // Iterates over a shallow copy, so listeners added or removed during a callback
                // take effect from the next notify and do not break this loop.
                for (EventObserver observer : (ArrayList<EventObserver>) list.clone()) {
                    // Null entries can exist, because the single-id addListener does not reject
                    // null, so they are skipped.
                    if (observer != null) {
                        observer.onNotify(sender, eventId, args);
                    }
                }
            }
        } finally {
            mLocker.unlock();
        }
    }

    private boolean isEmpty(List<?> list) {
        return list == null || list.size() == 0;
    }

    protected void notify(int eventId, Object... args) {
        // The observable itself is passed as the sender.
        notify(this, eventId, args);
    }
}
