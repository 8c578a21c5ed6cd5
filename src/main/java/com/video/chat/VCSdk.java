/*
 * Static entry point of the SDK: init runs SdkInitializer with the app's settings and listener and
 * then marks the SDK ready, and uninit runs SdkUnintializer and clears the mark. The module
 * accessors check that mark and throw IllegalStateException when init has not run or uninit came
 * last. Each accessor call returns a new module object.
 */
package com.video.chat;

import android.app.Application;

import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.module.album.AlbumModule;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.module.pay.PayModule;
import com.video.chat.module.product.ProductModule;
import com.video.chat.module.upload.UploadModule;
import com.video.chat.sdk.SdkInitializer;
import com.video.chat.sdk.SdkUnintializer;

public final class VCSdk {

    /**
     * Set only after SdkInitializer returns, so an exception during init leaves the modules
     * unavailable.
     */
    private static boolean isInitialed;

    public static void init(boolean debug, Application application, String appName, String versionName, String channel, int appId, VideoListener listener) {
        new SdkInitializer().init(debug, application, appName, versionName, channel, appId, listener);
        isInitialed = true;
    }

    public static void uninit() {
        new SdkUnintializer().uninit();
        isInitialed = false;
    }

    public static UploadModule upload() {
        checkInitialed();
        return new UploadModule();
    }

    public static ProductModule product() {
        checkInitialed();
        return new ProductModule();
    }

    public static PayModule pay() {
        checkInitialed();
        return new PayModule();
    }

    public static AlbumModule album() {
        checkInitialed();
        return new AlbumModule();
    }

    private static void checkInitialed() {
        if (!isInitialed) {
            throw new IllegalStateException("call VCSdk#init(Application, String) first!");
        }
    }

    /**
     * Callbacks supplied at init for incoming video calls and notifications.
     */
    public interface VideoListener {
        void onVideoCallStart(PrivateVideoCallStartMessage message);

        void onShowPrivateNotify(BaseUserEntity user, String msgId, PrivateVideoCallStartMessage obj);

        void onShowNotify(String title, String body, String icon, String targetUrl);
    }
}
