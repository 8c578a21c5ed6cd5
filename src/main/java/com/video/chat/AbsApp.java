/*
 * Base Application that keeps a process-wide application context and reacts when the app comes
 * back to the foreground. It registers itself with ActivityStack in onCreate and unregisters in
 * onTerminate. On each foreground event it checks the static JumpModel fields, and when they
 * describe a video-chat jump with exactly one parameter it calls the subclass's
 * handleVideoChatMessage.
 */
package com.video.chat;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.video.chat.tool.JumpModel;
import com.video.chat.util.ActivityStack;

public abstract class AbsApp extends Application implements ActivityStack.AppBroughtToBackgroundListener {
    private static volatile Context gContext;

    @Override
    public void onCreate() {
        super.onCreate();
        ActivityStack.registerAppBroughtToBackgroundListener(this);
    }

    /**
     * Returns null until a subclass calls initContext, and again after releaseAppContext.
     */
    public static Context getContext() {
        return gContext;
    }

    protected void initContext() {
        if (gContext == null) {
            gContext = getApplicationContext();
        }
    }

    protected void releaseAppContext() {
        if (gContext != null) {
            gContext = null;
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        ActivityStack.unregisterAppBroughtToBackgroundListener(this);
    }

    @Override
    public void onAppBroughtToForeground() {
        if (TextUtils.equals(JumpModel.TARGET, "app")) {
            if (TextUtils.equals(JumpModel.MODULE, "video/chat")) {
                if (JumpModel.PARAMS != null && JumpModel.PARAMS.length == 1) {
                    handleVideoChatMessage();
                }
            }
        }
    }

    @Override
    public void onAppBroughtToBackground() {

    }

    protected abstract void handleVideoChatMessage();
}
