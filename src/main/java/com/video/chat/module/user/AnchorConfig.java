/*
 * Defines five anchor status string constants and an empty nested annotation type.
 */
package com.video.chat.module.user;

public interface AnchorConfig {
    String STATUS_WORKING = "working";
    String STATUS_ONLINE = "online";
    String STATUS_OFFLINE = "offline";
    String STATUS_CHATTING = "chatting";
    String STATUS_LOCAL = "local";

    @interface AnchorOperationState {
    }
}
