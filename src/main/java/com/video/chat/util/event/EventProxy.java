/*
 * A process-wide singleton event bus exposed through static methods. Every call is a no-op until
 * init() creates the instance. Calling init() again replaces the instance and drops every
 * registered listener.
 */
package com.video.chat.util.event;

/**
 * 用于事件通知
 */
public class EventProxy extends EventObservable {
    private EventProxy() {
    }

    private static EventProxy instance;

    public static void init() {
        instance = new EventProxy();
    }

    public static void addEventListener(EventObserver listener, int... eventIds) {
        // A null listener is stored by the single-id addListener, and notify then skips it.
        if (instance != null && eventIds != null && eventIds.length > 0) {
            for (int event : eventIds) {
                instance.addListener(event, listener);

            }
        }
    }

    public static void removeEventListener(int eventId, EventObserver listener) {
        if (instance != null) {
            instance.removeListener(eventId, listener);
        }
    }

    public static void removeEventListener(EventObserver listener) {
        if (instance != null) {
            instance.removeListener(listener);
        }
    }

    public static void notifyEvent(int eventId, Object... args) {
        if (instance != null) {
            instance.notify(eventId, args);
        }
    }

    @Override
    public int getEventFamily() {
        // Family 0, the lowest block of ids.
        return EVENT_FAMILY_STEP * 0;
    }
}
