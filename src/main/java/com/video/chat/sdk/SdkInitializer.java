/*
 * Starts the SDK in one pass over global singletons. Device, storage, task, event and
 * activity-stack setup come first, then the HTTP clients. IM is set up next, with callbacks that
 * forward events to the caller's listener. After that come auto-login for an already logged-in
 * user, RTC setup and push. The order matters because the network step reads the device values set
 * up earlier.
 */
package com.video.chat.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.video.chat.VCSdk;
import com.video.chat.core.network.http.tls.TrustManager;
import com.video.chat.data.config.DeviceConfig;
import com.video.chat.data.config.ServerConfig;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.agora.ChatRtcSingleton;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.im.IMManagerVideoExt;
import com.video.chat.module.im.IMOutEventConstant;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.module.push.PushManager;
import com.video.chat.tool.task.TaskManager;
import com.video.chat.util.ActivityStack;
import com.video.chat.util.config.SDCardConfig;
import com.video.chat.util.event.EventProxy;
import com.video.http.HttpClientEx;
import com.video.http.client.HttpClientConfig;
import com.video.http.client.VcDownLoadManager;
import com.video.http.task.HttpAsyncTask;

import java.util.HashMap;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.internal.Version;

public final class SdkInitializer {


    /**
     * Call this once from Application startup. The listener may be null, and then the video-call
     * and notification callbacks are dropped.
     */
    public void init(boolean isDebug, Application application, String appName, String appVersion, String appChannel, int appId, VCSdk.VideoListener listener) {

        // DeviceConfig must be ready before initNetworkModule, which puts its id, model,
        // resolution and MCC/MNC values into the request headers.
        DeviceConfig.init(application);

        SDCardConfig.init(application);

        TaskManager.init(application);

        EventProxy.init();

        // Both callbacks are empty, so the stack only records activities.
        ActivityStack.init(application, new ActivityStack.IStackListener() {
            public void onNewActivityCreated(Activity newActivity, Bundle savedInstanceState) {

            }

            public void onActivityResumed(Activity activity) {

            }
        });

        initNetworkModule(isDebug, application, appName, appVersion, appChannel, appId);

        // The anonymous extension turns IM events into SDK events. A forced offline becomes an
        // EventProxy event, and calls and notifications go to the listener.
        IMManagerVideo.init(application, new IMManagerVideoExt(application) {

            @Override
            public void onUserForceOffline() {
                EventProxy.notifyEvent(IMOutEventConstant.EVENT_USER_FORCE_LOGOUT);
            }

            @Override
            public void onVideoCallStart(PrivateVideoCallStartMessage message) {
                if (listener != null) {
                    listener.onVideoCallStart(message);
                }
            }

            @Override
            public void onShowNotify(String title, String message, String link, String picturePath) {
                if (listener != null) {
                    listener.onShowNotify(title, message, link, picturePath);
                }
            }

            @Override
            public void onShowPrivateNotify(BaseUserEntity fromUser, String message, PrivateVideoCallStartMessage nnMessage) {
                if (listener != null) {
                    listener.onShowPrivateNotify(fromUser, message, nnMessage);
                }
            }

        });

        // Auto-login happens only after IM and the HTTP clients exist, and only when a user
        // session has already been stored.
        if (UserDataManager.ins()
                .isLogin()) {
            IMManagerVideo.instance()
                    .autoLogin();
        }

        ChatRtcSingleton.INSTANCE.initRTC(application, "YOUR_AGORA_APP_ID");

        PushManager.init(application);

    }

    /**
     * Builds two HTTP clients that share one TLS setup and one user agent: the API client with
     * base headers and host, and a download client.
     */
    private void initNetworkModule(boolean isDebug, Application application, String appName, String appVersion, String appChannel, int appId) {

        // Must run first, because the user agent and the cli-app header below read
        // ServerConfig.getAppName().
        ServerConfig.init(appVersion, appName);

        String userAgent = new Version.UserAgent(ServerConfig.getAppName(), appVersion).Generator();
        // Sets the generated agent globally through okhttp's Version, and also passes it to each
        // client config below.
        Version.userAgent(userAgent);

        // isDebug picks the socket factory and the trust manager. The same three security objects
        // go to both clients.
        SSLSocketFactory sslSocketFactory = TrustManager.getSSLSocketFactory(isDebug);
        TrustManager trustManager = new TrustManager(isDebug);
        TrustManager.VcVerifier mVerifier = TrustManager.getHostnameVerifier();

        // Sent as base headers on every API request. They identify the channel, the app version,
        // the device and the package.
        HashMap<String, String> mSHeader = new HashMap<>();
        mSHeader.put("app-channel", appChannel);
        mSHeader.put("app-version", appVersion);
        mSHeader.put("cli-uniqid", DeviceConfig.getId());
        mSHeader.put("cli-id", String.valueOf(appId));
        mSHeader.put("cli-os", "android");
        mSHeader.put("cli-os-version", DeviceConfig.getVersionName());
        mSHeader.put("cli-model", DeviceConfig.getModel());
        mSHeader.put("cli-resolution", DeviceConfig.getResolution());
        mSHeader.put("cli-mcc", DeviceConfig.getDeviceMCC());
        mSHeader.put("cli-mnc", DeviceConfig.getDeviceMNC());
        mSHeader.put("cli-app", ServerConfig.getAppName());
        mSHeader.put("cli-app-pkg", application.getPackageName());

        HttpClientConfig httpClientConfig = new HttpClientConfig()
                .withSecurityHostnameVerifier(mVerifier)
                .withSecurityOfSSLSocketFactory(sslSocketFactory)
                .withSecurityOfTrustManager(trustManager)
                .withHost(ServerConfig.getApiUrl())
                .withBaseHeaders(mSHeader)
                .withUserAgent(userAgent);
        HttpClientEx.init(httpClientConfig);

        // The download config has no host and no base headers, and its pool size of 1 allows one
        // connection at a time.
        HttpClientConfig downLoadConfig = new HttpClientConfig()
                .withSecurityHostnameVerifier(mVerifier)
                .withSecurityOfSSLSocketFactory(sslSocketFactory)
                .withSecurityOfTrustManager(trustManager)
                .withPoolSize(1)
                .withUserAgent(userAgent);

        VcDownLoadManager.instance()
                .init(downLoadConfig);

        // Any exception from HttpAsyncTask.init is discarded, so SDK startup goes on even if it
        // fails.
        try {
            HttpAsyncTask.init();
        } catch (Exception e) {
        }

    }

}
