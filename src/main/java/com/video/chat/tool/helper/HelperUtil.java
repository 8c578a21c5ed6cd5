/*
 * Hands out one shared UserExt and one shared AppExt, each bound to its own preferences file name
 * ("videochat_user", "videochat_app") and created on first use. sync() forwards to both.
 */
package com.video.chat.tool.helper;

import com.video.chat.util.UtilKtxKt;

@SuppressWarnings("WeakerAccess")
public class HelperUtil {

    private static volatile UserExt helperOfUser;

    public static UserExt User() {
        // Double-checked locking: the volatile field is assigned only after initAfterNew has run,
        // so no thread sees an instance before that call.
        if (null == helperOfUser) synchronized (HelperUtil.class) {
            if (null == helperOfUser) {
                UserExt ext = new UserExt(UtilKtxKt.getAppContext(), "videochat_user");
                ext.initAfterNew();
                helperOfUser = ext;
            }
        }
        return helperOfUser;
    }

    private static volatile AppExt helperOfApp;

    public static AppExt App() {
        if (null == helperOfApp) synchronized (HelperUtil.class) {
            if (null == helperOfApp) {
                AppExt ext = new AppExt(UtilKtxKt.getAppContext(), "videochat_app");
                ext.initAfterNew();
                helperOfApp = ext;
            }
        }
        return helperOfApp;
    }

    public static void sync() {
        User().sync();
        App().sync();
    }
}
