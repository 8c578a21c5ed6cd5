package com.video.chat.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.video.chat.AbsApp;
import com.video.chat.VCSdk;
import com.video.chat.core.network.OwnRequest;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.message.PrivateVideoCallStartMessage;
import com.video.chat.module.login.info.LoginInfo;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Until the manifest's App is in the build: an App that starts as BaseApplication does (context, then
 * VCSdk on the API stand-in, which the test class starts first), handing VCSdk a listener that keeps
 * the notifications asked for; and a device login as the login screen does it.
 */
public final class StandInSession {
    /** Each notification VCSdk asked the app to show, as "title|body|jump data|image". */
    public static final List<String> NOTIFICATIONS = new CopyOnWriteArrayList<>();

    public static class App extends AbsApp {
        @Override
        public void onCreate() {
            super.onCreate();
            initContext();
            NOTIFICATIONS.clear();
            VCSdk.init(false, this, "VideoChat", "1.4.0", "google", 2, new VCSdk.VideoListener() {
                @Override
                public void onVideoCallStart(PrivateVideoCallStartMessage message) {
                }

                @Override
                public void onShowPrivateNotify(BaseUserEntity user, String msgId, PrivateVideoCallStartMessage obj) {
                }

                @Override
                public void onShowNotify(String title, String body, String icon, String targetUrl) {
                    NOTIFICATIONS.add(title + "|" + body + "|" + icon + "|" + targetUrl);
                }
            });
        }

        @Override
        protected void handleVideoChatMessage() {
        }
    }

    /** Logs in with a device id; the stand-in's seeded anchors log in with "anchor-device-<uid>". */
    public static void loginDevice(String device) {
        boolean[] done = {false};
        new OwnRequest.OwnRequestBuilder<LoginInfo>(AbsApp.getContext(), new OwnRequest.OwnRequestCallback<LoginInfo>() {
            @Override
            protected void onRequestSuccess(LoginInfo info) {
                UserDataManager.ins().onLoginSave(info);
                done[0] = true;
            }

            @Override
            protected void onRequestFailed(int errno, String errMsg) {
                throw new AssertionError("login " + errno + " " + errMsg);
            }

            @Override
            protected LoginInfo onParseData(JSONObject data) {
                return new LoginInfo(data);
            }
        }).param("provider", "device").param("account", device)
                .interfaceName("/api/account/login").httpMethodEnum(HttpMethodEnum.POST)
                .httpRequestLoadingEnum(HttpRequestLoadingEnum.HTTP_LOADING_NONE).isShowToast(false)
                .buildOwn().enqueue();
        await(() -> done[0]);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
