/*
 * Callback that an EventObservable invokes for each event it notifies.
 */
package com.video.chat.util.event;

public interface EventObserver {
    void onNotify(Object sourceObj, int eventId, Object... args);
}
