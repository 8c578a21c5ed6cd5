/*
 * Integer event codes telling a send-to-chat event apart from a user-info refresh.
 */
package com.video.chat.config;

public interface EventConfig {
    int EVENT_TO_CHAT_SEND = 1;
    int EVENT_REFRESH_USER_INFO = 2;
}
