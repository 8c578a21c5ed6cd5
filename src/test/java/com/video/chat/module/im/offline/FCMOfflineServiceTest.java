package com.video.chat.module.im.offline;

import static com.video.chat.test.StandInSession.await;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.tencent.imsdk.v2.V2TIMManager;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.im.IMManagerVideoExt;
import com.video.chat.test.StandInSession;
import com.yikt.tc.stub.server.ApiStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.UUID;

/** Push: a new FCM token and a received message, against the API and IM stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInSession.App.class)
public class FCMOfflineServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        StandInSession.startNetwork();
        StandInSession.loginDevice("user-" + UUID.randomUUID());
        // as SdkInitializer starts IM for a logged-in user
        IMManagerVideo.init(app, new IMManagerVideoExt(app) {
        });
        IMManagerVideo.instance().autoLogin();
    }

    @Test
    public void aNewTokenIsRegisteredAndHandedToTheImOfflinePush() {
        String uid = UserDataManager.ins().getUserId();
        // IM login configures the offline push with the token Firebase had at start
        await(() -> V2TIMManager.getOfflinePushManager().getConfiguredToken() != null && ApiStubServer.pushToken(uid) != null);

        Robolectric.setupService(FCMOfflineService.class).onNewToken("fcm-refreshed");
        await(() -> "fcm:fcm-refreshed".equals(ApiStubServer.pushToken(uid)));
        assertEquals("fcm-refreshed", V2TIMManager.getOfflinePushManager().getConfiguredToken());
    }
}
