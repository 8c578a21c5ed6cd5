/*
 * Current IM message version; MessageParser routes messages whose minIMVersion exceeds it to the
 * over-version path.
 */
package com.video.chat.module.im;

/**
 * IM 消息版本
 */
public class Version {

    public static final int CURRENT = 2;

}
