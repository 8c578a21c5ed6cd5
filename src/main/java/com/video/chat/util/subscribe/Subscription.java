package com.video.chat.util.subscribe;

/**
 * A running subscription that its owner can end.
 */
public interface Subscription {

    void unsubscribe();

    boolean isUnsubscribed();
}
