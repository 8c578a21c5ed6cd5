package com.video.chat.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.video.chat.AbsApp;
import com.video.chat.core.network.OwnRequest;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.login.info.LoginInfo;
import com.video.http.httpenum.HttpMethodEnum;
import com.video.http.httpenum.HttpRequestLoadingEnum;

import org.json.JSONObject;

import java.util.function.BooleanSupplier;

/**
 * The manifest's App, started afresh for each test (Robolectric makes a new Application per test
 * but keeps static state, which BaseApplication would take for "already started"; the previous
 * test's IM manager is paused as a process end would stop it); and a device login as the login
 * screen does it.
 */
public final class StandInSession {
    public static class App extends com.video.chat.App {
        @Override
        public void onCreate() {
            // These two steps must come before super.onCreate, or it would meet the previous
            // test's static state.
            IMManagerVideo.pause();
            // Clears the static context left by the previous test, so super.onCreate starts the
            // app afresh.
            releaseAppContext();
            super.onCreate();
        }
    }

    /** Logs in with a device id; the stand-in's seeded anchors log in with "anchor-device-<uid>". */
    public static void loginDevice(String device) {
        // An array, so the anonymous callback can set it and await can read it.
        boolean[] done = {false};
        new OwnRequest.OwnRequestBuilder<LoginInfo>(AbsApp.getContext(), new OwnRequest.OwnRequestCallback<LoginInfo>() {
            @Override
            protected void onRequestSuccess(LoginInfo info) {
                UserDataManager.ins().onLoginSave(info);
                done[0] = true;
            }

            @Override
            protected void onRequestFailed(int errno, String errMsg) {
                // Thrown inside a callback that runs while await idles the main looper, so the
                // test fails there instead of timing out.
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
        // Returns only once the login is saved; a failed login throws sooner.
        await(() -> done[0]);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        // Wall-clock limit, so a condition that never holds ends the test after 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The request may progress off the main thread; the short sleep gives it time
                // between idles.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more, so a condition met right at the deadline still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
