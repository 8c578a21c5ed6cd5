/*
 * Event ids that IM code posts through EventProxy; some of them are posted by IMManagerVideoExt
 * when server control messages arrive.
 */
package com.video.chat.module.im;

public interface IMOutEventConstant {
    int EVENT_CHAT_LEFT_MINUTES_NOT_ENOUGH = 2048;

    int EVENT_GOLD_NOT_ENOUGH = 2049;
    int EVENT_USER_FORBIDDEN = 2050;
    int EVENT_WALLET_CHANGE = 2051;
    int EVENT_VIDEO_CHAT_CALL_END = 2052;
    int EVENT_USER_LOGOUT = 2053;
    int EVENT_USER_FORCE_LOGOUT = 2054;
    int EVENT_USER_FREE_MSG = 2055;
    int EVENT_GENERAL_NOTIFY = 2056;

}
