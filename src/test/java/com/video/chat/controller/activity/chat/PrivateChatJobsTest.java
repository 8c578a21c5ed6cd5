/*
 * Runs the private chat features under Robolectric. Each test starts the App afresh through
 * FreshStart, logs a new device account in through LoginManager and logs it into IM. It then
 * drives the screens alongside a second IM client that plays the other user. That user's messages
 * are built as the app's own message types, serialized to JSON and sent as IM custom or image
 * messages to this user's id. Results are read from screen rows, the chat database, notifications
 * and started intents. HTTP, IM and the database answer on other threads, so the tests wait
 * through await, which idles the main looper and polls a condition for up to ten seconds.
 */
package com.video.chat.controller.activity.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMCustomElem;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMMessage;
import com.tencent.imsdk.v2.V2TIMMessageManager;
import com.video.chat.AbsApp;
import com.video.chat.App;
import com.video.chat.baseui.pullToRefresh.PullToRefreshRecyclerView;
import com.video.chat.broadcast.NotificationClickReceiver;
import com.video.chat.controller.activity.brunread.BurnReadReceivedActivity;
import com.video.chat.controller.activity.home.HomeActivity;
import com.video.chat.controller.activity.topup.TopUpActivity;
import com.video.chat.core.database.chat.ChatDaoManager;
import com.video.chat.data.entity.BaseUserEntity;
import com.video.chat.data.user.UserDataManager;
import com.video.chat.module.burnread.BurnReadModule;
import com.video.chat.module.im.IMManagerVideo;
import com.video.chat.module.im.chat.Conversation;
import com.video.chat.module.im.message.PrivateAbstractMessage;
import com.video.chat.module.im.message.PrivateBurnReadMessage;
import com.video.chat.module.im.message.PrivateTextMessage;
import com.video.chat.module.login.LoginConfig;
import com.video.chat.module.login.LoginManager;
import com.video.chat.module.login.info.LoginInfo;
import com.video.chat.module.translate.TranslateManager;
import com.video.chat.tool.ServerTime;
import com.video.chat.util.ActivityStack;
import com.yikt.tc.R;
import com.yikt.tc.stub.server.ApiStubServer;

import okhttp3.internal.Version;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.lang.reflect.Field;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The private chat jobs, from the program's start with a newly registered user logged in, against
 * the API stand-in and the IM stand-in; the other user is a seeded anchor logged in on a second
 * client of the IM hub.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PrivateChatJobsTest.FreshStart.class)
public class PrivateChatJobsTest {
    /**
     * Seeded user ids that the other IM clients log in as; each one is used as the message sender
     * and, for chats, as the base_user_entity extra.
     */
    private static final BaseUserEntity LINA = new BaseUserEntity(1001, "Lina", "", 2, 23, "PH", "anchor", "en");
    /** chatSalary 12 in the stand-in's seed. */
    private static final BaseUserEntity ANA = new BaseUserEntity(1005, "Ana", "", 2, 24, "PH", "anchor", "en");
    /**
     * Sender of official messages; its uid -1 matches the IM client id "-1" used in
     * officialMessagesAreListed.
     */
    private static final BaseUserEntity OFFICIAL = new BaseUserEntity(-1, "Official", "", 0, 0, "", "system", "en");

    /**
     * The manifest's App, started afresh for each test: Robolectric makes a new Application per
     * test but keeps static state, which BaseApplication would take for "already started"; the
     * previous test's IM manager is paused as a process end would stop it.
     */
    public static class FreshStart extends App {
        @Override
        public void onCreate() {
            IMManagerVideo.pause();
            releaseAppContext();
            newProcessActivityStack();
            super.onCreate();
        }

        /**
         * Called once after the class: it pauses IM and, only when the current application is a
         * FreshStart, releases its context, so later test classes start with no app started.
         */
        static void end() {
            IMManagerVideo.pause();
            if (RuntimeEnvironment.getApplication() instanceof FreshStart) {
                ((FreshStart) RuntimeEnvironment.getApplication()).releaseAppContext();
            }
        }

        /** No screen started yet, in the background: screens earlier tests left started do not count. */
        private static void newProcessActivityStack() {
            try {
                // The fields are looked up by name through reflection; if ActivityStack lacks one,
                // getDeclaredField throws, and that surfaces as an AssertionError at application
                // start.
                Field background = ActivityStack.class.getDeclaredField("isBackground");
                background.setAccessible(true);
                // isBackground and instance are static, hence the null target.
                background.set(null, true);
                Field instance = ActivityStack.class.getDeclaredField("instance");
                instance.setAccessible(true);
                Field callbacks = ActivityStack.class.getDeclaredField("mActivityLifecycleCallbackListener");
                callbacks.setAccessible(true);
                // mCount lives in the lifecycle listener of the singleton; setting it to 0 leaves
                // no screen counted as started.
                Object counter = callbacks.get(instance.get(null));
                Field count = counter.getClass().getDeclaredField("mCount");
                count.setAccessible(true);
                count.set(counter, 0);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    private Application app;
    /**
     * This user's id, read once the login succeeds; sendText and the burn requests address it.
     */
    private int me;
    /** Keeps the other user's send times apart: the chat database takes one message per send time. */
    private int sent;
    /** Screens opened by a test, closed after it: the IM manager outlives a test. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Before the application is created, as the start path fixes the API host once per process;
     * so the stand-in is left running for the later tests of the process.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        ApiStubServer.start();
    }

    /** Later tests of the process find it as before: not started, default user agent. */
    @AfterClass
    public static void endProcess() {
        Version.userAgent(null);
        FreshStart.end();
    }

    @Before
    public void logIn() {
        app = RuntimeEnvironment.getApplication();
        // Set from the success callback; the error callback calls fail instead.
        boolean[] loggedIn = {false};
        LoginManager login = new LoginManager(app);
        login.setLoginListener(new LoginManager.IOnLoginListener() {
            @Override
            public void onLoginSuccess(LoginInfo info) {
                loggedIn[0] = true;
            }

            @Override
            public void onLoginError(int errNo, String errMsg) {
                fail(errMsg);
            }
        });
        // A random account id gives each test a fresh registration.
        login.login(LoginConfig.LoginType.DEVICE, "chat-" + UUID.randomUUID(), null);
        await(() -> loggedIn[0]);
        me = UserDataManager.ins().getUserIdInt();
        // as the start path (SdkInitializer) does for a saved login
        boolean[] chatReady = {false};
        // IM login is awaited as well, so a test only begins once both the API session and IM are
        // ready.
        IMManagerVideo.instance().autoLogin(new IMManagerVideo.ILoginListener(IMManagerVideo.instance()) {
            @Override
            public void onSuccess(int userId) {
                chatReady[0] = true;
            }
        });
        await(() -> chatReady[0]);
    }

    @After
    public void closeScreens() {
        // JUnit builds a new test instance per test, so this list holds only this test's screens;
        // each is taken through pause, stop and destroy.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Turns chat translation back off so a test that switched it on does not pass it to the
        // next; the final idle runs work that the destroys posted.
        TranslateManager.ins().setShowChatTranslate(false);
        idle();
    }

    @Test
    public void conversationListShowsUnreadCountAndDeletes() {
        // A second IM client logged in with Lina's id plays the other user.
        V2TIMMessageManager lina = V2TIMManager.loginOtherClient("1001");
        sendText(lina, LINA, "Hello from Lina");
        sendText(lina, LINA, "Are you there?");

        Activity list = open(Robolectric.buildActivity(ChatMessageActivity.class)).get();
        View row = awaitRow(list, 0);
        // Row 0 shows the newest message and the unread count of both messages.
        assertEquals("Are you there?", text(row, R.id.tvChatMessage));
        assertEquals("2", text(row, R.id.tvUnreadCount));

        // A long click opens a dialog; clicking its delete text must empty both the list and the
        // stored recent conversations.
        row.performLongClick();
        idle();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.chat_message_del));
        await(() -> rowCount(list) == 0);
        assertTrue(new ChatDaoManager(AbsApp.getContext(), me).queryRecentConversations().isEmpty());
    }

    @Test
    public void sendGoesThroughServerAndImUntilGoldIsShort() {
        V2TIMMessageManager ana = V2TIMManager.loginOtherClient("1005");
        // Collects the JSON text of every message Ana's client receives.
        List<String> received = listen(ana);
        ActivityController<ChatDetailActivity> chat = openChat(ANA);

        // 3 free messages, then 12 gold each out of 100: the twelfth is refused
        for (int i = 1; i <= 11; i++) {
            typeAndSend(chat.get(), "message " + i);
            // count copies i for the lambda; waiting after each send keeps the sends one at a time
            // and in order.
            final int count = i;
            await(() -> received.size() == count);
        }
        // received holds JSON text, so the check is a contains; index 10 is the eleventh message.
        assertTrue(received.get(10).contains("message 11"));
        // 3 free messages, then 8 charged at 12 gold each: 100 − 96 leaves 4, below the 12 that
        // the twelfth message needs.
        assertEquals(4, UserDataManager.ins().getGold());

        typeAndSend(chat.get(), "one too many");
        await(() -> {
            // peek leaves the intent in place; the wait ends once the refused send starts
            // TopUpActivity.
            Intent next = shadowOf(chat.get()).peekNextStartedActivity();
            return next != null && TopUpActivity.class.getName().equals(next.getComponent().getClassName());
        });
        idle();
        // After a last idle, Ana still has only the eleven earlier messages.
        assertEquals(11, received.size());
    }

    @Test
    public void receivedTextIsShownAndStored() {
        V2TIMMessageManager lina = V2TIMManager.loginOtherClient("1001");
        ActivityController<ChatDetailActivity> chat = openChat(LINA);

        sendText(lina, LINA, "How are you?");
        View row = awaitRow(chat.get(), 0);
        assertEquals("How are you?", text(row, R.id.tvChatMessage));
        // The message must also be in the chat database opened for this user's id, as the only
        // stored message.
        List<PrivateAbstractMessage> stored = new ChatDaoManager(AbsApp.getContext(), me)
                .queryNewestMessages(LINA, UserDataManager.ins().newUserEntity(), 0, 20, false);
        assertEquals(1, stored.size());
        assertEquals("How are you?", ((PrivateTextMessage) stored.get(0)).getText());
    }

    @Test
    public void blacklistedUserMessagesAreDropped() {
        V2TIMMessageManager lina = V2TIMManager.loginOtherClient("1001");
        V2TIMMessageManager ana = V2TIMManager.loginOtherClient("1005");
        ActivityController<ChatDetailActivity> chat = openChat(LINA);

        // ivChatMore opens a dialog whose confirm text blacklists Lina; the wait polls IM's
        // blacklist for 1001.
        click(chat.get().findViewById(R.id.ivChatMore));
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.confirm));
        await(() -> IMManagerVideo.instance().isInBlacklist(1001));

        // Both users send; Lina's message must be dropped and Ana's shown.
        sendText(lina, LINA, "Why no answer?");
        sendText(ana, ANA, "Hi");
        Activity list = open(Robolectric.buildActivity(ChatMessageActivity.class)).get();
        View row = awaitRow(list, 0);
        assertEquals("Hi", text(row, R.id.tvChatMessage));
        // Only Ana's conversation is listed, and the open chat with Lina has no rows.
        assertEquals(1, rowCount(list));
        assertEquals(0, rowCount(chat.get()));
    }

    @Test
    public void officialMessagesAreListed() {
        V2TIMMessageManager official = V2TIMManager.loginOtherClient("-1");
        sendText(official, OFFICIAL, "Welcome to the app");

        Activity list = open(Robolectric.buildActivity(ChatMessageActivity.class)).get();
        click(awaitRow(list, 0));
        // Clicking the official row must start OfficialMessageActivity; that intent is then used
        // to build the page.
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(OfficialMessageActivity.class.getName(), open.getComponent().getClassName());

        Activity page = open(Robolectric.buildActivity(OfficialMessageActivity.class, open)).get();
        assertEquals("Welcome to the app", text(awaitRow(page, 0), R.id.tvChatMessage));
    }

    @Test
    public void receivedTextGetsTranslatedLine() {
        V2TIMMessageManager lina = V2TIMManager.loginOtherClient("1001");
        ActivityController<ChatDetailActivity> chat = openChat(LINA);
        // The translate view is clicked before the message arrives; the wait then expects the
        // translated text in row 0.
        click(chat.get().findViewById(R.id.llTranslate));

        sendText(lina, LINA, "Good morning");
        // awaitRow runs inside the outer wait, so each poll lays the list out again and rereads
        // row 0 until its text changes.
        await(() -> "[en] Good morning".equals(text(awaitRow(chat.get(), 0), R.id.tvChatMessage)));
        PrivateAbstractMessage stored = new ChatDaoManager(AbsApp.getContext(), me)
                .queryNewestMessages(LINA, UserDataManager.ins().newUserEntity(), 0, 20, false).get(0);
        // The translation is stored with the message, not only shown on screen.
        assertEquals("[en] Good morning", stored.getTranslateTextContent());
    }

    @Test
    public void burnAfterReadingPhotoIsSentBoughtViewedAndRefusedWhenGoldIsShort() throws Exception {
        // sending: the price is registered with the server, the photo goes through IM
        V2TIMMessageManager lina = V2TIMManager.loginOtherClient("1001");
        // Records what Lina's client receives, so the test can see the sent photo arrive.
        List<V2TIMMessage> linaGot = new ArrayList<>();
        lina.addAdvancedMsgListener(new V2TIMAdvancedMsgListener() {
            @Override
            public void onRecvNewMessage(V2TIMMessage msg) {
                linaGot.add(msg);
            }
        });
        ActivityController<ChatDetailActivity> chat = openChat(LINA);
        File photo = photo();
        String[] burn = new String[2];
        // Registers a 30-gold burn photo for Lina with the server; the id and expiry come back in
        // the callback, with the expiry kept as text in burn[1].
        new BurnReadModule().sendBurnRead(app, "1001", 30, new BurnReadModule.IOnSendBurnReadListener() {
            @Override
            public void onSuccess(String id, long expireDate) {
                burn[0] = id;
                burn[1] = String.valueOf(expireDate);
            }

            @Override
            public void onError(int errno, String errmsg) {
                fail(errmsg);
            }
        }, false);
        await(() -> burn[0] != null);
        // The conversation between Lina and this user sends the photo file with a JSON that
        // carries the server's id, the price and the expiry.
        Conversation conversation = IMManagerVideo.instance().getExtChat().get("1001", me);
        assertTrue(conversation.messageSender().sendBurnReadMessage(photo.getPath(),
                new JSONObject().put("burnReadId", burn[0]).put("amount", 30).put("expire_date", Long.parseLong(burn[1])).toString()));
        await(() -> linaGot.size() == 1);
        // The burn photo arrives at Lina as an IM image message.
        assertEquals(V2TIMMessage.V2TIM_ELEM_TYPE_IMAGE, linaGot.get(0).getElemType());
        // the sent photo shows the time left, not the expiry date as a duration
        assertTrue(text(awaitRow(chat.get(), 0), R.id.tvBurnReadExpireDate).matches("\\d\\d:\\d\\d:\\d\\d"));

        // receiving: locked with its price; buying charges 30 and opens the photo
        sendBurnRead(lina, burnFromLina(30), photo);
        View row = awaitRow(chat.get(), 1);
        // The received photo is row 1, after the sent one at row 0, and shows its price of 30.
        assertEquals("30", text(row, R.id.tvBurnReadPrice));
        click(row.findViewById(R.id.llBurnReadBtn));
        await(() -> shadowOf(chat.get()).peekNextStartedActivity() != null);
        Intent open = shadowOf(chat.get()).getNextStartedActivity();
        assertEquals(BurnReadReceivedActivity.class.getName(), open.getComponent().getClassName());
        // Buying for 30 out of 100 leaves 70, checked after the viewer was started.
        assertEquals(70, UserDataManager.ins().getGold());

        ActivityController<BurnReadReceivedActivity> viewer = open(Robolectric.buildActivity(BurnReadReceivedActivity.class, open));
        View button = viewer.get().findViewById(R.id.mTvBurnReadReceivedBtn);
        // The test waits for the button to turn visible before pressing it.
        await(() -> button.getVisibility() == View.VISIBLE);
        // A bare ACTION_DOWN press shows the original image; 5.1 s of looper time later it is
        // hidden again, and a second press finishes the viewer.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(View.VISIBLE, viewer.get().findViewById(R.id.mIvBurnReadReceivedOriginalImage).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals(View.INVISIBLE, viewer.get().findViewById(R.id.mIvBurnReadReceivedOriginalImage).getVisibility());
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(viewer.get().isFinishing());

        // too little gold: refused, the recharge panel opens and nothing is charged
        sendBurnRead(lina, burnFromLina(500), photo);
        // The 500-gold photo is row 2; with only 70 gold, the purchase must start TopUpActivity
        // and leave the gold at 70.
        click(awaitRow(chat.get(), 2).findViewById(R.id.llBurnReadBtn));
        idle();
        assertEquals(TopUpActivity.class.getName(), shadowOf(chat.get()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(70, UserDataManager.ins().getGold());
    }

    @Test
    public void backgroundMessagePostsNotificationThatOpensTheChat() {
        // Opening HomeActivity, then pausing and stopping it, puts the app in the background
        // before Lina's message comes in.
        ActivityController<HomeActivity> home = open(Robolectric.buildActivity(HomeActivity.class));
        home.pause().stop();
        V2TIMMessageManager lina = V2TIMManager.loginOtherClient("1001");
        sendText(lina, LINA, "Call me");

        NotificationManager manager = (NotificationManager) AbsApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> chatNotification(manager) != null);
        Notification notification = chatNotification(manager);
        // The notification's content intent is a PendingIntent whose saved intent must target
        // NotificationClickReceiver.
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        Intent broadcast = tap.getSavedIntent();
        assertEquals(NotificationClickReceiver.class.getName(), broadcast.getComponent().getClassName());

        // The receiver is run directly with that intent; it must start ChatDetailActivity from the
        // application with Lina as the base_user_entity extra.
        new NotificationClickReceiver().onReceive(app, broadcast);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatDetailActivity.class.getName(), open.getComponent().getClassName());
        BaseUserEntity user = open.getParcelableExtra("base_user_entity");
        assertEquals(1001, user.getUid());
    }

    /** The notification of Lina's message; the process may hold other tests' notifications. */
    private static Notification chatNotification(NotificationManager manager) {
        // Returns the first notification whose text is exactly "Call me", or null if none; a
        // notification without text never matches.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if ("Call me".equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notification;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ the other user

    private void sendText(V2TIMMessageManager client, BaseUserEntity from, String text) {
        // ++sent adds 1, 2, 3 … ms to the server time, so two sends in the same millisecond T get
        // T+1 and T+2 and both are stored.
        PrivateTextMessage message = new PrivateTextMessage.Builder()
                .setText(text).setSender(from).setSendTime(ServerTime.getServerTimeMillisByLocal() + ++sent).build();
        try {
            // The message travels as a custom IM message holding its UTF-8 JSON, addressed to this
            // user's id; any exception becomes an AssertionError.
            client.sendMessage(client.createCustomMessage(message.toJSONObject().toString().getBytes(StandardCharsets.UTF_8)),
                    String.valueOf(me), null, 0, false, null, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Idles so the main looper runs the work the send posted.
        idle();
    }

    private static List<String> listen(V2TIMMessageManager client) {
        List<String> texts = new ArrayList<>();
        client.addAdvancedMsgListener(new V2TIMAdvancedMsgListener() {
            @Override
            public void onRecvNewMessage(V2TIMMessage msg) {
                // Each received custom message is decoded as UTF-8, so the list holds raw JSON
                // text.
                texts.add(new String(msg.getCustomElem().getData(), StandardCharsets.UTF_8));
            }
        });
        return texts;
    }

    /** The anchor registers a burn-after-reading photo for this user with the server. */
    private PrivateBurnReadMessage burnFromLina(int amount) throws Exception {
        // Logs the seeded anchor in on its device account; post has already read the response, so
        // the header is available.
        HttpURLConnection login = post("/api/account/login", "provider=device&account=anchor-device-1001");
        // The login header's token is sent back, URL-safe Base64-encoded, as the authorize-token
        // header of the PUT.
        String token = Base64.getUrlEncoder().encodeToString(login.getHeaderField("Authorizetoken").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection put = (HttpURLConnection) new URL(ApiStubServer.getUrl() + "/api/burn/chat").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("authorize-token", token);
        put.getOutputStream().write(("uid=" + me + "&amount=" + amount).getBytes(StandardCharsets.UTF_8));
        // The response's data object supplies the burn id and its ttl, which go into the message's
        // JSON as burnReadId and expire_date along with the amount.
        JSONObject data = new JSONObject(new String(put.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        return new PrivateBurnReadMessage.Builder()
                .setUrl("photo")
                .setSendData(new JSONObject().put("burnReadId", data.getString("id")).put("amount", amount)
                        .put("expire_date", data.getLong("ttl")).toString())
                .setSender(LINA).setSendTime(ServerTime.getServerTimeMillisByLocal()).build();
    }

    private void sendBurnRead(V2TIMMessageManager client, PrivateBurnReadMessage message, File photo) throws Exception {
        // An image message built from the photo carries the burn JSON as a custom element appended
        // to its image element.
        V2TIMMessage image = client.createImageMessage(photo.getPath());
        V2TIMCustomElem payload = new V2TIMCustomElem();
        payload.setData(message.toJSONObject().toString().getBytes(StandardCharsets.UTF_8));
        image.getImageElem().appendElem(payload);
        client.sendMessage(image, String.valueOf(me), null, 0, false, null, null);
        idle();
    }

    private static HttpURLConnection post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiStubServer.getUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Reading the response code sends the request and waits for the reply before the
        // connection is returned.
        c.getResponseCode();
        return c;
    }

    private File photo() throws Exception {
        // The same cache file is rewritten on each call with a 40×30 ARGB bitmap, saved as PNG at
        // quality 100.
        File file = new File(app.getCacheDir(), "burn.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // ------------------------------------------------------------------ screens

    private <A extends Activity> ActivityController<A> open(ActivityController<A> controller) {
        // Registered before setup, so closeScreens destroys it after the test.
        opened.add(controller);
        return controller.setup();
    }

    private ActivityController<ChatDetailActivity> openChat(BaseUserEntity user) {
        Intent intent = new Intent(app, ChatDetailActivity.class).putExtra("base_user_entity", user);
        ActivityController<ChatDetailActivity> chat = open(Robolectric.buildActivity(ChatDetailActivity.class, intent));
        // Waits until the chat screen has set the adapter on its list, then idles so pending work
        // for it runs.
        await(() -> ((PullToRefreshRecyclerView) chat.get().findViewById(R.id.ptrRecyclerView)).getRefreshableView().getAdapter() != null);
        idle();
        return chat;
    }

    /** The input panel hands its text back, then the send view sends it. */
    private static void typeAndSend(Activity chat, String text) {
        // Clicking the input view must start EditChatInputActivity for a result; the test answers
        // with RESULT_OK and the text under send_chat_text, then clicks the send view.
        click(chat.findViewById(R.id.tvInputView));
        Intent panel = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(EditChatInputActivity.class.getName(), panel.getComponent().getClassName());
        shadowOf(chat).receiveResult(panel, Activity.RESULT_OK, new Intent().putExtra("send_chat_text", text));
        click(chat.findViewById(R.id.llSendView));
    }

    /** Clicks apart in time: the app's click listener ignores repeated clicks on one view. */
    private static void click(View view) {
        // SystemClock.sleep puts 1000 ms between clicks, then idle runs what the click posted.
        SystemClock.sleep(1000);
        view.performClick();
        idle();
    }

    private static RecyclerView recycler(Activity activity) {
        return ((PullToRefreshRecyclerView) activity.findViewById(R.id.ptrRecyclerView)).getRefreshableView();
    }

    private static int rowCount(Activity activity) {
        RecyclerView.Adapter<?> adapter = recycler(activity).getAdapter();
        // A list that has no adapter yet counts as 0 rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private static View awaitRow(Activity activity, int position) {
        RecyclerView recycler = recycler(activity);
        await(() -> {
            // Each poll measures and lays out the list at exactly 1080×4000 so holders bind for
            // rows within that height; findViewHolderForAdapterPosition stays null until that
            // position is laid out.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 1080, 4000);
            return recycler.findViewHolderForAdapterPosition(position) != null;
        });
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        idle();
    }

    private static View findText(View view, String text) {
        // Depth-first: the view itself, then each child in order; the first TextView with exactly
        // this text wins, and null comes back if none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; HTTP, IM and the database run on other threads. */
    private static void await(BooleanSupplier condition) {
        // A 10 s deadline in nanoseconds; each round idles the looper, checks the condition, then
        // sleeps 10 ms so other threads can deliver.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
