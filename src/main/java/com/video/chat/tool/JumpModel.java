/*
 * Process-wide static holder for a pending jump: a module, a target and parameters. clear() sets
 * all three back to null.
 */
package com.video.chat.tool;

public class JumpModel {

    public static final String MODULE_VIDEO_CHAT = "video/chat";

    public static String MODULE;
    public static String TARGET;
    public static Object[] PARAMS;

    public static void clear() {
        MODULE = null;
        TARGET = null;
        PARAMS = null;
    }

}
