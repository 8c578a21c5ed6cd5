package com.video.chat.module.im.offline;

import static com.video.chat.test.StandInSession.await;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import com.tencent.imsdk.v2.V2TIMManager;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.test.StandInSession;
import com.video.chat.util.Base64Util;
import com.yikt.tc.stub.server.ApiStubServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Push: a new FCM token and a received message, against the API and IM stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInSession.App.class)
public class FCMOfflineServiceTest {

    @BeforeClass
    public static void startApiServer() throws Exception {
        ApiStubServer.start();
    }

    /** Logs out as the app does, which forgets the user's stored data and push token. */
    @After
    public void logout() {
        UserDataManager.ins().clear();
    }

    @Test
    public void aNewTokenIsRegisteredAndHandedToTheImOfflinePush() {
        StandInSession.loginDevice("user-" + UUID.randomUUID());
        // as SdkInitializer signs a logged-in user into IM
        IMManagerVideo.instance().autoLogin();
        String uid = UserDataManager.ins().getUserId();
        // IM login configures the offline push with the token Firebase had at start
        await(() -> V2TIMManager.getOfflinePushManager().getConfiguredToken() != null && ApiStubServer.pushToken(uid) != null);

        Robolectric.setupService(FCMOfflineService.class).onNewToken("fcm-refreshed");
        await(() -> "fcm:fcm-refreshed".equals(ApiStubServer.pushToken(uid)));
        assertEquals("fcm-refreshed", V2TIMManager.getOfflinePushManager().getConfiguredToken());
    }

    @Test
    public void aReceivedMessageIsShownAsANotification() {
        FCMOfflineService service = Robolectric.setupService(FCMOfflineService.class);
        Map<String, String> data = new HashMap<>();
        data.put("body", "eyJ0YXJnZXQiOiJ3ZWIifQ==");
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("Lina", "Call me", Uri.parse("http://127.0.0.1/a.png"))));
        // without jump data, a tap opens the app
        service.onMessageReceived(new RemoteMessage(null, new RemoteMessage.Notification("News", "Hello", null)));
        String openApp = Base64Util.encode("{\"url\":\"\",\"target\":\"app\",\"data\":{}}");
        assertEquals(List.of("Lina|Call me|eyJ0YXJnZXQiOiJ3ZWIifQ==|http://127.0.0.1/a.png", "News|Hello|" + openApp + "|null"),
                StandInSession.NOTIFICATIONS);
    }
}
